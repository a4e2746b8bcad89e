/*
 * Keeps a strip of puzzle pieces for a RecyclerView in two lists. inventoryPieces are the rows
 * shown. pickedPieces were taken out by pickPiece, but still count in getTotalValue, getAllPieces
 * and the duplicate check. Changes go through addPiece and removePieceAt, which send item
 * notifications, optionally play a sound and report both list sizes to the InventoryListener.
 * release recycles every piece in both lists and nulls them, after which getItemCount returns 0.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sound.SoundManager;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class PieceInventoryAdapter extends RecyclerView.Adapter<PieceInventoryViewHolder> {

    private Context context;
    /**
     * The constructor keeps the caller's list itself, so changes made here appear in the caller's
     * list too.
     */
    private ArrayList<PuzzlePiece> inventoryPieces, pickedPieces;
    private InventoryListener countListener;
    private DragContainer dragContainer;

    private void playSound(long vibrationMillis, String soundKey) {
        if (context != null) {
            SoundManager.getInstance(context).playSound(soundKey, vibrationMillis);
        }
    }

    public PieceInventoryAdapter(ArrayList<PuzzlePiece> list, Context con, DragContainer container, InventoryListener listener) {
        inventoryPieces = list;
        context = con;
        pickedPieces = new ArrayList<>();
        dragContainer = container;
        countListener = listener;
    }

    /**
     * An index at or past the end is clamped to the last position, so the piece goes before the
     * current last item. For example, with size 3, index 10 inserts at 2. An empty list appends,
     * at 0. Passing skipDuplicateCheck as true skips the duplicate test, because it is handed on as
     * skip_check.
     */
    public void addPiece(int index, PuzzlePiece piece, boolean disableSound, boolean skipDuplicateCheck) {
        if (!containsPiece(piece, skipDuplicateCheck)) {
            if (inventoryPieces.size() <= index) {
                index = inventoryPieces.size() - 1;
            }

            // -1 can also come straight from a caller. With size 3, index -1 is not clamped and
            // appends at 3, unlike 10, which inserts at 2.
            if (index == -1) {
                inventoryPieces.add(piece);
                index = inventoryPieces.size() - 1;
            } else {
                inventoryPieces.add(index, piece);
            }
            // Notifies with the final index, so the inserted row is the one RecyclerView animates.
            notifyItemInserted(index);

            if (!disableSound) {
                this.playSound(0, "puzzle_inventory_put");
            }
            if (countListener != null) {
                countListener.onCountsChanged(inventoryPieces.size(), pickedPieces.size());
            }
        } else {
            // A duplicate inserts nothing, plays no sound and sends no count update.
            AppUtils.logInfo("PuzzlePieceInventoryAdapter", "list already has this item");
        }
    }

    @Override
    public PieceInventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_piece_inventory_row_layout, null);
        return new PieceInventoryViewHolder(itemView, this, dragContainer);
    }

    /**
     * Any exception is logged and swallowed, so the caller gets no failure signal.
     */
    public void release() {
        try {
            if (inventoryPieces != null) {
                PuzzlePiece p;
                for (int i = 0; i < inventoryPieces.size(); i++) {
                    p = inventoryPieces.get(i);
                    p.recycle();
                }
                inventoryPieces.clear();
                inventoryPieces = null;
            }
            if (pickedPieces != null) {
                PuzzlePiece p;
                for (int i = 0; i < pickedPieces.size(); i++) {
                    p = pickedPieces.get(i);
                    p.recycle();
                }
                pickedPieces.clear();
                pickedPieces = null;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Sums getValue over both lists. A null list adds 0, so after release this returns 0.
     */
    public int getTotalValue() {
        int val = 0;
        if (inventoryPieces != null) {
            for (PuzzlePiece p : inventoryPieces) {
                val += p.getValue();
            }
        }
        if (pickedPieces != null) {
            for (PuzzlePiece p : pickedPieces) {
                val += p.getValue();
            }
        }
        return val;
    }

    /**
     * With no picked pieces this returns the live inventory list, not a copy. Otherwise it builds
     * a new list with inventory first: 3 inventory and 2 picked pieces give 5 entries, the picked
     * ones at 3 and 4.
     */
    public ArrayList<PuzzlePiece> getAllPieces() {
        if (hasPickedPieces()) {
            ArrayList<PuzzlePiece> list = new ArrayList();
            list.addAll(inventoryPieces);
            list.addAll(pickedPieces);
            return list;
        } else {
            return inventoryPieces;
        }
    }
    
    public ArrayList<PuzzlePiece> getPickedPieces() {
        return pickedPieces ;
    }
    
    public ArrayList<PuzzlePiece> getInventoryPieces() {
        return inventoryPieces ;
    }

    public boolean hasPickedPieces() {
        return pickedPieces.size() > 0;
    }

    @Override
    public int getItemCount() {
        if (inventoryPieces != null) {
            return inventoryPieces.size();
        } else {
            return 0;
        }
    }

    /**
     * Compares with isSameAs, checking the inventory before the picked list. When skip_check is
     * true it returns false without looking.
     */
    public boolean containsPiece(PuzzlePiece piece, boolean skip_check) {
        boolean contains = false;
        if (!skip_check) {
            if (inventoryPieces != null && inventoryPieces.size() > 0) {
                for (PuzzlePiece p : inventoryPieces) {
                    if (p.isSameAs(piece)) {
                        contains = true;
                        break;
                    }
                }
            }
            if (!contains && pickedPieces != null && pickedPieces.size() > 0) {
                for (PuzzlePiece p : pickedPieces) {
                    if (p.isSameAs(piece)) {
                        contains = true;
                        break;
                    }
                }
            }
        }

        return contains;
    }

    /**
     * The piece is added to pickedPieces before removal, so the count update from removePieceAt
     * already includes it. An index at or past the end is ignored.
     */
    public void pickPiece(int index, boolean disableSound) {
        if (inventoryPieces.size() > index) {
            pickedPieces.add(inventoryPieces.get(index));
            this.removePieceAt(index, disableSound);
        }
    }

    @Override
    public void onBindViewHolder(final PieceInventoryViewHolder holder, int position) {
        holder.bindPiece(inventoryPieces.get(position));
    }

    /**
     * An index at or past the end is ignored, with no notification, sound or count update.
     */
    public void removePieceAt(int index, boolean disableSound) {
        if (inventoryPieces.size() > index) {
            inventoryPieces.remove(index);
            notifyItemRemoved(index);
            if (!disableSound) {
                this.playSound(0, "puzzle_inventory_pick");
            }
            if (countListener != null) {
                countListener.onCountsChanged(inventoryPieces.size(), pickedPieces.size());
            }
        }
    }

    /**
     * Looks the piece up by id, ignoring case, rather than with isSameAs. If it is found, that row
     * is removed. If not, only a notification for removedIndex is sent and the list is unchanged.
     * Whenever the found index differs from removedIndex, the full data set is refreshed: a piece
     * found at 4 when the caller expected 3 removes row 4 and then redraws every row.
     */
    public void removePiece(PuzzlePiece piece, int removedIndex, boolean disableSound) {
        try {
            if (inventoryPieces != null) {
                if (piece != null) {
                    synchronized (inventoryPieces) {
                        int index = -1;
                        if (piece != null && inventoryPieces.size() > 0) {
                            boolean found = false;
                            for (PuzzlePiece p : inventoryPieces) {
                                // index is incremented before the test, so on a match it holds
                                // that piece's position.
                                index++;
                                if (piece.getId().equalsIgnoreCase(p.getId())) {
                                    found = true;
                                    break ;
                                }
                            }
                            if (!found) {
                                index = -1;
                            }
                        }
                        if (index > -1) {
                            this.removePieceAt(index, disableSound);
                        } else if (removedIndex > -1) {
                            if (inventoryPieces.size() > removedIndex) {
                                notifyItemRemoved(removedIndex);
                            }
                        }

                        if (index != removedIndex) {
                            AppUtils.logInfo("PuzzlePieceInventoryAdapter", "removeItem-> " + index + " != " + removedIndex);
                            this.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    
    /**
     * Moves a picked piece back into the inventory through addPiece with the duplicate check
     * skipped. It therefore goes back even if isSameAs matches a piece already in either list. An
     * out-of-range pickIndex is ignored.
     */
    public void restorePiece(int pickIndex, int insertIndex, boolean disableSound) {
        if (pickedPieces.size() > pickIndex) {
            PuzzlePiece p = pickedPieces.remove(pickIndex);
            addPiece(insertIndex, p, disableSound, true);
        }
    }

    /**
     * Receives the inventory and picked list sizes after each change that reports counts.
     */
    public static interface InventoryListener {
        public void onCountsChanged(int inventory, int picked);
    }

}
