package com.google.ads;

import android.app.Activity;
import android.view.View;

/** Stand-in for the ad SDK's banner, which is not rebuilt here: a view that shows no ads. */
public class AdView extends View implements Ad {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * Requests nothing in this stub, unlike the SDK, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
