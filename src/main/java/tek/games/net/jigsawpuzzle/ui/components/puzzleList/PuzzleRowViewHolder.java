/*
 * Binds one PuzzleSection to a list row: a title with optional icon, an optional sort control, an
 * optional link to the whole section, and a horizontal RecyclerView of its puzzles. The inner list
 * and its layout manager are set up once per holder. bind builds a new PuzzleSectionAdapter,
 * wrapped in two animation adapters, every time it runs. Clicks go to the PuzzleListListener
 * passed to bind. refreshItems and findItemHolder reach into the inner item holders that are
 * currently visible.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.progress.PuzzleSection;
import app.storage.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.SortSelectionDialog;

public class PuzzleRowViewHolder extends RecyclerView.ViewHolder
{
    private LinearLayout titlePanel;
    private ImageView titleIcon;
    private LabelView titleLabel;

    private LinearLayout seeAllPanel;
    private LabelView seeAllLabel;

    private LinearLayout sortPanel;
    private RecyclerView sectionList;
    private LinearLayoutManager layoutManager;

    private PuzzleSectionAdapter itemAdapter;

    public PuzzleRowViewHolder(View view, PuzzleListAdapter adapter)
    {
        super(view);

        titlePanel = view.findViewById(R.id.pnlRowTitle);
        titleIcon = view.findViewById(R.id.imgRowTitle);
        titleLabel = view.findViewById(R.id.txtRowTitle);

        seeAllPanel = view.findViewById(R.id.pnlRowSeeAll);
        seeAllLabel = view.findViewById(R.id.txtRowSeeAll);

        sortPanel = view.findViewById(R.id.pnlSortSectionItems);
        sectionList = view.findViewById(R.id.lstHorizontalRow);

        // Horizontal and not reversed. Kept in a field so visible positions can be queried later.
        layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false);
        sectionList.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that adapter changes do not resize the inner list itself.
        sectionList.setHasFixedSize(true);
    }

    private void onSectionClicked(PuzzleSection section, PuzzleListListener listener)
    {
        // With a null listener, clicks do nothing.
        if(listener != null)
            listener.onSectionSelected(section);
    }

    private void onSortClicked(PuzzleListListener listener)
    {
        if(listener != null)
            listener.onSortRequested();
    }

    public void refreshItems(int arc)
    {
        try
        {
            if(layoutManager != null && sectionList != null)
            {
                // Only holders from the first to the last visible position are visited. Each gets
                // the same arc value and its own position.
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i)
                {
                    RecyclerView.ViewHolder rowView = sectionList.findViewHolderForLayoutPosition(i);
                    // A position with no laid-out PuzzleItemViewHolder yields null or another type
                    // and is skipped by the instanceof check.
                    if (rowView instanceof PuzzleItemViewHolder)
                    {
                        ((PuzzleItemViewHolder)rowView).refreshProgress(arc, i);
                    }
                }
            }
        }
        catch(Exception e)
        {
            AppUtils.logException(e);
        }
    }

    public PuzzleItemViewHolder findItemHolder(int index)
    {
        try
        {
            // The index must be non-negative and inside the visible range. Otherwise, or when no
            // item holder sits at that position, null is returned.
            if (layoutManager != null && sectionList != null && index > -1 &&
                    layoutManager.findFirstVisibleItemPosition() <= index && layoutManager.findLastVisibleItemPosition() >= index)
            {
                RecyclerView.ViewHolder rowView = sectionList.findViewHolderForLayoutPosition(index);
                if (rowView != null && rowView instanceof PuzzleItemViewHolder)
                    return (PuzzleItemViewHolder) rowView;
            }
        }
        catch(Exception e)
        {
            AppUtils.logException(e);
        }
        return null;
    }

    public void bind(Context context, final PuzzleSection section, final PuzzleListListener listener)
    {
        // The title is tried first as a string resource name and is used as literal text only when
        // no resource id above 0 is found.
        int resourceId = AppUtils.getStringResourceId(context, section.getTitle());
        if(resourceId > 0)
            this.titleLabel.setText(resourceId);
        else
            this.titleLabel.setText(section.getTitle());

        // Same lookup for the icon by drawable name. Without one, the icon is GONE and takes no
        // space.
        resourceId = AppUtils.getDrawableResourceId(context, section.getIconName());
        if(resourceId > 0)
        {
            this.titleIcon.setImageResource(resourceId);
            titleIcon.setVisibility(View.VISIBLE);
        }
        else
            titleIcon.setVisibility(View.GONE);

        if(section.isTitleVisible())
            this.titlePanel.setVisibility(View.VISIBLE);
        else
            this.titlePanel.setVisibility(View.GONE);

        // A width or height of 50 or less is treated as not yet calculated, so the size is
        // computed now with 50 passed in.
        if(section.getItemWidth() <= 50 || section.getItemHeight() <= 50)
            section.calculateItemSize(context, 50);

        int size = section.getPuzzles().size();
        int itemsVisible = section.getVisibleItemCount();
        String sectionId = section.getSectionId();

        // Only the section with this id can show the sort control, and only when
        // SortSelectionDialog allows sorting.
        if(sectionId.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1"))
        {
            if(SortSelectionDialog.isSortAllowed(context))
            {
                sortPanel.setVisibility(View.VISIBLE);
                sortPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        onSortClicked(listener);
                    }
                });
            }
            else
                sortPanel.setVisibility(View.GONE);
        }
        else
            sortPanel.setVisibility(View.GONE);


        // Because of the pre-increment, a section showing N items gets no ordinary see-all link
        // until it has at least N + 2 puzzles. With 3 visible, 4 puzzles take this branch and 5
        // fall through to the checks below. itemsVisible is not used after this line.
        if(size == 0 || size <= ++itemsVisible)
        {
            // The history-link section still gets its link here whenever it has any puzzles.
            if(size > 0 && sectionId.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B"))
            {
                seeAllLabel.setText(R.string.puzzle_history);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        onSectionClicked(section, listener);
                    }
                });
            }
            else
                seeAllPanel.setVisibility(View.GONE);
        }
        else if(size > 0 && sectionId.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1"))
        {
            // The sortable section never shows a see-all link, however many puzzles it has.
            seeAllPanel.setVisibility(View.GONE);
        }
        else if(sectionId.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B"))
        {
            seeAllLabel.setText(R.string.puzzle_history);
            seeAllPanel.setVisibility(View.VISIBLE);
            seeAllPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    onSectionClicked(section, listener);
                }
            });
        }
        else if(sectionId.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") && size <= 2)
        {
            // This section id hides the link when it has two puzzles or fewer.
            seeAllPanel.setVisibility(View.GONE);
        }
        else
        {
            // Every other section with more puzzles than fit on screen gets the see-all link.
            seeAllLabel.setText(R.string.see_all);
            seeAllPanel.setVisibility(View.VISIBLE);
            seeAllPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    onSectionClicked(section, listener);
                }
            });
        }

        // A new adapter is built on each bind, so the inner list starts from the section's current
        // puzzles and item size.
        itemAdapter = new PuzzleSectionAdapter(section.getPuzzles(), section.getItemWidth(), section.getItemHeight(), context, listener);
        AnimationAdapter adapter = new ItemAnimationAdapter(itemAdapter);
        adapter.setDuration(500);
        adapter.setFirstOnly(false);
        // The scale adapter, at 300 ms, wraps the item animation adapter, at 500 ms, which wraps
        // the section adapter. The outermost one is the adapter set on the list.
        AnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(adapter, 0.96f);
        scaleAdapter.setDuration(300);
        scaleAdapter.setFirstOnly(false);
        sectionList.setAdapter(scaleAdapter);
    }
}
