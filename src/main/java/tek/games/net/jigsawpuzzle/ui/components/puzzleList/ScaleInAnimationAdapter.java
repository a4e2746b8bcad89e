/*
 * Animation adapter that grows each item view on both axes from the given scale to full size, e.g.
 * from 0.96 to 1.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScaleInAnimationAdapter extends AnimationAdapter
{
    private final float scale;

    public ScaleInAnimationAdapter(RecyclerView.Adapter adapter, float scale)
    {
        super(adapter);
        this.scale = scale;
    }

    @Override
    protected Animator[] createAnimators(View view)
    {
        // Both animators target the same view, so its width and height scale together.
        return new ObjectAnimator[] {
                ObjectAnimator.ofFloat(view, "scaleX", this.scale, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", this.scale, 1f)
        };
    }
}
