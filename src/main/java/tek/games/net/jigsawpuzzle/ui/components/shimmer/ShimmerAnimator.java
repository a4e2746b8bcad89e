/*
 * Runs a ValueAnimator that moves a ReflectionTextView's gradient from 0 to twice the view's
 * width, turning shimmering on when the animation starts and off when it ends. start first cancels
 * any earlier run, then sweeps at once, or after the view's next layout through a posted Runnable.
 * cancel removes that waiting Runnable and stops the animator. The sweep reads the settings when
 * it begins.
 */
package tek.games.net.jigsawpuzzle.ui.components.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Sweeps the reflection of a ReflectionTextView across its text a number of times, at a speed in
 * pixels per second, after a start delay; then the text rests in its own colour.
 */
public class ShimmerAnimator {

    private int numberOfSweeps = 1;
    private int pixelsPerSecond = 1000;
    private int startDelay = 0;
    private ValueAnimator animator;
    private ReflectionTextView view;
    /**
     * Non-null only while a posted start is waiting; the Runnable clears it when it runs, so
     * cancel doesn't try to remove it.
     */
    private Runnable pendingStart;

    public void setNumberOfSweeps(int numberOfSweeps) {
        this.numberOfSweeps = numberOfSweeps;
    }

    public void setPixelsPerSecond(int pixelsPerSecond) {
        this.pixelsPerSecond = pixelsPerSecond;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    /**
     * A view not laid out yet starts once it is, since the sweep length is its width.
     */
    public void start(final ReflectionTextView target) {
        cancel();
        view = target;
        pendingStart = new Runnable() {
            @Override
            public void run() {
                pendingStart = null;
                sweep(target);
            }
        };
        if (target.getWidth() > 0) {
            pendingStart.run();
        } else {
            target.post(pendingStart);
        }
    }

    private void sweep(final ReflectionTextView target) {
        // At least 1 so that a view with no width still gives a positive sweep.
        final float width = Math.max(target.getWidth(), 1);
        animator = ValueAnimator.ofFloat(0f, 2 * width);
        // The sweep travels 2 × width, so the duration is that distance over the speed: width 300
        // at 1000 px/s gives 600 ms per sweep. The speed is floored at 1 to avoid dividing by
        // zero.
        animator.setDuration((long) (2 * width * 1000 / Math.max(pixelsPerSecond, 1)));
        animator.setStartDelay(startDelay);
        // Repeats are sweeps minus one, never below 0: 3 sweeps repeat twice, and 0 or fewer still
        // run once.
        animator.setRepeatCount(Math.max(numberOfSweeps - 1, 0));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setGradientX((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                target.setShimmering(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after cancel, so a cancelled sweep also
                // returns the text to its plain colour.
                target.setShimmering(false);
            }
        });
        animator.start();
    }

    public void cancel() {
        // Only a start that is still waiting needs removing from the view's queue.
        if (view != null && pendingStart != null) {
            view.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
