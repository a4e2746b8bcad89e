// Stand-in for the Google Mobile Ads RewardItem (the reward of a watched video; none is ever earned here).
package com.google.android.gms.ads.rewarded;

/**
 * Declares no getters, unlike the SDK's, whose getType and getAmount name the reward.
 */
public interface RewardItem {
}
