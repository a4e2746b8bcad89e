/*
 * Holds the views of one puzzle card and fills them from a Puzzle on each bind. The image loads
 * through Glide, the price label shows only while the puzzle is locked, and either a check mark or
 * a progress arc reflects the completed levels. bind also installs click and long-click handlers
 * that report the puzzle to the PuzzleListListener. refreshProgress lets other code update the arc
 * later; it checks the adapter position so it doesn't draw over a recycled holder.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.ArcProgress;

import app.progress.Puzzle;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * One puzzle card: the image, the price while it is locked, and its progress. The arc shows the
 * share of levels completed in percent, a check mark replaces it once all are.
 */
public class PuzzleItemViewHolder extends RecyclerView.ViewHolder
{
    private ImageView imageView;
    private ImageView completedIndicator;
    private ArcProgress progressIndicator;
    private LabelView priceLabel;

    public PuzzleItemViewHolder(View view)
    {
        super(view);
        imageView = view.findViewById(R.id.imgPuzzleItem);
        completedIndicator = view.findViewById(R.id.imgPuzzleItemCompleted);
        progressIndicator = view.findViewById(R.id.arcPuzzleItemProgress);
        priceLabel = view.findViewById(R.id.lblPuzzleItemPrice);
        // Every value passed to the arc is a percentage from 0 to 100.
        progressIndicator.setMax(100);
    }

    public void bind(Context context, final Puzzle puzzle, final PuzzleListListener listener)
    {
        imageView.setContentDescription(puzzle.getName());
        Glide.with(context).load(puzzle.getImagePath(context, true)).into(imageView);

        // Locked only when the puzzle costs something and is neither unlocked nor purchased; with
        // a price of 0 the label never shows.
        boolean locked = puzzle.getPrice() > 0 && !puzzle.isUnlocked() && !puzzle.isPurchased(true);
        priceLabel.setText(String.valueOf(puzzle.getPrice()));
        priceLabel.setVisibility(locked ? View.VISIBLE : View.GONE);

        int levels = puzzle.getLevels().size();
        int completed = puzzle.getCompletedRecords(true).size();
        // The check mark shows only when there is at least one level and every one is completed;
        // with zero levels neither the mark nor the arc shows.
        completedIndicator.setVisibility(levels > 0 && completed >= levels ? View.VISIBLE : View.GONE);
        // Integer percent, rounded down: 3 of 8 levels gives 300 / 8 = 37. A completed or
        // level-less puzzle passes 0, which hides the arc.
        showProgress(levels > 0 && completed < levels ? completed * 100 / levels : 0);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(listener != null)
                    listener.onPuzzleRequested(puzzle);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                if(listener != null)
                    listener.onPuzzleSelected(puzzle);
                // The long press is consumed only when a listener received it; otherwise default
                // handling goes on.
                return listener != null;
            }
        });
    }

    private void showProgress(int percent)
    {
        progressIndicator.setProgress(percent);
        // The arc shows only strictly between 0 and 100, so both 0 and 100 hide it.
        progressIndicator.setVisibility(percent > 0 && percent < 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the arc with the given percent (a download's or the levels'), unless the holder
     * has been bound to another position since.
     */
    public void refreshProgress(int arc, int position)
    {
        // getAdapterPosition gives the holder's current binding, so an update for a position that
        // has since scrolled away is dropped.
        if(position == getAdapterPosition())
            showProgress(arc);
    }
}
