/*
 * Builds the home list from GameState's sections in the stored sort order. Tapping a section opens
 * that section's screen, or the history screen for the history section. onCreate and onResume stop
 * after the base class while the intro still has to run. Ads, notification rewards and hints
 * depend on the intent and on stored counters. The rewarded-video dialog makes a round trip
 * through ConsentManager: the player watches, then collects. Collecting adds coins, and the offer
 * is hidden once no videos are left.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.BannerAdLoader;
import app.ads.ConsentManager;
import app.ads.NativeBannerAdLoader;
import app.progress.GameState;
import app.progress.Puzzle;
import app.progress.PuzzleSection;
import app.storage.AppUtils;
import app.storage.ConfigStore;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.SortSelectionDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.SortOrder;

/**
 * The home screen: one row per catalogue section. It alone shows the booster badge, the daily
 * reward button (the rewarded-video offer) and the coin sale, and it grants the rewards of a
 * notification the intro forwards.
 */
public class PuzzleListActivity extends BaseActivity implements PuzzleListListener, SortSelectionDialog.SortSelectionListener
{
    private RecyclerView sectionList;
    private PuzzleListAdapter adapter;
    private SortSelectionDialog sortDialog;
    private AdHocRewardedVideoDialog rewardedVideoDialog;
    /**
     * Both loaders stay null when ads are removed, and the native one also stays null unless the
     * screen was opened from a game. Every lifecycle call therefore checks for null first.
     */
    private BannerAdLoader bannerAdLoader;
    private NativeBannerAdLoader nativeAdLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the intro still has to run, no layout is set and nothing else here runs.
        if(!getSplashAllowed())
            return;
        setContentView(R.layout.activity_puzzle_list);

        rewardedVideoDialog = findViewById(R.id.rewardedVideoDialog);
        sectionList = findViewById(R.id.lstPuzzleSections);
        sectionList.setLayoutManager(new CustomLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The activity is passed twice, as the context and as the PuzzleListListener that receives
        // section, sort and puzzle events from the rows.
        adapter = new PuzzleListAdapter(GameState.getInstance(this).getSections(), SortSelectionDialog.resolveSortOrder(this), this, this);
        sectionList.setAdapter(adapter);
        // The extra defaults to false, so only an intent that sets it adds the native ad.
        startAds(getIntent().getBooleanExtra("showInterstitialAd", false));

        // A recreated screen has granted its notification reward already.
        if(savedInstanceState == null)
            grantNotificationReward(getIntent());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The same guard as in onCreate: without a layout the adapter and dialog fields are null,
        // and everything below would fail.
        if(!getSplashAllowed())
            return;
        if(bannerAdLoader != null)
            bannerAdLoader.resume();
        if(nativeAdLoader != null)
            nativeAdLoader.resume();
        // Every row is redrawn on each return, so counts and states come from GameState as it is
        // now rather than as it was in onCreate.
        adapter.notifyDataSetChanged();
        refreshBoosterButton(true);
        // The button appears only while videos are left for the round. On click, the availability
        // is set before the dialog is shown, so it opens in the loaded or failed state matching
        // ConsentManager at that moment.
        refreshReturningReward(AdHocRewardedVideoDialog.hasVideosLeft(this) ? View.VISIBLE : View.GONE, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                rewardedVideoDialog.setVideoAvailability(videoAvailability());
                rewardedVideoDialog.show(PuzzleListActivity.this.rewardListener);
            }
        }, true, false);
        updateSaleButton();
        showSeasonalAnimation();
        showHints();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(bannerAdLoader != null)
            bannerAdLoader.pause();
        if(nativeAdLoader != null)
            nativeAdLoader.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(bannerAdLoader != null)
            bannerAdLoader.destroy();
        if(nativeAdLoader != null)
            nativeAdLoader.destroy();
    }

    /**
     * Players who have not removed the ads get the banner; coming back from a game
     * ("showInterstitialAd") adds the native ad. Each ad shown is counted.
     */
    private void startAds(boolean afterGame)
    {
        // Players who removed ads get no loader at all, which is why the loaders may stay null.
        if(GameState.getInstance(this).hasRemovedAds())
            return;
        AdListener countShown = new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // The same listener is passed to both loaders, so a native ad that loads is
                // counted through onBannerShown just like a banner.
                GameState.getInstance(PuzzleListActivity.this).onBannerShown();
            }
        };
        bannerAdLoader = new BannerAdLoader(this, AppUtils.isDebugBuild());
        bannerAdLoader.start(findViewById(R.id.adBannerHolder), countShown);
        if(afterGame)
        {
            nativeAdLoader = new NativeBannerAdLoader(this, true, new AdRequest.Builder().build());
            nativeAdLoader.start(findViewById(R.id.nativeAdHolder), "YOUR_NATIVE_AD_UNIT_ID", AppUtils.dpToPx(this, 300), countShown);
        }
    }

    /**
     * The extras come from the notification the player tapped: a reward booster, coins, and a
     * message to show.
     */
    private void grantNotificationReward(Intent intent)
    {
        Bundle extras = intent.getExtras();
        // Only intents that carry "notificationSource" are treated as notification taps. Any other
        // start, such as from the launcher, grants nothing.
        if(extras == null || extras.getString("notificationSource") == null)
            return;
        if(extras.getInt("rewardBooster", 0) > 0)
        {
            // The booster flag is stored as the string "true" under "hasActiveRewardBooster", and
            // nothing else is written for it here.
            ConfigStore.getInstance(this).putString("hasActiveRewardBooster", String.valueOf(true));
            playSound(50, "booster_received");
            showToastRes(R.string.booster_notification_toast);
        }
        int coins = extras.getInt("rewardCoins", 0);
        // Zero or a missing "rewardCoins" extra gives no coins and leaves the score labels
        // untouched.
        if(coins > 0)
        {
            GameState.getInstance(this).addCoins(coins);
            playSound(50, "reward_granted");
            refreshScoreLabels(true);
        }
        String message = extras.getString("userMsgBody");
        if(message != null)
            showConfirmationDialog(extras.getString("userMsgTitle", "") + "\n" + message, null);
    }

    /**
     * One speech bubble at a time: the welcome on the first start, then the login hint for a
     * player not logged in, then the challenges until the player has visited them.
     */
    private void showHints()
    {
        ConfigStore store = ConfigStore.getInstance(this);
        // A counter of 0 or 1, for example on the very first start, shows only the welcome bubble.
        if(store.getInt("appUsageCounter", 0) <= 1)
            showWelcomeHint(sectionList, 6000, 1500);
        else if(GameState.getInstance(this).isUserLoggedIn() || !showLoginHint(6000, 1500))
        {
            // The challenge hint keeps being offered while the stored count is below 100.
            if(store.getInt("readyForChallengeHintCount", 0) < 100)
                showChallengeHint(6000, 1500);
        }
    }

    @Override
    public void onSectionSelected(PuzzleSection section)
    {
        playSound(50, "button_click");
        Intent intent;
        // The id is compared ignoring case. The history screen gets no "sectionId" extra because
        // it supplies its own id.
        if(PuzzleSection.HISTORY_SECTION_ID.equalsIgnoreCase(section.getSectionId()))
            intent = new Intent(this, PuzzleHistoryActivity.class);
        else
        {
            intent = new Intent(this, PuzzleCategoryActivity.class);
            intent.putExtra("sectionId", section.getSectionId());
        }
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    @Override
    public void onSortRequested()
    {
        playSound(50, "button_click");
        // A new dialog is created on every request and kept in the field, so onSortOrderSelected
        // can dismiss the one that made the choice.
        sortDialog = new SortSelectionDialog(this, this);
        sortDialog.show();
    }

    /**
     * A null order means the dialog closed without a choice.
     */
    @Override
    public void onSortOrderSelected(SortOrder sortOrder)
    {
        // Returning early leaves the dialog as it is and keeps the adapter in its current order.
        if(sortOrder == null)
            return;
        // The enum name is stored under "sectionItemsSortOrder", so the order chosen here is what
        // the list is built with on a later onCreate.
        ConfigStore.getInstance(this).putString("sectionItemsSortOrder", sortOrder.name());
        adapter.sort(sortOrder);
        adapter.notifyDataSetChanged();
        sortDialog.dismiss();
    }

    /**
     * A long press shows the puzzle's image.
     */
    @Override
    public void onPuzzleSelected(Puzzle puzzle)
    {
        PuzzleStarter.showImage(this, puzzle);
    }

    @Override
    public void onPuzzleRequested(Puzzle puzzle)
    {
        PuzzleStarter.request(this, puzzle, false, this, null);
    }

    @Override
    public void onListChanged()
    {
        adapter.notifyDataSetChanged();
    }

    private AdHocRewardedVideoDialog.VideoAvailability videoAvailability()
    {
        // Only two states come out of this: LOADED when ConsentManager has a video ready, and
        // FAILED otherwise.
        return ConsentManager.getInstance(this).isVideoReady() ? AdHocRewardedVideoDialog.VideoAvailability.LOADED
                : AdHocRewardedVideoDialog.VideoAvailability.FAILED;
    }

    /**
     * The daily reward: coins for each rewarded video watched, up to the round's limit.
     */
    private final AdHocRewardedVideoDialog.Listener rewardListener = new AdHocRewardedVideoDialog.Listener()
    {
        @Override
        public void onClosed()
        {
        }

        @Override
        public void onMessage(int resId)
        {
            showToastRes(resId);
        }

        /**
         * The dialog shows its spinner; the video plays, and a watched one turns Watch into Collect.
         */
        @Override
        public void onRewardWatched(final int reward)
        {
            // onRewardWatched is called with the round's reward amount, and that amount is passed
            // on to ConsentManager and kept for the Collect button.
            final ConsentManager rewardAds = ConsentManager.getInstance(PuzzleListActivity.this);
            rewardAds.showRewardedVideo(PuzzleListActivity.this, reward, new ConsentManager.RewardedVideoListener() {
                @Override
                public void onWatched()
                {
                    // The collect button is given the same reward, so onRewardCollected later
                    // receives the amount that was shown.
                    rewardedVideoDialog.setCollectRewardButton(reward);
                    rewardedVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.WATCHED);
                }

                @Override
                public void onClosed()
                {
                    // A new video is requested after every close, so the next open of the dialog
                    // can report LOADED.
                    rewardAds.reloadVideo();
                }

                @Override
                public void onError(Exception e)
                {
                    // After an error a reload is requested too, and the dialog shows FAILED so the
                    // player is not left waiting on the spinner.
                    rewardAds.reloadVideo();
                    rewardedVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.FAILED);
                }
            });
        }

        @Override
        public void onRewardCollected(int reward)
        {
            // Coins are added before the video is counted and the labels are refreshed last, so
            // the labels show the new total.
            GameState.getInstance(PuzzleListActivity.this).addCoins(reward);
            GameState.getInstance(PuzzleListActivity.this).onVideoWatched();
            playSound(50, "reward_granted");
            refreshScoreLabels(true);
            // Stored while the collect button shows; COLLECTED then redraws with it.
            rewardedVideoDialog.setVideoAvailability(videoAvailability());
            rewardedVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.COLLECTED);
            // Once the round's videos are used up, the daily reward button is hidden with no click
            // listener until hasVideosLeft becomes true again in a later onResume.
            if(!AdHocRewardedVideoDialog.hasVideosLeft(PuzzleListActivity.this))
                refreshReturningReward(View.GONE, null, true, false);
        }
    };
}
