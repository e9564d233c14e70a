// Stand-in for the Amazon ad SDK's Ad: what a banner and an interstitial have in common.
package com.amazon.device.ads;

public interface Ad {

	void setListener(AdListener listener);

	/** Answers through the listener on the main thread. */
	boolean loadAd(AdTargetingOptions options);
}
