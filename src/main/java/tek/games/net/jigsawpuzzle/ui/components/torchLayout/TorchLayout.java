/*
 * A RelativeLayout with no behaviour of its own beyond getInfoView, which scans its direct
 * children in order and returns the first TextView.
 */
package tek.games.net.jigsawpuzzle.ui.components.torchLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One tutorial step's panel: it lights up the area the step is about and holds the step's text.
 */
public class TorchLayout extends RelativeLayout {

    public TorchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view that carries the step's text: the first text child, or null when there is none.
     */
    public View getInfoView() {
        // Only direct children are checked, so a TextView nested inside another group isn't found.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
