/*
 * Concrete AnimationAdapter whose single animator takes the item view's alpha from 0 to 1; the
 * duration and first-only behaviour come from the base class settings.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fades each item view in from transparent.
 */
public class ItemAnimationAdapter extends AnimationAdapter
{
    public ItemAnimationAdapter(RecyclerView.Adapter adapter)
    {
        super(adapter);
    }

    @Override
    protected Animator[] createAnimators(View view)
    {
        return new Animator[] { ObjectAnimator.ofFloat(view, "alpha", 0f, 1f) };
    }
}
