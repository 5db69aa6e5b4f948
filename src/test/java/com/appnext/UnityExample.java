/*
 * Runs a whole session and prints each log line as it is written; it asserts nothing.
 */
package com.appnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.appnext.appnextsdk.PopupActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part, calling the plugin from a thread of its own, then Android's part for each
 * popup: a click and a close. Prints the log. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playGame() throws Exception {
        // Sends each log line to standard output as it is written.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        // All calls run on one thread in this order, and addMoreGamesRight is the call that
        // carries the app id.
        Thread unity = new Thread(() -> {
            AppnextPlugin plugin = AppnextPlugin.instance();
            plugin.setNoAdsInterface();
            plugin.setPopupClosedCallback();
            plugin.setPopupClickedCallback();
            plugin.setAdLoadInterface();
            plugin.setPopupOpenedInterface();
            plugin.addMoreGamesRight("example-app-id");
            plugin.showPopup();
            AppnextPlugin.cacheAd("example-placement-id");
            AppnextPlugin.showPopupInActivity("example-placement-id");
        });
        unity.start();
        unity.join();
        // Runs after join, when every task the calls posted is queued.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        // Intents come back most recent first, so the placement popup is built before the app's
        // own; finishing each one after its click logs its close.
        while ((started = shadowOf(game).getNextStartedActivity()) != null) {
            PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
            ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0).performClick();
            popup.finish();
        }
    }
}
