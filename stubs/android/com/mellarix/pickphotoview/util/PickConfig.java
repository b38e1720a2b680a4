// Stand-in for the PickPhotoView library (com.mellarix.pickphotoview): the request code and the
// result extra key of the photo picker.
package com.mellarix.pickphotoview.util;

public class PickConfig {
    /** Request code start() uses; onActivityResult receives it with the picked paths. */
    public static final int PICK_PHOTO_DATA = 0x5521;
    /** Result extra: the picked files' absolute paths, an ArrayList<String> (Serializable). */
    public static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";
}
