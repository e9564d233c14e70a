// Stand-in for the Amazon ad SDK's AdSize: the banner sizes, with the height a banner takes.
package com.amazon.device.ads;

public enum AdSize {
	SIZE_AUTO(50), SIZE_300x50(50), SIZE_320x50(50), SIZE_300x250(250), SIZE_600x90(90),
	SIZE_728x90(90), SIZE_1024x50(50);

	final int height;

	AdSize(int height) {
		this.height = height;
	}
}
