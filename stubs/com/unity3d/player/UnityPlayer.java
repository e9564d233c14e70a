// Stand-in for Unity's UnityPlayer: the engine isn't here, so whoever plays Unity's part sets
// currentActivity, and each message Unity would receive is written to the log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** The game's activity. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
