/*
 * Highlights a tutorial hint. When the flash animation on a step's info view starts, the view gets
 * the recommended-badge background. When it ends, a 250 ms fade from full to half opacity starts
 * on that view and the tutorial moves to its next step.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.storage.AppUtils;

import tek.games.net.jigsawpuzzle.R;

class HintAnimationListener implements Animation.AnimationListener {
    HintAnimationListener(PuzzleTutorialView view, View targetView, Drawable background) {
        tutorialView  = view;
        this.targetView = targetView;
        this.background = background;
    }

    final PuzzleTutorialView tutorialView;
    final View targetView;
    final Drawable background;

    @Override
    public void onAnimationStart(Animation animation) {
        if (targetView != null) {
            targetView.setBackgroundResource(R.drawable.floating_frame_badge_recommended);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (targetView != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
                alphaAnimation.setDuration(250);
                targetView.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new HintFadeOutListener(this));
            }
            // The step advances right after the fade is started, not when the fade finishes. The
            // catch repeats the call so that an error still moves the tutorial on.
            tutorialView.goToNextStep();
        }
        catch (Exception e){
            AppUtils.logException(e);
            tutorialView.goToNextStep();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
