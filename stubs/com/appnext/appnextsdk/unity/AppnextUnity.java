// Stand-in for the ad SDK's Unity ad object (see README.md): it opens and closes the stand-in
// popup, hands callbacks on to it and puts a plain "More games" button on the game's window.
package com.appnext.appnextsdk.unity;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupActivity;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class AppnextUnity {

    private final Activity activity;
    private final String appID;
    private Button moreGames;

    public AppnextUnity(Activity activity, String appID) {
        this.activity = activity;
        this.appID = appID;
        Log.i(Appnext.TAG, "AppnextUnity " + appID);
    }

    public void showBubble() {
        Log.i(Appnext.TAG, "showBubble " + appID);
        Appnext.showPopupInActivity(activity, appID, true);
    }

    public void hideBubble() {
        Log.i(Appnext.TAG, "hideBubble");
        closePopup();
    }

    public void cancelPopup() {
        Log.i(Appnext.TAG, "cancelPopup");
        closePopup();
    }

    // The popup is closed on the UI thread, whichever thread asks.
    private void closePopup() {
        activity.runOnUiThread(PopupActivity::close);
    }

    public void addMoreGamesRight() {
        addMoreGames("right", Gravity.RIGHT);
    }

    public void addMoreGamesLeft() {
        addMoreGames("left", Gravity.LEFT);
    }

    // One button: asked again, it moves to the side asked for.
    private void addMoreGames(String side, int gravity) {
        Log.i(Appnext.TAG, "addMoreGames " + side);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL);
        if (moreGames == null) {
            moreGames = new Button(activity);
            moreGames.setText("More games");
            activity.addContentView(moreGames, params);
        } else {
            moreGames.setLayoutParams(params);
        }
    }

    public void showMoreGames() {
        Log.i(Appnext.TAG, "showMoreGames");
        if (moreGames != null) {
            moreGames.setVisibility(View.VISIBLE);
        }
    }

    public void hideMoreGames() {
        Log.i(Appnext.TAG, "hideMoreGames");
        if (moreGames != null) {
            moreGames.setVisibility(View.GONE);
        }
    }

    public void setNoAdsInterface(NoAdsInterface callback) {
        Log.i(Appnext.TAG, "setNoAdsInterface " + described(callback));
        PopupActivity.setNoAdsInterface(callback);
    }

    public void setPopupClosedCallback(PopupClosedInterface callback) {
        Log.i(Appnext.TAG, "setPopupClosedCallback " + described(callback));
        PopupActivity.setPopupClosedCallback(callback);
    }

    public void setPopupClickedCallback(PopupClickedInterface callback) {
        Log.i(Appnext.TAG, "setPopupClickedCallback " + described(callback));
        PopupActivity.setPopupClickedCallback(callback);
    }

    public void setAdLoadInterface(OnAdLoadInterface callback) {
        Log.i(Appnext.TAG, "setAdLoadInterface " + described(callback));
        PopupActivity.setAdLoadInterface(callback);
    }

    public void setPopupOpenedInterface(PopupOpenedInterface callback) {
        Log.i(Appnext.TAG, "setPopupOpenedInterface " + described(callback));
        PopupActivity.setPopupOpenedInterface(callback);
    }

    private static String described(Object callback) {
        return callback == null ? "null" : "set";
    }
}
