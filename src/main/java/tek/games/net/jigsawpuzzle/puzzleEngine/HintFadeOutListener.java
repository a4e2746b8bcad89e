/*
 * Puts a tutorial target's saved background back once its fade-out ends, reading both the view and
 * the drawable from the HintAnimationListener that created it; start and repeat do nothing.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.animation.Animation;

/**
 * Ends the pulse of a tutorial step: after the fade-out the target gets its own background back.
 */
class HintFadeOutListener implements Animation.AnimationListener {
    private final HintAnimationListener parent;

    HintFadeOutListener(HintAnimationListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        parent.targetView.setBackground(parent.background);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
