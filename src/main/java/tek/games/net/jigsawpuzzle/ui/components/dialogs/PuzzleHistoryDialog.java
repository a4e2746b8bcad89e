/*
 * Shows a list of completed puzzles between two dates in a centred, fixed-width dialog.
 * showHistory fills the date labels and attaches a new HistoryAdapter, releasing any earlier one
 * first, so it can be called again with new data. Closing through the close button, cancel or
 * dismiss clears Glide's memory cache. releaseAdapter does not run on close and is left to the
 * caller.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.progress.CompletedPuzzle;
import com.bumptech.glide.Glide;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.challenges.HistoryAdapter;

public class PuzzleHistoryDialog extends SlideDownDialog
{
    //region "Fields"
    private CompositeButton closeButton;
    private LabelView startDateLabel, endDateLabel;
    private RecyclerView historyList;
    //endregion

    //region "Adapter"
    private HistoryAdapter adapter;
    private LinearLayoutManager layoutManager;
    //endregion

    //region "Constructor"
    public PuzzleHistoryDialog(Context context) {
        super(context, R.layout.dialog_puzzle_completion_history, 250, true, true);
        initViews();
    }
    //endregion

    //region "Form Management"
    private void initViews()
    {
        int width = (int) getContext().getResources().getDimension(R.dimen.puzzle_history_dialog_list_width_dp);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = width;
        getWindow().setAttributes(params);

        startDateLabel = findViewById(R.id.lblStartDate);
        endDateLabel = findViewById(R.id.lblEndDate);

        historyList = findViewById(R.id.puzzleHistoryList);

        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through dismiss, so Glide's memory cache is cleared as well.
                closeDialog();
            }
        });
    }

    private void closeDialog()
    {
        dismiss();
    }

    @Override
    public void cancel() {
        super.dismiss();
        // Calls super.dismiss directly, so the cache is cleared once here rather than twice.
        Glide.get(getContext()).clearMemory();
    }

    /**
     * A second call does nothing, because the field is set to null after release.
     */
    public void releaseAdapter() {
        if(adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Glide.get(getContext()).clearMemory();
    }
    //endregion

    //region "Utilities"
    private String formatDate(long timestamp)
    {
        Date date = new Date(timestamp);
        // A new formatter is built on each call; it gives day, short month name and 24-hour time
        // in the device's locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return format.format(date);
    }

    public void showHistory(List<CompletedPuzzle> history, long startDate, long endDate)
    {
        // The old adapter is released before the new one replaces it, so only the new adapter
        // stays attached.
        releaseAdapter();

        startDateLabel.setText(formatDate(startDate));
        endDateLabel.setText(formatDate(endDate));

        adapter = new HistoryAdapter(history, getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // Tells the RecyclerView that changes to the adapter's items do not change the list's own
        // size.
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(adapter);
    }
    //endregion
}
