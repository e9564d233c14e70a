/*
 * Connects a Unity game to the Amazon mobile ads SDK through one shared instance. Each public
 * method stores its arguments in fields and posts a Runnable to the UI thread. There, the
 * underscore methods create, place, refresh or remove the banner, and load or show the
 * interstitial. Results go back to Unity as messages to the EasyAmazonAdsManager object, with
 * loaded-ad properties sent as a small XML document. initialise must be called first, because the
 * other public methods dereference activity and only _initialise creates the interstitial. The
 * interstitial cycle is driven by the isInterstitialCached and showImmediately flags, which the
 * listener sets and clears.
 */
package org.welrenia.amazonads;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class AmazonAdsPlugin {

	static int maxFailCount = 5;

	static String LOGTAG = "AmazonAdsPlugin";

	/**
	 * Returned by initialise; the interstitial listener reads and writes the flags through this
	 * reference.
	 */
	private final static AmazonAdsPlugin instance = new AmazonAdsPlugin();

	private String appKey;

	private Activity activity = null;

	private AdLayout view = null;

	/**
	 * Set by showBanner from position: top-centre for 0 and for any unknown value, bottom-centre
	 * for 1.
	 */
	private int gravity;

	private AdSize adSize;

	/**
	 * The activity's content view, looked up in initialise; every banner is added here with
	 * FrameLayout layout params.
	 */
	private ViewGroup adViewContainer = null;

	private boolean isTesting = false;

	private boolean isLogging = false;

	private boolean isFixedSize = false;

	/**
	 * Shared by banner and interstitial requests; each show or cache call overwrites its
	 * geolocation flag before posting work.
	 */
	private AdTargetingOptions targeting = new AdTargetingOptions();

	private InterstitialAd interstitial;

	/**
	 * True from an interstitial onAdLoaded until that ad is dismissed or a later load fails.
	 */
	private boolean isInterstitialCached = false;

	/**
	 * When true, the next successful interstitial load is shown at once; it is cleared after that
	 * show, on dismiss and on a load failure.
	 */
	private boolean showImmediately = false;

	/**
	 * These Runnables let the public methods, called from Unity's thread, run the matching
	 * underscore method through runOnUiThread, where views and SDK objects are used.
	 */
	private Runnable doInitialise = new Runnable() {
		public void run() {
			_initialise();
		}
	};

	private Runnable doShowBanner = new Runnable() {
		public void run() {
			_showBanner();
		}
	};

	private Runnable doShowInterstitial = new Runnable() {
		public void run() {
			_showInterstitial();
		}
	};

	private Runnable doCacheInterstitial = new Runnable() {
		public void run() {
			_cacheInterstitial();
		}
	};

	private Runnable doRefreshBanner = new Runnable() {
		public void run() {
			_refreshBanner();
		}
	};

	private Runnable doHideBanner = new Runnable() {
		public void run() {
			_hideBanner();
		}
	};

	private Runnable doCleanup = new Runnable() {
		public void run() {
			_cleanup();
		}
	};

	/**
	 * With an ad already cached, it shows the ad only if showImmediately is set. Otherwise it
	 * requests a load, and interstitialListener.onAdLoaded completes the step, showing the ad
	 * there if showImmediately is still true.
	 */
	private void _cacheInterstitial() {

		if (isInterstitialCached) {

			// We've already cached an interstitial so we can just
			// call the show method directly
			if (showImmediately) {

				_showInterstitial();

			}

		} else {

			interstitial.loadAd(targeting);

		}

	}

	/**
	 * Only the banner is removed; the interstitial object and the stored settings stay for later
	 * calls.
	 */
	private void _cleanup() {

		_hideBanner();

	}

	/**
	 * Detaches and destroys the current banner, then clears view so _showBanner can build a new
	 * one; errors are logged, not rethrown.
	 */
	private void _hideBanner() {

		if (view != null) {

			try {

				// Remove the ad view from parent
				((ViewGroup) view.getParent()).removeView(view);
				view.destroy();
				view = null;

				if (isLogging)
					Log.d(LOGTAG, "Banner destroyed");

			} catch (Exception e) {

				Log.e(LOGTAG, "Error while hiding ad view: " + e.getMessage());
				e.printStackTrace();

			}

		}

	}

	/**
	 * Applies the stored key and flags to AdRegistration and reports the SDK version to Unity
	 * through OnInit. It then creates the interstitial that later cache and show calls reuse.
	 */
	private void _initialise() {

		AdRegistration.setAppKey(appKey);
		AdRegistration.enableTesting(isTesting);
		AdRegistration.enableLogging(isLogging);

		UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnInit",
				AdRegistration.getVersion());

		interstitial = new InterstitialAd(UnityPlayer.currentActivity);
		interstitial.setListener(interstitialListener);

		if (isLogging)
			Log.d(LOGTAG, "Initialised");

	}

	/**
	 * Does nothing when no banner exists; otherwise it replaces the banner with a new AdLayout
	 * built from the latest adSize, gravity and isFixedSize.
	 */
	private void _refreshBanner() {

		if (view != null) {

			_hideBanner();
			_showBanner();

		}

	}

	/**
	 * Does nothing while a banner exists, so repeated showBanner calls do not stack views; new
	 * size or position arguments take effect only after hideBanner or refreshBanner.
	 */
	private void _showBanner() {

		if (view == null) {

			try {

				// Create new ad and jam it into the ad view container
				view = new AdLayout(activity, adSize);

				// The default is full width, content height, placed by gravity. Fixed size
				// replaces these with the ad's size in dp, e.g. SIZE_320x50 gives 320 by 50 dp.
				// SIZE_AUTO falls to the warning branch and keeps the default.
				float density = activity.getResources().getDisplayMetrics().density;
				FrameLayout.LayoutParams adLayout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, gravity);

				if (isFixedSize) {

					if (adSize == AdSize.SIZE_300x50) {

						adLayout.width = Math.round(300 * density);
						adLayout.height = Math.round(50 * density);

					} else if (adSize == AdSize.SIZE_320x50) {

						adLayout.width = Math.round(320 * density);
						adLayout.height = Math.round(50 * density);

					} else if (adSize == AdSize.SIZE_300x250) {

						adLayout.width = Math.round(300 * density);
						adLayout.height = Math.round(250 * density);

					} else if (adSize == AdSize.SIZE_600x90) {

						adLayout.width = Math.round(600 * density);
						adLayout.height = Math.round(90 * density);

					} else if (adSize == AdSize.SIZE_728x90) {

						adLayout.width = Math.round(728 * density);
						adLayout.height = Math.round(90 * density);

					} else if (adSize == AdSize.SIZE_1024x50) {

						adLayout.width = Math.round(1024 * density);
						adLayout.height = Math.round(50 * density);

					} else {

						Log.w(LOGTAG,
								"Fixed ad sizes cannot be used with the specified banner size");

					}

				}

				// The load is requested before the view is attached; its outcome arrives through
				// bannerListener.
				view.setLayoutParams(adLayout);
				view.setListener(bannerListener);
				view.loadAd(targeting);
				adViewContainer.addView(view);

				if (isLogging)
					Log.d(LOGTAG, "Banner requested");

			} catch (Exception e) {

				Log.e(LOGTAG, "Error while creating ad request: "
						+ e.getMessage());
				e.printStackTrace();

			}

		}

	}

	/**
	 * Shows only a cached ad. Otherwise it starts a load, and the ad then appears from onAdLoaded
	 * only if the caller set showImmediately.
	 */
	private void _showInterstitial() {

		if (isInterstitialCached) {

			interstitial.showAd();

		} else {

			_cacheInterstitial();

		}

	}

	private Runnable doCollapseAd = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Forwards banner events to Unity; dismissal is not reported.
	 */
	private AdListener bannerListener = new AdListener() {

		@Override
		public void onAdCollapsed(Ad ad) {

			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
					"OnBannerCollapsed", "");

		}

		@Override
		public void onAdDismissed(Ad ad) {

		}

		@Override
		public void onAdExpanded(Ad ad) {

			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
					"OnBannerExpanded", "");

		}

		@Override
		public void onAdFailedToLoad(Ad ad, AdError error) {

			Log.w("AdListener.error: ", error.getMessage());
			// The payload is the error code, a colon and the message.
			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
					"OnBannerFailedToLoad",
					error.getCode() + ":" + error.getMessage());

		}

		@Override
		public void onAdLoaded(Ad ad, AdProperties properties) {

			// Builds one props element with canExpand, canPlayAudio and canPlayVideo set to true
			// or false, and adType as a number: 0 image banner, 1 MRAID 1, 2 MRAID 2, 3
			// interstitial. Any other type stays 0.
			try {

				// Convert the properties object into XML that we'll send
				// to Unity.
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter s = new StringWriter();

				serializer.setOutput(s);
				serializer.startDocument("UTF-8", true);

				serializer.startTag("", "props");

				serializer.attribute("", "canExpand", Boolean
						.valueOf(properties.canExpand()).toString());
				serializer.attribute("", "canPlayAudio", Boolean
						.valueOf(properties.canPlayAudio()).toString());
				serializer.attribute("", "canPlayVideo", Boolean
						.valueOf(properties.canPlayVideo()).toString());

				int adType = 0;

				switch (properties.getAdType()) {

				case IMAGE_BANNER:
					adType = 0;
					break;

				case INTERSTITIAL:
					adType = 3;
					break;

				case MRAID_1:
					adType = 1;
					break;

				case MRAID_2:
					adType = 2;
					break;

				}

				serializer.attribute("", "adType", String.valueOf(adType));

				serializer.endTag("", "props");
				serializer.endDocument();

				UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
						"OnBannerLoaded", s.toString());

			} catch (IllegalArgumentException e) {

				// If serialisation fails, Unity receives no OnBannerLoaded message for this ad.
				Log.e(LOGTAG, "Error while serialising ad properties: "
						+ e.getMessage());
				e.printStackTrace();

			} catch (IllegalStateException e) {

				Log.e(LOGTAG, "Error while serialising ad properties: "
						+ e.getMessage());
				e.printStackTrace();

			} catch (IOException e) {

				Log.e(LOGTAG, "Error while serialising ad properties: "
						+ e.getMessage());
				e.printStackTrace();

			}

		}

	};

	/**
	 * Drives the interstitial cycle: a load sets the cached flag, while dismissal and failure
	 * clear both flags.
	 */
	private AdListener interstitialListener = new AdListener() {

		@Override
		public void onAdCollapsed(Ad ad) {

		}

		@Override
		public void onAdDismissed(Ad ad) {

			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
					"OnInterstitialDismissed", "");
			// Both flags are cleared before re-caching, so _cacheInterstitial takes the load
			// branch and the new ad is kept rather than shown.
			instance.isInterstitialCached = false;

			instance.showImmediately = false;

			// Call cache interstitial again so we're ready
			// for the next one
			instance._cacheInterstitial();

		}

		@Override
		public void onAdExpanded(Ad ad) {

		}

		@Override
		public void onAdFailedToLoad(Ad ad, AdError error) {

			Log.w("InterstitialAdListener.error: ", error.getMessage());
			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
					"OnInterstitialFailedToLoad",
					error.getCode() + ":" + error.getMessage());

			// No retry happens here; the next cacheInterstitial or showInterstitial call starts a
			// new load.
			instance.isInterstitialCached = false;
			instance.showImmediately = false;

		}

		@Override
		public void onAdLoaded(Ad ad, AdProperties properties) {

			Log.d(LOGTAG, "InterstitialAdListener.onAdLoaded called");

			try {

				// Expose some information about the loaded ad
				// that we can pass to Unity.
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter s = new StringWriter();

				serializer.setOutput(s);
				serializer.startDocument("UTF-8", true);

				serializer.startTag("", "props");

				serializer.attribute("", "canExpand", Boolean
						.valueOf(properties.canExpand()).toString());
				serializer.attribute("", "canPlayAudio", Boolean
						.valueOf(properties.canPlayAudio()).toString());
				serializer.attribute("", "canPlayVideo", Boolean
						.valueOf(properties.canPlayVideo()).toString());

				int adType = 0;

				// Uses the same adType numbering as the banner listener.
				switch (properties.getAdType()) {

				case IMAGE_BANNER:
					adType = 0;
					break;

				case INTERSTITIAL:
					adType = 3;
					break;

				case MRAID_1:
					adType = 1;
					break;

				case MRAID_2:
					adType = 2;
					break;

				}

				serializer.attribute("", "adType", String.valueOf(adType));

				serializer.endTag("", "props");
				serializer.endDocument();

				Log.d(LOGTAG,
						"InterstitialAdListener.Sending message back to Unity that ad loaded");
				UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
						"OnInterstitialLoaded", s.toString());

			} catch (IllegalArgumentException e) {

				Log.e(LOGTAG, "InterstitialAdListener.Error while serialising ad properties: "
						+ e.getMessage());
				e.printStackTrace();

			} catch (IllegalStateException e) {

				Log.e(LOGTAG, "InterstitialAdListener.Error while serialising ad properties: "
						+ e.getMessage());
				e.printStackTrace();

			} catch (IOException e) {

				Log.e(LOGTAG, "InterstitialAdListener.Error while serialising ad properties: "
						+ e.getMessage());
				e.printStackTrace();

			}

			// Set even when serialisation failed, so the ad can still be shown although Unity
			// missed OnInterstitialLoaded.
			instance.isInterstitialCached = true;

			if (instance.showImmediately) {

				// Cleared before showing, so a later cache call keeps the next ad instead of
				// showing it at once.
				instance.showImmediately = false;
				instance.interstitial.showAd();

			}

		}

	};

	/**
	 * Reads UnityPlayer.currentActivity, stores the settings in the shared instance and posts
	 * _initialise to the UI thread, returning before it runs. Any exception, such as a null
	 * current activity, is reported to Unity through OnFailedToInit, and null is returned.
	 */
	public static AmazonAdsPlugin initialise(String appKey,
			boolean enableTesting, boolean enableLogging) {

		if (enableLogging)
			Log.d(LOGTAG, "Initialising");

		try {

			instance.adViewContainer = UnityPlayer.currentActivity
					.getWindow().getDecorView()
					.findViewById(android.R.id.content);

			instance.appKey = appKey;
			instance.isTesting = enableTesting;
			instance.isLogging = enableLogging;

			instance.activity = UnityPlayer.currentActivity;
			instance.activity.runOnUiThread(instance.doInitialise);

			return instance;

		} catch (Exception e) {

			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager",
					"OnFailedToInit", e.getMessage());

			Log.e(LOGTAG, "Error while creating ad request: " + e.getMessage());
			e.printStackTrace();

		}

		return null;

	}

	/**
	 * Records the flags and then posts _cacheInterstitial; with showImmediately true, the ad is
	 * shown as soon as it is available.
	 */
	public void cacheInterstitial(boolean showImmediately,
			boolean enableGeoLocation) {

		targeting.enableGeoLocation(enableGeoLocation);
		this.showImmediately = showImmediately;

		activity.runOnUiThread(doCacheInterstitial);

	}

	public void cleanup() {

		activity.runOnUiThread(doCleanup);

	}

	public void collapseAd() {

		Log.d(LOGTAG, "collapseAd has been removed from the AmazonAPI");

	}

	public void hideBanner() {

		activity.runOnUiThread(doHideBanner);

	}

	public void refreshBanner() {

		activity.runOnUiThread(doRefreshBanner);

	}

	/**
	 * Maps Unity's integer codes: size 0 is auto, 1 to 6 are the fixed sizes from 300x50 up to
	 * 1024x50, and anything else falls back to auto with a warning. Position 0 is top and 1 is
	 * bottom. These fields are written on the calling thread and read later by _showBanner on the
	 * UI thread.
	 */
	public void showBanner(int size, int position, boolean enableGeoLocation,
			boolean useFixedSize) {

		switch (size) {

		case 0:
			adSize = AdSize.SIZE_AUTO;
			break;

		case 1:
			adSize = AdSize.SIZE_300x50;
			break;

		case 2:
			adSize = AdSize.SIZE_320x50;
			break;

		case 3:
			adSize = AdSize.SIZE_300x250;
			break;

		case 4:
			adSize = AdSize.SIZE_600x90;
			break;

		case 5:
			adSize = AdSize.SIZE_728x90;
			break;

		case 6:
			adSize = AdSize.SIZE_1024x50;
			break;

		default:

			Log.w(LOGTAG, "Unknown banner size: " + size + "!");
			adSize = AdSize.SIZE_AUTO;

			break;

		}

		switch (position) {

		case 0:
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;

		case 1:
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;

		default:

			Log.w(LOGTAG, "Unknown placement: " + position + "!");
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

			break;

		}

		targeting.enableGeoLocation(enableGeoLocation);
		isFixedSize = useFixedSize;

		activity.runOnUiThread(doShowBanner);

	}

	/**
	 * Unlike cacheInterstitial, a cached ad is shown whatever showImmediately says; with nothing
	 * cached, it only starts a load.
	 */
	public void showInterstitial(boolean showImmediately,
			boolean enableGeoLocation) {

		targeting.enableGeoLocation(enableGeoLocation);
		this.showImmediately = showImmediately;

		activity.runOnUiThread(doShowInterstitial);

	}

}
