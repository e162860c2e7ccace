package com.veldanix;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Values shared by the screens, the progress dialog, and the addresses of the services the app
 * calls. A run or a test may point the addresses elsewhere before a screen opens.
 */
public class Constants {

    public static String SEARCH_WORD = "", TITLE = "", extract = "", custom_image = "", full_URL = "";

    /** Wikipedia's site; its API is under /w/api.php and its pages under /wiki/. */
    public static String WIKIPEDIA_URL = "https://en.wikipedia.org";
    public static String VISION_URL = "https://vision.googleapis.com/v1/images:annotate";
    public static String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    /** The Google API key for Cloud Vision and geocoding. */
    public static String API_KEY = "";

    private static ProgressDialog dialog;

    public static void showCommonDialog(Context context, String message) {
        cancelCommonDialog();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void cancelCommonDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
