// Stand-in for the Unity engine's player class, which a game brings with it. It holds only what
// AppnextPlugin uses, and writes each message that Unity would deliver to the game to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + " " + methodName + " \"" + message + "\"");
    }
}
