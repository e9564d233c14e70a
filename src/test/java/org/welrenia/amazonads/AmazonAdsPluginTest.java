/*
 * Tests AmazonAdsPlugin, which serves a Unity game with banner and interstitial ads, under
 * Robolectric. Each test makes a plain activity Unity's current activity through
 * UnityHostExample.game, initialises the plug-in, calls it as the game would, then runs the main
 * looper with idle() so posted loads and view changes take effect. What the plug-in sends to Unity
 * is read back from the "Unity" log tag through unity(). Loads succeed exactly when a non-empty
 * app key is registered, so initialising with an empty key is how tests make loads fail.
 */
package org.welrenia.amazonads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welrenia.amazonads.UnityHostExample.contentFrame;
import static org.welrenia.amazonads.UnityHostExample.game;
import static org.welrenia.amazonads.UnityHostExample.idle;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdRegistration;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The plug-in is a singleton that outlives each test: every test initialises it and leaves no
 * banner and no cached interstitial behind.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAdsPluginTest {

	/**
	 * adType 0 and 3 match the positions of IMAGE_BANNER and INTERSTITIAL in AdProperties.AdType.
	 */
	private static final String BANNER_XML = "<props canExpand=\"true\" canPlayAudio=\"false\" canPlayVideo=\"false\" adType=\"0\" />";

	private static final String INTERSTITIAL_XML = "<props canExpand=\"false\" canPlayAudio=\"false\" canPlayVideo=\"false\" adType=\"3\" />";

	/** What Unity has received since the last call, each as "method: message". */
	private static List<String> unity() {
		// The receiver prefix and the XML declaration are stripped so expectations hold only the
		// method name and payload.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg.replace("EasyAmazonAdsManager.", "")
					.replace("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>", ""));
		}
		// Clearing the log means the next call sees only newer messages.
		ShadowLog.clear();
		return messages;
	}

	/**
	 * After idling, the init answer is delivered and discarded, so a test's own checks start from
	 * an empty log.
	 */
	private static AmazonAdsPlugin initialise(String appKey) {
		AmazonAdsPlugin ads = AmazonAdsPlugin.initialise(appKey, true, false);
		idle();
		unity();
		return ads;
	}

	/**
	 * Exactly one child is expected in the content frame: the banner.
	 */
	private static FrameLayout.LayoutParams banner(ViewGroup frame) {
		assertEquals(1, frame.getChildCount());
		return (FrameLayout.LayoutParams) frame.getChildAt(0).getLayoutParams();
	}

	@Test
	public void initialiseAnswersUnity() {
		game();
		AmazonAdsPlugin ads = AmazonAdsPlugin.initialise("key", true, true);
		idle();
		assertNotNull(ads);
		assertEquals(Arrays.asList("OnInit: " + AdRegistration.getVersion()), unity());

		// With no current activity, initialise returns null and reports the failure at once,
		// without the looper running.
		UnityPlayer.currentActivity = null;
		assertNull(AmazonAdsPlugin.initialise("key", true, true));
		List<String> answer = unity();
		assertEquals(1, answer.size());
		assertTrue(answer.get(0), answer.get(0).startsWith("OnFailedToInit: "));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void bannerIsPlacedAsAsked() {
		ViewGroup frame = contentFrame(game());
		AmazonAdsPlugin ads = initialise("key");

		ads.showBanner(2, 1, false, true);
		idle();
		FrameLayout.LayoutParams params = banner(frame);
		// For example, 320 by 50 dp lays out as 640 by 100 pixels.
		assertEquals(640, params.width);
		assertEquals(100, params.height);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
		assertEquals(Arrays.asList("OnBannerLoaded: " + BANNER_XML), unity());

		View shown = frame.getChildAt(0);
		// A second showBanner while one is shown keeps the same view and its placement.
		ads.showBanner(0, 0, false, false);
		idle();
		assertSame(shown, frame.getChildAt(0));
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, banner(frame).gravity);
		ads.cleanup();

		// Out-of-range arguments give a full-width banner at the top with its height wrapped.
		ads.showBanner(9, 7, false, true);
		idle();
		params = banner(frame);
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, params.height);
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
		ads.cleanup();
		assertEquals(0, frame.getChildCount());
	}

	@Test
	public void hideRefreshAndCleanupActOnTheShownBannerOnly() {
		ViewGroup frame = contentFrame(game());
		AmazonAdsPlugin ads = initialise("key");

		// With no banner shown, these three calls change nothing and send Unity nothing.
		ads.hideBanner();
		ads.refreshBanner();
		ads.cleanup();
		idle();
		assertEquals(0, frame.getChildCount());
		assertEquals(Arrays.asList(), unity());

		ads.showBanner(1, 1, false, true);
		idle();
		View first = frame.getChildAt(0);
		// A refresh replaces the view with a new one in the same place and reports a second load.
		ads.refreshBanner();
		idle();
		assertNotSame(first, frame.getChildAt(0));
		// Without the xhdpi qualifier the density is 1, so the width stays 300.
		assertEquals(300, banner(frame).width);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, banner(frame).gravity);
		assertEquals(Arrays.asList("OnBannerLoaded: " + BANNER_XML, "OnBannerLoaded: " + BANNER_XML), unity());

		ads.hideBanner();
		// Hiding takes effect at once, without idling.
		assertEquals(0, frame.getChildCount());
		ads.showBanner(1, 1, false, true);
		// Cleanup before the looper runs leaves no banner behind.
		ads.cleanup();
		assertEquals(0, frame.getChildCount());
	}

	@Test
	public void clicksExpandAndCollapseTheBanner() {
		ViewGroup frame = contentFrame(game());
		AmazonAdsPlugin ads = initialise("key");
		ads.showBanner(2, 0, false, false);
		idle();
		// The load message is discarded so only click answers are checked.
		unity();

		// Each click on a loaded banner toggles it, first expanding then collapsing, and Unity
		// hears at once without idling.
		frame.getChildAt(0).performClick();
		frame.getChildAt(0).performClick();
		assertEquals(Arrays.asList("OnBannerExpanded: ", "OnBannerCollapsed: "), unity());
		ads.cleanup();
	}

	@Test
	public void bannerWithoutAppKeyFailsToLoad() {
		game();
		AmazonAdsPlugin ads = initialise("");
		ads.showBanner(2, 0, false, false);
		idle();
		List<String> answer = unity();
		assertEquals(1, answer.size());
		// A failure message carries the error code, a colon, then the error text.
		assertTrue(answer.get(0), answer.get(0).matches("OnBannerFailedToLoad: \\d+:.+"));
		ads.cleanup();
	}

	/**
	 * One flow, as the cached state lives on in the singleton: it starts and ends with no
	 * interstitial cached, the end through a re-cache that fails for want of an app key.
	 */
	@Test
	public void interstitialIsCachedShownAndRecached() {
		game();
		AmazonAdsPlugin ads = initialise("key");

		ads.cacheInterstitial(false, false);
		idle();
		assertEquals(Arrays.asList("OnInterstitialLoaded: " + INTERSTITIAL_XML), unity());
		// Caching only loads the ad, so no dialog appears.
		assertNull(ShadowDialog.getLatestDialog());

		ads.showInterstitial(false, false);
		idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		shown.dismiss();
		idle();
		// Dismissing reports the close and re-caches, and the new ad loads without opening another
		// dialog.
		assertEquals(Arrays.asList("OnInterstitialDismissed: ", "OnInterstitialLoaded: " + INTERSTITIAL_XML), unity());
		assertSame(shown, ShadowDialog.getLatestDialog());

		ads.showInterstitial(false, false);
		idle();
		// Clearing the key while the ad is shown makes the re-cache after dismissal fail, leaving
		// nothing cached.
		initialise("");
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		List<String> answer = unity();
		assertEquals("OnInterstitialDismissed: ", answer.get(0));
		assertTrue(answer.get(1), answer.get(1).matches("OnInterstitialFailedToLoad: \\d+:.+"));
		assertEquals(2, answer.size());

		initialise("key");
		// With nothing cached, nothing opens at once: the ad loads first and shows when the load
		// arrives.
		ads.showInterstitial(true, false);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		idle();
		assertEquals(Arrays.asList("OnInterstitialLoaded: " + INTERSTITIAL_XML), unity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Clearing the key again makes the final re-cache fail, so no cached interstitial outlives
		// the test.
		initialise("");
		ShadowDialog.getLatestDialog().dismiss();
		idle();
	}
}
