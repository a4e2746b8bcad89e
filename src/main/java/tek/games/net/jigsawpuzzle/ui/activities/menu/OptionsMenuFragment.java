/*
 * Shows the in-game options menu as a vertical list and turns item taps into actions sent to the
 * host activity. onCreateView inflates the layout and builds the adapter with this fragment as its
 * click listener. onMenuItemClick routes each tap by its MenuAction to a handler that may flip a
 * toggle and then calls performMenuAction, which plays the click sound and forwards the action to
 * the MenuHost captured in onAttach. Ghost and preview toggles live only in fields, while magic
 * zoom is kept in ConfigStore; showMenu rebuilds the items so each toggle shows its current state.
 */
package tek.games.net.jigsawpuzzle.ui.activities.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sound.SoundManager;
import app.storage.ConfigStore;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAdapter;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuHost;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItem;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemListener;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class OptionsMenuFragment extends Fragment implements MenuItemListener {

	/**
	 * Set in onAttach only when the hosting context implements MenuHost, and cleared in onDetach;
	 * while it is null, taps still flip the toggles but nothing reaches the host.
	 */
	private MenuHost                                             actionHandler;
	private MenuLayout                                           menuLayout;
	private RecyclerView                                         menuItemsList;
	private MenuAdapter                                          adapter;
	/**
	 * Kept only in memory and read by buildMenuItems; each ghost tap flips it and resetGhostImage
	 * clears it, so every new instance starts with it false.
	 */
	private boolean                                              ghostImageOn      = false;
	private boolean                                              previewImageOn    = false;

	public static OptionsMenuFragment newInstance(boolean isInGame) {
		OptionsMenuFragment fragment = new OptionsMenuFragment();
		return fragment;
	}

	private void triggerAutoPlay() {
		performMenuAction(MenuAction.AUTO_PLAY, false);
	}

	/**
	 * Every caller here passes false, so each action plays the click sound, with a 50 ms vibration,
	 * before reaching the host. With no host attached, neither the sound nor the action happens.
	 */
	private void performMenuAction(MenuAction action, boolean skipSound) {
		if (actionHandler != null) {
			// the click sound is skipped when the flag is set
			if (!skipSound) {
				playSound(50, "button_click");
			}
			actionHandler.onMenuAction(action);
		}
	}

	private void toggleGhostImage() {
		// Flipped before the host is notified, and flipped even when no host is attached.
		ghostImageOn = !ghostImageOn;
		performMenuAction(MenuAction.GHOST_IMAGE, false);
	}

	private void toggleMagicZoom() {
		// Reads the stored flag, defaulting to true when absent, and writes its inverse as the
		// text "false" or "true"; for example, a stored true is saved as the string "false".
		String isMagicZoomOnState = "" + (ConfigStore.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true) ? false : true);
		ConfigStore.getInstance(getContext()).putString("isInGameMagicZoomOn", isMagicZoomOnState);
		performMenuAction(MenuAction.MAGIC_ZOOM, false);
	}

	private void togglePreviewImage() {
		previewImageOn = !previewImageOn;
		performMenuAction(MenuAction.PREVIEW_IMAGE, false);
	}

	private void triggerScatter() {
		performMenuAction(MenuAction.SCATTER, false);
	}

	private void triggerSweep() {
		performMenuAction(MenuAction.SWEEP, false);
	}

	/**
	 * Plays the named sound through SoundManager, passing the vibration time along.
	 */
	private void playSound(long vibrationMillis, String soundKey) {
		SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
	}

	private void setupViews(View root) {
		menuLayout = root.findViewById(R.id.menuLayout);
		menuItemsList = root.findViewById(R.id.menuItemsList);
		CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		menuItemsList.setLayoutManager(layoutManager);
		// The list's own size does not depend on the adapter's contents, so RecyclerView can skip
		// re-measuring itself when items change.
		menuItemsList.setHasFixedSize(true);
		ArrayList<MenuItem> menuItems = buildMenuItems();
		// Passing this fragment as the listener is how item taps reach onMenuItemClick.
		adapter = new MenuAdapter(menuItems, getContext(), this);
		menuItemsList.setAdapter(adapter);
	}

	private ArrayList<MenuItem> buildMenuItems() {
		ConfigStore configStore = ConfigStore.getInstance(getContext());
		// Magic zoom state comes from ConfigStore, defaulting to true, while ghost and preview
		// state come from this fragment's fields.
		boolean isMagicZoomOn = configStore.getBoolean("isInGameMagicZoomOn", true);
		ArrayList<MenuItem> menuItems = new ArrayList<>();
		menuItems.add(new MenuItem(MenuAction.GHOST_IMAGE, R.string.ghost_image_on, R.drawable.ic_wallpaper_white_48dp, R.string.ghost_image_off,
				R.drawable.ic_crop_din_white_48dp, ghostImageOn));
		menuItems.add(new MenuItem(MenuAction.PREVIEW_IMAGE, R.string.preview_window_on, R.drawable.ic_photo_size_select_large_white_48dp,
				R.string.preview_window_off, R.drawable.ic_no_photo_size_select_large_white_48dp, previewImageOn));
		menuItems.add(new MenuItem(MenuAction.MAGIC_ZOOM, R.string.magic_zoom_on, R.drawable.ic_magic_zoom_on_white_48dp, R.string.magic_zoom_off,
				R.drawable.ic_magic_zoom_off_white_48dp, isMagicZoomOn));
		// Scatter and sweep use the shorter constructor with no off text, off icon or state, since
		// they are one-shot actions rather than toggles.
		menuItems.add(new MenuItem(MenuAction.SCATTER, R.string.scatter_pieces, R.drawable.ic_puzzle_bucket_white_48dp));
		menuItems.add(new MenuItem(MenuAction.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt_white_48dp));
		return menuItems;
	}

	private void updateMenuLayout(boolean expanded, boolean delay) {
		if (menuLayout != null) {
			menuLayout.changeMenuState(expanded, delay);
		}
	}

	/**
	 * Only clears the field; the list shows the change the next time showMenu rebuilds the items.
	 */
	public void resetPreviewImage() {
		previewImageOn = false;
	}

	public void resetGhostImage() {
		ghostImageOn = false;
	}

	public void showMenu(View anchorView) {
		// menuLayout and adapter are both set in setupViews, so a non-null menuLayout means the
		// adapter exists too.
		if (menuLayout != null) {
			// Rebuilding the items picks up toggles flipped since the menu was last shown.
			adapter.updateItems(buildMenuItems());
			menuLayout.showMenu(anchorView, 75, true, true);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MenuHost) {
			actionHandler = (MenuHost) context;
		}
	}

	@Override
	public void onMenuItemClick(MenuItem item) {
		// The open menu closes, animated, before the action runs.
		updateMenuLayout(true, false);
		switch (item.getAction()) {
		case GHOST_IMAGE:
			toggleGhostImage();
			break;
		case PREVIEW_IMAGE:
			togglePreviewImage();
			break;
		case SCATTER:
			triggerScatter();
			break;
		case SWEEP:
			triggerSweep();
			break;
		case MAGIC_ZOOM:
			toggleMagicZoom();
			break;
		case AUTO_PLAY:
			triggerAutoPlay();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_game_options_menu, container, false);
		setupViews(rootView);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that taps arriving after detach no longer reach the old activity.
		actionHandler = null;
	}

}
