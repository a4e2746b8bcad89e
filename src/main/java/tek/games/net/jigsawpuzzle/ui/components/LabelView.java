/*
 * Text label that reads an optional asset font and shimmer settings from XML attributes and runs a
 * ShimmerAnimator over itself. The constructor applies the attributes, startShimmer replaces any
 * running animator, and detaching from the window cancels it.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.shimmer.ReflectionTextView;
import tek.games.net.jigsawpuzzle.ui.components.shimmer.ShimmerAnimator;

public class LabelView extends ReflectionTextView {

    ShimmerAnimator shimmer;

    public LabelView (Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initFromAttributes(ctx, attrs, 0, 0);
    }

    /**
     * Skipped in the layout editor. The defaults are 0 sweeps, which starts no shimmer, 1000
     * pixels per second and a 1000 ms delay; any failure, such as a missing font asset, is only
     * logged and leaves the label with its default look.
     */
    private void initFromAttributes(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            if (!isInEditMode()) {
                TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.label_view, defStyleAttr, defStyleRes);
                String fontPath = a.getString(R.styleable.label_view_lvFont);
                int numberOfSweepsUntilSleep = a.getInt(R.styleable.label_view_lvShimmerSweeps, 0);
                int numberOfPixelsPerSecond = a.getInt(R.styleable.label_view_lvShimmerSpeed, 1000);
                int startDelayMilliSeconds = a.getInt(R.styleable.label_view_lvShimmerDelay, 1000);
                int reflectionColor = a.getColor(R.styleable.label_view_lvReflectionColor, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                a.recycle();
                if (fontPath != null && fontPath.length() > 0) {
                    final Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), fontPath);
                    setTypeface(fontFace);
                }
                if (numberOfSweepsUntilSleep > 0) {
                    startShimmer(numberOfSweepsUntilSleep, numberOfPixelsPerSecond, startDelayMilliSeconds, reflectionColor);
                }
            }
        } catch (Exception e) {
            AppUtils.logDebug("LabelView", "init ERR");
        }
    }

    /**
     * Sets the reflection color first, so the new sweep uses it, then cancels any previous
     * animator before creating and starting a new one with these settings.
     */
    public void startShimmer(int numberOfSweepsUntilSleep, int numberOfPixelsPerSecond, int delayBeforeFirstSweep, int reflectionColor) {
        setReflectionColor(reflectionColor);
        stopShimmer();
        shimmer = new ShimmerAnimator();
        shimmer.setNumberOfSweeps(numberOfSweepsUntilSleep);
        shimmer.setPixelsPerSecond(numberOfPixelsPerSecond);
        shimmer.setStartDelay(delayBeforeFirstSweep);
        shimmer.start(LabelView.this);
    }

    public void stopShimmer() {
        if (shimmer != null) {
            shimmer.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the shimmer once the label leaves the window.
        stopShimmer();
    }


}
