// Stand-in for the Amazon ad SDK's InterstitialAd: a loaded ad is shown as a dialog with the word
// "Ad" on solid blue; dismissing that dialog is the user closing the ad.
package com.amazon.device.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Context context;

	private AdListener listener;

	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		handler.post(new Runnable() {
			public void run() {
				AdError error = AdRegistration.loadError();
				loaded = error == null;
				if (loaded) listener.onAdLoaded(InterstitialAd.this,
						new AdProperties(AdProperties.AdType.INTERSTITIAL, false));
				else listener.onAdFailedToLoad(InterstitialAd.this, error);
			}
		});
		return true;
	}

	/** Shows the loaded ad once; false when none is loaded. */
	public boolean showAd() {
		if (!loaded) return false;
		loaded = false;
		TextView word = new TextView(context);
		word.setText("Ad");
		word.setTextSize(48);
		word.setTextColor(Color.WHITE);
		word.setBackgroundColor(Color.rgb(0x20, 0x40, 0xA0));
		word.setGravity(Gravity.CENTER);
		Dialog dialog = new Dialog(context);
		dialog.setContentView(word);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				listener.onAdDismissed(InterstitialAd.this);
			}
		});
		dialog.show();
		return true;
	}
}
