/*
 * Bridges a Unity game to the Appnext ad SDK on Android. Unity-side code calls the singleton from
 * instance() to show or hide popups and more-games buttons, and SDK events go back to a Unity
 * GameObject by name. The constructor finds the current Unity activity through reflection, and
 * most actions are posted to that activity's UI thread. Nothing is shown until init() creates the
 * AppnextUnity object. Requests and listeners that arrive earlier are held in fields and replayed
 * inside init's UI-thread runnable, and listener setters also register each listener statically on
 * PopupActivity.
 */
package com.appnext;

import android.app.Activity;
import android.util.Log;

import com.appnext.appnextsdk.AdsManager;
import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupActivity;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;
import com.appnext.appnextsdk.unity.AppnextUnity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppnextPlugin {

    /**
     * Lazily created singleton. _activity is static so that the static cacheAd can use the
     * activity captured when the first instance was built.
     */
    private static AppnextPlugin _instance = null;
    private static Activity _activity = null;

    /**
     * Reflective handles to UnityPlayer, resolved once in the constructor. Any handle whose lookup
     * fails stays null, and getActivity and UnitySendMessage then fall back or do nothing.
     */
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    /**
     * Assigned only inside init's UI-thread runnable. Until then it is null, and that null is the
     * test the public methods use to choose between acting, deferring or ignoring a call.
     */
    private AppnextUnity _appnext;

    // Actions requested before init, applied once the ad object exists
    private String pendingSide = null;
    /**
     * Read and cleared under the instance lock, which it shares with the synchronized showPopup.
     */
    private boolean pendingShowPopup = false;

    /**
     * Listeners given before init, which replays them into _appnext. They are not cleared
     * afterwards, and later setters bypass them because _appnext is then non-null.
     */
    private NoAdsInterface noAdsInterface = null;
    private PopupClosedInterface popupClosedInterface = null;
    private PopupClickedInterface popupClickedInterface = null;
    private OnAdLoadInterface adLoadInterface = null;
    private PopupOpenedInterface popupOpenedInterface = null;

    /**
     * Not synchronized. The first call also runs the constructor, which captures the activity.
     */
    public static AppnextPlugin instance() {
        if (_instance == null) {
            _instance = new AppnextPlugin();
        }
        return _instance;
    }

    private AppnextPlugin() {
        try {
            // Each lookup depends on the previous one. A failure skips the remaining lookups and
            // leaves those fields null; the failure is logged, not thrown.
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class,
                    String.class);
        } catch (ClassNotFoundException e) {
            Log.i("appnext", "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i("appnext", "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            Log.i("appnext", "unkown exception occurred locating getActivity(): " + e.getMessage());
        }

        // Runs after the lookups. If the field lookup failed, getActivity returns the existing
        // static _activity, which on first construction is still null.
        _activity = getActivity();
    }

    protected Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // currentActivity is static, so the object argument to get plays no role. A null
                // activity is logged but still returned rather than replaced by the fallback.
                Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
                if (activity == null) {
                    Log.e("appnext", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }
                return activity;
            } catch (Exception e) {
                Log.i("appnext", "error getting currentActivity: " + e.getMessage());
            }
        }
        // Reached when the field was not found or reading it threw.
        return _activity;
    }

    public void init(final String appID) {

        // Uses the activity captured at construction, not a fresh getActivity() call. Because
        // setup runs on the UI thread, _appnext exists only once this runnable executes.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Repeated init calls reuse the first object, so a later appID is ignored.
                if (_appnext == null) {
                    _appnext = new AppnextUnity(_activity, appID);
                }

                // Example: addMoreGamesLeft("id") before init sets pendingSide to "l". Here
                // _appnext exists, so addMoreGamesLeft() posts the button. Any other value is
                // simply dropped when the field is reset.
                if (pendingSide != null) {
                    if (pendingSide.equals("r")) {
                        addMoreGamesRight();
                    } else if (pendingSide.equals("l")) {
                        addMoreGamesLeft();
                    }
                    pendingSide = null;
                }

                // If any listener was stored, all five setters run, so listeners never set are
                // passed as null to both _appnext and PopupActivity.
                if (noAdsInterface != null || popupClosedInterface != null || popupClickedInterface != null ||adLoadInterface != null || popupOpenedInterface != null) {
                    setAdLoadInterface(adLoadInterface);
                    setNoAdsInterface(noAdsInterface);
                    setPopupClickedCallback(popupClickedInterface);
                    setPopupClosedCallback(popupClosedInterface);
                    setPopupOpenedInterface(popupOpenedInterface);
                }

                // Only one popup request is remembered, so several showPopup() calls before init
                // give one bubble. The lock keeps a showPopup() running meanwhile from being lost.
                synchronized (AppnextPlugin.this) {
                    if (pendingShowPopup) {
                        pendingShowPopup = false;
                        _appnext.showBubble();
                    }
                }
            }
        });
    }

    /**
     * Before init has created _appnext, the request is only flagged and init shows it later. After
     * that, the bubble is posted to the UI thread.
     */
    public synchronized void showPopup() {
        if (_appnext == null) {
            pendingShowPopup = true;
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _appnext.showBubble();
            }
        });
    }

    /**
     * A hide request before init is ignored, not remembered as showPopup's request is.
     */
    public void hidePopup() {
        if (_appnext == null) {
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _appnext.hideBubble();
            }
        });
    }

    /**
     * Without an appID this overload cannot trigger init, so before init it does nothing; the
     * overload taking an appID does.
     */
    public void addMoreGamesRight() {
        if (_appnext == null) {
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _appnext.addMoreGamesRight();
            }
        });
    }

    /**
     * Before init, remembers the right side and calls init, which adds the button once the object
     * exists. Repeat calls before that runnable runs each post another init, and those reuse the
     * same object.
     */
    public void addMoreGamesRight(final String appID) {
        if (_appnext == null) {
            pendingSide = "r";
            init(appID);
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _appnext.addMoreGamesRight();
            }
        });
    }

    public void addMoreGamesLeft() {
        if (_appnext == null) {
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _appnext.addMoreGamesLeft();
            }
        });
    }

    /**
     * Same flow as the right-side overload, recording "l" instead.
     */
    public void addMoreGamesLeft(final String appID) {
        if (_appnext == null) {
            pendingSide = "l";
            init(appID);
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _appnext.addMoreGamesLeft();
            }
        });
    }

    /**
     * The null check sits inside the runnable. When called from a worker thread after init(), this
     * runnable queues behind init's and so sees the created object.
     */
    public void hideMoreGames() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_appnext != null) {
                    _appnext.hideMoreGames();
                }
            }
        });
    }

    public void showMoreGames() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_appnext != null) {
                    _appnext.showMoreGames();
                }
            }
        });
    }

    /**
     * Unlike the other actions, this runs on the caller's thread instead of being posted to the UI
     * thread.
     */
    public void cancelPopup() {
        if (_appnext == null) {
            return;
        }
        _appnext.cancelPopup();
    }

    /**
     * Before init the listener is stored for replay, and PopupActivity receives it either way.
     * Passing null replaces any stored listener.
     */
    public void setNoAdsInterface(NoAdsInterface noAdsInterface) {
        if (_appnext != null) {
            _appnext.setNoAdsInterface(noAdsInterface);
        } else {
            this.noAdsInterface = noAdsInterface;
        }
        PopupActivity.setNoAdsInterface(noAdsInterface);
    }

    public void setPopupClosedCallback(PopupClosedInterface popupClosedInterface) {
        if (_appnext != null) {
            _appnext.setPopupClosedCallback(popupClosedInterface);
        } else {
            this.popupClosedInterface = popupClosedInterface;
        }
        PopupActivity.setPopupClosedCallback(popupClosedInterface);
    }

    public void setPopupClickedCallback(PopupClickedInterface popupClickedInterface) {
        if (_appnext != null) {
            _appnext.setPopupClickedCallback(popupClickedInterface);
        } else {
            this.popupClickedInterface = popupClickedInterface;
        }
        PopupActivity.setPopupClickedCallback(popupClickedInterface);
    }

    public void setAdLoadInterface(OnAdLoadInterface loadInterface) {
        if (_appnext != null) {
            _appnext.setAdLoadInterface(loadInterface);
        } else {
            this.adLoadInterface = loadInterface;
        }
        PopupActivity.setAdLoadInterface(loadInterface);
    }

    public void setPopupOpenedInterface(PopupOpenedInterface popupOpenedInterface){
        if (_appnext != null) {
            _appnext.setPopupOpenedInterface(popupOpenedInterface);
        } else {
            this.popupOpenedInterface = popupOpenedInterface;
        }
        PopupActivity.setPopupOpenedInterface(popupOpenedInterface);
    }

    ///////////////////////
    // Event Listeners
    ///////////////////////

    public void setNoAdsInterface() {
        // Forwards the SDK's no-ads event to the Unity GameObject appnextAndroidEventListener as
        // method didFailToLoadAdEvent with an empty payload. A GameObject and method of those
        // names must exist on the Unity side to receive it.
        NoAdsInterface _nai = new NoAdsInterface() {
            @Override
            public void noAds() {
                UnitySendMessage("appnextAndroidEventListener", "didFailToLoadAdEvent", "");
            }
        };
        setNoAdsInterface(_nai);
    }

    public void setPopupClosedCallback() {
        // Reports a popup close to the same GameObject as didPopupClosedEvent.
        PopupClosedInterface _pci = new PopupClosedInterface() {
            @Override
            public void popupClosed() {
                UnitySendMessage("appnextAndroidEventListener", "didPopupClosedEvent", "");
            }
        };
        setPopupClosedCallback(_pci);
    }

    public void setPopupClickedCallback() {
        // Reports a popup click as didPopupClickedEvent.
        PopupClickedInterface _pci = new PopupClickedInterface() {
            @Override
            public void popupClicked() {
                UnitySendMessage("appnextAndroidEventListener", "didPopupClickedEvent", "");
            }
        };
        setPopupClickedCallback(_pci);
    }

    public void setAdLoadInterface() {
        // Reports a loaded ad as didAdLoadedEvent.
        OnAdLoadInterface _ali = new OnAdLoadInterface() {
            @Override
            public void adLoaded() {
                UnitySendMessage("appnextAndroidEventListener", "didAdLoadedEvent", "");
            }
        };
        setAdLoadInterface(_ali);
    }

    public void setPopupOpenedInterface(){
        PopupOpenedInterface _poi = new PopupOpenedInterface() {
            @Override
            public void popupOpened() {
                // Calls UnityPlayer directly instead of the reflective wrapper, so this path needs
                // the class linked at compile time and does none of the wrapper's logging.
                UnityPlayer.UnitySendMessage(
                        "appnextAndroidEventListener", "didPopupOpenedEvent", "");
            }
        };
        setPopupOpenedInterface(_poi);
    }


    /**
     * A null payload becomes "" before the call. invoke gets a null receiver because
     * UnitySendMessage is static. If the method was never resolved, the message is dropped without
     * a log.
     */
    protected void UnitySendMessage(String go, String m, String p) {
        if (p == null) {
            p = "";
        }

        if (_unitySendMessageMethod != null) {
            try {
                _unitySendMessageMethod.invoke(null, go, m, p);
            } catch (IllegalArgumentException e) {
                Log.i("appnext", "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i("appnext", "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i("appnext", "could not find UnitySendMessage method: " + e.getMessage());
            }
        }
    }

    /**
     * Static and independent of the singleton: it re-resolves currentActivity on every call.
     * getField throws instead of returning null, so the check passes whenever the field exists and
     * lookup failures land in the catch. A null activity is logged but still handed to the SDK.
     */
    public static void showPopupInActivity(String placementID) {
        try {
            if (Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity") != null) {
                Activity activity = (Activity) Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(Class.forName("com.unity3d.player.UnityPlayer"));
                if (activity == null) {
                    Log.e("appnext", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }
                Appnext.showPopupInActivity(activity, placementID,true);
            }
        } catch (Exception e) {
            Log.i("appnext", "error getting currentActivity: " + e.getMessage());
        }
    }

    public static void cacheAd(String placementID) {
        // Reads the static _activity, so instance() must have run first to set it.
        AdsManager.getInstance(_activity).cacheAd(placementID);
    }
}
