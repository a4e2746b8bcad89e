// Stand-in for the Google Mobile Ads LoadAdError: the code of a failed load.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    /**
     * Keeps only the code; the SDK's error also carries a message and a domain.
     */
    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Every load of the stand-ins ends here: there is no ad to show. */
    static void failLater(final AdListener listener) {
        if (listener != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
                }
            });
        }
    }
}
