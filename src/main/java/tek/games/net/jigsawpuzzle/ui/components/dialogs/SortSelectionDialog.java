/*
 * Lets the user pick one of four list sort orders from a vertical RecyclerView and reports the
 * pick through SortSelectionListener, which is passed to the adapter. Static helpers decide
 * whether sorting is allowed and keep that answer, and they resolve the stored order that each
 * SortItem receives alongside its own order. Closing the dialog in any way reports null to the
 * listener.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.progress.GameState;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.SortAdapter;
import tek.games.net.jigsawpuzzle.ui.components.SortItem;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.SortOrder;

public class SortSelectionDialog extends SlideDownDialog {
    public interface SortSelectionListener {
        void onSortOrderSelected(SortOrder sortOrder);
    }

    private RecyclerView sortSelectionList;
    private SortAdapter adapter;
    private SortSelectionListener listener;
    private LinearLayoutManager layoutManager;
    private SortOrder currentSortOrder;
    // Result of the sort permission check, computed once
    private static Boolean cachedSortAllowed = null;

    public SortSelectionDialog(Context context, SortSelectionListener listener) {
        // Uses a 250 ms slide time and a dimmed background; fullScreen true leaves the system bars
        // as they are.
        super(context, R.layout.dialog_section_items_sort_selection, 250, true, true);
        // The current order must be resolved before initViews, because createAdapter hands it to
        // every item.
        this.currentSortOrder = resolveSortOrder(context);
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        this.getWindow().setAttributes(params);
        adapter = createAdapter();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        sortSelectionList = this.findViewById(R.id.sortSelectionList);
        sortSelectionList.setHasFixedSize(true);
        sortSelectionList.setLayoutManager(layoutManager);
        sortSelectionList.setAdapter(adapter);
    }

    public static SortOrder resolveSortOrder(Context context) {
        if (isSortAllowed(context)) {
            // valueOf needs the stored string to match a SortOrder constant name exactly, and a
            // missing key falls back to DEFAULT's name. When sorting is not allowed, any stored
            // choice is ignored.
            return SortOrder.valueOf(ConfigStore.getInstance(context).getString("sectionItemsSortOrder", SortOrder.DEFAULT.toString()));
        }
        return SortOrder.DEFAULT;
    }

    private SortAdapter createAdapter() {
        ArrayList<SortItem> orders = new ArrayList<SortItem>();
        orders.add(new SortItem(this.currentSortOrder, SortOrder.DEFAULT, R.string.sort_by_default));
        orders.add(new SortItem(this.currentSortOrder, SortOrder.ALPHABETICALLY, R.string.sort_by_alphabetically));
        orders.add(new SortItem(this.currentSortOrder, SortOrder.COMPLETED_LAST, R.string.sort_by_completed_last));
        orders.add(new SortItem(this.currentSortOrder, SortOrder.IN_PROGRESS_FIRST, R.string.sort_by_in_progress_first));
        // The listener goes to the adapter, so the adapter, not this dialog, reports a chosen
        // order.
        return new SortAdapter(orders, getContext(), this.listener);
    }

    public static boolean isSortAllowed(Context context) {
        if (cachedSortAllowed == null) {
            // A release build without the allowSectionItemsSort flag never allows sorting. A debug
            // build, or a build with the flag, needs a loaded game state with more than one
            // section and more than 10 puzzles: for example, 2 sections with 11 puzzles pass, and
            // 1 section fails. The first answer stays in the static field for all later calls.
            cachedSortAllowed = !AppUtils.isDebugBuild() && !ConfigStore.getInstance(context).getBoolean("allowSectionItemsSort", false)
                    ? false
                    : GameState.isLoaded() && GameState.getInstance(context).getSectionCount() > 1 && GameState.getInstance(context).getPuzzleCount() > 10;
        }

        return cachedSortAllowed;
    }

    @Override
    public void dismiss() {
        // The parent only starts the hide animation, so null is reported before the window has
        // gone. Null means no new order was chosen.
        super.dismiss();
        if (this.listener != null) {
            this.listener.onSortOrderSelected(null);
        }
    }

    @Override
    public void cancel() {
        // Cancel takes the same animated path and also reports null.
        super.dismiss();
        if (this.listener != null) {
            this.listener.onSortOrderSelected(null);
        }
    }
}
