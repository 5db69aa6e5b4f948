// Stand-in for the ad SDK's popup (see README.md): no network and no real ad, a plain placeholder
// that reports to the callbacks it is given.
package com.appnext.appnextsdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

public class PopupActivity extends Activity {

    static final String EXTRA_PLACEMENT_ID = "placementID";

    private static NoAdsInterface noAdsInterface;
    private static PopupClosedInterface popupClosedInterface;
    private static PopupClickedInterface popupClickedInterface;
    private static OnAdLoadInterface adLoadInterface;
    private static PopupOpenedInterface popupOpenedInterface;

    // The popup that is open, for hideBubble() and cancelPopup() to close
    private static PopupActivity open;

    public static void setNoAdsInterface(NoAdsInterface callback) {
        noAdsInterface = callback;
    }

    public static void setPopupClosedCallback(PopupClosedInterface callback) {
        popupClosedInterface = callback;
    }

    public static void setPopupClickedCallback(PopupClickedInterface callback) {
        popupClickedInterface = callback;
    }

    public static void setAdLoadInterface(OnAdLoadInterface callback) {
        adLoadInterface = callback;
    }

    public static void setPopupOpenedInterface(PopupOpenedInterface callback) {
        popupOpenedInterface = callback;
    }

    /** Closes the popup that is open, if one is. */
    public static void close() {
        if (open != null) {
            open.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String placementID = getIntent().getStringExtra(EXTRA_PLACEMENT_ID);
        if (placementID == null || placementID.isEmpty()) {
            if (noAdsInterface != null) {
                noAdsInterface.noAds();
            }
            finish();
            return;
        }
        Button placeholder = new Button(this);
        placeholder.setText("Ad");
        placeholder.setOnClickListener(view -> {
            if (popupClickedInterface != null) {
                popupClickedInterface.popupClicked();
            }
        });
        setContentView(placeholder);
        open = this;
        Log.i(Appnext.TAG, "popupOpened " + placementID);
        if (adLoadInterface != null) {
            adLoadInterface.adLoaded();
        }
        if (popupOpenedInterface != null) {
            popupOpenedInterface.popupOpened();
        }
    }

    @Override
    public void finish() {
        if (open == this) {
            open = null;
            if (popupClosedInterface != null) {
                popupClosedInterface.popupClosed();
            }
        }
        super.finish();
    }
}
