/*
 * Binds each CompletedPuzzle to a row of four labels, building the details text from a string
 * resource with XX and YY placeholders. The rows come from a private copy of the list given at
 * construction, so later changes to the caller's list are not shown. release empties that copy.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.progress.CompletedPuzzle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Lists completed games, one row each: name, pieces and play time, coins won and when.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>
{
    private List<CompletedPuzzle> history = new ArrayList<>();
    private Context context;

    public HistoryAdapter(List<CompletedPuzzle> history, Context context)
    {
        this.context = context;
        // Copying into the adapter's own list means release clears only this copy, never the
        // caller's list.
        this.history.addAll(history);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, viewGroup, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder viewHolder, int i)
    {
        CompletedPuzzle puzzle = history.get(i);
        long seconds = puzzle.getSecondsPlayed();
        // YY is minutes and seconds with two-digit seconds: 125 s becomes 2:05. Minutes do not
        // roll into hours, so 3725 s shows 62:05. Locale.US keeps the digits Latin whatever the
        // device language.
        String details = context.getResources().getString(R.string.history_item_details)
                .replace("XX", String.valueOf(puzzle.getPieceCount()))
                .replace("YY", String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        viewHolder.nameLabel.setText(puzzle.getName());
        viewHolder.detailsLabel.setText(details);
        viewHolder.coinsLabel.setText("+" + puzzle.getCoins());
        // The completion time is read as milliseconds for Date and formatted in the device locale,
        // so month names follow its language. A new formatter is made on every bind.
        viewHolder.dateLabel.setText(new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(new Date(puzzle.getCompletedTime(false))));
    }

    @Override
    public int getItemCount()
    {
        return history.size();
    }

    /**
     * Drops the rows; the dialog calls this before it replaces the adapter.
     */
    public void release()
    {
        history.clear();
        notifyDataSetChanged();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        final LabelView nameLabel;
        final LabelView detailsLabel;
        final LabelView coinsLabel;
        final LabelView dateLabel;

        HistoryViewHolder(View view)
        {
            super(view);
            nameLabel = view.findViewById(R.id.txtHistoryItemName);
            detailsLabel = view.findViewById(R.id.txtHistoryItemDetails);
            coinsLabel = view.findViewById(R.id.txtHistoryItemCoins);
            dateLabel = view.findViewById(R.id.txtHistoryItemDate);
        }
    }
}
