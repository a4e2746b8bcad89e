// Stand-in for the Google Mobile Ads banner AdView: an empty view whose every load fails with
// "no fill" on the main thread, so the app takes its no-ad path.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Loads even if size and unit ID were never set, unlike the SDK, which throws
        // IllegalStateException then.
        LoadAdError.failLater(adListener);
    }

    public void destroy() {
        adListener = null;
    }
}
