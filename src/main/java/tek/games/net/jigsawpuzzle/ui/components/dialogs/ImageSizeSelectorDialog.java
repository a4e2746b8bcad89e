/*
 * Shows a slider that sets a preview image size as a scale from 35 to 65 and reports each change
 * live to a ScaleListener. The constructor reads the saved scale, places the window near the top
 * of the screen, and sets the slider before attaching this class as its listener. Showing the
 * dialog starts a timer that closes it after dismissDelay milliseconds unless the slider was moved
 * first. Closing by any route cancels that timer and reports -1. The chosen scale is saved when a
 * drag ends.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;

public class ImageSizeSelectorDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener
{
    //region "Fields"
    private SeekBar seekBar;
    /**
     * Bound to the looper of the thread that builds the dialog; it only carries the auto-dismiss
     * timer posted in onShow.
     */
    private final Handler handler = new Handler();

    private int scale;

    private boolean alignRight = false;
    /**
     * Reset on each show and set by slider moves or by closing; the pending timer checks it before
     * it dismisses.
     */
    private boolean userInteracted = false;

    private ScaleListener listener;

    private long dismissDelay;
    //endregion

    //region "Constructor"
    public ImageSizeSelectorDialog(Context context, long dismissDelay, boolean alignRight, ScaleListener listener) {
        super(context, R.layout.dialog_preview_image_size_selector, 250, false, false);
        this.dismissDelay = dismissDelay;
        this.alignRight = alignRight;
        this.scale = loadSavedScale(context);
        this.listener = listener;
        setupSlider();
    }
    //endregion

    //region "Form Management"
    public static int loadSavedScale(Context context) {
        // Returns 50 when nothing is stored, and the slider shows that at progress 50.
        return ConfigStore.getInstance(context).getInt("PreviewImageSizeScale", 50);
    }

    @Override
    public void cancel() {
        super.dismiss();
        dismissSafely();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        dismissSafely();
    }
    //endregion

    //region "Utilities"
    private void dismissSafely()
    {
        try {
            // Setting the flag first stops a timer callback that is already running from
            // dismissing again. Removing all callbacks with a null token drops the pending one,
            // and -1 tells the listener that the dialog closed rather than reporting a scale.
            userInteracted = true;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if(listener != null) listener.onScaleChanged(-1);
        } catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    private void setupSlider()
    {
        int[] size = AppUtils.getScreenSize(getContext(), false);
        // 70% of the first screen value, capped at 1500: 1080 gives 756, and 2560 gives 1792,
        // which is capped to 1500.
        int width = Math.min((70 * size[0]) / 100, 1500);


        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.width = width;
        // Offsets the window from the centred top position by half of the third screen value: to
        // the right when alignRight is set, otherwise to the left.
        params.x = (alignRight ? 1 : -1) * (size[2] / 2);
        getWindow().setAttributes(params);

        // Scale 65 maps to progress 0, every 30 scale steps span the full 0..100 range.
        int progress = Math.round((100 * (65 - scale)) / 30);
        seekBar = findViewById(R.id.sizeSelectorSlider);
        // Progress is set before the change listener is attached, so this starting value never
        // reaches onProgressChanged. For example, scale 50 gives 100*15/30 = 50.
        seekBar.setProgress(progress);

        seekBar.setOnSeekBarChangeListener(this);
    }
    //endregion

    //region "Interface"
    public interface ScaleListener
    {
        void onScaleChanged(int scale);
    }
    //endregion

    //region "OnSeekBarChangeListener Interface"
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean userAction) {
        // Without a listener, slider moves neither update scale nor hold off the auto-dismiss
        // timer.
        if(listener != null) {
            userInteracted = true;

            // Clamping to 0..100 keeps scale within 35..65. Progress 50 gives 65 - 1500/100 = 50,
            // and progress 100 gives 35.
            if(progress < 0) progress = 0;
            if(progress > 100) progress = 100;
            scale = 65 - ((progress * 30) / 100);
            listener.onScaleChanged(scale);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) { }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Saved once per drag, when the touch ends, not on every progress step; the value is
        // written as a string.
        ConfigStore.getInstance(getContext()).putString("PreviewImageSizeScale", String.valueOf(scale));
    }
    //endregion

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        userInteracted = false;

        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The timer closes the dialog only if nothing has touched the slider since
                        // this show.
                        if (!userInteracted) dismiss();
                    } catch(Exception e) {
                        AppUtils.logException(e);
                    }
                }
            }, dismissDelay);
        }
    }
}
