package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Random;

/**
 * One rectangular piece of the puzzle image. Its home is its cell of the grid in board
 * coordinates; its position is the top-left corner where it lies on the board, and its rotation
 * counts quarter turns clockwise.
 */
public class PuzzlePiece {
    private final int pieceIndex;
    private final boolean edge;
    private final Rect bounds;
    private Bitmap bitmap;
    private Bitmap rotatedBitmap;
    private int rotation = 0;
    private int positionX, positionY;
    private int inventoryIndex = -1;
    private boolean placed = false;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PuzzlePiece(int pieceIndex, boolean edge, Rect bounds, Bitmap bitmap) {
        this.pieceIndex = pieceIndex;
        this.edge = edge;
        this.bounds = bounds;
        this.bitmap = bitmap;
    }

    /**
     * Cuts the image, already scaled to the frame's size, into pieceCount cells: the grid whose
     * cells come closest to square among the exact factorings of pieceCount. Pieces are in
     * row-major order; in rotating mode each gets a random rotation.
     */
    public static ArrayList<PuzzlePiece> cut(Bitmap image, Rect frame, int pieceCount, boolean rotating) {
        int rows = 1;
        double bestScore = Double.MAX_VALUE;
        for (int r = 1; r <= pieceCount; r++) {
            if (pieceCount % r == 0) {
                double score = Math.abs(Math.log(((double) frame.width() * r) / ((double) frame.height() * (pieceCount / r))));
                if (score < bestScore) {
                    bestScore = score;
                    rows = r;
                }
            }
        }
        int cols = pieceCount / rows;
        Random random = new Random();
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int left = col * frame.width() / cols;
                int top = row * frame.height() / rows;
                int right = (col + 1) * frame.width() / cols;
                int bottom = (row + 1) * frame.height() / rows;
                Bitmap cell = Bitmap.createBitmap(image, left, top, right - left, bottom - top);
                Rect home = new Rect(left, top, right, bottom);
                home.offset(frame.left, frame.top);
                boolean isEdge = row == 0 || col == 0 || row == rows - 1 || col == cols - 1;
                PuzzlePiece piece = new PuzzlePiece(row * cols + col, isEdge, home, cell);
                if (rotating) {
                    piece.setRotation(random.nextInt(4));
                }
                pieces.add(piece);
            }
        }
        return pieces;
    }

    public String getId() {
        return "piece_" + pieceIndex;
    }

    public boolean isSameAs(PuzzlePiece other) {
        return other != null && other.pieceIndex == pieceIndex;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    /**
     * The row the piece had in the strip, set by the strip's view holder.
     */
    public int getIndex() {
        return inventoryIndex;
    }

    public void setInventoryIndex(int index) {
        inventoryIndex = index;
    }

    public boolean isEdge() {
        return edge;
    }

    /**
     * The home rectangle in board coordinates.
     */
    public Rect getBounds() {
        return bounds;
    }

    /**
     * One more than the grid index, so the values of a full set sum to n(n+1)/2.
     */
    public int getValue() {
        return pieceIndex + 1;
    }

    /**
     * The cut-out as it currently looks, turned by its rotation.
     */
    public Bitmap getBitmap() {
        if (rotation == 0 || bitmap == null) {
            return bitmap;
        }
        if (rotatedBitmap == null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation * 90);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return rotatedBitmap;
    }

    public void recycle() {
        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * A piece that is picked up is no longer at home.
     */
    public void prepareForDrag() {
        placed = false;
    }

    public int getPieceWidth() {
        return bounds.width();
    }

    public int getPieceHeight() {
        return bounds.height();
    }

    /**
     * A plain rectangle has no knobs, so its reference corner is the bitmap's top-left.
     */
    public int getDrawOffsetX() {
        return 0;
    }

    public int getDrawOffsetY() {
        return 0;
    }

    /**
     * Draws the piece with its top-left at x, y, turned about its centre.
     */
    public void draw(Canvas canvas, int x, int y) {
        if (bitmap != null) {
            canvas.save();
            canvas.rotate(rotation * 90, x + getPieceWidth() / 2f, y + getPieceHeight() / 2f);
            canvas.drawBitmap(bitmap, x, y, paint);
            canvas.restore();
        }
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionX(int x) {
        positionX = x;
    }

    public void setPositionY(int y) {
        positionY = y;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int quarterTurns) {
        rotation = ((quarterTurns % 4) + 4) % 4;
        // Dropped rather than recycled: a strip row may still show the old image.
        rotatedBitmap = null;
    }

    public void rotate() {
        setRotation(rotation + 1);
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }
}
