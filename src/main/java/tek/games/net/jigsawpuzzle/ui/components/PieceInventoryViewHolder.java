/*
 * Displays one inventory puzzle piece and starts dragging it out of the strip. bindPiece shows the
 * piece's bitmap, keeps the piece and stores the adapter position on it. startDrag stores the
 * current layout position, prepares the piece and asks the DragContainer to start a drag. Only if
 * the container accepts does it remove the piece through the adapter's removePiece, passing that
 * position as the expected index.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class PieceInventoryViewHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private PuzzlePiece piece;
    private PieceInventoryAdapter adapter;
    private DragContainer container;

    public ImageView getImageView() {
        return this.image;
    }

    public PieceInventoryViewHolder(View itemView, PieceInventoryAdapter pieceAdapter, DragContainer con) {
        super(itemView);
        image = itemView.findViewById(R.id.imageView);
        adapter = pieceAdapter;
        container = con;
    }

    public void bindPiece(PuzzlePiece piece) {
        if (piece != null) {
            try {
                // Any exception here is logged with a fixed message and swallowed, so the row can
                // keep its previous image and piece.
                this.image.setImageBitmap(piece.getBitmap());
                this.piece = piece ;
                this.piece.setInventoryIndex(this.getAdapterPosition());
            } catch (Exception e) {
                AppUtils.logDebug("InventoryViewHolder", "populateItem ERR");
            }
        }
    }
    
    public void startDrag(View v){
        // The layout position is -1 when the holder is not laid out; no drag starts then.
        int index = this.getLayoutPosition();
        if (index > -1 && v != null) {
            this.piece.setInventoryIndex(index);
            this.piece.prepareForDrag();

            // The adapter's removePiece runs only when the container reports the drag started, so
            // a refused drag leaves the piece in the strip.
            boolean drag = container.startDrag(v, null, this.piece, 0, "i");
            if(drag){
                adapter.removePiece(piece, index, false);
                AppUtils.logDebug("InventoryViewHolder", "item drag start");
            }
        }
    }
}
