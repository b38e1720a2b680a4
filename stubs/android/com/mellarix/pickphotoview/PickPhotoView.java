// Stand-in for the PickPhotoView library (com.mellarix.pickphotoview): Builder(activity) with the
// setters the app chains, and start(), which opens PickPhotoActivity for a result with
// PickConfig.PICK_PHOTO_DATA on that activity.
package com.mellarix.pickphotoview;

import android.app.Activity;
import android.content.Intent;

import com.mellarix.pickphotoview.util.PickConfig;

public class PickPhotoView {

    public static class Builder {
        private final Activity activity;
        private int pickPhotoSize = 1;
        // Styling options of the real picker; the stand-in only keeps them.
        private boolean clickSelectable;
        private boolean showCamera;
        private int spanCount;
        private boolean lightStatusBar;
        private int statusBarColor;
        private int toolbarColor;
        private int toolbarTextColor;
        private int selectIconColor;
        private boolean showGif;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The most photos the user may pick. */
        public Builder setPickPhotoSize(int size) {
            pickPhotoSize = size;
            return this;
        }

        public Builder setClickSelectable(boolean clickSelectable) {
            this.clickSelectable = clickSelectable;
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public Builder setLightStatusBar(boolean lightStatusBar) {
            this.lightStatusBar = lightStatusBar;
            return this;
        }

        public Builder setStatusBarColor(int colorRes) {
            statusBarColor = colorRes;
            return this;
        }

        public Builder setToolbarColor(int colorRes) {
            toolbarColor = colorRes;
            return this;
        }

        public Builder setToolbarTextColor(int colorRes) {
            toolbarTextColor = colorRes;
            return this;
        }

        public Builder setSelectIconColor(int colorRes) {
            selectIconColor = colorRes;
            return this;
        }

        public Builder setShowGif(boolean showGif) {
            this.showGif = showGif;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, PickPhotoActivity.class);
            intent.putExtra(PickPhotoActivity.EXTRA_PICK_SIZE, pickPhotoSize);
            activity.startActivityForResult(intent, PickConfig.PICK_PHOTO_DATA);
        }
    }
}
