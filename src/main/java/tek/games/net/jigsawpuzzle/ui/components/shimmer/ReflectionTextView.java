/*
 * Draws its text either plainly or through a horizontal gradient shader, with the text colour at
 * both ends and the reflection colour in the middle. ShimmerAnimator drives it through
 * setShimmering and setGradientX. The gradient is built lazily in onDraw and built again after the
 * size or the reflection colour changes.
 */
package tek.games.net.jigsawpuzzle.ui.components.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text a ShimmerAnimator can sweep with a band of the reflection colour. Outside
 * a sweep the text is drawn in its own colour.
 */
public class ReflectionTextView extends TextView {

    private int reflectionColor = Color.WHITE;
    private boolean shimmering = false;
    private float gradientX = 0f;
    /**
     * Cached; null means the gradient is built again on the next shimmering draw.
     */
    private LinearGradient gradient;
    private final Matrix gradientMatrix = new Matrix();

    public ReflectionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text colour without the reflection.
     */
    public int getPrimaryColor() {
        return getCurrentTextColor();
    }

    public void setReflectionColor(int color) {
        reflectionColor = color;
        // Drops the cache so the next draw uses the new colour.
        gradient = null;
        invalidate();
    }

    void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
        invalidate();
    }

    /**
     * Moves the band; 0 puts it just left of the text, twice the width puts it past the right edge.
     */
    void setGradientX(float x) {
        gradientX = x;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans one view width, so a new size needs a new gradient.
        gradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shimmering && getWidth() > 0) {
            if (gradient == null) {
                int primary = getCurrentTextColor();
                // Spans x from -width to 0, just left of the text; the translation moves it
                // across, and CLAMP paints the text colour outside it. Example: with width 200 and
                // gradientX 300, the band's centre moves from -100 to 200.
                gradient = new LinearGradient(-getWidth(), 0, 0, 0, new int[]{primary, reflectionColor, primary},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            }
            gradientMatrix.setTranslate(gradientX, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        } else {
            // Cleared so that after a sweep the paint draws in the plain text colour.
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
