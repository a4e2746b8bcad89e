/*
 * Receives the result of the user-state sync started by collectReward, ignores the value, and
 * schedules a VerifyChallengeTask on the activity's handler 100 ms later; the task reads the
 * activity and challenge kept here.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.storage.AppUtils;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.challenges.Challenge;

class ChallengeCompleteListener implements ValueCallback {

    final AchievementsAndRewardsActivity       activity;
    final Challenge challenge;

    ChallengeCompleteListener(AchievementsAndRewardsActivity activity, Challenge challenge) {
        this.activity = activity;
        this.challenge = challenge;
    }

    @Override
    public void onResult(Object parameter) {
        try {
            activity.handler.postDelayed(new VerifyChallengeTask(this), 100);
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }
}
