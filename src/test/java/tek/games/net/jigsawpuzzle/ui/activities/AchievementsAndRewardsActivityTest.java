/*
 * Checks the challenge screen and its rewards. Before each test, the state is reloaded and the
 * saved difficulty tier is cleared, so each test starts on the default tier. play() records
 * 100-piece games. The tests cover the Beginner reward (shown complete and paid once), the rule
 * that games before the last reward do not count, the history dialog, the tier remembered between
 * visits, and TimedPuzzleGoal's time limit.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import app.progress.CompletedPuzzle;
import app.progress.GameState;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.challenges.Challenge;
import tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeManager;
import tek.games.net.jigsawpuzzle.ui.components.challenges.TimedPuzzleGoal;

@RunWith(RobolectricTestRunner.class)
public class AchievementsAndRewardsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GameState state;

    @Before
    public void loadState() {
        // A tier picked in one test, as the history test does, would otherwise carry over to the
        // next test.
        ConfigStore.getInstance(context).putString("ChallengeDifficultyGroupGroupSelectedItem", "");
        state = GameState.load(context, null);
    }

    /** Games of 100 pieces in 5 minutes each; five are enough for the Beginner challenge. */
    private void play(int games) {
        for (int i = 0; i < games; i++) {
            state.markCompleted("green_field", 90, 3, "Green Field", 100, false, 300);
        }
    }

    private static void idle(long millis) {
        // Moving the main looper clock runs the UI work that clicks and dialogs have posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void confirm() {
        // Acts on the most recently shown dialog, so call it right after that dialog appears.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
        idle(500);
    }

    @Test
    public void beginnerShowsCompleteFromTheStarCounterAndPaysItsCoinsOnce() {
        play(5);
        InAppPurchaseActivity shop = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        // Going through the shop's star counter gives the screen the same intent a real tap would.
        shop.findViewById(R.id.pnlScoreStarsHolder).performClick();
        Intent opened = shadowOf(shop).getNextStartedActivity();
        AchievementsAndRewardsActivity screen = Robolectric.buildActivity(AchievementsAndRewardsActivity.class, opened).setup().get();
        idle(100);
        View collect = screen.findViewById(R.id.btnAchievementCollectReward);
        assertEquals(View.VISIBLE, collect.getVisibility());
        // Held so the confirm dialog for the same challenge can be reopened directly after it is
        // paid.
        Challenge beginner = ChallengeManager.getInstance(screen).getChallenge("Beginner", false);
        int coins = state.getCoins();

        collect.performClick();
        confirm();
        assertEquals(coins + 75, state.getCoins());
        assertEquals(View.GONE, collect.getVisibility());

        // Confirming a second time for a challenge already paid must leave the balance at +75.
        screen.showConfirmDialog(beginner);
        confirm();
        assertEquals(coins + 75, state.getCoins());
    }

    @Test
    public void aGameBeforeTheLastRewardDoesNotCount() {
        play(5);
        ChallengeManager challenges = ChallengeManager.getInstance(context);
        assertTrue(challenges.isChallengeCompleted("Beginner", true));
        // The grant records the reward time, and the five games were played before it, so Beginner
        // no longer counts as complete.
        assertTrue(state.grantChallengeReward(75, "Beginner", System.currentTimeMillis()));
        assertFalse(challenges.isChallengeCompleted("Beginner", true));
    }

    @Test
    public void theHistoryButtonListsTheChallengesGamesAndALaterVisitShowsNewOnes() {
        play(2);
        AchievementsAndRewardsActivity screen = Robolectric.buildActivity(AchievementsAndRewardsActivity.class).setup().get();
        idle(100);
        // Two games are fewer than the five Beginner needs, so the collect button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btnAchievementCollectReward).getVisibility());
        screen.findViewById(R.id.btnAchievementPuzzleHistory).performClick();
        RecyclerView games = ShadowDialog.getLatestDialog().findViewById(R.id.puzzleHistoryList);
        assertEquals(2, games.getAdapter().getItemCount());

        // the tier the player picked is shown again on the next visit, with the games played since
        screen.findViewById(R.id.btnDifficultyBeginner).performClick();
        // 2 + 3 = 5 games, enough for Beginner, so the new screen on the remembered tier offers
        // collection.
        play(3);
        screen = Robolectric.buildActivity(AchievementsAndRewardsActivity.class).setup().get();
        idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAchievementCollectReward).getVisibility());
    }

    @Test
    public void aTimedGoalCountsOnlyGamesWithinItsTime() {
        TimedPuzzleGoal tenMinutes = new TimedPuzzleGoal(context, 3, 60 * 1000L, 10, 1, 70, "greaterOrEqual", false);
        tenMinutes.updateProgress(3600000L, 24, Arrays.asList(game(100, 601), game(60, 300)));
        assertFalse(tenMinutes.isCompleted());
        // The first call fails: 601 s is past the limit and 60 pieces is below 70. A 70-piece game
        // at exactly 600 s meets both limits and completes the goal.
        tenMinutes.updateProgress(3600000L, 24, Arrays.asList(game(70, 600)));
        assertTrue(tenMinutes.isCompleted());
    }

    private static CompletedPuzzle game(int pieces, long seconds) {
        // Each game is stamped with the current time, so it falls inside any recent period.
        return new CompletedPuzzle("red_square", 10, 1, "Red Square", pieces, false, System.currentTimeMillis(), seconds, false);
    }
}
