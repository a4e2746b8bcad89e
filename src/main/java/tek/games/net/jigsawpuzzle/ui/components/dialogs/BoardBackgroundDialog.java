/*
 * Shows a horizontally scrolling list of board background choices in a slide-down dialog near the
 * top of the screen, shifted left or right. The constructor reads the saved background path from
 * ConfigStore, falling back to the first board image. It then builds fifteen options that each
 * receive that path, and hands the dialog's listener to the adapter. Closing the dialog by dismiss
 * or cancel reports null to the listener. getSelectedItem rereads the saved path and asks the
 * adapter for the option that matches it.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundSelectionAdapter;

public class BoardBackgroundDialog extends SlideDownDialog {
	private LinearLayoutManager layoutManager;
	private BackgroundSelectionAdapter adapter;
	private RecyclerView backgroundList;
	/**
	 * Fallback used both in the constructor and in getSelectedItem, so with nothing saved under
	 * the preference key the selection points at board background 1.
	 */
	private String defaultImagePath = "assets/backgrounds/board_background_1.jpg";
	private String selectedImagePath;
	private boolean alignRight = false;

	public interface BackgroundSelectedListener {
		void onBackgroundSelected(BackgroundOption backgroundInfo);
	}

	private BackgroundSelectedListener	listener;

	public BoardBackgroundDialog(Context context, boolean alignRight, BackgroundSelectedListener listener) {
		super(context, R.layout.dialog_board_background_selection, 250, false, false);
		this.alignRight = alignRight;
		// Must run before setupViews, because createAdapter passes selectedImagePath into every
		// option it builds.
		this.selectedImagePath = ConfigStore.getInstance(context).getString("board_background_image_path", defaultImagePath);
		this.listener = listener;
		setupViews();
	}

	private void setupViews() {
		int[] sizes = AppUtils.getScreenSize(getContext(), false);
		// Calculate ideal width
		int width = ((sizes[0] * 85) / 100);
		// Move and resize dialog
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// The width is 85% of the first value from getScreenSize, in integer math; for example
		// 1080 gives 918.
		windowParams.width = width;
		// The sign is applied before halving, and Java integer division truncates toward zero, so
		// both alignments give the same distance: with sizes[2] = 301 the offset is 150 or -150.
		windowParams.x = (alignRight ? 1 : -1) * sizes[2] / 2;
		getWindow().setAttributes(windowParams);
		adapter = createAdapter();
		// A horizontal, non-reversed layout makes the options scroll sideways in the order they
		// were added.
		layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		backgroundList = findViewById(R.id.backgroundSelectionList);
		backgroundList.setHasFixedSize(true);
		backgroundList.setLayoutManager(layoutManager);
		backgroundList.setAdapter(adapter);
	}

	private BackgroundSelectionAdapter createAdapter() {
		// Build background options, marking the current one as selected
		ArrayList<BackgroundOption> list = new ArrayList<>();
		// Each option pairs an inventory image with the board image of the same number. Entry 15
		// sits between 8 and 9, so list position does not follow the file number.
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_1.jpg", "assets/backgrounds/board_background_1.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_2.jpg", "assets/backgrounds/board_background_2.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_3.jpg", "assets/backgrounds/board_background_3.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_4.jpg", "assets/backgrounds/board_background_4.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_5.jpg", "assets/backgrounds/board_background_5.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_6.jpg", "assets/backgrounds/board_background_6.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_7.jpg", "assets/backgrounds/board_background_7.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_8.jpg", "assets/backgrounds/board_background_8.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_15.jpg", "assets/backgrounds/board_background_15.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_9.jpg", "assets/backgrounds/board_background_9.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_10.jpg", "assets/backgrounds/board_background_10.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_11.jpg", "assets/backgrounds/board_background_11.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_12.jpg", "assets/backgrounds/board_background_12.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_13.jpg", "assets/backgrounds/board_background_13.jpg"));
		list.add(new BackgroundOption(getContext(), selectedImagePath, "assets/backgrounds/inventory_background_14.jpg", "assets/backgrounds/board_background_14.jpg"));
		// The adapter gets the dialog's listener directly, so the dialog itself does not pass
		// selections on.
		return new BackgroundSelectionAdapter(list, getContext(), listener);
	}

	@Override
	public void cancel() {
		// Calls super.dismiss rather than this.dismiss, so the listener gets null once instead of
		// twice.
		super.dismiss();
		if (listener != null)
			listener.onBackgroundSelected(null);
	}

	public void releaseAdapter() {
		// Release items
		if (adapter != null) {
			// Frees the option items held by the adapter and drops the reference. A second call
			// does nothing because of the null check.
			adapter.releaseItems();
			adapter = null;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (listener != null)
			listener.onBackgroundSelected(null);
	}

	/**
	 * Reloads the saved background image path and returns the matching option
	 */
	public BackgroundOption getSelectedItem() {
		// Reads the preference again instead of using the field, so the result reflects what is
		// stored when this is called, not the value read in the constructor. The field is then
		// updated to match.
		String selected = ConfigStore.getInstance(getContext()).getString("board_background_image_path", defaultImagePath);
		selectedImagePath = selected;
		return adapter.findByPath(selected);
	}
}
