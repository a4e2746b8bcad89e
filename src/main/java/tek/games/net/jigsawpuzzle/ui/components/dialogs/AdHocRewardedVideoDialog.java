/*
 * Shows an overlay panel that offers up to videoLimit rewarded videos, each worth a growing coin
 * step, and tracks progress in a persisted watched count. The host calls show(listener) to slide
 * the panel in and draw the labels. It then reports ad states through setVideoAvailability, which
 * decides through updateVideoState and showOnlyView which single action view is visible: loading
 * spinner, watch, collect, exit or reward-ended. Watching only fires onRewardWatched; the count
 * advances only in onCollectClick, which saves it and redraws the progress bar. dismiss plays the
 * hide animation, after which resetState drops the listener and cancels both animators.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.wang.avi.AVLoadingIndicatorView;

import app.sound.SoundManager;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class AdHocRewardedVideoDialog extends FrameLayout {

    private Listener listener;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private LinearLayout mainContainer;
    private LabelView bodyText;
    private LabelView progressLabel1;
    private LabelView progressLabel2;
    private LabelView progressLabel3;
    private LabelView progressLabel4;
    private LabelView progressLabel5;
    private LabelView progressStepLabel1;
    private LabelView progressStepLabel2;
    private LabelView progressStepLabel3;
    private LabelView progressStepLabel4;
    private LabelView progressStepLabel5;
    private ProgressBar progressBar;
    private LabelView videoCounter;
    private CompositeButton closeButton;
    private CompositeButton exitButton;
    private CompositeButton watchVideoButton;
    private CompositeButton collectCoinsButton;
    private CompositeButton rewardEndedButton;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Sale mode switches every reward and label to the higher table: steps 50 to 70 adding up to
     * 300, instead of 30 to 50 adding up to 200.
     */
    private boolean sale = false;
    /**
     * Set while the hide animation runs so repeated dismiss calls do not restart it; resetState
     * clears it.
     */
    private boolean closing = false;
    /**
     * True from a WATCHED state until COLLECTED arrives. While set, other availability updates are
     * stored but not shown, and show() skips updateVideoState, so the collect button stays in
     * place.
     */
    private boolean watched = false;
    /**
     * Last ad state reported through setVideoAvailability; updateVideoState reads it to choose the
     * visible action view.
     */
    private VideoAvailability availability = VideoAvailability.NA;
    /**
     * Static, so every instance and the static helpers compare the persisted watched count against
     * the same limit.
     */
    private static int videoLimit = 5;

    // constructors
    public AdHocRewardedVideoDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdHocRewardedVideoDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * Redraws the body text, counter and progress bar from the persisted watched count. Primary
     * progress marks the coins already collected and secondary progress the total after the next
     * video; e.g. without sale and 2 videos collected, progress is 65 and secondary is 105 of a
     * max of 200.
     */
    private void refreshLabels() {
        try {
            String text,counterText;
            text = getContext().getResources().getString(R.string.watch_video_for_xx_coins);
            counterText = getContext().getResources().getString(R.string.XX_of_YY);
            int maxProgress = 300;
            if (!sale) maxProgress = 200;
            // The placeholder is wrapped in a colored font tag first and newlines are turned into
            // HTML breaks, and only then is the number put in, so the amount ends up inside the
            // colored span.
            text = text.replace("XX","<font color=#fad100>XX</font>");
            text = text.replace("\n","<br />");
            text = text.replace("XX", String.valueOf(maxProgress));
            counterText = counterText.replace("XX", String.valueOf(getWatchedCount()));
            counterText = counterText.replace("YY", String.valueOf(videoLimit));
            bodyText.setText(AppUtils.fromHtml(text));
            videoCounter.setText(counterText);
            progressBar.setMax(maxProgress);
            // Cumulative thresholds, each the running sum of the step rewards in rewardForStep:
            // 30, +35 = 65, +40 = 105, +45 = 150, +50 = 200; with sale 50, 105, 165, 230, 300.
            int l1 = 30;
            int l2 = 65;
            int l3 = 105;
            int l4 = 150;
            int p1 = 0;
            int p2 = 0;
            if (sale) {
                l1 = 50;
                l2 = 105;
                l3 = 165;
                l4 = 230;
            }
            // Case n means n videos collected; any count outside 0 to 5 falls to default and shows
            // an empty bar.
            switch (getWatchedCount()) {
                case 0:
                    p1 = l1;
                    p2 = 0;
                    break;
                case 1:
                    p1 = l2;
                    p2 = l1;
                    break;
                case 2:
                    p1 = l3;
                    p2 = l2;
                    break;
                case 3:
                    p1 = l4;
                    p2 = l3;
                    break;
                case 4:
                    p1 = maxProgress;
                    p2 = l4;
                    break;
                case 5:
                    p1 = maxProgress;
                    p2 = maxProgress;
                    break;
                default:
                    p1 = 0;
                    p2 = 0;
            }
            progressBar.setProgress(p2);
            progressBar.setSecondaryProgress(p1);
            progressLabel1.setText(String.valueOf(l1));
            progressLabel2.setText(String.valueOf(l2));
            progressLabel3.setText(String.valueOf(l3));
            progressLabel4.setText(String.valueOf(l4));
            progressLabel5.setText(String.valueOf(maxProgress));
            // These step amounts must match rewardForStep, or the labels disagree with the coins
            // actually paid.
            progressStepLabel1.setText("+" + String.valueOf(sale ? 50 : 30));
            progressStepLabel2.setText("+" + String.valueOf(sale ? 55 : 35));
            progressStepLabel3.setText("+" + String.valueOf(sale ? 60 : 40));
            progressStepLabel4.setText("+" + String.valueOf(sale ? 65 : 45));
            progressStepLabel5.setText("+" + String.valueOf(sale ? 70 : 50));
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Fills XX in the collect text with value and starts a shimmer on that button; it does not
     * change which action view is visible.
     */
    public void setCollectRewardButton(int value) {
        String buttonText = getContext().getResources().getString(R.string.collect_xx_coins);
        buttonText = buttonText.replace("XX", String.valueOf(value));
        collectCoinsButton.setText(buttonText);
        collectCoinsButton.startShimmer(20,1000,200, ContextCompat.getColor(getContext(), R.color.colorShimmer),true);
    }

    /**
     * Both animators target view. Show drops it from 300 dp above while scaling from 0.4 to 1,
     * unrotating from 20 degrees, shaking sideways up to 25 px and fading in; hide slides it back
     * up 300 dp while fading out. With slideTime 250, the slide parts last 250 ms and the shake
     * and fade 375 ms (3 * 250 / 2).
     */
    private void buildAnimations(final View view, final long slideTime) {
        showAnimator = new AnimatorSet();
        showAnimator.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.4f, 0.7f, 1.0f).setDuration(slideTime),
                ObjectAnimator.ofFloat(view, "scaleY", 0.4f, 0.7f, 1.0f).setDuration(slideTime),
                ObjectAnimator.ofFloat(view, "rotation", 20.0f, 0.0f).setDuration(slideTime),
                ObjectAnimator.ofFloat(view, "translationY", -1 * AppUtils.dpToPx(getContext(),300), 0f).setDuration(slideTime),
                //add shaking animation
                ObjectAnimator.ofFloat(view, "translationX", 0f, 0.1f, -25f, 0.26f,25f, .42f, -25f, .58f, 25f,.74f, -25f,.9f, 1.0f, 0).setDuration(3 * slideTime / 2),
                ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f).setDuration(3 * slideTime / 2)
        );

        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", 0f, -1 * AppUtils.dpToPx(getContext(),300)).setDuration(slideTime),
                ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f).setDuration(3 * slideTime / 2)
        );
    }

    /**
     * Makes onlyView the single visible action view. When the dialog is showing and useAnim is
     * set, the first other visible view fades out over 300 ms, then all are hidden and onlyView
     * fades in; with no other view visible, onlyView shows at once. cb runs only on that animated
     * path, after the fade-out ends or at once. Immediate swaps never call it.
     */
    private void showOnlyView(final View onlyView, final boolean useAnim, final ValueCallback cb) {
        if (isShowing() && useAnim) {
            // Fading applies only when onlyView is not yet visible; if it already is, the else
            // branch just hides the others without calling cb.
            if (onlyView.getVisibility() != VISIBLE) {
                AlphaAnimation animHide = new AlphaAnimation(1.0f, 0.0f);
                animHide.setDuration(300);
                animHide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // All five are hidden here, the faded one included, because an
                        // AlphaAnimation only changes drawing and leaves the view VISIBLE.
                        exitButton.setVisibility(GONE);
                        collectCoinsButton.setVisibility(GONE);
                        rewardEndedButton.setVisibility(GONE);
                        watchVideoButton.setVisibility(GONE);
                        loadingIndicator.setVisibility(GONE);
                        AlphaAnimation animShow = new AlphaAnimation(0.0f, 1.0f);
                        animShow.setDuration(300);
                        onlyView.startAnimation(animShow);
                        onlyView.setVisibility(VISIBLE);
                        if (cb != null) {
                            cb.onResult(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Only the first visible view in this fixed order fades (exit, collect, reward
                // ended, watch, loading), and it stays visible until onAnimationEnd hides it; the
                // rest are hidden at once.
                if (exitButton != onlyView && exitButton.getVisibility() == VISIBLE) {
                    exitButton.startAnimation(animHide);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (collectCoinsButton != onlyView && collectCoinsButton.getVisibility() == VISIBLE) {
                    collectCoinsButton.startAnimation(animHide);
                    exitButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (rewardEndedButton != onlyView && rewardEndedButton.getVisibility() == VISIBLE) {
                    rewardEndedButton.startAnimation(animHide);
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (watchVideoButton != onlyView && watchVideoButton.getVisibility() == VISIBLE) {
                    watchVideoButton.startAnimation(animHide);
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (loadingIndicator != onlyView && loadingIndicator.getVisibility() == VISIBLE) {
                    loadingIndicator.startAnimation(animHide);
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                } else {
                    // No other action view is visible, so there is nothing to fade out.
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                    onlyView.setVisibility(VISIBLE);
                    if (cb != null) {
                        cb.onResult(true);
                    }
                }
            } else {
                exitButton.setVisibility(GONE);
                collectCoinsButton.setVisibility(GONE);
                rewardEndedButton.setVisibility(GONE);
                watchVideoButton.setVisibility(GONE);
                loadingIndicator.setVisibility(GONE);
                onlyView.setVisibility(VISIBLE);
            }
        } else {
            exitButton.setVisibility(GONE);
            collectCoinsButton.setVisibility(GONE);
            rewardEndedButton.setVisibility(GONE);
            watchVideoButton.setVisibility(GONE);
            loadingIndicator.setVisibility(GONE);
            onlyView.setVisibility(VISIBLE);
        }
    }

    public void show(Listener l) {
        // Calling show while already visible acts as a toggle and dismisses instead.
        if (!isShowing()) {
            refreshLabels();
            listener = l;
            // While a watched reward waits to be collected, the collect button from the earlier
            // session is left as it is.
            if (!watched)
                updateVideoState();
            playSound(0L,"dialog_open");
            // Visibility is set before the animator starts, so isShowing() is already true and
            // later showOnlyView calls may animate.
            setVisibility(VISIBLE);
            showAnimator.start();
        } else {
            dismiss();
        }
    }

    public void setSale(boolean sale) {
        this.sale = sale;
    }

    public static void resetWatchedIfExhausted(Context context) {
        // Static, so a caller can run it without a dialog: once the count has reached videoLimit,
        // a new cycle starts at 0.
        if (!hasVideosLeft(context))
            saveWatchedCount(context, 0);
    }

    private static int getWatchedCount(Context context) {
        // The count is kept in ConfigStore under one key, shared by every instance and the static
        // helpers.
        return ConfigStore.getInstance(context).getInt("numberOfWatchedRewardedVideos", 0);
    }

    private static void saveWatchedCount(Context context, int savedCount) {
        ConfigStore.getInstance(context).putString("numberOfWatchedRewardedVideos", String.valueOf(savedCount));
    }

    public static boolean hasVideosLeft(Context context) {
        // With a limit of 5, counts 0 to 4 leave videos to watch; 5 or more do not.
        return (getWatchedCount(context) < videoLimit);
    }

    private int getWatchedCount() {
        return getWatchedCount(getContext());
    }

    private int rewardForStep(int step) {
        // Coins paid for the next video after step collected ones. Step 5 and any value outside 0
        // to 4 give 0, which both click handlers treat as nothing left.
        int reward = 0;
        switch (step) {
            case 0:
                reward = 30;
                if (sale)
                    reward = 50;
                break;
            case 1:
                reward = 35;
                if (sale)
                    reward = 55;
                break;
            case 2:
                reward = 40;
                if (sale)
                    reward = 60;
                break;
            case 3:
                reward = 45;
                if (sale)
                    reward = 65;
                break;
            case 4:
                reward = 50;
                if (sale)
                    reward = 70;
                break;
            case 5:
                reward = 0;
                break;
        }
        return reward;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed so nothing under the overlay receives it; a touch whose raw
        // position falls outside the main container's visible rectangle dismisses the dialog.
        Rect viewRect = new Rect();
        mainContainer.getGlobalVisibleRect(viewRect);
        if (!viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            dismiss();
        }
        return true;
    }

    public void dismiss() {
        // onClosed runs before the closing guard in playExitAnimation. It is therefore sent on
        // each dismiss while a listener is set, including calls during the hide animation, until
        // resetState clears the listener.
        if (listener != null)
            listener.onClosed();
        playExitAnimation();
    }

    private void playExitAnimation() {
        if (!isShowing() || closing)
            return;

        closing = true;
        playSound(25L,"dialog_close");
        // Drops the end listener left by an earlier close, so resetState runs once per close.
        hideAnimator.removeAllListeners();
        hideAnimator.start();
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel is hidden only after the animation ends; resetState then clears the
                // listener and closing so the next show starts fresh.
                setVisibility(GONE);
                resetState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public boolean isShowing() {
        // Visibility is the only showing state: show sets it and the end of the hide animation
        // clears it.
        return getVisibility() == VISIBLE;
    }

    // Layout //

    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflates the layout into this FrameLayout itself; bindViews needs the inflated ids, so
        // it must come after.
        FrameLayout.inflate(context, R.layout.dialog_adhoc_rewarded_video, this);
        bindViews();
    }

    private void bindViews() {
        mainContainer = findViewById(R.id.pnlMainContainer);
        bodyText = findViewById(R.id.lblBodyText);
        progressLabel1 = findViewById(R.id.txtProgressLabel1);
        progressLabel2 = findViewById(R.id.txtProgressLabel2);
        progressLabel3 = findViewById(R.id.txtProgressLabel3);
        progressLabel4 = findViewById(R.id.txtProgressLabel4);
        progressLabel5 = findViewById(R.id.txtProgressLabel5);
        progressStepLabel1 = findViewById(R.id.txtProgressStepLabel1);
        progressStepLabel2 = findViewById(R.id.txtProgressStepLabel2);
        progressStepLabel3 = findViewById(R.id.txtProgressStepLabel3);
        progressStepLabel4 = findViewById(R.id.txtProgressStepLabel4);
        progressStepLabel5 = findViewById(R.id.txtProgressStepLabel5);
        progressBar = findViewById(R.id.rewardedVideoProgress);
        videoCounter = findViewById(R.id.lblVideoCounter);
        exitButton = findViewById(R.id.btnExit);
        closeButton = findViewById(R.id.btnClose);
        watchVideoButton = findViewById(R.id.btnWatchVideo);
        collectCoinsButton = findViewById(R.id.btnCollectCoins);
        rewardEndedButton = findViewById(R.id.btnRewardEnded);
        loadingIndicator = findViewById(R.id.videoLoadingIndicator);
        // All five action views start hidden; updateVideoState or showOnlyView later reveals
        // exactly one.
        exitButton.setVisibility(View.GONE);
        collectCoinsButton.setVisibility(View.GONE);
        rewardEndedButton.setVisibility(View.GONE);
        watchVideoButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });
        watchVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchClick();
            }
        });
        collectCoinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCollectClick();
            }
        });
        rewardEndedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRewardEndedClick();
            }
        });
        // The animators target the whole dialog, with 250 ms for the slide.
        buildAnimations(this, 250);
    }

    private void onRewardEndedClick() {
        if (listener != null )
            listener.onMessage(R.string.more_videos_next_time);
        dismiss();
    }

    private void onCloseClick() {
        dismiss();
    }

    private void onWatchClick() {
        // Without a listener (not shown yet, or already reset), clicks are ignored.
        if (listener == null)
            return;
        playSound(50L,"button_click");
        // The reward is fixed from the count at click time. After the current button fades and the
        // spinner appears, onRewardWatched reports it; at a count of 5 the reward is 0 and only
        // the click sound plays.
        final int reward = rewardForStep(getWatchedCount());
        if (reward > 0) {
            showOnlyView(loadingIndicator, true, new ValueCallback() {
                @Override
                public void onResult(Object value) {
                    // Checked again because the dialog may close during the 300 ms fade, and
                    // resetState sets listener to null.
                    if (listener != null)
                        listener.onRewardWatched(reward);
                }
            });
        }
    }

    private void onCollectClick() {
        if (listener == null)
            return;
        playSound(50L,"button_click");
        // This is the only place the watched count advances. E.g. a count of 1 without sale pays
        // 35, saves 2 and redraws the bar to 65 primary and 105 secondary of 200.
        int watchedCount = getWatchedCount();
        int reward = rewardForStep(watchedCount);
        if (reward > 0) {
            watchedCount++;
            saveWatchedCount(getContext(), watchedCount);
            refreshLabels();
            listener.onRewardCollected(reward);
        }
    }

    private void resetState() {
        listener = null;
        closing = false;

        // Listeners are removed before cancel, so cancelling does not run the hide listener, and
        // with it resetState, a second time.
        if (showAnimator != null) {
            showAnimator.removeAllListeners();
            showAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }
    }

    private void playSound(long vibrationMillis, String soundKey) {
        SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
    }

    private void updateVideoState() {
        // An exhausted count overrides availability and always shows the reward-ended button.
        if (hasVideosLeft(getContext())) {
            switch (availability) {
                case NA:
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    // NA leaves none of the five action views visible; COLLECTED has no case, so
                    // with videos left it changes nothing here.
                    loadingIndicator.setVisibility(View.GONE);
                    break;
                case FAILED:
                    // Replaces the counter text; the next refreshLabels puts the count back.
                    videoCounter.setText(R.string.unable_to_load_reward_video);
                    showOnlyView(exitButton, true, null);
                    break;
                case WATCHED:
                    // Locks the collect button in place until COLLECTED arrives; the swap is
                    // immediate, without a fade.
                    watched = true;
                    showOnlyView(collectCoinsButton, false, null);
                    break;
                case LOADING:
                case OPENED:
                    showOnlyView(loadingIndicator, true, null);
                    break;
                case LOADED:
                    showOnlyView(watchVideoButton, true, null);
                    break;
            }
        } else {
            showOnlyView(rewardEndedButton, true, null);
        }
    }

    public synchronized void setVideoAvailability(VideoAvailability state) {
        // While watched, states other than COLLECTED are only stored. COLLECTED clears watched and
        // redraws from the last stored state, since COLLECTED itself is not stored: e.g. WATCHED,
        // then LOADING (stored), then COLLECTED shows the spinner.
        if (!watched) {
            availability = state;
            updateVideoState();
        } else {
            if (state == VideoAvailability.COLLECTED) {
                watched = false;
                updateVideoState();
            } else {
                availability = state;
            }
        }
    }

    public enum VideoAvailability {
        NA,
        LOADING,
        LOADED,
        OPENED,
        WATCHED,
        COLLECTED,
        FAILED
    }

    /**
     * onRewardWatched carries the reward fixed at click time; onRewardCollected carries the amount
     * paid after the new count was saved.
     */
    public interface Listener {
        void onClosed();
        void onMessage(int resId);
        void onRewardWatched(int reward);
        void onRewardCollected(int reward);
    }
}
