/*
 * Displays one background option as a thumbnail inside a border whose drawable marks whether the
 * option is selected. bind installs a click listener that passes the option to the owning
 * adapter's selectItem; the adapter's notifyItemChanged calls then rebind the affected rows, which
 * redraws their borders.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class BackgroundViewHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private LinearLayout border;
    private BackgroundSelectionAdapter adapter;

    private void updateBorder(BackgroundOption option) {
        if (option.isSelected()) {
            border.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        } else {
            border.setBackgroundResource(R.drawable.floating_frame_dark);
        }
    }

    public BackgroundViewHolder(View itemView, BackgroundSelectionAdapter backgroundAdapter) {
        super(itemView);
        adapter = backgroundAdapter;
        image = itemView.findViewById(R.id.imageView);
        border = itemView.findViewById(R.id.imageViewBorder);

    }

    public void bind(BackgroundOption option) {
        // A final copy is needed so the anonymous click listener can capture the option.
        final BackgroundOption o = option;
        this.image.setImageBitmap(o.getThumbnail());
        // Each bind replaces the previous listener, so a recycled holder always reports the option
        // it currently shows.
        this.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BackgroundViewHolder.this.adapter.selectItem(o);
                }
            });
        updateBorder(option);
    }

}
