// Stand-in for the Google Mobile Ads UnifiedNativeAd: the assets the app reads. The ad stand-ins
// never load one.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Double getStarRating();

    public abstract String getPrice();

    public abstract String getAdvertiser();

    public abstract String getStore();

    public abstract NativeAd.Image getIcon();
}
