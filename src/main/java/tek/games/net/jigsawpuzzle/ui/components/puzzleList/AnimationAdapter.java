/*
 * Decorator adapter: every call that creates, binds, counts or identifies items goes to the
 * wrapped adapter, and binding also runs the animators a subclass builds for the item view.
 * lastAnimatedPosition records the highest position animated so far. With firstOnly, that limits
 * the effect to items appearing for the first time while scrolling forward.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps another adapter and plays the animators of createAnimators on each item view it binds.
 * Holders, counts, ids and data changes all come from the wrapped adapter, so callers that look up
 * holders get the wrapped adapter's own types.
 */
public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final RecyclerView.Adapter adapter;
    private int duration = 300;
    private boolean firstOnly = true;
    /**
     * Starts at -1 so that position 0 animates on its first bind.
     */
    private int lastAnimatedPosition = -1;

    public AnimationAdapter(RecyclerView.Adapter adapter)
    {
        this.adapter = adapter;
        // Read only once here, so the wrapped adapter should have its stable-ids setting before it
        // is wrapped.
        super.setHasStableIds(adapter.hasStableIds());
    }

    protected abstract Animator[] createAnimators(View view);

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    /**
     * With firstOnly set, an item animates only the first time its position is bound; otherwise
     * on every bind.
     */
    public void setFirstOnly(boolean firstOnly)
    {
        this.firstOnly = firstOnly;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        adapter.onBindViewHolder(holder, position);

        // Example with firstOnly: binding positions 0, 1 and 2 animates each; scrolling back and
        // binding 1 again does not, since 1 is not above 2.
        if(!firstOnly || position > lastAnimatedPosition)
        {
            for(Animator animator : createAnimators(holder.itemView))
            {
                animator.setDuration(duration);
                animator.start();
            }
            // With firstOnly set, this value only ever grows.
            lastAnimatedPosition = position;
        }
        else
        {
            // A recycled view may hold the state of an animation that was cut short.
            View view = holder.itemView;
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // Lets the wrapped adapter handle the recycled holder first, then runs the base behaviour.
        adapter.onViewRecycled(holder);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount()
    {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        return adapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position)
    {
        return adapter.getItemId(position);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
    {
        super.registerAdapterDataObserver(observer);
        // Observers go on both adapters, so the RecyclerView hears notify calls made on this
        // wrapper and also those the wrapped adapter makes on itself.
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
    {
        super.unregisterAdapterDataObserver(observer);
        adapter.unregisterAdapterDataObserver(observer);
    }
}
