/*
 * Feeds a list of Puzzle objects to a RecyclerView. Each card is created from one layout at the
 * width and height given to the constructor, and PuzzleItemViewHolder.bind fills it and sends its
 * taps to the listener.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.progress.Puzzle;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

/**
 * The puzzles of one section as cards of a fixed size; taps go to the listener.
 */
public class PuzzleSectionAdapter extends RecyclerView.Adapter<PuzzleItemViewHolder>
{
    /**
     * Stored as given; getItemCount treats null as an empty list.
     */
    private List<Puzzle> puzzles;
    private int itemWidth;
    private int itemHeight;
    private Context context;
    private PuzzleListListener listener;

    public PuzzleSectionAdapter(List<Puzzle> puzzles, int itemWidth, int itemHeight, Context context, PuzzleListListener listener)
    {
        this.puzzles = puzzles;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public PuzzleItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_section_item_layout, viewGroup, false);
        // Replaces the inflated layout's own size, so every card is exactly itemWidth by
        // itemHeight pixels.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new PuzzleItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PuzzleItemViewHolder viewHolder, int i)
    {
        // Every card shares the same context and listener; the holder replaces its handlers on
        // each bind.
        viewHolder.bind(context, puzzles.get(i), listener);
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as empty.
        return (puzzles != null ? puzzles.size() : 0);
    }
}
