// Stand-in for the Amazon ad SDK's AdLayout: a banner drawn as a solid orange bar. Once loaded, a
// click expands it and the next click collapses it; after destroy() it reports nothing more.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final AdSize size;

	private AdListener listener;

	private boolean loaded;

	private boolean expanded;

	public AdLayout(Context context, AdSize size) {
		super(context);
		this.size = size;
		setBackgroundColor(Color.rgb(0xF0, 0x90, 0x20));
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!loaded) return;
				expanded = !expanded;
				if (expanded) listener.onAdExpanded(AdLayout.this);
				else listener.onAdCollapsed(AdLayout.this);
			}
		});
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		handler.post(new Runnable() {
			public void run() {
				AdError error = AdRegistration.loadError();
				loaded = error == null;
				if (loaded) listener.onAdLoaded(AdLayout.this,
						new AdProperties(AdProperties.AdType.IMAGE_BANNER, true));
				else listener.onAdFailedToLoad(AdLayout.this, error);
			}
		});
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		loaded = false;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int height = Math.round(size.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthSpec), resolveSize(height, heightSpec));
	}
}
