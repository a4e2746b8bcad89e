/*
 * Outer RecyclerView adapter for the puzzle list: each position is one PuzzleSection, drawn by a
 * PuzzleRowViewHolder as a titled horizontal row. Sorting is applied to every section.
 * Alphabetical and default orders delegate directly to the section. The two progress-based orders
 * first set each puzzle's completed, in-progress and last-completed fields from its completion
 * records, then ask the section to sort on them. The context and listener are passed to every row
 * at bind time.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.progress.CompletedPuzzle;
import app.progress.Puzzle;
import app.progress.PuzzleSection;
import app.storage.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleRowViewHolder>
{
    private List<PuzzleSection> sections;
    private PuzzleListListener listener;
    private Context context;

    public PuzzleListAdapter(List<PuzzleSection> sections, SortOrder sortOrder, Context context, PuzzleListListener
            listener)
    {
        // The list is held by reference, not copied.
        this.sections = sections;
        this.context = context;
        this.listener = listener;
        // With DEFAULT, construction skips sorting and sections keep the order they arrive in.
        // restoreDefaultOrder runs only when sort is later called with DEFAULT.
        if(sortOrder != SortOrder.DEFAULT)
            this.sort(sortOrder);
        // Set in the constructor because RecyclerView refuses the change once observers are
        // registered; the ids come from each section's getId.
        this.setHasStableIds(true);
    }

    private void sortAlphabetically()
    {
        for(PuzzleSection section : sections)
        {
            section.sortAlphabetically();
        }
    }

    private void applyDefaultOrder()
    {
        for(PuzzleSection section : sections)
        {
            section.restoreDefaultOrder();
        }
    }

    private void sortCompletedLast()
    {
        for(PuzzleSection section : sections)
        {
            for(Puzzle p : section.getPuzzles())
            {
                // Records are sorted newest completion first, so the first element gives the last
                // completed time.
                List<CompletedPuzzle> c = p.getCompletedRecords(true);
                if(c != null && c.size() > 0)
                {
                    Collections.sort(c, new Comparator<CompletedPuzzle>() {
                        @Override
                        public int compare(CompletedPuzzle a, CompletedPuzzle b)
                        {
                            return Long.compare(b.getCompletedTime(false), a.getCompletedTime(false));
                        }
                    });
                    long lastCompleted = c.get(0).getCompletedTime(false);
                    // Fewer records than levels marks the puzzle in progress; as many or more
                    // marks it completed. For example, a puzzle with 3 levels is in progress with
                    // 2 records and completed with 3.
                    if(c.size() < p.getLevels().size())
                    {
                        p.setCompleted(false);
                        p.setInProgress(true);
                        p.setLastCompletedTime(lastCompleted);
                    }
                    else
                    {
                        p.setCompleted(true);
                        p.setInProgress(false);
                        p.setLastCompletedTime(lastCompleted);
                    }
                }
                else
                {
                    // With no records, the puzzle is neither completed nor in progress, and its
                    // last completed time is 0.
                    p.setCompleted(false);
                    p.setInProgress(false);
                    p.setLastCompletedTime(0);
                }
            }
            // The flags must be set before this call because the section sorts on them.
            section.sortCompletedLast();
        }
    }

    private void sortInProgressFirst()
    {
        for(PuzzleSection section : sections)
        {
            for(Puzzle p : section.getPuzzles())
            {
                // Same flag derivation as sortCompletedLast; only the final section sort differs.
                List<CompletedPuzzle> c = p.getCompletedRecords(true);
                if(c != null && c.size() > 0)
                {
                    Collections.sort(c, new Comparator<CompletedPuzzle>() {
                        @Override
                        public int compare(CompletedPuzzle a, CompletedPuzzle b)
                        {
                            return Long.compare(b.getCompletedTime(false), a.getCompletedTime(false));
                        }
                    });
                    long lastCompleted = c.get(0).getCompletedTime(false);
                    if(c.size() < p.getLevels().size())
                    {
                        p.setCompleted(false);
                        p.setInProgress(true);
                        p.setLastCompletedTime(lastCompleted);
                    }
                    else
                    {
                        p.setCompleted(true);
                        p.setInProgress(false);
                        p.setLastCompletedTime(lastCompleted);
                    }
                }
                else
                {
                    p.setCompleted(false);
                    p.setInProgress(false);
                    p.setLastCompletedTime(0);
                }
            }
            section.sortInProgressFirst();
        }
    }

    @Override
    public void onBindViewHolder(PuzzleRowViewHolder viewHolder, int i)
    {
        viewHolder.bind(context, this.sections.get(i), listener);
    }

    @Override
    public PuzzleRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_list_row_layout, null);
        return new PuzzleRowViewHolder(itemView, this);
    }

    @Override
    public void onViewRecycled(PuzzleRowViewHolder holder)
    {
        super.onViewRecycled(holder);
    }

    public void sort(SortOrder sortOrder)
    {
        try
        {
            // matchesLabel compares labels ignoring case. Anything not matched, DEFAULT included,
            // restores the default order.
            if(sortOrder.matchesLabel(SortOrder.ALPHABETICALLY))
                this.sortAlphabetically();
            else if(sortOrder.matchesLabel(SortOrder.COMPLETED_LAST))
                this.sortCompletedLast();
            else if(sortOrder.matchesLabel(SortOrder.IN_PROGRESS_FIRST))
                this.sortInProgressFirst();
            else //default order
                this.applyDefaultOrder();
        }
        catch (Exception e)
        {
            // On failure the error is logged and sorting stops, so sections handled before the
            // failing one may already be reordered.
            AppUtils.logException(e);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null section list counts as zero rows.
        return (sections != null ? sections.size() : 0);
    }

    @Override
    public long getItemId(int i)
    {
        return this.sections.get(i).getId();
    }
}
