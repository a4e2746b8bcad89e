/*
 * Keeps all pieces on the board in one list whose order is the draw order, with placed pieces at
 * the front so loose ones are drawn over them. init must run first to set the drag container,
 * frame, piece total and listener. Pieces then arrive by scatterPieces, restorePieces or a drop
 * into accept. Touching a loose piece either starts a drag through startPieceDrag, which holds the
 * piece out of the list until accept or returnPiece adds it back, or, in rotating mode, a tap
 * turns it. trySnap runs after every drop or turn and reports each placement to the BoardListener.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Random;

import app.sound.SoundManager;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;

/**
 * The play area: the drop target that takes pieces from the strip, holds the loose and placed
 * pieces, and snaps a piece dropped close to its home. A loose piece is dragged on with the
 * DragContainer, or turned a quarter by a tap in rotating mode. Placed pieces stay where they are.
 */
public class PuzzleBoard extends View implements DragContainer.DropTarget {

    /**
     * Called after each snap; completed is true when that snap placed the last piece.
     */
    public interface BoardListener {
        void onPiecePlaced(PuzzlePiece piece, boolean completed);
    }

    private final ArrayList<PuzzlePiece> pieces = new ArrayList<>();
    private DragContainer dragContainer;
    private BoardListener listener;
    private Bitmap ghostImage;
    private Rect frame;
    private final Paint ghostPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int totalPieces = 0;
    private boolean rotating = false;
    /**
     * touchedPiece is the loose piece under the finger until a drag starts or the touch ends;
     * draggedPiece is the piece this board handed to the drag container, kept so that returnPiece
     * can recognise it.
     */
    private PuzzlePiece touchedPiece, draggedPiece;
    /**
     * Position of the dragged piece before the drag, which returnPiece restores.
     */
    private int draggedFromX, draggedFromY;
    /**
     * True only while startDrag runs inside startPieceDrag; accept reads it.
     */
    private boolean startingDrag = false;
    private float downX, downY;
    private final int touchSlop;

    public PuzzleBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * image is the whole picture already scaled to frame, shown as the ghost image.
     */
    public void init(DragContainer dragContainer, Rect frame, Bitmap image, int totalPieces, boolean rotating, BoardListener listener) {
        this.dragContainer = dragContainer;
        this.frame = frame;
        this.ghostImage = image;
        this.totalPieces = totalPieces;
        this.rotating = rotating;
        this.listener = listener;
        ghostPaint.setAlpha(0);
        // Pieces from an earlier game leave the list but are not recycled here.
        pieces.clear();
    }

    /**
     * 0 hides the ghost image.
     */
    public void setGhostAlpha(int alpha) {
        ghostPaint.setAlpha(alpha);
        invalidate();
    }

    public ArrayList<PuzzlePiece> getPieces() {
        return pieces;
    }

    /**
     * Puts restored pieces back as they were saved; a placed one goes to its home.
     */
    public void restorePieces(ArrayList<PuzzlePiece> restored) {
        for (PuzzlePiece piece : restored) {
            if (piece.isPlaced()) {
                piece.setPositionX(piece.getBounds().left - piece.getDrawOffsetX());
                piece.setPositionY(piece.getBounds().top - piece.getDrawOffsetY());
                // Inserting each placed piece at index 0 keeps every placed piece below the loose
                // ones, in reverse of their saved order; the position is rebuilt from home, so the
                // saved coordinates of a placed piece are not used.
                pieces.add(0, piece);
            } else {
                pieces.add(piece);
            }
        }
        invalidate();
    }

    public int getPlacedCount() {
        int count = 0;
        for (PuzzlePiece piece : pieces) {
            if (piece.isPlaced()) {
                count++;
            }
        }
        return count;
    }

    public boolean isComplete() {
        // totalPieces > 0 stops a board that was never given a piece count from reporting
        // complete.
        return totalPieces > 0 && getPlacedCount() == totalPieces;
    }

    /**
     * Lays the pieces at random places on the board, loose, their cells inside it.
     */
    public void scatterPieces(ArrayList<PuzzlePiece> list) {
        Random random = new Random();
        for (PuzzlePiece piece : list) {
            piece.setPlaced(false);
            // The cell's left edge is drawn from [0, width - pieceWidth) and the margin subtracted
            // to give the bitmap corner: width 1000, piece 200 and margin 50 give a position in
            // [-50, 749]. Math.max(1, ...) keeps nextInt's bound positive when the board is
            // narrower than a piece or not yet laid out, which puts the cell at 0.
            piece.setPositionX(random.nextInt(Math.max(1, getWidth() - piece.getPieceWidth())) - piece.getDrawOffsetX());
            piece.setPositionY(random.nextInt(Math.max(1, getHeight() - piece.getPieceHeight())) - piece.getDrawOffsetY());
            // Pieces already on the board stay, and the scattered ones go on top of them.
            pieces.add(piece);
        }
        invalidate();
    }

    /**
     * Takes every loose piece off the board.
     */
    public ArrayList<PuzzlePiece> takeLoosePieces() {
        ArrayList<PuzzlePiece> loose = new ArrayList<>();
        // Walking backwards lets remove(i) run without shifting indices not yet visited, and
        // add(0, ...) returns the loose pieces in board order.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            if (!pieces.get(i).isPlaced()) {
                loose.add(0, pieces.remove(i));
            }
        }
        invalidate();
        return loose;
    }

    /**
     * Puts a piece this board let go back where it was, when no target took it. Returns false for
     * any other piece.
     */
    public boolean returnPiece(PuzzlePiece piece) {
        // Only the piece from this board's own unfinished drag qualifies; draggedPiece is cleared
        // on a drop and when another drag starts.
        if (piece == null || piece != draggedPiece) {
            return false;
        }
        draggedPiece = null;
        piece.setPositionX(draggedFromX);
        piece.setPositionY(draggedFromY);
        // It goes back on top of the draw order, not to its old slot in the list.
        pieces.add(piece);
        invalidate();
        return true;
    }

    private void playSound(String name) {
        SoundManager.getInstance(getContext()).playSound(name, 0);
    }

    /**
     * A loose piece with no rotation whose cell's corner lies within a third of its smaller side
     * of its home is moved home and becomes placed.
     */
    private void trySnap(PuzzlePiece piece) {
        Rect home = piece.getBounds();
        // A 120 x 90 cell gives a tolerance of 30 pixels on each axis, measured between the cell's
        // corner (position plus margin) and home's corner.
        int tolerance = Math.min(home.width(), home.height()) / 3;
        // A turned piece never snaps, so in rotating mode it has to be turned back to 0 first.
        if (!piece.isPlaced() && piece.getRotation() == 0
                && Math.abs(piece.getPositionX() + piece.getDrawOffsetX() - home.left) <= tolerance
                && Math.abs(piece.getPositionY() + piece.getDrawOffsetY() - home.top) <= tolerance) {
            piece.setPositionX(home.left - piece.getDrawOffsetX());
            piece.setPositionY(home.top - piece.getDrawOffsetY());
            piece.setPlaced(true);
            // Placed pieces are drawn under the loose ones.
            pieces.remove(piece);
            pieces.add(0, piece);
            playSound("puzzle_piece_connect_1");
            if (listener != null) {
                // isComplete is read after the piece is marked placed, so the final snap reports
                // true.
                listener.onPiecePlaced(piece, isComplete());
            }
        }
    }

    private PuzzlePiece findLoosePieceAt(float x, float y) {
        // Searching from the end finds the topmost drawn piece first; the hit area is the
        // unrotated cell rectangle, without the knobs.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            PuzzlePiece piece = pieces.get(i);
            int left = piece.getPositionX() + piece.getDrawOffsetX();
            int top = piece.getPositionY() + piece.getDrawOffsetY();
            if (!piece.isPlaced() && x >= left && x < left + piece.getPieceWidth() && y >= top && y < top + piece.getPieceHeight()) {
                return piece;
            }
        }
        return null;
    }

    private void startPieceDrag(PuzzlePiece piece) {
        // The piece leaves the list while it is dragged, so the board stops drawing it; it comes
        // back through a drop into accept, through returnPiece, or at once when the drag cannot
        // start.
        pieces.remove(piece);
        draggedPiece = piece;
        draggedFromX = piece.getPositionX();
        draggedFromY = piece.getPositionY();
        // Set around startDrag so that a DRAG_STARTED reaching accept during that call is taken as
        // this board's own and keeps draggedPiece.
        startingDrag = true;
        boolean started = dragContainer != null && dragContainer.startDrag(this, null, piece, 0, "b");
        startingDrag = false;
        if (!started) {
            draggedPiece = null;
            pieces.add(piece);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch off the loose pieces is left to the zoomable parent, for pan and zoom.
                touchedPiece = findLoosePieceAt(event.getX(), event.getY());
                downX = event.getX();
                downY = event.getY();
                return touchedPiece != null;
            case MotionEvent.ACTION_MOVE:
                // The larger axis distance must pass touchSlop: with a slop of 16, a move of (10,
                // 20) gives 20 and starts the drag. touchedPiece is cleared first so that
                // ACTION_UP does not also rotate the piece.
                if (touchedPiece != null && Math.max(Math.abs(event.getX() - downX), Math.abs(event.getY() - downY)) > touchSlop) {
                    PuzzlePiece piece = touchedPiece;
                    touchedPiece = null;
                    startPieceDrag(piece);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only a touch that never became a drag gets here with touchedPiece set, so only a
                // tap rotates; outside rotating mode a tap does nothing.
                if (touchedPiece != null && rotating) {
                    touchedPiece.rotate();
                    playSound("puzzle_piece_rotate");
                    trySnap(touchedPiece);
                    invalidate();
                }
                touchedPiece = null;
                return true;
            default:
                touchedPiece = null;
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ghost is drawn first so every piece lies over it, and it is skipped entirely at
        // alpha 0.
        if (ghostImage != null && frame != null && ghostPaint.getAlpha() > 0) {
            canvas.drawBitmap(ghostImage, frame.left, frame.top, ghostPaint);
        }
        for (PuzzlePiece piece : pieces) {
            piece.draw(canvas, piece.getPositionX(), piece.getPositionY());
        }
    }

    /**
     * Takes part in every drag. A drop lays the piece at the position the drag gave its cell,
     * kept inside the board, and snaps it when it is close to home.
     */
    @Override
    public boolean accept(DragContainer.DragPayload payload) {
        PuzzlePiece piece = payload.getPiece();
        if (piece == null) {
            return false;
        }
        switch (payload.getMode()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // A drag this board did not start clears draggedPiece, so a later returnPiece for
                // the earlier piece is refused.
                if (!startingDrag) {
                    draggedPiece = null;
                }
                return true;
            case DragEvent.ACTION_DROP:
                // Keeps the cell inside the board: on a board 1000 wide, a 200-wide piece whose
                // cell is at 900 is clamped to 800, and with a margin of 50 its stored position
                // becomes 750.
                int x = Math.max(0, Math.min(piece.getPositionX(), getWidth() - piece.getPieceWidth()));
                int y = Math.max(0, Math.min(piece.getPositionY(), getHeight() - piece.getPieceHeight()));
                piece.setPositionX(x - piece.getDrawOffsetX());
                piece.setPositionY(y - piece.getDrawOffsetY());
                draggedPiece = null;
                pieces.add(piece);
                playSound("puzzle_piece_put");
                trySnap(piece);
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
