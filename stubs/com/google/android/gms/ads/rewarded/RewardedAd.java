// Stand-in for the Google Mobile Ads RewardedAd: every load fails with "no fill" on the main
// thread, so a video is never ready, and showing one fails as "not ready". Only a test's own call
// to answerNextVideoWatchedForTest makes the next load succeed and that video answer watched.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static final int ERROR_CODE_NOT_READY = 2;
    private static boolean nextWatchedForTest;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    /** Test hook only: the next load succeeds, and showing that video answers watched. */
    public static void answerNextVideoWatchedForTest() {
        nextWatchedForTest = true;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final boolean watched = nextWatchedForTest;
        nextWatchedForTest = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (watched) {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    // Earns the reward and closes in one posted task without ever showing a video
                    // or calling onRewardedAdOpened, unlike the SDK, which opens the video first.
                    loaded = false;
                    callback.onUserEarnedReward(new RewardItem() {
                    });
                    callback.onRewardedAdClosed();
                } else {
                    callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY);
                }
            }
        });
    }
}
