/*
 * Binds a list of MenuItem rows into a RecyclerView. Each row is inflated from one layout, shows
 * the item's current icon and caption, and passes taps to the MenuItemListener. The list is kept
 * by reference and never copied, so after item states change, updateItems must be called for the
 * rows to redraw.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Rows of a menu: icon and caption of each MenuItem. A tap on a row goes to the listener.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuItemViewHolder> {
    /**
     * Stored as given; getItemCount treats null as an empty list.
     */
    private ArrayList<MenuItem> items;
    private Context context;
    private MenuItemListener listener;

    public MenuAdapter(ArrayList<MenuItem> items, Context context, MenuItemListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the rows, so two-state items show their current state.
     */
    public void updateItems(ArrayList<MenuItem> items) {
        this.items = items;
        // Redraws every row because the adapter can't tell which items changed; each row then
        // reads its item's state again.
        notifyDataSetChanged();
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_item_row_layout, parent, false);
        return new MenuItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        // Final so the click handler reports the item bound here; a rebound holder gets a new
        // handler with its new item.
        final MenuItem item = items.get(position);
        // The getters pick the first or the alternate resource from the item's state when the row
        // is bound.
        holder.icon.setImageResource(item.getIconResId());
        holder.label.setText(item.getTextResId());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a tap does nothing.
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private LabelView label;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgMenuItemIcon);
            label = itemView.findViewById(R.id.txtMenuItemText);
        }
    }
}
