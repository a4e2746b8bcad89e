/*
 * Shows background options as thumbnail rows in a RecyclerView and tracks which one is selected.
 * Each row is a BackgroundViewHolder that holds this adapter, so a tap on its image calls
 * selectItem. selectItem moves the selected flag from the previously selected option to the tapped
 * one, stores the tapped path in ConfigStore, plays a click sound and informs the listener.
 * releaseItems recycles the thumbnails and drops the list, after which getItemCount reports 0.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sound.SoundManager;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BoardBackgroundDialog;

public class BackgroundSelectionAdapter extends RecyclerView.Adapter<BackgroundViewHolder> {

    private Context context;
    private ArrayList<BackgroundOption> items;
    private BoardBackgroundDialog.BackgroundSelectedListener selectionListener;

    /**
     * Plays the named sound, vibrating for vibrationMillis. It is skipped when no context was supplied.
     */
    private void playSound(long vibrationMillis, String soundKey) {
        if (context != null) {
            SoundManager.getInstance(context).playSound(soundKey, vibrationMillis);
        }
    }

    public BackgroundSelectionAdapter(ArrayList<BackgroundOption> list, Context con,
            BoardBackgroundDialog.BackgroundSelectedListener listener) {
        items = list;
        context = con;
        selectionListener = listener;
    }

    /**
     * Recycles every thumbnail before clearing the list and setting it to null, so the bitmaps are
     * freed even if the list object is still referenced elsewhere.
     */
    public void releaseItems() {
        if (items != null) {
            BackgroundOption item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                item.recycleThumbnail();
            }
            items.clear();
            items = null;
        }
    }

    /**
     * Paths are compared ignoring case, and the first match wins; returns null when no option
     * matches.
     */
    public BackgroundOption findByPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (path.equalsIgnoreCase(items.get(i).getPath())) {
                return items.get(i);
            }
        }
        return null;
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_background_selection_row_layout, null);
        return new BackgroundViewHolder(itemView, this);
    }

    /**
     * Paths are matched ignoring case, so duplicates resolve to the last matching index. If the
     * path is not in the list, or no option is currently flagged as selected, nothing is saved,
     * played or reported.
     */
    public void selectItem(BackgroundOption item) {
        int index = -1, last_selected_index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (item.getPath().equalsIgnoreCase(items.get(i).getPath())) {
                index = i;
            }
            if (items.get(i).isSelected()) {
                last_selected_index = i;
            }
        }

        if (index != -1 && last_selected_index != -1) {
            ConfigStore.getInstance(context).putString("board_background_image_path", item.getPath());
            this.playSound(50, "button_click");

            // The old flag is cleared before the new one is set, so re-selecting the current
            // option (index equal to last_selected_index) ends with it still selected; the reverse
            // order would leave it unselected.
            items.get(last_selected_index).setSelected(false);
            notifyItemChanged(last_selected_index);

            items.get(index).setSelected(true);
            notifyItemChanged(index);

            if (selectionListener != null) {
                selectionListener.onBackgroundSelected(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(BackgroundViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // The list is null after releaseItems, so this reports 0 rows instead of failing.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

}
