/*
 * Animates a circle as a loading mark. One ValueAnimator drives progress from 0 to 2, and each
 * update redraws. onDraw sweeps an arc during the first unit and fades in a filled oval during the
 * second. The state field, changed only through changeState, gates drawing and sends each distinct
 * state to the single listener. Both start and reset cancel any running animator first.
 */
package tek.games.net.jigsawpuzzle.ui.components.animatedSvgView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading mark drawn in two phases: its outline is traced, then its inside fills in. Listeners
 * hear each state change; STATE_FINISHED (3) comes when the fill is complete.
 */
public class AnimatedSvgView extends View {

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_TRACE_STARTED = 1;
    public static final int STATE_FILL_STARTED = 2;
    public static final int STATE_FINISHED = 3;

    private static final long TRACE_TIME = 1000;
    private static final long FILL_TIME = 500;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private OnStateChangeListener listener;
    private ValueAnimator animator;
    private int state = STATE_NOT_STARTED;
    private float progress = 0f;

    public AnimatedSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts from the beginning; progress runs from 0 to 1 while tracing and on to 2 while filling.
     */
    public void start() {
        stopAnimator();
        animator = ValueAnimator.ofFloat(0f, 2f);
        // Both phases share one animator, so the whole run lasts their sum, 1500 ms.
        animator.setDuration(TRACE_TIME + FILL_TIME);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // The state check makes the fill state announced once, on the first update that
                // reaches 1.
                if (progress >= 1f && state == STATE_TRACE_STARTED) {
                    changeState(STATE_FILL_STARTED);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // On Android a cancelled animator still calls onAnimationEnd, so this flag keeps a
            // stopped or restarted run from reporting STATE_FINISHED.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    changeState(STATE_FINISHED);
                }
            }
        });
        // Progress and state are set before the animator starts, so the first frame draws from an
        // empty arc. Calling start during a trace sends no second TRACE_STARTED, because
        // changeState skips a repeated state.
        progress = 0f;
        changeState(STATE_TRACE_STARTED);
        animator.start();
    }

    /**
     * Stops the animation and clears the drawing.
     */
    public void reset() {
        stopAnimator();
        progress = 0f;
        changeState(STATE_NOT_STARTED);
        invalidate();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void changeState(int newState) {
        // Repeated states are dropped, so the listener hears each change once.
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onStateChange(newState);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == STATE_NOT_STARTED) {
            return;
        }
        // The stroke is a twelfth of the shorter side, and at least 2 px; bounds are inset by it
        // inside the padding. Example: a 120x120 view with no padding gets a 10 px stroke and an
        // oval from 10 to 110 on both axes.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
        tracePaint.setStrokeWidth(stroke);
        bounds.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        // The arc starts at the top (-90 degrees) and sweeps clockwise. Progress 0.5 draws a half
        // circle, and anything from 1 on draws the full ring.
        canvas.drawArc(bounds, -90f, 360f * Math.min(progress, 1f), false, tracePaint);
        if (progress > 1f) {
            // Alpha follows the second phase: progress 1.5 gives 255 x 0.5 = 127.5, cut to 127,
            // and progress 2 gives the full 255.
            fillPaint.setAlpha((int) (255 * Math.min(progress - 1f, 1f)));
            canvas.drawOval(bounds, fillPaint);
        }
    }
}
