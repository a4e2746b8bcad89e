/*
 * Renders SortItem rows in a RecyclerView. Every bind rewires the row's frame so that a tap calls
 * selectItem with that row's item. selectItem flips the selected flags on the shared items,
 * rebinds all rows and passes the chosen order to the SortSelectionListener. The adapter keeps the
 * caller's list itself, so the flags it sets stay on the caller's items.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sound.SoundManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.SortSelectionDialog;

/**
 * One row per sort order; a tap moves the selection frame to it and reports the order.
 */
public class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder> {
    private ArrayList<SortItem> items;
    private SortSelectionDialog.SortSelectionListener listener;
    private Context context;

    public SortAdapter(ArrayList<SortItem> items, Context context, SortSelectionDialog.SortSelectionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SortViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public SortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.sort_selection_row_layout, parent, false);
        return new SortViewHolder(view);
    }

    public void selectItem(SortItem item) {
        // The click sound plays on every tap, even when the row was already selected.
        SoundManager.getInstance(this.context).playSound("button_click", 50L);
        for (int index = 0; index < this.items.size(); ++index) {
            // Items are matched by reference, so exactly the tapped item ends up selected and all
            // others are cleared. An item not in the list would leave none selected.
            this.items.get(index).setSelected(this.items.get(index) == item);
        }
        // A full refresh redraws every frame, because both the old and the new selected rows
        // change.
        this.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onSortOrderSelected(item.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return this.items != null ? this.items.size() : 0;
    }

    class SortViewHolder extends RecyclerView.ViewHolder {
        private LabelView labelView;
        private RelativeLayout borderView;

        SortViewHolder(View itemView) {
            super(itemView);
            this.labelView = itemView.findViewById(R.id.labelView);
            this.borderView = itemView.findViewById(R.id.labelViewBorder);
        }

        void bind(final SortItem item) {
            this.labelView.setText(item.getLabelResource());
            this.borderView.setBackgroundResource(item.isSelected() ? R.drawable.floating_frame_dark_selected : R.drawable.floating_frame_dark);
            // A recycled row gets a new click listener on each bind, so a tap always reports the
            // item currently shown in it.
            this.borderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(item);
                }
            });
        }
    }
}
