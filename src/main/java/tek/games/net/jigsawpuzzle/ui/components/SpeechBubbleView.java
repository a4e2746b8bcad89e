/*
 * Shows a positioned, optionally rotated text bubble over other content and hides it later, on a
 * timer or on a tap. show sets the text, size, margins, padding, rotation and background at once,
 * then queues showBubble and hideBubble on the shared Handler. showAnchored works out margins from
 * another view's window position and then calls show. This view's visibility is the only showing
 * state: showBubble acts only when the view is not VISIBLE, and hideBubble acts only when it is
 * not GONE.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import app.sound.SoundManager;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;

public class SpeechBubbleView extends FrameLayout {


    /**
     * Inner frame that carries the background, padding, rotation, size and margins; animations run
     * on it rather than on this view.
     */
    private FrameLayout bubbleHolder;
    private LabelView textView;
    /**
     * Holds the pending show and hide runnables, which are all dropped by the next show and when
     * the view is detached from the window.
     */
    private Handler handler = new Handler();


    public SpeechBubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Edges count as inside, and every coordinate is a screen position, matching the raw event
     * coordinates that onTouchEvent passes in.
     */
    private boolean isPointInView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    private void playSound(long vibrationMillis, String soundName) {
        SoundManager.getInstance(getContext()).playSound(soundName, vibrationMillis);
    }

    /**
     * Visibility is set before the enter animation starts. A second call while visible does
     * nothing, so the open sound never repeats, and without a holder the view is forced to GONE
     * instead.
     */
    private void showBubble(boolean animate, boolean withSound) {
        try {
            if (this.getVisibility() != android.view.View.VISIBLE) {
                if (this.bubbleHolder != null) {
                    Animation animation;
                    if (animate) {
                        this.setVisibility(android.view.View.VISIBLE);
                        animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.game_video_bonus_anim);
                        this.bubbleHolder.startAnimation(animation);
                    } else {
                        this.setVisibility(android.view.View.VISIBLE);
                    }

                    if (withSound) {
                        this.playSound(25L, "speech_bubble_open");
                    }

                    return;
                }

                this.hideBubble(false, false);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    /**
     * With animation the view stays VISIBLE through the fade and only goes GONE when the fade
     * ends, through a plain second call, so isShowing reads true meanwhile. The close sound plays
     * when the fade starts. Without a holder the view just goes GONE, with no sound.
     */
    public void hideBubble(boolean animate, boolean withSound) {
        try {
            if (this.getVisibility() != GONE) {
                if (this.bubbleHolder != null) {
                    if (animate) {
                        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
                        this.bubbleHolder.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation endedAnimation) {
                                SpeechBubbleView.this.hideBubble(false, false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation repeatedAnimation) {
                            }

                            @Override
                            public void onAnimationStart(Animation startedAnimation) {
                            }
                        });
                    } else {
                        this.setVisibility(GONE);
                        this.clearAnimation();
                    }

                    if (withSound) {
                        this.playSound(0L, "speech_bubble_close");
                    }
                } else {
                    this.setVisibility(GONE);
                    this.clearAnimation();
                }

                return;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }


    /**
     * Inflates the bubble layout into this view and hides it at once, so the bubble stays GONE
     * until show runs.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        inflate(context, R.layout.speech_bubble_layout, this);
        this.bubbleHolder = findViewById(R.id.speech_bubble_holder);
        this.textView = findViewById(R.id.speech_bubble_text);
        this.hideBubble(false, false);
    }

    public boolean isShowing() {
        return this.getVisibility() == android.view.View.VISIBLE;
    }

    /**
     * Sizes, margins and padding are in dp; delays are in ms from now. Any visible bubble is
     * hidden first, without sound, and an earlier call's queued show and hide are dropped. A hide
     * is queued only when hideDelay exceeds showDelay, so hideDelay <= showDelay leaves the bubble
     * up until tapped.
     */
    public void show(int textResId, int width, int height, int marginLeft, int marginTop, int padding, int rotation, long showDelay, long hideDelay, final boolean animate, final boolean withSound, int backgroundResId) {
        try {
            this.handler.removeCallbacksAndMessages(null);
            this.hideBubble(false, false);
            String text = this.getContext().getResources().getString(textResId);
            int widthPx = AppUtils.dpToPx(this.getContext(), width);
            int heightPx = AppUtils.dpToPx(this.getContext(), height);
            int marginLeftPx = AppUtils.dpToPx(this.getContext(), marginLeft);
            int marginTopPx = AppUtils.dpToPx(this.getContext(), marginTop);
            int paddingPx = AppUtils.dpToPx(this.getContext(), padding);
            this.textView.setText(text);
            this.bubbleHolder.setBackgroundResource(backgroundResId);
            this.bubbleHolder.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            this.bubbleHolder.setRotation(rotation);
            // The cast needs the holder's parent to be a FrameLayout; the margins offset the
            // holder from that parent's top-left.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) this.bubbleHolder.getLayoutParams();
            layoutParams.width = widthPx;
            layoutParams.height = heightPx;
            layoutParams.setMargins(marginLeftPx, marginTopPx, 0, 0);
            this.bubbleHolder.setLayoutParams(layoutParams);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SpeechBubbleView.this.showBubble(animate, withSound);
                }
            }, showDelay);
            // Both delays count from this call, so a showDelay of 500 and a hideDelay of 3000
            // leave the bubble up for 2500 ms.
            if (hideDelay > showDelay) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpeechBubbleView.this.hideBubble(animate, withSound);
                    }
                }, hideDelay);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    /**
     * Places the bubble next to anchor according to which of three backgrounds is chosen. Both
     * views are measured in window coordinates, and this view's parent position is subtracted. Any
     * other background puts the bubble at the parent's top-left. width and height are in dp and
     * are converted here only for this placement.
     */
    public void showAnchored(int textResId, int width, int height, View anchor, int padding, int rotation, long showDelay, long hideDelay, final boolean animate, final boolean withSound, int backgroundResId) {
        int widthPx = AppUtils.dpToPx(this.getContext(), width);
        int heightPx = AppUtils.dpToPx(this.getContext(), height);
        int[] anchorLocation = new int[]{0, 0};
        int[] parentLocation = new int[]{0, 0};
        Rect visibleRect = new Rect();
        // Only the anchor's visible part supplies the width and height used below.
        anchor.getLocalVisibleRect(visibleRect);
        anchor.getLocationInWindow(anchorLocation);
        ((View) this.getParent()).getLocationInWindow(parentLocation);
        int top;
        int left;
        // Right: the bubble's top sits 0.9 of its height above the anchor's top, so a 200 px
        // bubble starts 180 px higher. Its right edge sits at the anchor's left plus half the
        // anchor's visible width.
        if (backgroundResId == R.drawable.speech_bubble_right) {
            top = (int) (anchorLocation[1] - parentLocation[1] - 0.9D * heightPx);
            left = anchorLocation[0] - parentLocation[0] - (widthPx - visibleRect.width() / 2);
        } else if (backgroundResId == R.drawable.speech_bubble_left) {
            top = (int) (anchorLocation[1] - parentLocation[1] - 0.9D * heightPx);
            left = anchorLocation[0] - parentLocation[0];
        } else if (backgroundResId == R.drawable.speech_bubble_up_right) {
            top = anchorLocation[1] - parentLocation[1] + visibleRect.height() / 2;
            left = anchorLocation[0] - parentLocation[0] - (widthPx - visibleRect.width() / 2);
        } else {
            left = 0;
            top = 0;
        }

        // Convert the pixel offsets back to dp, since show() expects dp margins
        top = top * 10 / AppUtils.dpToPx(this.getContext(), 10);
        left = left * 10 / AppUtils.dpToPx(this.getContext(), 10);
        // Negative offsets are clamped to 0, so a bubble that would start past the parent's top or
        // left edge is pinned to that edge.
        this.show(textResId, width, height, left >= 0 ? left : 0, top >= 0 ? top : 0, padding, rotation, showDelay, hideDelay, animate, withSound, backgroundResId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN inside the bubble hides it, with sound; ACTION_MASK drops the
        // pointer index bits. Returning false lets every touch fall through to views below.
        if (this.getVisibility() == VISIBLE && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && this.bubbleHolder != null && this.isPointInView(this.bubbleHolder, (int) event.getRawX(), (int) event.getRawY())) {
            // A tap hides the bubble at once with no fade, but it does play the close sound.
            this.hideBubble(false, true);
        }

        return false;
    }

    /**
     * The two-argument constructor delegates here with defStyleAttr 0, and init runs only after
     * the FrameLayout setup.
     */
    public SpeechBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, 0);
    }
}
