/*
 * Shows one LanguageOption in a list row, with its label, its image and a border frame that marks
 * whether it is selected. Taps on the border are handed back to the owning LanguageAdapter.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class LanguageViewHolder extends RecyclerView.ViewHolder {

    private LabelView labelView;
    private ImageView imageView;
    private RelativeLayout borderView;

    private LanguageAdapter adapter;

    public LanguageViewHolder(View itemView, final LanguageAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        this.labelView = itemView.findViewById(R.id.labelView);
        this.imageView = itemView.findViewById(R.id.imageView);
        this.borderView = itemView.findViewById(R.id.labelViewBorder);
    }

    /**
     * Runs on every bind, and selectItem's row refresh causes a rebind, so the frame always
     * follows the option's current flag.
     */
    private void updateBackground(LanguageOption option) {
        if (option.isSelected()) {
            this.borderView.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        } else {
            this.borderView.setBackgroundResource(R.drawable.floating_frame_dark);
        }

    }

    public void bind(final LanguageOption option) {
        this.labelView.setText(option.getLabel());
        this.imageView.setImageResource(option.getImageResource());
        // Each bind replaces the previous listener, so a recycled row always reports the option it
        // now shows rather than one bound earlier.
        this.borderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanguageViewHolder.this.adapter.selectItem(option);
            }
        });
        this.updateBackground(option);
    }
}
