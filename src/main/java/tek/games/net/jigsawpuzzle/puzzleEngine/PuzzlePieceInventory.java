/*
 * Shows the puzzle pieces that are not on the board in a vertical scrolling list, takes pieces
 * dropped onto it and saves its contents as JSON in a file for each puzzle. Pieces arrive by two
 * paths: platform drag events through onDrag, and DragContainer payloads through accept. Both find
 * an insert position the same way and hand the piece to the adapter. The adapter keeps two lists,
 * visible inventory pieces and hidden "picked" pieces, and applyZoomFilter moves pieces between
 * them. init must run before setPieceList or restoreSavedState, since those use the layout
 * manager, drag container, listener and file keys it stores; the adapter stays null until
 * setPieceList runs and again after dispose.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppUtils;
import app.storage.DeviceUtils;
import app.storage.PuzzlePieceJson;

import app.sound.SoundManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.PieceInventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.PieceInventoryViewHolder;

public class PuzzlePieceInventory extends RecyclerView implements View.OnDragListener, DragContainer.DropTarget {
	private LinearLayoutManager layoutManager;
	private PieceInventoryAdapter adapter;
	private PieceInventoryAdapter.InventoryListener adapterListener;
	private DragContainer dragContainer;
	private OnItemDragEndListener dragEndListener;
	/**
	 * Latched to true once a saved file has been read or the total piece count has moved away from
	 * initialItemCount; saveCurrentState writes only while it is true.
	 */
	private boolean stateLoaded = false;
	/**
	 * Total piece count, visible plus hidden, taken when setPieceList installs a new adapter;
	 * isStateDirty compares against it.
	 */
	private int initialItemCount = 0;
	private boolean rotating = false;
	private boolean largeScreen = false;
	private String puzzleId = "";
	private String saveKey = "";
	/**
	 * Last non-null piece seen in a platform drag event, reused when an event yields no local
	 * state, for example ACTION_DRAG_ENDED.
	 */
	PuzzlePiece lastDragState;
	/**
	 * When true, only edge pieces pass the filter and stay visible.
	 */
	boolean zoomFilterActive = false;
	/**
	 * When non-null, only pieces whose bounds centre lies inside this rectangle pass the filter.
	 */
	Rect boundingBoxFilter = null;

	/**
	 * Called when a drag ends with a false result, in place of putting the piece back into the
	 * list.
	 */
	public interface OnItemDragEndListener {
		void onItemDragEnd(int dropIndex, PuzzlePiece piece, boolean editMode, boolean updateNeighborsOnMove);
	}

	public PuzzlePieceInventory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Static so the file can be removed without a view instance; it builds the same path as the
	 * instance methods.
	 */
	public static void deleteStateFile(Context context, String puzzleId, boolean rotating, String saveKey) {
		AppUtils.deleteFile(getStateFilePath(context, puzzleId, rotating, saveKey));
	}

	private boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * For drop, location and start events, takes the adapter position of the child under the
	 * pointer; a pointer whose x+y is not positive counts as no hit. Otherwise it falls back to
	 * the dragged piece's own inventory index if that is from 0 to itemCount-2. Failing that, it
	 * uses one past the middle of the visible range: first visible 4 and last visible 9 give
	 * (4+9)/2+1 = 7.
	 */
	private int findDropIndexForEvent(View view, DragEvent event) {
		int index;
		switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
			case DragEvent.ACTION_DRAG_LOCATION:
			case DragEvent.ACTION_DRAG_STARTED:
				RecyclerView recyclerView = (RecyclerView) view;
				View listView = recyclerView.findChildViewUnder(event.getX(), event.getY());
				if (listView != null && event.getX() + event.getY() > 0) {
					index = recyclerView.getChildAdapterPosition(listView);
				} else {
					index = -1;
				}
				break;
			default:
				index = -1;
		}

		if (index == -1) {
			PuzzlePiece piece = getDragLocalState(event);
			if (piece != null && piece.getInventoryIndex() > -1 && piece.getInventoryIndex() < adapter.getItemCount() - 1) {
				index = piece.getInventoryIndex();
			} else {
				index = (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2 + 1;
			}
		}
		return index;
	}

	/**
	 * Same rule as findDropIndexForEvent, but it reads the mode, coordinates and piece from a
	 * DragContainer payload and hit-tests this view.
	 */
	private int findDropIndexForDrag(DragContainer.DragPayload payload) {
		int index;
		int mode = payload.getMode();
		if (mode == DragEvent.ACTION_DROP || mode == DragEvent.ACTION_DRAG_LOCATION || mode == DragEvent.ACTION_DRAG_STARTED) {
			View listView = findChildViewUnder(payload.getX(), payload.getY());
			if (listView != null && payload.getX() + payload.getY() > 0) {
				index = getChildAdapterPosition(listView);
			} else {
				index = -1;
			}
		} else {
			index = -1;
		}

		if (index == -1) {
			PuzzlePiece piece = payload.getPiece();
			if (piece != null && piece.getInventoryIndex() > -1 && piece.getInventoryIndex() < adapter.getItemCount() - 1) {
				index = piece.getInventoryIndex();
			} else {
				index = (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2 + 1;
			}
		}
		return index;
	}

	/**
	 * The event's local state is not read on ACTION_DRAG_ENDED, so that event gets lastDragState;
	 * any non-null piece read here replaces the cached one.
	 */
	private PuzzlePiece getDragLocalState(DragEvent event) {
		PuzzlePiece piece = null;
		if (event.getAction() != DragEvent.ACTION_DRAG_ENDED) {
			piece = (PuzzlePiece) event.getLocalState();
		}

		if (piece == null) {
			piece = lastDragState;
		} else {
			lastDragState = piece;
		}
		return piece;
	}

	/**
	 * Slashes and dots become underscores so that each key forms a single folder name: puzzleId
	 * "a/b.png", rotating, saveKey "s1" give root + "/a_b_png/rotating/s1/puzzleInventory.tmp".
	 */
	private static String getStateFilePath(Context context, String puzzleId, boolean rotating, String saveKey) {
		return AppUtils.getPuzzleRootDir(context) + "/" + puzzleId.replace("/", "_").replace(".", "_") +
				"/" + (rotating ? "rotating" : "noneRotating") + "/" + saveKey.replace("/", "_").replace(".", "_") + "/puzzleInventory.tmp";
	}

	/**
	 * True only when the file exists, is non-empty, parses as JSON and has itemCount above zero; a
	 * read or parse failure is logged and gives false.
	 */
	public static boolean hasSavedState(Context context, String puzzleId, boolean rotating, String saveKey) {
		String filePath = getStateFilePath(context, puzzleId, rotating, saveKey);
		String invString = "";
		try {
			File checkFile = new File(filePath);
			if (checkFile.exists()) {
				invString = AppUtils.readFile(filePath);
				if (invString != null && invString.length() > 0) {
					return (new JSONObject(invString)).getInt("itemCount") > 0;
				}
			}
		} catch (Exception ex) {
			AppUtils.logDebug("PuzzlePieceInventory", "hasSavedState (static) -> " + invString);
			AppUtils.logException(ex);
		}
		return false;
	}

	private void playSound(long vibrationMillis, String soundKey) {
		SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
	}

	/**
	 * With no saved file it returns a skeleton with zero counts and an empty piece list; on a read
	 * or parse error it returns an empty object, which callers then fill in.
	 */
	private JSONObject getSavedStateJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			if (hasSavedStateFile()) {
				String invString = AppUtils.readFile(getStateHistoryFilePath());
				obj = new JSONObject(invString);
			} else {
				obj.put("itemCount", 0);
				obj.put("pieceList", new JSONArray());
				obj.put("cWidth", 0);
				obj.put("cHeight", 0);
			}
		} catch (Exception ex) {
			AppUtils.logDebug("PuzzlePieceInventory", "Error in getSavedStateJSONObject");
			obj = new JSONObject();
		}
		return obj;
	}

	private String getStateHistoryFilePath() {
		return getStateFilePath(getContext(), puzzleId, rotating, saveKey);
	}

	/**
	 * Starts from the first visible position and moves it to 1 when that is 0 in a non-empty list.
	 * It then clamps past-the-end values to count-1 and never returns a negative value; five items
	 * with the first visible at 0 give 1.
	 */
	private int getVisibleTargetIndex() {
		int target = 0;
		if (getVisibleItemsCount() > 0) {
			target = layoutManager.findFirstVisibleItemPosition();
		}

		if (getVisibleItemsCount() > 0 && target == 0) {
			target = 1;
		}

		if (target > (getVisibleItemsCount() + 1)) {
			target = getVisibleItemsCount() - 1;
		}

		if (target < 0) {
			target = 0;
		}
		return target;
	}

	/**
	 * The first pass restores hidden pieces that pass both filters, and the second hides visible
	 * ones that fail. Both loops run backwards so that removing index i leaves the indices still
	 * to visit unchanged.
	 */
	private void applyZoomFilter() {
		if (getAllItemsCount() > 0) {
			int index = getVisibleTargetIndex();
			int i;
			for (i = adapter.getPickedPieces().size() - 1; i >= 0; --i) {
				PuzzlePiece piece = adapter.getPickedPieces().get(i);
				// A piece passes when the edge filter is off or the piece is an edge, and the box
				// is null or contains its bounds centre.
				boolean shouldMove = !zoomFilterActive || piece.isEdge();
				if (shouldMove) {
					Rect r = piece.getBounds();
					shouldMove = boundingBoxFilter == null || boundingBoxFilter.contains(r.centerX(), r.centerY());
				}
				if (shouldMove) {
					adapter.restorePiece(i, index, true);
					if (adapter.getItemCount() > 1) {
						// After each restore the next insert position is random, from 0 to
						// count-2, so restored pieces are spread through the list rather than
						// stacked together.
						index = new Random(System.nanoTime()).nextInt(adapter.getItemCount() - 1);
					}
				}
			}

			for (i = adapter.getInventoryPieces().size() - 1; i >= 0; --i) {
				PuzzlePiece piece = adapter.getInventoryPieces().get(i);
				boolean shouldMove = !zoomFilterActive || piece.isEdge();
				if (shouldMove) {
					Rect r = piece.getBounds();
					shouldMove = boundingBoxFilter == null || boundingBoxFilter.contains(r.centerX(), r.centerY());
				}
				if (!shouldMove) {
					adapter.pickPiece(i, true);
				}
			}

			// With only a box filter set, more than twice viewLimit pieces in total and fewer than
			// viewLimit visible, this restores up to viewLimit/2 more hidden pieces whose bounds
			// merely intersect the box. On a phone that means more than 20 total and under 10
			// visible, giving up to 5 more.
			int viewLimit = 10;
			if (largeScreen) {
				viewLimit = 16;
			}
			if (boundingBoxFilter != null && !zoomFilterActive && getAllItemsCount() > (viewLimit * 2) && getVisibleItemsCount() < viewLimit) {
				int itemsCount = 0;
				for (int a = adapter.getPickedPieces().size() - 1; a >= 0; --a) {
					PuzzlePiece piece = adapter.getPickedPieces().get(a);
					Rect r = piece.getBounds();
					boolean shouldMove = boundingBoxFilter.intersects(r.left, r.top, r.right, r.bottom);
					if (shouldMove) {
						adapter.restorePiece(a, index, true);
						itemsCount++;
						if (adapter.getItemCount() > 1) {
							index = new Random(System.nanoTime()).nextInt(adapter.getItemCount() - 1);
						}
						if (itemsCount >= viewLimit / 2) {
							break;
						}
					}
				}
				AppUtils.logInfo("PuzzlePieceInventory", "expanding zoomFilter result by -> " + itemsCount + " to " + getVisibleItemsCount());
			}
		}
	}

	/**
	 * After this the count methods return 0 and addPieceToInventory does nothing until
	 * setPieceList installs a new adapter.
	 */
	public void dispose() {
		AppUtils.logInfo("PuzzlePieceInventory", "dispose");
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
	}

	/**
	 * Removes every visible piece, walking from last to first and inserting each at the front so
	 * the result keeps list order; hidden pieces stay in the adapter.
	 */
	public ArrayList<PuzzlePiece> takeVisibleItems() {
		ArrayList<PuzzlePiece> list = new ArrayList<>();
		if (getVisibleItemsCount() > 0) {
			for (int i = getVisibleItemsCount() - 1; i >= 0; i--) {
				list.add(0, adapter.getInventoryPieces().get(i));
				adapter.removePieceAt(i, true);
			}
		}
		return list;
	}

	/**
	 * Gives null when no child is under the point, its holder is not bound or is another type, or
	 * the lookup throws.
	 */
	public PieceInventoryViewHolder getPieceViewHolderAt(float x, float y) {
		try {
			View v = findChildViewUnder(x, y);
			if (v != null) {
				RecyclerView.ViewHolder cVh = findViewHolderForAdapterPosition(getChildAdapterPosition(v));
				if (cVh != null && cVh instanceof PieceInventoryViewHolder) {
					return (PieceInventoryViewHolder) cVh;
				}
			}
		} catch (Exception ex) {
			AppUtils.logException(ex);
		}
		return null;
	}

	public boolean hasBoundingBoxFilter() {
		return boundingBoxFilter != null;
	}

	public boolean isZoomFiltering() {
		return zoomFilterActive;
	}

	public boolean isPieceInInventory(PuzzlePiece piece) {
		if (adapter != null) {
			return adapter.containsPiece(piece, false);
		}
		return false;
	}

	public boolean hasSavedStateFile() {
		return hasSavedState(getContext(), puzzleId, rotating, saveKey);
	}

	/**
	 * Once the count has differed from the baseline, this stays true even if the count later
	 * returns to it.
	 */
	public boolean isStateDirty() {
		if (!stateLoaded) {
			if (initialItemCount != getAllItemsCount()) stateLoaded = true;
		}
		return stateLoaded;
	}

	/**
	 * Resets the dirty latch and stores the keys for the state file. The tablet check decides the
	 * view limit used when the box filter widens its result.
	 */
	public void init(DragContainer dragContainer,
					  String puzzleId, String id, String saveKey, boolean rotating,
					  PieceInventoryAdapter.InventoryListener adapterListener) {
		AppUtils.logInfo("PuzzlePieceInventory", "init");
		setHasFixedSize(true);
		this.dragContainer = dragContainer;
		this.puzzleId = puzzleId;
		this.saveKey = saveKey;
		stateLoaded = false;
		this.rotating = rotating;
		this.adapterListener = adapterListener;
		largeScreen = DeviceUtils.isTablet(getContext());

		layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		this.setLayoutManager(layoutManager);
	}

	/**
	 * Returns {number of restored pieces, sum of their values}. A missing or unreadable file
	 * installs an empty list and returns {0, 0}; setPieceList always runs, so any existing adapter
	 * is replaced.
	 */
	public int[] restoreSavedState(ArrayList<PuzzlePiece> allPieces, Activity savingActivity) {
		ArrayList<PuzzlePiece> restoredPiecesList = new ArrayList<>();
		if (hasSavedStateFile()) {
			try {
				stateLoaded = true;
				String invString = AppUtils.readFile(getStateHistoryFilePath());
				JSONObject invObj = new JSONObject(invString);
				restoredPiecesList = PuzzlePieceJson.parsePieces(getContext(), invObj.getJSONArray("pieceList"), allPieces, null);
			} catch (Exception ex) {
				AppUtils.logException(ex);
				restoredPiecesList = new ArrayList<>();
			}
		}
		int inventoryPieceCount = restoredPiecesList.size();
		int invPieceSum = 0;
		for (PuzzlePiece p : restoredPiecesList) {
			invPieceSum += p.getValue();
		}

		setPieceList(restoredPiecesList, savingActivity);
		return new int[]{inventoryPieceCount, invPieceSum};
	}

	/**
	 * Counts and serializes hidden pieces as well as visible ones. Returns true once the write is
	 * attempted, and false when nothing was written; an empty list with an adapter present deletes
	 * the file instead, so hasSavedState then reports false.
	 */
	public boolean saveCurrentState() {
		if (getAllItemsCount() > 0 && isStateDirty()) {
			try {
				JSONObject invObj = new JSONObject();
				invObj.put("itemCount", getAllItemsCount());
				invObj.put("pieceList", PuzzlePieceJson.serializePieces(adapter.getAllPieces()));
				invObj.put("cWidth", 0);
				invObj.put("cHeight", 0);
				String invString = invObj.toString();
				if (invString != null && invString.length() > 0) {
					AppUtils.writeFile(getStateHistoryFilePath(), invString);
				}
				return true;
			} catch (Exception ex) {
				AppUtils.logException(ex);
			}
		} else {
			if (adapter != null && getAllItemsCount() == 0) {
				AppUtils.logDebug("PuzzlePieceInventory", "saveCurrentState -> deleteSavedState");
				deleteSavedState();
			}
		}
		return false;
	}

	/**
	 * A non-manual call applies the edge filter once and then restores the old flag, so the moved
	 * pieces stay where they are but later filter passes use the previous setting.
	 */
	public void setZoomFilter(boolean on, boolean manual) {
		playSound(30, manual ? "puzzle_inventory_filter_manual" : "puzzle_inventory_filter_box");
		boolean oldValue = zoomFilterActive;
		zoomFilterActive = on;
		applyZoomFilter();
		if (!manual) {
			zoomFilterActive = oldValue;
		}
	}

	/**
	 * RecyclerView.setAdapter must run on the UI thread, so calls from other threads post it
	 * through the given activity.
	 */
	public void setPieceList(ArrayList<PuzzlePiece> pieceList, Activity activity) {
		adapter = new PieceInventoryAdapter(pieceList, getContext(), dragContainer, adapterListener);
		initialItemCount = getAllItemsCount();

		this.setOnDragListener(this);
		if (isOnMainThread()) {
			this.setAdapter(adapter);
		} else {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						PuzzlePieceInventory.this.setAdapter(adapter);
					}
				});
			}
		}
	}

	/**
	 * Ignores payloads with no piece, or calls made while there is no adapter, and returns false
	 * for them. Hover-type modes only signal interest, a drop inserts the piece at the computed
	 * index, and an unaccepted drag end goes to the listener or else back into the list.
	 */
	@Override
	public boolean accept(DragContainer.DragPayload payload) {
		boolean consumed = false;
		int mode = payload.getMode();
		PuzzlePiece localState = payload.getPiece();
		int dropIndex = findDropIndexForDrag(payload);
		if (localState != null && adapter != null) {
			switch (mode) {
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DRAG_LOCATION:
				case DragEvent.ACTION_DRAG_STARTED:
					consumed = payload.getPiece() != null;
					break;
				case DragEvent.ACTION_DROP:
					AppUtils.logDebug("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
					adapter.addPiece(dropIndex, localState, false, false);
					consumed = true;
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					AppUtils.logDebug("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
					if (!payload.getResult()) {
						if (dragEndListener != null) {
							// if no owner found
							dragEndListener.onItemDragEnd(dropIndex, localState, false, false);
						} else {
							//and back to inventory
							adapter.addPiece(dropIndex, localState, false, false);
						}
					}
					consumed = true;
					break;
			}
		}
		return consumed;
	}

	public int getAllInnerItemsCount() {
		if (adapter != null) {
			return adapter.getAllPieces().size();
		} else {
			return 0;
		}
	}

	/**
	 * Visible plus hidden pieces; saving and the dirty check use this total.
	 */
	public int getAllItemsCount() {
		if (adapter != null) {
			return adapter.getItemCount() + adapter.getPickedPieces().size();
		} else {
			return 0;
		}
	}

	/**
	 * Counts edge pieces in both the visible and hidden lists.
	 */
	public int getEdgeItemsCount() {
		int edgeCount = 0;
		if (adapter != null) {
			for (PuzzlePiece p : adapter.getInventoryPieces()) {
				if (p.isEdge()) {
					edgeCount++;
				}
			}
			for (PuzzlePiece p : adapter.getPickedPieces()) {
				if (p.isEdge()) {
					edgeCount++;
				}
			}
		}
		return edgeCount;
	}

	public int getHiddenItemsCount() {
		if (adapter != null) {
			return adapter.getPickedPieces().size();
		} else {
			return 0;
		}
	}

	/**
	 * Reads the raw pieceList array from the file without matching it to piece objects; gives an
	 * empty array when there is no file or it cannot be read.
	 */
	public JSONArray getRawPuzzlePiecesFromSavedState() {
		JSONArray serializedPiecesJSON = new JSONArray();
		if (hasSavedStateFile()) {
			try {
				String invString = AppUtils.readFile(getStateHistoryFilePath());
				JSONObject invObj = new JSONObject(invString);
				serializedPiecesJSON = invObj.getJSONArray("pieceList");
			} catch (Exception ex) {
				AppUtils.logException(ex);
				serializedPiecesJSON = new JSONArray();
			}
		}
		return serializedPiecesJSON;
	}

	public int getVisibleItemsCount() {
		if (adapter != null) {
			return adapter.getItemCount();
		} else {
			return 0;
		}
	}

	/**
	 * Returning true for ACTION_DRAG_STARTED is what keeps the platform sending this view later
	 * events for the drag, so interest is claimed only when the local state is a PuzzlePiece.
	 */
	@Override
	public boolean onDrag(View view, DragEvent event) {
		boolean consumed = false;
		int mode = event.getAction();
		int dropIndex = findDropIndexForEvent(view, event);
		PuzzlePiece localState = getDragLocalState(event);

		switch (mode) {
			case DragEvent.ACTION_DRAG_ENTERED:
			case DragEvent.ACTION_DRAG_EXITED:
			case DragEvent.ACTION_DRAG_LOCATION:
			case DragEvent.ACTION_DRAG_STARTED:
				consumed = event.getLocalState() instanceof PuzzlePiece;
				break;
			case DragEvent.ACTION_DROP:
				AppUtils.logInfo("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
				adapter.addPiece(dropIndex, localState, false, false);
				consumed = true;
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				AppUtils.logInfo("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
				if (!event.getResult()) {
					if (dragEndListener != null) {
						// if no owner found
						dragEndListener.onItemDragEnd(dropIndex, localState, false, false);
					} else {
						//and back to inventory
						adapter.addPiece(dropIndex, localState, false, false);
					}
				}
				consumed = true;
				break;
		}
		return consumed;
	}

	/**
	 * Passing null clears the box filter, and only clearing plays a sound; the filters are
	 * re-applied in either case.
	 */
	public void setBoundingBoxInventoryFilter(Rect bounds) {
		if (bounds == null) {
			playSound(25, "puzzle_inventory_filter_box");
		}
		boundingBoxFilter = bounds;
		applyZoomFilter();
	}

	/**
	 * Replaces itemCount and pieceList in the saved JSON while keeping its other keys; the
	 * adapter's own contents are not changed.
	 */
	public void setFixedPuzzlePiecesAndSaveState(JSONArray jsonPieces) {
		try {
			if (jsonPieces != null) {
				JSONObject invObj = getSavedStateJSONObject();
				invObj.put("itemCount", jsonPieces.length());
				invObj.put("pieceList", jsonPieces);
				String invString = invObj.toString();
				if (invString != null && invString.length() > 0) {
					AppUtils.writeFile(getStateHistoryFilePath(), invString);
				}
			}
		} catch (Exception ex) {
			AppUtils.logException(ex);
		}
	}

	/**
	 * Sizes the image to the inventory width from the theme and the screen height minus two
	 * animated icons, decoding with the first value from calculateSampleSize. Any failure is only
	 * logged and leaves the background as it was.
	 */
	public void setInventoryBackgroundImage(String imagePath) {
		try {
			int[] reqInventorySize = AppUtils.getScreenSize(getContext(), true);
			TypedArray playAttrs = getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
			int animatedIconSize = (int) playAttrs.getDimension(R.styleable.puzzle_play_pp13AnimatedIconSize, 0);
			int leftOffset = (int) playAttrs.getDimension(R.styleable.puzzle_play_pp15InventoryWidth, 0);
			playAttrs.recycle();
			int inventoryScaledWidth = leftOffset;
			int inventoryScaledHeight = reqInventorySize[1] - (animatedIconSize * 2);
			int[] scaledSize = AppUtils.calculateSampleSize(getContext(), imagePath, inventoryScaledWidth, inventoryScaledHeight);
			Bitmap scaledSourceBitmap = AppUtils.decodeBitmap(getContext(), imagePath, scaledSize[0], Bitmap.Config.ARGB_8888);
			BitmapDrawable inventoryBg = new BitmapDrawable(getResources(), scaledSourceBitmap);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(inventoryBg);
			} else {
				setBackgroundDrawable(inventoryBg);
			}
		} catch (Exception ex) {
			AppUtils.logDebug("PuzzlePieceInventory", "setInventoryBackgroundImage -> " + ex.getMessage());
		}
	}

	public void setOnItemDragEndWithNoOwnerListener(OnItemDragEndListener listener) {
		dragEndListener = listener;
	}

	/**
	 * Does nothing before setPieceList or after dispose.
	 */
	public void addPieceToInventory(int index, PuzzlePiece piece, boolean disableSound, boolean skipDuplicateCheck) {
		if (adapter != null) {
			adapter.addPiece(index, piece, disableSound, skipDuplicateCheck);
		}
	}

	/**
	 * All pieces are inserted at one target index with per-piece sound and duplicate checks turned
	 * off; one sound plays for the whole batch.
	 */
	public void importPieces(ArrayList<PuzzlePiece> piecesList) {
		if (adapter != null && piecesList != null && piecesList.size() > 0) {
			playSound(50, "puzzle_inventory_import");
			int index = getVisibleTargetIndex();
			for (PuzzlePiece importedPiece : piecesList) {
				adapter.addPiece(index, importedPiece, true, true);
			}
		}
	}

	public void deleteSavedState() {
		AppUtils.deleteFile(getStateHistoryFilePath());
	}

	/**
	 * Narrows the return type to the inventory adapter; it is null before setPieceList and after
	 * dispose.
	 */
	@Override
	public PieceInventoryAdapter getAdapter() {
		return adapter;
	}
}
