/*
 * Robolectric tests that drive AppnextPlugin as Unity does: fromUnity runs the calls on a thread
 * of their own, then drains the main looper so work posted to the UI thread has run before the
 * asserts. Results are read from the lines logged under Appnext.TAG and "UnityPlayer", from the
 * intents the game activity started and from the views added to its content. setUp must run before
 * each test because the plugin singleton, the activity it holds and any open popup are all static.
 */
package com.appnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.PopupActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppnextPluginTest {

    /**
     * Name of the game object that the plugin's Unity messages go to. For example,
     * unityMessage("didAdLoadedEvent") gives appnextAndroidEventListener didAdLoadedEvent "",
     * which is the line UnityPlayer logs for an empty message.
     */
    private static final String LISTENER = "appnextAndroidEventListener";

    private Activity game;

    @Before
    public void setUp() throws Exception {
        // Nulls the static fields behind instance() so that the next call builds a new plugin,
        // which reads UnityPlayer.currentActivity again instead of keeping an earlier test's
        // activity; renaming either field makes every test throw NoSuchFieldException.
        for (String name : new String[] {"_instance", "_activity"}) {
            Field field = AppnextPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Finishes any popup left open by an earlier test, so hidePopup and cancelPopup can only
        // close a popup that this test started.
        PopupActivity.close();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // Log asserts compare whole lists, so earlier lines must be gone.
        ShadowLog.clear();
    }

    /** Calls the plugin from a thread of its own, as Unity does, then lets the UI thread run. */
    private static void fromUnity(Runnable calls) throws Exception {
        // task.get() blocks until the calls end and rethrows their failure wrapped in an
        // ExecutionException, so the test fails with them. idle() must come after it, because only
        // then is everything the calls posted queued.
        FutureTask<Void> task = new FutureTask<Void>(calls, null);
        new Thread(task).start();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String unityMessage(String method) {
        return LISTENER + " " + method + " \"\"";
    }

    /** Plays Android's part: builds the popup activity that the game started last. */
    private PopupActivity startedPopup() {
        // This consumes the most recent intent, so a second call reaches the intent started before
        // it, and null comes back once none are left; with none, started.getComponent() throws.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs onCreate, so the popup's opened, loaded or no-ads callbacks fire here, not
        // when the intent was started.
        return Robolectric.buildActivity(PopupActivity.class, started).setup().get();
    }

    private static void clickPlaceholder(Activity popup) {
        ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /**
     * Exactly one child is required, so asking for a side a second time must move the button, not
     * add another.
     */
    private View moreGamesButton() {
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        return content.getChildAt(0);
    }

    @Test
    public void instanceIsOneAndKeepsTheUnityActivityItFound() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        assertSame(plugin, AppnextPlugin.instance());
        // The Unity activity is cleared before init, so the popup can start only if the plugin
        // kept the activity it found when it was built.
        UnityPlayer.currentActivity = null;
        fromUnity(() -> plugin.init("app-1"));
        fromUnity(plugin::showPopup);
        startedPopup();
    }

    @Test
    public void initCreatesTheAdObjectThenReplaysSideCallbacksAndOnePopup() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        fromUnity(() -> {
            plugin.showPopup();
            plugin.setAdLoadInterface();
            plugin.showPopup();
            // This is the only call that carries an app id, and it comes last. The expected log
            // has the ad object first, then the button, then the callbacks replayed (null for each
            // one never set), and one showBubble for the two showPopup calls.
            plugin.addMoreGamesLeft("app-1");
        });
        assertEquals(Arrays.asList("AppnextUnity app-1", "addMoreGames left", "setAdLoadInterface set",
                "setNoAdsInterface null", "setPopupClickedCallback null", "setPopupClosedCallback null",
                "setPopupOpenedInterface null", "showBubble app-1", "showPopupInActivity app-1"), logs(Appnext.TAG));
        startedPopup();
        // The two queued showPopup calls start only one popup.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void callsThatNeedTheAdObjectDoNothingBeforeInit() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        fromUnity(() -> {
            plugin.hidePopup();
            plugin.cancelPopup();
            plugin.addMoreGamesRight();
            plugin.addMoreGamesLeft();
            plugin.init("app-1");
        });
        // Without an app id none of the earlier calls can act, so only the constructor line and no
        // view may appear.
        assertEquals(Arrays.asList("AppnextUnity app-1"), logs(Appnext.TAG));
        assertEquals(0, ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void popupIsShownHiddenAndCancelled() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        fromUnity(() -> plugin.init("app-1"));
        fromUnity(plugin::showPopup);
        PopupActivity popup = startedPopup();
        assertTrue(logs(Appnext.TAG).contains("showPopupInActivity app-1"));
        fromUnity(plugin::hidePopup);
        assertTrue(popup.isFinishing());

        fromUnity(plugin::showPopup);
        popup = startedPopup();
        fromUnity(plugin::cancelPopup);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void moreGamesButtonGoesOnTheAskedSide() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        plugin.addMoreGamesRight("app-1"); // on the UI thread, where init's task runs at once
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                ((FrameLayout.LayoutParams) moreGamesButton().getLayoutParams()).gravity);
        // Asked for the left side, the single button changes its gravity from
        // RIGHT|CENTER_VERTICAL to LEFT|CENTER_VERTICAL.
        fromUnity(plugin::addMoreGamesLeft);
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL,
                ((FrameLayout.LayoutParams) moreGamesButton().getLayoutParams()).gravity);
    }

    @Test
    public void moreGamesAreHiddenAndShownEvenRightAfterInit() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        fromUnity(() -> {
            plugin.addMoreGamesRight("app-1");
            // This hide comes in the same run as init, before the looper idles, so it must still
            // reach the button once the button exists.
            plugin.hideMoreGames();
        });
        assertEquals(View.GONE, moreGamesButton().getVisibility());
        fromUnity(plugin::showMoreGames);
        assertEquals(View.VISIBLE, moreGamesButton().getVisibility());
    }

    @Test
    public void callbacksReachPopupActivityAtOnceAndTheAdObjectOnceItExists() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        List<String> events = new ArrayList<String>();
        fromUnity(() -> {
            // This callback is set before any init and must still fire when the popup opens, which
            // shows it reaches PopupActivity without the ad object.
            plugin.setAdLoadInterface(() -> events.add("loaded"));
            AppnextPlugin.showPopupInActivity("placement-1");
        });
        PopupActivity popup = startedPopup();
        assertEquals(Arrays.asList("loaded"), events);

        fromUnity(() -> plugin.init("app-1"));
        // The "set" log shows that after init this goes through the ad object, and it still
        // reaches the popup that is already open.
        fromUnity(() -> plugin.setPopupClickedCallback(() -> events.add("clicked")));
        assertTrue(logs(Appnext.TAG).contains("setPopupClickedCallback set"));
        clickPlaceholder(popup);
        assertEquals(Arrays.asList("loaded", "clicked"), events);
    }

    @Test
    public void eventSettersSendTheSdkEventsToUnity() throws Exception {
        AppnextPlugin plugin = AppnextPlugin.instance();
        fromUnity(() -> {
            plugin.setNoAdsInterface();
            plugin.setPopupClosedCallback();
            plugin.setPopupClickedCallback();
            plugin.setAdLoadInterface();
            plugin.setPopupOpenedInterface();
            AppnextPlugin.showPopupInActivity("placement-1");
            AppnextPlugin.showPopupInActivity("");
        });
        // Popups are built most recent first. The empty-id popup reports no ads and finishes with
        // no close event, because it never became the open popup. placement-1 then adds loaded and
        // opened, and its click and finish add clicked and closed.
        startedPopup();
        PopupActivity popup = startedPopup();
        clickPlaceholder(popup);
        popup.finish();
        assertEquals(Arrays.asList(unityMessage("didFailToLoadAdEvent"), unityMessage("didAdLoadedEvent"),
                unityMessage("didPopupOpenedEvent"), unityMessage("didPopupClickedEvent"),
                unityMessage("didPopupClosedEvent")), logs("UnityPlayer"));
    }

    @Test
    public void showPopupInActivityStartsThePopupInTheUnityActivity() throws Exception {
        fromUnity(() -> AppnextPlugin.showPopupInActivity("placement-1"));
        startedPopup();
        assertEquals(Arrays.asList("showPopupInActivity placement-1", "popupOpened placement-1"), logs(Appnext.TAG));
    }

    @Test
    public void cacheAdAsksTheSdkToCacheThePlacement() throws Exception {
        AppnextPlugin.instance();
        fromUnity(() -> AppnextPlugin.cacheAd("placement-1"));
        assertEquals(Arrays.asList("cacheAd placement-1"), logs(Appnext.TAG));
    }

    @Test
    public void nullMessageIsSentToUnityAsEmpty() {
        // Passed through unchanged, null would log "null" between the quotes instead of "".
        AppnextPlugin.instance().UnitySendMessage(LISTENER, "didAdLoadedEvent", null);
        assertEquals(Arrays.asList(unityMessage("didAdLoadedEvent")), logs("UnityPlayer"));
    }

    @Test
    public void withoutUnityActivityTheLookupsLogAndThrowNothing() {
        UnityPlayer.currentActivity = null;
        // With no activity, getActivity gives null and showPopupInActivity returns without
        // throwing, logging under "appnext" instead.
        assertNull(AppnextPlugin.instance().getActivity());
        AppnextPlugin.showPopupInActivity("placement-1");
        List<String> logged = logs("appnext");
        assertTrue(logged.get(0).contains("The Unity Activity does not exist"));
        assertTrue(logged.get(logged.size() - 1).startsWith("error getting currentActivity"));
    }
}
