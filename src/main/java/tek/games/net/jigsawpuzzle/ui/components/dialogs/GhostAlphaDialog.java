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

/**
 * Slider for the ghost image alpha. The dialog closes itself if nothing moves the slider within
 * the given delay.
 */
public class GhostAlphaDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener {
	//region FIELDS
	private final Handler handler = new Handler();
	private SeekBar alphaSlider;
	private long autoDismissDelay;
	private boolean alignRight = false;
	/**
	 * Set from the slider this ranges from 27 to 47. The default is 37.
	 */
	private int alpha;
	private boolean userInteracted = false;
	//endregion

	//region LISTENERS
	/** Listener for alpha changes */
	public interface AlphaChangeListener {
		/**
		 * Alpha change callback
		 *
		 * @param newAlpha new alpha value from 0 to 255, or -1 when the dialog is dismissed
		 */
		void onAlphaChanged(int newAlpha);
	}

	private AlphaChangeListener	listener;
	//endregion

	/**
	 * Creates new dialog and initializes everything
	 * @param context        Context
	 * @param automaticClose Automatically close dialog after specified amount of milliseconds with no interaction
	 * @param alignRight     Shift the dialog to the right instead of the left
	 */
	public GhostAlphaDialog(Context context, long automaticClose, boolean alignRight, AlphaChangeListener listener) {
		super(context, R.layout.dialog_ghost_image_alpha_selector, 250, false, false);
		this.autoDismissDelay = automaticClose;
		this.alignRight = alignRight;
		alpha = loadSavedAlpha(context);
		this.listener = listener;
		setupViews();
	}

	private void dismissSafely() {
		try {
			// Set first so a pending auto-close run does nothing, then that run is removed.
			userInteracted = true;
			if (handler != null){
				handler.removeCallbacksAndMessages(null);
			}
			if (listener != null)
				listener.onAlphaChanged(-1);
			}
		catch (Exception e) {
			// Just to be sure
			AppUtils.logException(e);
		}
	}

	private void setupViews() {
		int[] sizes = AppUtils.getScreenSize(getContext(), false);
		// Calculate ideal width
		int width = ((sizes[0] * 70) / 100);
		// Limit it
		width = Math.min(width, 1500);
		// Move and resize dialog
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		windowParams.width = width;
		windowParams.x = (alignRight ? 1 : -1) * sizes[2] / 2;
		getWindow().setAttributes(windowParams);
		// Find alpha slider and assign listener
		int progress = Math.round(((alpha - 27) * 100) / 20);
		alphaSlider = findViewById(R.id.alphaSelectorSlider);
		alphaSlider.setProgress(progress);
		alphaSlider.setOnSeekBarChangeListener(this);
	}

	private static int percentToAlpha(int progress) {
		// Scales 0-100 to 0-255 with integer division, so 37 gives 94.
		return (progress * 255) / 100;
	}

	private static int loadSavedAlpha(Context context) {
		return ConfigStore.getInstance(context).getInt("InGameBackgroundPreviewAlpha", 37);
	}

	/**
	 * Returns the saved ghost image alpha
	 *
	 * @param context Context
	 * @return alpha value from 0 to 255
	 */
	public static int getAlphaValue(Context context) {
		return percentToAlpha(loadSavedAlpha(context));
	}

	@Override
	public void cancel() {
		// super.dismiss plus dismissSafely, not this.dismiss, so the listener gets -1 only once.
		super.dismiss();
		dismissSafely();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		dismissSafely();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Sanity check
		if (listener == null) return;
		// If automatic dismiss is active, mark as interacted
		userInteracted = true;
		// Calculate new alpha
		if (progress < 0) progress = 0;
		if (progress > 100) progress = 100;
		// Maps 0-100 onto 27-47. Progress 50 gives 37, which the listener receives as 94. The ends
		// give 68 and 119.
		alpha = 27 + (progress * 20) / 100;
		// Report change with an alpha absolute value required by listener
		listener.onAlphaChanged(percentToAlpha(alpha));
	}

	@Override
	public void onShow(DialogInterface dialog) {
		super.onShow(dialog);
		this.userInteracted = false;
		// Reset on every show so the timer counts from this show. Any slider change before the
		// delay ends keeps the dialog open.
		if (handler != null)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (!userInteracted) {
							dismiss();
						}
					} catch (Exception e) {
						AppUtils.logException(e);
					}
				}
			}, autoDismissDelay);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Saved only when a drag ends, not on every progress step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Save alpha in preferences
		ConfigStore.getInstance(getContext()).putString("InGameBackgroundPreviewAlpha", String.valueOf(alpha));
	}
}
