/*
 * Shows challenge progress for each difficulty tier and lets the player claim the coin reward of a
 * finished challenge. onCreate defers setupViews onto the handler. setupViews looks up the views,
 * builds the five DifficultyOption entries, picks the starting tier through loadSelectedDifficulty
 * and fills the step list. Choosing a tier, at start-up or by a click, goes through OptionListener
 * to showChallengeDetails, which fills the detail card and rebinds its buttons. Claiming runs
 * showConfirmDialog and then collectReward, which syncs user state and hands off to
 * ChallengeCompleteListener and VerifyChallengeTask; those call back into handler, subItemsPanel,
 * dismissLoading, logEvent and showChallengeDetails.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.progress.GameState;
import app.storage.AppUtils;
import app.storage.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.challenges.AchievementStepAdapter;
import tek.games.net.jigsawpuzzle.ui.components.challenges.Challenge;
import tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeManager;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleHistoryDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.RequestConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class AchievementsAndRewardsActivity extends BaseActivity {

    /**
     * Handler bound to the looper of the thread that constructs the activity; it defers
     * setupViews, and ChallengeCompleteListener reads it (package-private) to schedule the reward
     * check.
     */
    final Handler handler = new Handler();

    private LinearLayout                    contentPanel;
    private LinearLayout                    footerPanel;
    /**
     * Package-private: VerifyChallengeTask uses it as the anchor view for the coin and flare
     * effects, and showChallengeDetails fades it in.
     */
    LinearLayout                    subItemsPanel;

    private LabelView                       beginnerLabel;
    private LabelView                       intermediateLabel;
    private LabelView                       advanceLabel;
    private LabelView                       professionalLabel;
    private LabelView                       masterLabel;

    private ImageView                       rewardImage;
    private LabelView                       rewardText;
    private LabelView                       titleLabel;
    private LabelView                       startFromLabel;
    private LabelView                       descriptionLabel;
    private LinearLayout descriptionAltPanel;
    private CompositeButton                 historyButton;
    private CompositeButton                 collectRewardButton;

    private RecyclerView                    subItemsList;
    private AchievementStepAdapter          subItemsAdapter;
    private CustomLinearLayoutManager       layoutManager;

    private PuzzleHistoryDialog             historyDialog;
    private RequestConfirmationDialog       confirmDialog;

    /**
     * Tiers in ascending order, Beginner to Master; index 0 is what selectOption falls back to
     * when no label matches.
     */
    private List<DifficultyOption>          difficultyOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity disallows the splash, onCreate returns before any layout is set
        // and setupViews is never scheduled.
        if (!getSplashAllowed())
            return;
        setContentView(R.layout.activity_achievements_and_rewards);

        //title bar setup
        super.setTitleTextRes(R.string.challenges_and_rewards);
        super.setTitleIcon(R.drawable.ic_achievements_alt_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        // View setup runs 50 ms later as a posted message on the handler, not inside onCreate
        // itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupViews();
            }
        }, 50);
    }

    private void setupViews() {
        try {
            contentPanel = findViewById(R.id.pnlContentHolder);
            footerPanel = findViewById(R.id.pnlFooterHolder);
            subItemsPanel = findViewById(R.id.pnlSubItemsHolder);

            beginnerLabel = findViewById(R.id.btnDifficultyBeginner);
            intermediateLabel = findViewById(R.id.btnDifficultyIntermediate);
            advanceLabel = findViewById(R.id.btnDifficultyAdvance);
            professionalLabel = findViewById(R.id.btnDifficultyProfessional);
            masterLabel = findViewById(R.id.btnDifficultyMaster);

            rewardImage = findViewById(R.id.imgAchievementRewardImage);
            rewardText = findViewById(R.id.txtAchievementRewardText);
            titleLabel = findViewById(R.id.txtAchievementTitle);
            startFromLabel = findViewById(R.id.txtAchievementStartFrom);
            descriptionLabel = findViewById(R.id.txtAchievementDescription);
            descriptionAltPanel = findViewById(R.id.txtAchievementDescriptionAlt);

            historyButton = findViewById(R.id.btnAchievementPuzzleHistory);
            collectRewardButton = findViewById(R.id.btnAchievementCollectReward);

            subItemsList = findViewById(R.id.achievementSubItems);

            // Content stays hidden while the views are wired and is shown only once the list
            // adapter is attached; an exception leaves it hidden and closes the activity.
            contentPanel.setVisibility(View.INVISIBLE);
            historyDialog = new PuzzleHistoryDialog(this);

            layoutManager = new CustomLinearLayoutManager(this, LinearLayout.VERTICAL, false);
            subItemsList.setLayoutManager(layoutManager);

            // Each label doubles as the challenge key passed to ChallengeManager, and selectOption
            // matches it case-insensitively against the chosen key.
            difficultyOptions = new ArrayList<>();
            difficultyOptions.add(new DifficultyOption(beginnerLabel, "Beginner"));
            difficultyOptions.add(new DifficultyOption(intermediateLabel, "Intermediate"));
            difficultyOptions.add(new DifficultyOption(advanceLabel, "Advance"));
            difficultyOptions.add(new DifficultyOption(professionalLabel, "Professional"));
            difficultyOptions.add(new DifficultyOption(masterLabel, "Master"));

            //mark the current level as selected
            String selected = loadSelectedDifficulty();
            // loadSelectedDifficulty has already selected the tier and filled the detail card
            // through its listener with fromUser false, before the adapter below exists; this
            // Beginner fallback covers a null or empty return.
            if (selected == null || selected.length() == 0)
                selected = "Beginner";

            // The adapter is built once, here, with the chosen tier's steps; later clicks replace
            // its items in showChallengeDetails instead of creating a new adapter.
            subItemsAdapter = new AchievementStepAdapter(ChallengeManager.getInstance(this).getChallengeItems(selected, true), this);
            subItemsList.setAdapter(subItemsAdapter);

            //show my view
            contentPanel.setVisibility(View.VISIBLE);

            // Written on every successful setup, overwriting whatever value this key held before.
            ConfigStore.getInstance(this).putString("readyForChallengeHintCount", "100");
        } catch (Exception err) {
            AppUtils.logException(err);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Closes the screen and plays the slide-to-right pair of animations in place of the
        // default transition.
        finish();
        this.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pairs a tier's tappable view with its label; the label is matched against the selected key
     * and also passed on as the challenge key.
     */
    public class DifficultyOption {
        private View        view;
        private String      label;

        DifficultyOption(View view, String label) {
            this.view = view;
            this.label = label;
        }

        String getLabel() { return label; }
        View getView() { return view; }
    }

    //region:: FUNCTIONS ::

    ////////////////////////////////////////////////////////////////////////SETUP............................
    private void selectOption(List<DifficultyOption> options, final OptionListener listener, String selectedLabel) {
        // A null or empty list leaves every view untouched and the listener uncalled.
        if (options == null || options.size() == 0)
            return;
        // Defaults to the first option, so a label that matches nothing selects it; with duplicate
        // labels the last match wins because the loop keeps overwriting.
        int selectedIndex = 0;
        // Every option is reset to unselected with white text and given a fresh click listener;
        // only the matched one is turned gold afterwards.
        for (int index = 0; index < options.size(); index++) {
            options.get(index).getView().setSelected(false);
            if (options.get(index).getLabel().equalsIgnoreCase(selectedLabel)) {
                selectedIndex = index;
            }
            if (options.get(index).getView() instanceof LabelView) {
                ((LabelView) options.get(index).getView()).setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
            if (options.get(index).getView() instanceof CompositeButton) {
                ((CompositeButton) options.get(index).getView()).setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
            // Runs on each call of selectOption, replacing any click listener set on the view
            // earlier.
            bindOptionClick(options.get(index), options, listener);
        }
        options.get(selectedIndex).getView().setSelected(true);
        if (options.get(selectedIndex).getView() instanceof LabelView)
            ((LabelView) options.get(selectedIndex).getView()).setTextColor(ContextCompat.getColor(this, R.color.colorGold));
        if (options.get(selectedIndex).getView() instanceof CompositeButton)
            ((CompositeButton) options.get(selectedIndex).getView()).setTextColor(ContextCompat.getColor(this, R.color.colorGold));
        // fromUser is false here, so the listener shows the tier's details without storing the
        // choice or reloading the step list.
        if (listener != null)
            listener.onSelected(options.get(selectedIndex), false);
    }
    /**
     * Builds one listener per option that reapplies the selection styling across the whole list,
     * plays the click sound and reports the choice with fromUser true.
     */
    private void bindOptionClick(final DifficultyOption option, final List<DifficultyOption> options, final OptionListener listener) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int index = 0; index < options.size(); index++) {
                    // Compared by reference, so the DifficultyOption object itself, not its label,
                    // decides which view turns gold.
                    if (options.get(index) == option) {
                        options.get(index).getView().setSelected(true);
                        if (options.get(index).getView() instanceof LabelView)
                            ((LabelView) options.get(index).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
                        if (options.get(index).getView() instanceof CompositeButton)
                            ((CompositeButton) options.get(index).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
                    } else {
                        options.get(index).getView().setSelected(false);
                        if (options.get(index).getView() instanceof LabelView)
                            ((LabelView) options.get(index).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
                        if (options.get(index).getView() instanceof CompositeButton)
                            ((CompositeButton) options.get(index).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
                    }
                }
                playSound(25L, "button_click");
                if (listener != null)
                    listener.onSelected(option, true);
            }
        };

        //special case for wrap-content composite buttons: the parent layout takes the click too..
        if (option.getView() instanceof CompositeButton && option.getView().getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && option.getView().getParent() != null && option.getView().getParent() instanceof LinearLayout) {
            ((LinearLayout) option.getView().getParent()).setOnClickListener(clickListener);
        }

        option.getView().setOnClickListener(clickListener);
    }
    /**
     * Decides which tier to show first, selects it through selectOption, which also fills the
     * detail card via the listener, and returns its label.
     */
    private String loadSelectedDifficulty() {
        //user option listener...
        OptionListener listener = new OptionListener() {
            @Override
            public void onSelected(DifficultyOption option, boolean fromUser) {
                // Only clicks persist the choice, so a pick derived from a completed challenge or
                // from points is worked out again on each visit until the user taps a tier.
                if (fromUser) {
                    ConfigStore.getInstance(AchievementsAndRewardsActivity.this).putString("ChallengeDifficultyGroupGroupSelectedItem", option.getLabel());
                }
                showChallengeDetails(option.getLabel(), fromUser);
            }
        };

        //try load from store first!
        String selected = ConfigStore.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");

        //try to load "completed" challenge..
        if (selected.length() == 0 && ChallengeManager.getInstance(this).hasCompleted(true))
            selected = ChallengeManager.getInstance(this).getCompletedKey();

        // Order of preference: the stored user choice, then the key of a completed challenge, then
        // a tier from the player's points.
        if (selected.length() == 0) {
            //not found in the store
            selected = ConfigStore.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
            if (selected.length() == 0) {
                // Without a loaded GameState the points are not read and the lowest tier is used.
                if (GameState.isLoaded()) {
                    // Thresholds are strict: 1200 points gives Professional, exactly 1000 gives
                    // Advance, and exactly 250 still gives Beginner.
                    int points = GameState.getInstance(this).getPoints();
                    if (points > 1500)
                        selected = "Master";
                    else if (points > 1000)
                        selected = "Professional";
                    else if (points > 500)
                        selected = "Advance";
                    else if (points > 250)
                        selected = "Intermediate";
                    else
                        selected = "Beginner";
                } else {
                    //lowest
                    selected = "Beginner";
                }
            }
        }
        // Fires the listener once with fromUser false before the label is returned.
        selectOption(difficultyOptions, listener, selected);
        return selected;
    }

    /**
     * Shows (injects) the given challenge details into the view..
     * @param challengeKey difficulty key of the challenge
     * @param fromUser whether the sub items list should be reloaded
     */
    final void showChallengeDetails(final String challengeKey, boolean fromUser) {
        try {
            //show injected cards..
            AlphaAnimation fadeCards = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation fadeFooter = new AlphaAnimation(0.0f, 1.0f);

            // Step cards fade in over 600 ms and the footer over 450 ms on every call, the first
            // selection included.
            fadeCards.setDuration(600);
            fadeFooter.setDuration(450);

            subItemsPanel.startAnimation(fadeCards);
            footerPanel.startAnimation(fadeFooter);

            // Only user selections and the re-check after a claim swap the step list; the initial
            // call from setupViews relies on the adapter built there.
            if (fromUser) {
                if (subItemsAdapter != null) {
                    subItemsAdapter.setItems(ChallengeManager.getInstance(this).getChallengeItems(challengeKey, true));
                    subItemsAdapter.notifyDataSetChanged();
                }
            }

            // Each call rebinds the three click listeners below to this challenge, replacing those
            // set for the tier shown before.
            final Challenge challenge = ChallengeManager.getInstance(this).getChallenge(challengeKey, true);
            if (challenge != null) {
                rewardImage.setImageResource(challenge.getIconRes());
                titleLabel.setText(AppUtils.fromHtml(challenge.getTitleWithDifficulty(this, challengeKey)));
                descriptionLabel.setText(AppUtils.fromHtml(challenge.getDescriptionText()));
                rewardText.setText(challenge.getEarnCoinsText(this));
                startFromLabel.setText(AppUtils.fromHtml(challenge.getStartedFromText(this)));

                historyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHistoryDialog(challenge);
                    }
                });
                // The footer opens the same confirmation as the collect button; it only reacts
                // once setClickable(true) is applied in the completed branch.
                footerPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(challenge);
                    }
                });
                collectRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(challenge);
                    }
                });
            }
            //show or hide different texts depending on the completed status etc..
            if (challenge.isCompleted()) {
                // Completed: the alternate description panel replaces the description, history and
                // start-from are hidden, the collect button appears, and the collect-coins text
                // replaces the earn text set above.
                footerPanel.setClickable(true);
                footerPanel.setBackgroundResource(R.drawable.square_button_frame_recommended);
                descriptionLabel.setVisibility(View.GONE);
                historyButton.setVisibility(View.GONE);
                startFromLabel.setVisibility(View.GONE);
                descriptionAltPanel.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.VISIBLE);
                rewardText.setText(challenge.getCollectCoinsText(this));
            } else {
                // Not completed: the footer is inert, and history and start-from appear only when
                // the challenge has at least one record.
                footerPanel.setClickable(false);
                footerPanel.setBackgroundResource(R.drawable.radio_group_frame);
                descriptionLabel.setVisibility(View.VISIBLE);
                descriptionAltPanel.setVisibility(View.GONE);
                historyButton.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.GONE);
                if (challenge.getRecords().size() == 0) {
                    historyButton.setVisibility(View.GONE);
                    startFromLabel.setVisibility(View.GONE);
                } else {
                    historyButton.setVisibility(View.VISIBLE);
                    startFromLabel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception err) {
            // Failures here are only logged; the screen stays open with whatever had already been
            // filled in.
            AppUtils.logException(err);
        }
    }

    /**
     * true passes INVISIBLE to startBodyLoading and false passes VISIBLE to stopBodyLoading.
     */
    private void setLoadingIndicator(boolean showIndicator) {
        if (showIndicator) {
            startBodyLoading(View.INVISIBLE);
        } else {
            stopBodyLoading(View.VISIBLE);
        }
    }
    /**
     * Sends an analytics event whose bundle holds the single value under the key action;
     * package-private so VerifyChallengeTask can report failure codes.
     */
    final void logEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", value);
        AppUtils.logAnalyticsEvent(getApplicationContext(), name, bundle);
    }

    /**
     * Shows the loading indicator and asks GameState to sync; coins are granted only afterwards,
     * by VerifyChallengeTask reached through ChallengeCompleteListener.
     */
    private void collectReward(final Challenge challenge) {
        try {
            setLoadingIndicator(true);
            GameState.getInstance(this).syncUserState(new ChallengeCompleteListener(this, challenge));
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }

    /**
     * Dismisses the loading indicator..
     */
    final void dismissLoading() {
        // Called by VerifyChallengeTask before it checks the challenge.
        stopBodyLoading(View.VISIBLE);
    }

    /**
     * A null challenge shows nothing.
     */
    public void showConfirmDialog(final Challenge challenge) {
        if (challenge != null) {
            // The dialog is built once and reused until closed; onDismissed and onResponse clear
            // the field so the next call builds a new one.
            if (confirmDialog == null) {
                confirmDialog = new RequestConfirmationDialog(this, true, new RequestConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onDismissed() {
                        confirmDialog = null;
                    }

                    @Override
                    public void onResponse(String response) {
                        // A response that arrives after the field was cleared is ignored.
                        if (confirmDialog == null)
                            return;
                        // Only a Positive response, matched case-insensitively, starts collection;
                        // any response closes the dialog.
                        if (response.equalsIgnoreCase("Positive")) {
                            collectReward(challenge);
                        }
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                confirmDialog.setContent(R.string.challenge_completed, R.drawable.ic_achievements_alt_white_48dp, R.string.collect_challenge_reward_message,
                        R.string.collect_reward, R.drawable.ic_puzzle_gold_coin_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            }
            // The first XX is wrapped in a colour tag, line breaks become HTML breaks, then XX
            // becomes the coin count, so 300 coins yields <font color=#fad100>300</font> in the
            // question.
            String message = this.getResources().getString(R.string.collect_challenge_reward_message).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(challenge.getCoins()));
            String footer = this.getResources().getString(R.string.collect_challenge_reward_footer_message);
            // Question and footer are set on every show, including when the dialog is reused.
            confirmDialog.setQuestionHtml(message);
            confirmDialog.setFooterText(footer);
            confirmDialog.show();
        }
    }
    public void showHistoryDialog(Challenge challenge) {
        if (challenge != null) {
            // Passes the challenge's records together with its start and end times for the dialog
            // to list.
            historyDialog.showHistory(challenge.getRecords(), challenge.getStartTime(), challenge.getEndTime());
            historyDialog.show();
        }
    }

    //endregion


    //region:: CALLBACKS ::

    public interface OptionListener {
        /**
         * fromUser is false for the programmatic pick made in selectOption and true for clicks.
         */
        void onSelected(DifficultyOption option, boolean fromUser);
    }


    //endregion

}
