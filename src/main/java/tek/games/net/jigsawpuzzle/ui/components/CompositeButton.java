/*
 * Builds a button from an inflated holder that wraps an image and a text label, configured first
 * from XML attributes and then by callers. init inflates the layout into this view, finds the
 * three children and applies each styled attribute only when it was set. Clicks and the clickable
 * state are routed to the holder rather than to this view, so listeners fire on the holder's taps.
 * Other methods swap the image with a fade, start or stop a frame animation held as the image
 * background, and run a shimmer on the label.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;

public class CompositeButton extends LinearLayout {

	private LinearLayout holder;
	private ImageView    image;
	private LabelView    label;

	public CompositeButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Runs only while this view is visible; a failure, such as an unknown animation id, is logged
	 * instead of thrown.
	 */
	public void playAnimation(int animationResource) {
		try {
			if (getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this.getContext(), animationResource);
				image.startAnimation(anim);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public CompositeButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context, attrs, style, 0);
	}

	/**
	 * resource is passed to obtainStyledAttributes as the default style resource; the constructors
	 * always pass 0.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyle, int resource) {
		CompositeButton.inflate(context, R.layout.composite_button_layout, this);
		holder = findViewById(R.id.compositeButtonHolder);
		image = findViewById(R.id.compositeButtonImage);
		label = findViewById(R.id.compositeButtonText);
		// -1 marks an unset attribute: each value read is compared with it and applied only when
		// different. For colors this means opaque white (0xFFFFFFFF, which is -1 as an int) counts
		// as unset and is not applied, and an explicit dimension of -1 px is likewise ignored.
		int defaultValue = -1;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.button_CompositeLayout, defStyle, resource);
		int holderBackground = a.getResourceId(R.styleable.button_CompositeLayout_cbHolderBackground, defaultValue);
		int imageResource = a.getResourceId(R.styleable.button_CompositeLayout_cbImage, defaultValue);
		float padding = a.getDimension(R.styleable.button_CompositeLayout_cbHolderPadding, defaultValue);
		int text = a.getResourceId(R.styleable.button_CompositeLayout_cbTextRes, defaultValue);
		float labelWidth = a.getDimension(R.styleable.button_CompositeLayout_cbTextWidth, defaultValue);
		float imageWidth = a.getDimension(R.styleable.button_CompositeLayout_cbImageWidth, defaultValue);
		float imageHeight = a.getDimension(R.styleable.button_CompositeLayout_cbImageHeight, defaultValue);
		float textSize = a.getDimension(R.styleable.button_CompositeLayout_cbTextSize, defaultValue);
		int textcolor = a.getColor(R.styleable.button_CompositeLayout_cbTextColor, defaultValue);
		// The TypedArray is returned to its shared pool as soon as all values have been read out
		// of it.
		a.recycle();

		if (holderBackground != defaultValue) {
			holder.setBackgroundResource(holderBackground);
		}
		if (imageResource != defaultValue) {
			image.setBackgroundResource(imageResource);
		}
		if (padding != defaultValue) {
			// One padding value is used for all four sides, truncated to whole pixels.
			holder.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
		}
		// The image size is replaced only when both width and height are given; either one alone
		// is ignored.
		if ((imageWidth != defaultValue) && (imageHeight != defaultValue)) {
			image.setLayoutParams(new LayoutParams((int) imageWidth, (int) imageHeight));
		}
		if (labelWidth != defaultValue) {
			label.setLayoutParams(new LayoutParams((int) labelWidth, LayoutParams.WRAP_CONTENT));
		}
		// Setting text is also what makes the label visible, so a button without cbTextRes keeps
		// the visibility the layout gives the label.
		if (text != defaultValue) {
			label.setVisibility(View.VISIBLE);
			label.setText(text);
		}
		if (textSize != defaultValue) {
			// getDimension already returns pixels, so the size is set in px to avoid scaling it a
			// second time.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (textcolor != defaultValue) {
			label.setTextColor(textcolor);
		}
	}

	/**
	 * With playAnim the image fades from transparent to opaque over 400 ms; the new background is
	 * set right after the animation starts, so it is the new image that fades in.
	 */
	public void setImageResourceAnimated(int backgroundDrawable, boolean playAnim) {
		if (image != null) {
			if (playAnim) {
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				fadeInAnimation.setDuration(400);
				image.startAnimation(fadeInAnimation);
			}
			image.setBackgroundResource(backgroundDrawable);
		}
	}

	/**
	 * Acts only when the image background is an AnimationDrawable that is not already running, so
	 * repeated calls do not restart it.
	 */
	public void startFrameAnimation() {
		if (image != null) {
			if (image.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable drawable = (AnimationDrawable) image.getBackground();
				if (!drawable.isRunning()) {
					drawable.start();
				}
			}
		}
	}

	public void startShimmer(int numberOfSweeps, int pixelsPerSecond, int startDelay, int reflectionColor, boolean force) {
		// force bypasses both visibility checks; without it the shimmer runs only when this button
		// and its label are both visible.
		if (((getVisibility() == View.VISIBLE) || force) && ((label.getVisibility() == View.VISIBLE) || force)) {
			label.startShimmer(numberOfSweeps, pixelsPerSecond, startDelay, reflectionColor);
		}
	}

	/**
	 * Stops only a running AnimationDrawable background; any other background is left as it is.
	 */
	public void stopFrameAnimation() {
		if (image != null) {
			if (image.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable drawable = (AnimationDrawable) image.getBackground();
				if (drawable.isRunning()) {
					drawable.stop();
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean performClick() {
		// Clicks are delegated to the holder, because that is where setOnClickListener attaches
		// the listener; returns false when the holder was not found.
		if (holder != null) {
			return holder.performClick();
		}
		return false;
	}

	@Override
	public void setClickable(boolean clickable) {
		// super.setClickable is not called, so this view's own clickable state stays unchanged.
		if (holder != null) {
			holder.setClickable(clickable);
		}
	}

	public void setFrameDrawable(int background) {
		if (holder != null) {
			holder.setBackgroundResource(background);
		}
	}

	public void setImageDrawableResource(int drawable) {
		if (image != null) {
			// Unlike setImageResourceAnimated, this always fades the new image in over 400 ms.
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(400);
			image.startAnimation(fadeInAnimation);
			image.setBackgroundResource(drawable);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		if (holder != null) {
			holder.setOnClickListener(listener);
		}
	}

	public void setText(int resource) {
		if (label != null) {
			label.setText(resource);
		}
	}

	public void setText(String value) {
		if (label != null) {
			label.setText(value);
		}
	}

	public void setTextColor(int color) {
		if (label != null) {
			label.setTextColor(color);
		}
	}

	public void setTextColorResource(int colorRes) {
		if (label != null) {
			// Resolves a color resource id to a color value before applying it, whereas
			// setTextColor takes the color value itself.
			label.setTextColor(ContextCompat.getColor(getContext(), colorRes));
		}
	}

}
