/*
 * Runs a step-by-step tutorial overlay over an ordered list of TorchLayout panels built by
 * startTutorial or startZoomOnlyTutorial. showStep shows one panel at a time, switches the
 * previous, next, skip and start buttons, and updates the step counter; currentStep tracks the
 * shown index. A touch flashes the current panel's info view, after which HintAnimationListener
 * calls goToNextStep, so tapping also advances. Stepping past either end finishes the tutorial,
 * and skipping or finishing reports to the TutorialListener and slides the whole view out. The
 * tutLeftHanded attribute picks a mirrored layout and the slide directions.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.sound.SoundManager;
import app.storage.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.torchLayout.TorchLayout;

public class PuzzleTutorialView extends FrameLayout {
    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private TorchLayout dragPieceLayout, zoomPanLayout, tapRotateLayout, modeMenuLayout,
            puzzleSettingLayout, appSettingLayout, edgeFilterLayout;
    private RelativeLayout puzzleAreaHelper;
    private ImageView handDrag, handZoom, handRotate, handClickOptions, handClickSettings, handClickSettingsAlt, handClickEdge;
    private ArrayList<TorchLayout> layouts;
    private CompositeButton previousButton, skipButton, startButton, nextButton;
    private LabelView stepLabel;
    private TutorialListener listener;
    /**
     * Time of the last touch that played a hint, used for the 1500 ms debounce in onTouchEvent.
     */
    private long lastTouchTime = 0;

    /**
     * Index into layouts of the shown step; showStep changes it only for in-range indexes.
     */
    private int currentStep = 0;

    public PuzzleTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr, 0);
    }

    /**
     * Sends one PuzzleTutorial analytics event carrying the action name and the step id.
     */
    private void logTutorialEvent(String action, String step)
    {
        Bundle bundle = new Bundle();
        bundle.putString("step", step);
        bundle.putString("action", action);
        AppUtils.logAnalyticsEvent(getContext(), "PuzzleTutorial", bundle);
    }

    private void startHandAnimations()
    {
        // One Animation instance is shared by all seven hands so that they move in step; hideAll
        // clears them.
        Animation handAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_anim);
        handDrag.startAnimation(handAnim);
        handZoom.startAnimation(handAnim);
        handRotate.startAnimation(handAnim);
        handClickOptions.startAnimation(handAnim);
        handClickEdge.startAnimation(handAnim);
        handClickSettings.startAnimation(handAnim);
        handClickSettingsAlt.startAnimation(handAnim);
    }

    /**
     * Flashes the current panel's info view from half to full opacity over 250 ms, and the
     * attached listener advances the step when the flash ends. With no panel or no info view, or
     * on any exception, the step advances at once.
     */
    private void animateCurrentStep() {
        try {
            TorchLayout layout = layouts.get(currentStep);
            if (layout != null) {
                View infoView = layout.getInfoView();
                if (infoView != null) {
                    Drawable background = infoView.getBackground();
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.5F, 1.0F);
                    alphaAnimation.setDuration(250);
                    infoView.startAnimation(alphaAnimation);
                    alphaAnimation.setAnimationListener(new HintAnimationListener(this, infoView, background));
                }
                else goToNextStep();
            }
            else goToNextStep();
        }
        catch (Exception e){
            AppUtils.logException(e);
            goToNextStep();
        }
    }


    /**
     * Package-private so that HintAnimationListener can call it. The event is logged after
     * showStep, so it carries the new index, or the old last index when stepping past the end
     * finishes the tutorial. With three steps, next from index 2 calls showStep(3), which
     * finishes, and the log records step "2".
     */
    final void goToNextStep()
    {
        playClickFeedback(50, "button_click");
        showStep(currentStep + 1);
        logTutorialEvent("NextStep", getStepId(currentStep));
    }

    /**
     * From the first step this calls showStep(-1), which finishes the tutorial silently; showStep,
     * however, hides the previous button on step 0.
     */
    private void goToPreviousStep()
    {
        playClickFeedback(50, "button_click");
        showStep(currentStep - 1);
        logTutorialEvent("PreviousStep", getStepId(currentStep));
    }

    private void skipTutorial()
    {
        // Without a listener, skipping does nothing at all, not even the sound.
        if(listener != null) {
            playClickFeedback(50, "button_click");
            listener.onSkip();
            hideView(this, true);
            logTutorialEvent("TutorialSkipped", getStepId(currentStep));
        }
    }

    /**
     * silent is true when this is reached from showStep, where goToNextStep or goToPreviousStep
     * has already played the click.
     */
    private void finishTutorial(boolean silent)
    {
        if(listener != null) {
            if(!silent)
                playClickFeedback(50, "button_click");
            listener.onFinish();
            hideView(this, true);
            logTutorialEvent("TutorialFinished", getStepId(currentStep));
        }
    }

    /**
     * Returns the index as text for analytics, or "NA" when there is no step list or the index is
     * out of range.
     */
    private String getStepId(int idx)
    {
        if(layouts != null && idx >= 0 && idx < layouts.size())
            return String.valueOf(idx);
        return "NA";
    }

    /**
     * Overwritten during construction in initViews from the tutLeftHanded attribute, which
     * defaults to false.
     */
    private boolean leftHanded = true;

    /**
     * Acts only on a visible view. With fade, it plays a 450 ms slide_out_right (left-handed) or
     * slide_out_left animation and sets the view GONE when the slide ends. When the view is the
     * tutorial itself, hideAll then also resets every child.
     */
    private void hideView(final View view, boolean fade){
        if(view.getVisibility() == View.VISIBLE) {
            if(fade) {
                Animation animOut = AnimationUtils.loadAnimation(getContext(), leftHanded ? R.anim.slide_out_right : R.anim.slide_out_left);
                animOut.setDuration(450);
                view.startAnimation(animOut);
                animOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                        if(view instanceof PuzzleTutorialView) {
                            hideAll();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            else view.setVisibility(View.GONE);
        }
    }

    private void playClickFeedback(long vibrationMillis, String soundKey) {
        SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
    }

    /**
     * An index outside the list ends the tutorial without a second click sound. On the last step
     * only the start button remains, and the navigation buttons vanish without animation.
     */
    private void showStep(int idx)
    {
        if(idx >= 0 && idx < layouts.size()) {
            if (idx == 0) {
                hideView(previousButton, true);
            }
            int stepNumber = idx + 1;
            if (stepNumber == layouts.size()) {
                hideView(nextButton, false);
                hideView(previousButton, false);
                hideView(skipButton, false);
                showView(startButton, true);
            }
            else {
                showView(nextButton, true);
                showView(skipButton, true);
                hideView(startButton, false);
                if (idx > 0) showView(previousButton, true);
            }
            // Only panels that are still visible play the slide-out, so switching steps animates
            // just the outgoing panel.
            for (RelativeLayout layout : layouts) {
                hideView(layout,true);
            }
            // The counter is left unchanged for a one-step tutorial. With four steps at index 1,
            // XX becomes 2 and YY becomes 4.
            if(layouts.size() > 1 ) {
                String stepOf = getContext().getResources().getString(R.string.XX_of_YY)
                        .replace("XX", String.valueOf(stepNumber))
                        .replace("YY", String.valueOf(layouts.size()));
                stepLabel.setText(stepOf);
            }

            showView(layouts.get(idx), true);
            logTutorialEvent("showTutorialStep", getStepId(idx));
            // Updated last, after the new panel is shown.
            currentStep = idx;
        }
        else{
            finishTutorial(true);
        }
    }

    /**
     * Acts only on a view that is not visible. The view becomes visible at once, and with fade a
     * 450 ms slide_in_left (left-handed) or slide_in_right animation plays over it.
     */
    private void showView(final View view, boolean fade) {
        if(view.getVisibility() != View.VISIBLE ) {
            if(fade) {
                Animation animIn = AnimationUtils.loadAnimation(getContext(), leftHanded ? R.anim.slide_in_left : R.anim.slide_in_right);
                animIn.setDuration(450);
                view.startAnimation(animIn);
                view.setVisibility(View.VISIBLE);
            }
            else
                view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets to the hidden state without animation: the overlay, every panel and every button
     * become GONE, and the hand animations stop.
     */
    public void hideAll()
    {
        setVisibility(View.GONE);

        dragPieceLayout.setVisibility(View.GONE);
        zoomPanLayout.setVisibility(View.GONE);
        tapRotateLayout.setVisibility(View.GONE);
        modeMenuLayout.setVisibility(View.GONE);
        edgeFilterLayout.setVisibility(View.GONE);
        appSettingLayout.setVisibility(View.GONE);
        puzzleSettingLayout.setVisibility(View.GONE);

        previousButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        handDrag.clearAnimation();
        handZoom.clearAnimation();
        handRotate.clearAnimation();
        handClickOptions.clearAnimation();
        handClickEdge.clearAnimation();
        handClickSettings.clearAnimation();
        handClickSettingsAlt.clearAnimation();
    }

    protected void initViews(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleId)
    {
        TypedArray attrArray = ctx.getTheme().obtainStyledAttributes(
                attrs, R.styleable.tutorial_layout, defStyleAttr, defStyleId);
        // Handedness must be known before inflating, because it selects the mirrored layout.
        leftHanded = attrArray.getBoolean(R.styleable.tutorial_layout_tutLeftHanded, false);
        attrArray.recycle();

        if(leftHanded)
            inflate(ctx, R.layout.puzzle_tutorial_left_handed_view, this);
        else
            inflate(ctx, R.layout.puzzle_tutorial_view, this);

        dragPieceLayout = findViewById(R.id.pnlDragPieceToBoard);
        zoomPanLayout = findViewById(R.id.pnlZoomOrPanBoard);
        tapRotateLayout = findViewById(R.id.pnlTapToRotate);
        modeMenuLayout = findViewById(R.id.pnlModeOptionsMenu);
        edgeFilterLayout = findViewById(R.id.pnlEdgeFilter);
        appSettingLayout = findViewById(R.id.pnlAppSettingMenu);
        puzzleSettingLayout = findViewById(R.id.pnlPuzzleSettingMenu);

        puzzleAreaHelper = findViewById(R.id.pnlPuzzleAreaHelper);

        previousButton = findViewById(R.id.btnPreviousStep);
        skipButton = findViewById(R.id.btnSkipTutorial);
        startButton = findViewById(R.id.btnStartPlaying);
        nextButton = findViewById(R.id.btnNextStep);

        handDrag = findViewById(R.id.imgHandDrag);
        handZoom = findViewById(R.id.imgHandZoomIn);
        handRotate = findViewById(R.id.imgHandRotate);
        handClickOptions = findViewById(R.id.imgHandClickOptions);
        handClickEdge = findViewById(R.id.imgHandClickEdge);
        handClickSettings = findViewById(R.id.imgHandClickSettings);
        handClickSettingsAlt = findViewById(R.id.imgHandClickSettingsAlt);

        stepLabel = findViewById(R.id.txtTutorialStep);

        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousStep();
            }
        });

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTutorial();
            }
        });

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial(false);
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        // The overlay starts hidden until a start method is called.
        hideAll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While visible, every down event is consumed, and at most one hint flash runs per 1500
        // ms. Taps at 0, 1000 and 1600 ms flash only at 0 and 1600.
        if(this.getVisibility() == View.VISIBLE ){
            switch(event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    if(new Date().getTime() - lastTouchTime > 1500) {
                        animateCurrentStep();
                        lastTouchTime = new Date().getTime();
                    }
                    return true;
            }
        }
        return false;
    }




    /**
     * Step order is drag, optional rotate, optional zoom, edge filter, mode menu, puzzle settings,
     * then app settings. Without doDrag, only the rotate step can appear; doDrag true, doRotate
     * false and doZoom true give six steps. A fresh list replaces any earlier one, and an empty
     * list just hides the overlay.
     */
    public void startTutorial(boolean doDrag, boolean doRotate, boolean doZoom, TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        if(doDrag) {
            layouts.add(dragPieceLayout);
            if (doRotate) layouts.add(tapRotateLayout);
            if (doZoom) layouts.add(zoomPanLayout);
            layouts.add(edgeFilterLayout);
            layouts.add(modeMenuLayout);
            layouts.add(puzzleSettingLayout);
            layouts.add(appSettingLayout);
        }else if(doRotate)
            layouts.add(tapRotateLayout);
        if(layouts.size() > 0) {
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0);
        }
        else
            hideAll();
    }

    /**
     * Sizes the helper panel 40 pixels narrower than the frame and insets it by frame.left + 20,
     * from the right when left-handed and from the left otherwise. A frame at left 100 with width
     * 800 gives width 760 and a 120 margin. The helper's layout params must be RelativeLayout
     * params.
     */
    public void setPuzzleAreaFrame(Rect frame)
    {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) puzzleAreaHelper.getLayoutParams();
        lp.width = frame.width() - 40;
        lp.height = frame.height();

        if(this.leftHanded) {
            int marginRight = frame.left + 20;
            lp.setMargins(0,0, marginRight, 0);
        }
        else {
            int marginLeft = frame.left + 20;
            lp.setMargins(marginLeft, 0, 0, 0);
        }
        puzzleAreaHelper.setLayoutParams(lp);
    }

    /**
     * A single zoom step, which is also the last step, so only the start button is shown and the
     * counter is never set.
     */
    public void startZoomOnlyTutorial(TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        layouts.add(zoomPanLayout);
        if(layouts.size() > 0) {
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0);
        }
        else
            hideAll();
    }


    /**
     * onSkip comes from the skip button; onFinish comes from the start button or from stepping
     * past either end.
     */
    public interface TutorialListener{
        void onSkip();
        void onFinish();
    }
}
