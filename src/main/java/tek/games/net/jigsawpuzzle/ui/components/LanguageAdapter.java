/*
 * Backs a RecyclerView list of language choices in which one row is marked selected. Each row's
 * holder sends taps to selectItem. That method moves the selected flag between LanguageOption
 * items in the shared list, refreshes the two affected rows, plays a click and reports the choice
 * to the dialog's listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sound.SoundManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.LanguageSelectionDialog;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {
    private ArrayList<LanguageOption> items;
    private LanguageSelectionDialog.LanguageSelectedListener listener;
    private Context context;

    public LanguageAdapter(ArrayList<LanguageOption> items, Context context, LanguageSelectionDialog.LanguageSelectedListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    private void playSound(long vibrationMillis, String soundName) {
        if (this.context != null) {
            SoundManager.getInstance(this.context).playSound(soundName, vibrationMillis);
        }

    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }


    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.app_language_selection_row_layout, null);
        return new LanguageViewHolder(view, this);
    }

    /**
     * Items are matched by code, ignoring case; if several items match, or several are flagged
     * selected, the last of each wins. Nothing happens unless both a match and a currently
     * selected item are found, so with no row selected a tap changes nothing. Tapping the row that
     * is already selected still clicks, refreshes it and calls the listener.
     */
    public void selectItem(LanguageOption option) {
        int newIndex = -1;
        int oldIndex = -1;

        for (int index = 0; index < this.items.size(); ++index) {
            if (option.getCode().equalsIgnoreCase(this.items.get(index).getCode())) {
                newIndex = index;
            }

            if ((this.items.get(index)).isSelected()) {
                oldIndex = index;
            }
        }

        if (newIndex != -1 && oldIndex != -1) {
            this.playSound(50L, "button_click");
            this.items.get(oldIndex).setSelected(false);
            // Each notifyItemChanged leads to a rebind of that row, which redraws its frame from
            // the flag just set.
            this.notifyItemChanged(oldIndex);
            this.items.get(newIndex).setSelected(true);
            this.notifyItemChanged(newIndex);
            if (this.listener != null) {
                this.listener.onLanguageSelected(option);
            }
        }

    }


    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }
}
