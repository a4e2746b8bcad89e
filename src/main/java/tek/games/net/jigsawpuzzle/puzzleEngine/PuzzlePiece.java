/*
 * Pieces are made only by cut, which picks the grid, draws every side's knob or hole from one
 * seeded Random, and paints each cell's part of the image through outline into its own bitmap. The
 * board moves a piece through its position and turns it through its rotation. draw turns the
 * canvas about the bitmap's centre, while getBitmap builds a turned copy and keeps it until
 * setRotation drops it. recycle frees both bitmaps, after which draw paints nothing and getBitmap
 * returns null.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Random;

/**
 * One jigsaw piece of the puzzle image. Its home is its cell of the grid in board coordinates;
 * its bitmap is the cell plus a knob margin on every side, cut out along its outline. Its position
 * is the bitmap's top-left corner where it lies on the board, and its rotation counts quarter
 * turns clockwise.
 */
public class PuzzlePiece {
    /**
     * A knob on a side from (0, 0) to (1, 0), as a start point and four cubic segments, in units
     * of the knob size with y outwards; it is symmetric about x = 0.5 and 0.25 high.
     */
    private static final float[] KNOB = {0.34f, 0f,
            0.42f, 0f, 0.45f, 0.04f, 0.42f, 0.09f,
            0.36f, 0.16f, 0.38f, 0.25f, 0.5f, 0.25f,
            0.62f, 0.25f, 0.64f, 0.16f, 0.58f, 0.09f,
            0.55f, 0.04f, 0.58f, 0f, 0.66f, 0f};

    private final int pieceIndex;
    private final boolean edge;
    private final Rect bounds;
    private final int margin;
    /**
     * The cut-out with no rotation; draw always paints this one.
     */
    private Bitmap bitmap;
    /**
     * Cache for getBitmap, valid only for the current rotation.
     */
    private Bitmap rotatedBitmap;
    private int rotation = 0;
    private int positionX, positionY;
    /**
     * Stays -1 until setInventoryIndex is called.
     */
    private int inventoryIndex = -1;
    private boolean placed = false;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PuzzlePiece(int pieceIndex, boolean edge, Rect bounds, int margin, Bitmap bitmap) {
        this.pieceIndex = pieceIndex;
        this.edge = edge;
        this.bounds = bounds;
        this.margin = margin;
        this.bitmap = bitmap;
    }

    /**
     * Cuts the image, already scaled to the frame's size, into pieceCount pieces on the grid whose
     * cells come closest to square among the exact factorings of pieceCount. Each side inside the
     * picture is a knob on one piece and the matching hole on the other, chosen at random; the
     * same seed gives the same shapes. Pieces are in row-major order; in rotating mode each gets a
     * random rotation.
     */
    public static ArrayList<PuzzlePiece> cut(Bitmap image, Rect frame, int pieceCount, boolean rotating, long seed) {
        int rows = 1;
        double bestScore = Double.MAX_VALUE;
        for (int r = 1; r <= pieceCount; r++) {
            if (pieceCount % r == 0) {
                // The ratio is cell width over cell height, and the log scores 2:1 and 1:2 alike:
                // an 800 x 600 frame with 12 pieces gets 3 rows of 4, cells 200 x 200, score 0.
                // The strict < keeps the fewest rows on a tie, and a prime count always gives a
                // single row or a single column.
                double score = Math.abs(Math.log(((double) frame.width() * r) / ((double) frame.height() * (pieceCount / r))));
                if (score < bestScore) {
                    bestScore = score;
                    rows = r;
                }
            }
        }
        int cols = pieceCount / rows;
        // The sides take the first values from random and the rotations the later ones, so
        // rotating mode never changes the shapes a seed gives.
        Random random = new Random(seed);
        // Side types: 1 a knob, -1 a hole, 0 straight; across[r][c] is the side under row r,
        // down[r][c] the side right of column c, as seen from the piece above or left of it.
        int[][] across = new int[rows][cols];
        int[][] down = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The last row and the last column get 0 because their outer sides lie on the
                // frame's edge.
                across[row][col] = row < rows - 1 ? (random.nextBoolean() ? 1 : -1) : 0;
                down[row][col] = col < cols - 1 ? (random.nextBoolean() ? 1 : -1) : 0;
            }
        }
        // A quarter of the smallest cell side, so the knobs of all pieces match.
        int margin = Math.min(frame.width() / cols, frame.height() / rows) / 4;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Integer scaling makes neighbouring cells share edges and ends the last cell at
                // the frame's size: 1000 over 3 columns gives edges 0, 333, 666 and 1000.
                int left = col * frame.width() / cols;
                int top = row * frame.height() / rows;
                int right = (col + 1) * frame.width() / cols;
                int bottom = (row + 1) * frame.height() / rows;
                // The order is top, right, bottom, left; a shared side is negated for the second
                // piece, so a knob (1) on one piece's bottom is a hole (-1) in the top of the
                // piece below.
                int[] sides = {row > 0 ? -across[row - 1][col] : 0, down[row][col], across[row][col], col > 0 ? -down[row][col - 1] : 0};
                Bitmap cell = Bitmap.createBitmap(right - left + 2 * margin, bottom - top + 2 * margin, Bitmap.Config.ARGB_8888);
                Matrix matrix = new Matrix();
                // Moves the image so the cell's top-left lands margin in from the bitmap's corner;
                // the shader is shared, so each piece's matrix is set just before its own
                // drawPath.
                matrix.setTranslate(margin - left, margin - top);
                shader.setLocalMatrix(matrix);
                new Canvas(cell).drawPath(outline(sides, right - left, bottom - top, margin), paint);
                Rect home = new Rect(left, top, right, bottom);
                // The cell was worked out in image coordinates; home is moved into board
                // coordinates by the frame's offset.
                home.offset(frame.left, frame.top);
                // Any piece on the outer ring counts as an edge, corners included.
                boolean isEdge = row == 0 || col == 0 || row == rows - 1 || col == cols - 1;
                PuzzlePiece piece = new PuzzlePiece(row * cols + col, isEdge, home, margin, cell);
                if (rotating) {
                    piece.setRotation(random.nextInt(4));
                }
                pieces.add(piece);
            }
        }
        return pieces;
    }

    /**
     * The outline of a width x height cell placed margin in from the top-left, going clockwise
     * from its top-left corner over its top, right, bottom and left sides (types as in cut). KNOB's
     * unit is four margins, so a knob reaches one margin out of the cell.
     */
    private static Path outline(int[] sides, int width, int height, int margin) {
        // The cell's corners in clockwise order; side k runs from corner k to corner k + 1,
        // wrapping back to the first.
        float[] corners = {margin, margin, margin + width, margin, margin + width, margin + height, margin, margin + height};
        Path path = new Path();
        path.moveTo(margin, margin);
        float[] points = new float[KNOB.length];
        for (int side = 0; side < 4; side++) {
            float startX = corners[side * 2], startY = corners[side * 2 + 1];
            float endX = corners[(side * 2 + 2) % 8], endY = corners[(side * 2 + 3) % 8];
            float length = Math.abs(endX - startX) + Math.abs(endY - startY);
            // Unit direction of the side; its normal (dirY, -dirX) points out of the cell, for
            // example (0, -1), upward, on the top side.
            float dirX = (endX - startX) / length, dirY = (endY - startY) / length;
            if (sides[side] != 0) {
                // Along the side from its middle, and out along the normal (dirY, -dirX).
                for (int i = 0; i < KNOB.length; i += 2) {
                    // KNOB's x of 0.5 lands at the middle of the side, and its 0.34 to 0.66 span
                    // covers 1.28 margins.
                    float along = length / 2 + (KNOB[i] - 0.5f) * 4 * margin;
                    // A height of 0.25 times four margins reaches exactly one margin out, and a
                    // side type of -1 turns it inward as a hole.
                    float out = KNOB[i + 1] * 4 * margin * sides[side];
                    points[i] = startX + dirX * along + dirY * out;
                    points[i + 1] = startY + dirY * along - dirX * out;
                }
                path.lineTo(points[0], points[1]);
                // The points after the start come in triples of control, control and end, which
                // gives four cubics.
                for (int i = 2; i < KNOB.length; i += 6) {
                    path.cubicTo(points[i], points[i + 1], points[i + 2], points[i + 3], points[i + 4], points[i + 5]);
                }
            }
            // A straight side goes corner to corner; a knobbed one continues from the knob's end
            // to the corner.
            path.lineTo(endX, endY);
        }
        path.close();
        return path;
    }

    public String getId() {
        return "piece_" + pieceIndex;
    }

    public boolean isSameAs(PuzzlePiece other) {
        // Only the grid index is compared, so pieces from two cuts with the same index count as
        // the same.
        return other != null && other.pieceIndex == pieceIndex;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    /**
     * The row the piece had in the strip, set by the strip's view holder.
     */
    public int getInventoryIndex() {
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
            // A quarter turn swaps width and height, and createBitmap's filter flag smooths the
            // turned copy.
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
     * The knob margin between the bitmap's top-left and the cell's top-left.
     */
    public int getDrawOffsetX() {
        return margin;
    }

    public int getDrawOffsetY() {
        return margin;
    }

    /**
     * Draws the piece with its bitmap's top-left at x, y, turned about its cell's centre.
     */
    public void draw(Canvas canvas, int x, int y) {
        if (bitmap != null) {
            canvas.save();
            // The margin is the same on every side, so this pivot is the bitmap's centre and the
            // turned piece still covers its own cell area.
            canvas.rotate(rotation * 90, x + margin + getPieceWidth() / 2f, y + margin + getPieceHeight() / 2f);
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
        // Brings any int into 0..3; for example -1 becomes ((-1 % 4) + 4) % 4 = 3.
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
