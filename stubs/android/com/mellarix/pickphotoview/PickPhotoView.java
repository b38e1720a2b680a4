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

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The most photos the user may pick. */
        public Builder setPickPhotoSize(int size) {
            pickPhotoSize = size;
            return this;
        }

        // The setters below style the real picker; the stand-in takes and ignores them.
        public Builder setClickSelectable(boolean clickSelectable) {
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            return this;
        }

        public Builder setLightStatusBar(boolean lightStatusBar) {
            return this;
        }

        public Builder setStatusBarColor(int colorRes) {
            return this;
        }

        public Builder setToolbarColor(int colorRes) {
            return this;
        }

        public Builder setToolbarTextColor(int colorRes) {
            return this;
        }

        public Builder setSelectIconColor(int colorRes) {
            return this;
        }

        public Builder setShowGif(boolean showGif) {
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, PickPhotoActivity.class);
            intent.putExtra(PickPhotoActivity.EXTRA_PICK_SIZE, pickPhotoSize);
            activity.startActivityForResult(intent, PickConfig.PICK_PHOTO_DATA);
        }
    }
}
