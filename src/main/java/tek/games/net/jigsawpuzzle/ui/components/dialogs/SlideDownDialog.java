/*
 * Base dialog whose whole window slides, scales and fades in when shown and slides up and out when
 * dismissed. The constructor inflates the layout, makes the window background transparent, hides
 * the decor view and builds both animator sets from the slide time. onShow reveals the decor view
 * and starts the show animation. dismiss only starts the hide animation, and the real Dialog
 * dismissal happens when that animation ends. Subclasses call super.dismiss to get this animated
 * close.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.sound.SoundManager;
import app.storage.AppUtils;
import app.storage.DeviceUtils;
import tek.games.net.jigsawpuzzle.R;

public class SlideDownDialog extends Dialog implements DialogInterface.OnShowListener {
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private View decorView;
    private boolean fullScreen;

    public SlideDownDialog(Context context, int layoutResID, long slideTime, boolean fullScreen, boolean dim) {
        super(context);

        // On tablets the tablet theme is applied to the passed context. An Activity context also
        // becomes the owner activity, which subclasses read through getOwnerActivity.
        if (DeviceUtils.isTablet(context)) {
            context.setTheme(R.style.AppThemeTablet);
        }
        if (context instanceof Activity) {
            this.setOwnerActivity((Activity) context);
        }
        setUpWindow(layoutResID, slideTime, fullScreen, dim);
    }

    private void dismissSafely() {
        // Any exception from the platform dismiss is logged and swallowed.
        try {
            super.dismiss();
        } catch (Exception exception) {
            AppUtils.logDebug("SlideDownDialog", "dispose ERR");
        }
    }

    private void startHideAnimation() {
        playSound(25, "dialog_close");
        this.hideAnimator.start();
        // When the slide-out ends, the view is hidden and the window is dismissed; the start,
        // cancel and repeat callbacks do nothing.
        this.hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                decorView.setVisibility(View.INVISIBLE);
                dismissSafely();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void setUpWindow(int layoutResID, long slideTime, boolean fullScreen, boolean dim) {
        // The title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(layoutResID);
        this.setCancelable(true);
        // The dialog is its own show listener, so a subclass that calls setOnShowListener would
        // stop the show animation from running.
        this.setOnShowListener(this);
        this.fullScreen = fullScreen;
        // fullScreen false hides the system bars; show applies this again after the window
        // appears.
        if (!fullScreen) {
            AppUtils.hideSystemBars(getWindow());
        }
        if (!dim) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.decorView = this.getWindow().getDecorView();
        // The decor view stays invisible until onShow, so the window is not seen at full size
        // before the animation starts it at scale 0.4.
        this.decorView.setVisibility(View.INVISIBLE);

        buildAnimations(this.decorView, slideTime);
    }

    private void buildAnimations(View target, long slideTime) {
        this.showAnimator = new AnimatorSet();
        // With slideTime 100, the scale from 0.4 to 1.0, the rotation from 20 degrees to 0 and the
        // drop from 300 dp above all take 100 ms. The horizontal shake and the fade-in take (100 *
        // 3) / 2 = 150 ms, with the shake values spread evenly over that time and ending at 0.
        this.showAnimator.playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", .4f, .7f, 1.0f).setDuration(slideTime),
                ObjectAnimator.ofFloat(target, "scaleY", .4f, .7f, 1.0f).setDuration(slideTime),
                ObjectAnimator.ofFloat(target, "rotation", 20f, 0).setDuration(slideTime),
                ObjectAnimator.ofFloat(target, "translationY", AppUtils.dpToPx(getContext(), 300) * -1, 0).setDuration(slideTime),
                ObjectAnimator.ofFloat(target, "translationX", 0,
                        0.1f, -25, 0.26f, 25, 0.42f, -25, 0.58f, 25, 0.74f, -25, 0.90f,
                        1.0f, 0)
                        .setDuration((slideTime * 3) / 2),
                ObjectAnimator.ofFloat(target, "alpha", 0f, 1f).setDuration((slideTime * 3) / 2)
        );

        this.hideAnimator = new AnimatorSet();
        // Slides back up 300 dp within slideTime and fades out over 1.5 times slideTime, so the
        // fade is still running after the slide ends.
        this.hideAnimator.playTogether(
                ObjectAnimator.ofFloat(target, "translationY", 0, AppUtils.dpToPx(getContext(), 300) * -1).setDuration(slideTime),
                ObjectAnimator.ofFloat(target, "alpha", 1f, 0f).setDuration((slideTime * 3) / 2)
        );
    }

    /**
     * Closes the window through the platform dismiss right away, which bypasses both this class's
     * animated dismiss and any subclass dismiss override; exceptions are logged.
     */
    public void dismissNow(boolean animated) {
        try {
            if (animated) {
                startHideAnimation();
            }

            super.dismiss();
        } catch (Exception exception) {
            AppUtils.logDebug("SlideDownDialog", "dismiss ERR");
        }
    }

    @Override
    public void dismiss() {
        startHideAnimation();
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    /**
     * Plays the sound named by soundKey, vibrating for vibrationMillis.
     */
    public void playSound(long vibrationMillis, String soundKey) {
        SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        playSound(25, "dialog_open");
        this.decorView.setVisibility(View.VISIBLE);
        this.showAnimator.start();
    }

    @Override
    public void show() {
        try {
            // Exceptions from the platform show are logged, not thrown, so a failed show leaves
            // the dialog hidden without an error reaching the caller.
            super.show();
            if (!fullScreen) {
                AppUtils.hideSystemBars(getWindow());
            }
        } catch (Exception exception) {
            AppUtils.logDebug("SlideDownDialog", "show ERR");
        }
    }
}
