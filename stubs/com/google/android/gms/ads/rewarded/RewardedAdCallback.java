// Stand-in for the Google Mobile Ads RewardedAdCallback (play-services-ads 19.x).
package com.google.android.gms.ads.rewarded;

/**
 * Lacks onRewardedAdOpened, which the SDK's class declares.
 */
public abstract class RewardedAdCallback {

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
