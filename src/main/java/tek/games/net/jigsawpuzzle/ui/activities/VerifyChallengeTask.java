/*
 * Runs on the activity's handler after the user-state sync and decides whether a claimed challenge
 * reward is paid. It hides the loading indicator, asks ChallengeManager whether the challenge
 * still counts as completed, then asks GameState to grant the coins. Each refusal logs an
 * analytics code and shows a six-second toast, while success plays the purchase sound, coin and
 * flare effects and refreshes the score labels.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.progress.GameState;
import app.storage.AppUtils;

import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeManager;

class VerifyChallengeTask implements Runnable {

    final ChallengeCompleteListener listener;

    VerifyChallengeTask(ChallengeCompleteListener listener) {
        this.listener = listener;
    }

    public void run() {
        try {
            listener.activity.dismissLoading();

            AppUtils.logDebug("AchievementsAndRewardsActivity", "need to verify the challenge..");
            // Code 10001: the challenge did not verify as completed, so nothing is granted and the
            // card is redrawn at once.
            if (!ChallengeManager.getInstance(listener.activity).isChallengeCompleted(listener.challenge.getKey(), true)) {
                listener.activity.logEvent("invalid_challenge", "10001");
                AppUtils.logDebug("AchievementsAndRewardsActivity", "Challenge is not valid 10001..");
                listener.activity.showToastResDuration(R.string.unable_to_verify_achievement_1, 6000 );
                listener.activity.showChallengeDetails(listener.challenge.getKey(), true);
            } else {

                if (GameState.getInstance(listener.activity).grantChallengeReward(listener.challenge.getCoins(), listener.challenge.getKey(), new Date().getTime())) {
                    listener.activity.playSound(75L, "coin_purchase");
                    int coins = listener.challenge.getCoins();
                    // Bigger rewards get longer delays and more effects: 600 coins gives delay
                    // 850, 100 coins and 7 flares at 950 ms; 220 coins gives delay 750, but the
                    // effect tiers start at 250, so 50 and 3.
                    long delay = coins >= 1000 ? 950 : (coins >= 500 ? 850 : (coins >= 200 ? 750 : 650));
                    listener.activity.playCoinFlareEffect(listener.activity.subItemsPanel, coins >= 1000 ? 150 : (coins >= 500 ? 100 : (coins >= 250 ? 75 : 50)), delay, false);
                    listener.activity.playSingleFlare(listener.activity.subItemsPanel, coins >= 1000 ? 10 : (coins >= 500 ? 7 : (coins >= 250 ? 5 : 3)), R.drawable.ic_achievements_alt_96dp, delay + 100);
                    listener.activity.refreshScoreLabels(true);
                } else {
                    listener.activity.logEvent("invalid_challenge", "10002");
                    AppUtils.logDebug("AchievementsAndRewardsActivity", "Challenge is not valid 10002..");
                    listener.activity.showToastResDuration(R.string.unable_to_verify_achievement_2, 6000 );
                }
                // Redrawn with fromUser true so the step list and card show the claimed or refused
                // state.
                listener.activity.showChallengeDetails(listener.challenge.getKey(), true);
            }
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }
}
