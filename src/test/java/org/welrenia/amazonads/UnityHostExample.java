package org.welrenia.amazonads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Calls the plug-in as the Unity game would, with Robolectric as Android: run with
 * {@code mvn -B test -Dtest=UnityHostExample}. What Unity receives shows as the "Unity" log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** Launches a plain activity as the game's and makes it Unity's current activity. */
	static Activity game() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		return UnityPlayer.currentActivity;
	}

	static ViewGroup contentFrame(Activity game) {
		return game.findViewById(android.R.id.content);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() {
		ShadowLog.stream = System.out;
		Activity game = game();
		AmazonAdsPlugin ads = AmazonAdsPlugin.initialise("example-app-key", true, true);
		idle();
		ads.showBanner(2, 1, false, true);
		idle();
		ads.cacheInterstitial(false, false);
		idle();
		ads.showInterstitial(false, false);
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		View banner = contentFrame(game).getChildAt(0);
		banner.performClick();
		idle();
		banner.performClick();
		idle();
		ads.refreshBanner();
		idle();
		ads.hideBanner();
		idle();
		ads.collapseAd();
		ads.cleanup();
		idle();
	}
}
