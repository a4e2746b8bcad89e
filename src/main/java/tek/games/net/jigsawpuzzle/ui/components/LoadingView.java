/*
 * Loading indicator that inflates an animated SVG with an upper and a lower label into itself and
 * sets them up from XML attributes. show starts the SVG, restarts it each time it finishes, and
 * shimmers the visible labels; hide stops and resets them. The loading flag makes each call do
 * nothing when the view is already in that state, and detaching from the window calls hide.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.animatedSvgView.AnimatedSvgView;

public class LoadingView extends LinearLayout {

    private AnimatedSvgView svgView;
    private LabelView upperLabel, lowerLabel;
    private boolean loading = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle, 0);
    }

    /**
     * Attributes left unset come back as -1, which means the values from the inflated layout are
     * kept.
     */
    protected void initViews(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        inflate(ctx, R.layout.loading_view_layout, this);
        svgView = findViewById(R.id.loadingIndicatorView);
        upperLabel = findViewById(R.id.lblUpperLabelView);
        lowerLabel = findViewById(R.id.lblLowerLabelView);

        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.loading_view, defStyleAttr, defStyleRes);
        float indicatorWidth = a.getDimension(R.styleable.loading_view_ldIndicatorWidth, -1f);
        float indicatorHeight = a.getDimension(R.styleable.loading_view_ldIndicatorHeight, -1f);
        int upperLabelResid = a.getResourceId(R.styleable.loading_view_ldUpperText, -1);
        int lowerLabelResid = a.getResourceId(R.styleable.loading_view_ldLowerText, -1);
        float upperLabelTextSize = a.getDimension(R.styleable.loading_view_ldUpperTextSize, -1f);
        float lowerLabelTextSize = a.getDimension(R.styleable.loading_view_ldLowerTextSize, -1f);
        a.recycle();

        // option to override width and/or height (otherwise set in xml)
        if (indicatorWidth > 0f && indicatorHeight > 0f) {
            // The size is overridden only when both width and height are positive; a single one is
            // ignored.
            ViewGroup.LayoutParams params = svgView.getLayoutParams();
            params.width = (int)indicatorWidth;
            params.height = (int)indicatorHeight;
            svgView.setLayoutParams(params);
        }

        // A label without a text resource is hidden, and show and hide later skip hidden labels.
        if (upperLabelResid > -1) {
            upperLabel.setVisibility(VISIBLE);
            upperLabel.setText(upperLabelResid);
        }
        else {
            upperLabel.setVisibility(GONE);
        }

        if (lowerLabelResid > -1) {
            lowerLabel.setVisibility(VISIBLE);
            lowerLabel.setText(lowerLabelResid);
        }
        else {
            lowerLabel.setVisibility(GONE);
        }

        // Sizes are applied in pixels; any value above -1, including 0, counts as set.
        if (upperLabelTextSize > -1) {
            upperLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperLabelTextSize);
        }
        if (lowerLabelTextSize > -1) {
            lowerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerLabelTextSize);
        }
    }

    public void show() {
        // Does nothing while already loading, so repeated calls do not restart the animation or
        // the shimmer.
        if (svgView != null && !loading) {
            loading = true;
            setVisibility(VISIBLE);
            svgView.setVisibility(VISIBLE);

            // The listener checks loading, so an animation that finishes after hide is not started
            // again.
            svgView.setOnStateChangeListener(new AnimatedSvgView.OnStateChangeListener() {
                @Override
                public void onStateChange(int state) {
                    // restart the animation once it finished while still loading
                    if (state == AnimatedSvgView.STATE_FINISHED && loading) {
                        svgView.start();
                    }
                }
            });
            svgView.start();

            if (upperLabel != null && upperLabel.getVisibility() == VISIBLE) {
                // 30 sweeps at 1000 pixels per second, after a 1000 ms delay.
                upperLabel.startShimmer(30, 1000, 1000, ContextCompat.getColor(getContext(), R.color.colorShimmer));
            }
            if (lowerLabel != null && lowerLabel.getVisibility() == VISIBLE) {
                lowerLabel.startShimmer(30, 1000, 1000, ContextCompat.getColor(getContext(), R.color.colorShimmer));
            }
        }
    }

    public void hide() {
        if (svgView != null && loading) {
            // loading is cleared before the reset, so a finish reported during the reset does not
            // restart the animation.
            loading = false;
            setVisibility(GONE);
            svgView.setVisibility(GONE);

            svgView.reset();
            if (upperLabel != null && upperLabel.getVisibility() == VISIBLE) {
                upperLabel.stopShimmer();
            }
            if (lowerLabel != null && lowerLabel.getVisibility() == VISIBLE) {
                lowerLabel.stopShimmer();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation and the shimmer before the view leaves the window.
        hide();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
