// Stand-in for the Amazon ad SDK's AdProperties: what a loaded ad can do.
package com.amazon.device.ads;

public class AdProperties {

	public enum AdType {
		IMAGE_BANNER, MRAID_1, MRAID_2, INTERSTITIAL
	}

	private final AdType adType;

	private final boolean canExpand;

	AdProperties(AdType adType, boolean canExpand) {
		this.adType = adType;
		this.canExpand = canExpand;
	}

	public AdType getAdType() {
		return adType;
	}

	public boolean canExpand() {
		return canExpand;
	}

	/** The stand-in's ads are plain pictures. */
	public boolean canPlayAudio() {
		return false;
	}

	public boolean canPlayVideo() {
		return false;
	}
}
