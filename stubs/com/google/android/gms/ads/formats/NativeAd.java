// Stand-in for the Google Mobile Ads NativeAd: only its Image asset type, used by UnifiedNativeAd.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
