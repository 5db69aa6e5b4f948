// Stand-in for the ad SDK's entry class (see README.md): it starts the stand-in popup.
package com.appnext.appnextsdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Appnext {

    /** The log tag under which the stand-in SDK writes each action it is asked for. */
    public static final String TAG = "appnextsdk";

    /** The stand-in does not use the flag. */
    public static void showPopupInActivity(Activity activity, String placementID, boolean flag) {
        Log.i(TAG, "showPopupInActivity " + placementID);
        activity.startActivity(new Intent(activity, PopupActivity.class)
                .putExtra(PopupActivity.EXTRA_PLACEMENT_ID, placementID));
    }
}
