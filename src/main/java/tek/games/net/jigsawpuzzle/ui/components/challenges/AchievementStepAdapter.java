/*
 * Feeds a RecyclerView with challenge steps. Only the visible items passed in are copied into the
 * adapter's own list. Each row is inflated from the step layout and filled by
 * AchievementStepViewHolder, and recycled holders are handed back to it. Item ids come from each
 * item's getId.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class AchievementStepAdapter extends RecyclerView.Adapter<AchievementStepViewHolder>
{
    private List<ChallengeItem> items = new ArrayList<>();
    private Context context;

    public AchievementStepAdapter(List<ChallengeItem> items, Context context)
    {
        this.context = context;
        this.setItems(items);
        // Called in the constructor because RecyclerView refuses to change stable-id mode once
        // observers are attached.
        this.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(AchievementStepViewHolder viewHolder, int i)
    {
        viewHolder.bind(items.get(i));
    }

    @Override
    public AchievementStepViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.achievement_step_item_layout, null);
        return new AchievementStepViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(AchievementStepViewHolder holder)
    {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    public void setItems(List<ChallengeItem> items)
    {
        // Clearing first makes this a replace, not an append. Hidden items never reach the list,
        // so positions count visible steps only. A null list throws NullPointerException in the
        // loop.
        this.items.clear();
        for(ChallengeItem item : items)
        {
            if(item.isVisible())
                this.items.add(item);
        }
    }

    @Override
    public int getItemCount()
    {
        return (items != null ? items.size() : 0);
    }

    @Override
    public long getItemId(int i)
    {
        return this.items.get(i).getId();
    }
}
