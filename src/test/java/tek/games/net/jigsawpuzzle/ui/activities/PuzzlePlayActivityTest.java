/*
 * Drives PuzzlePlayActivity under Robolectric with native graphics. It builds each launch intent
 * from a solid blue PNG written to the app's files directory and a one-level puzzle JSON whose
 * piece count the test chooses. Helpers open the activity, advance the main looper, look up the
 * board and the piece strip, and dispatch synthetic touch events to the window's decor view, so
 * drags and pinches take the same dispatch path a finger would. Tests cover snapping and loose
 * drops, pinch zoom, scatter and sweep, the tutorial, saving and restoring a game, and the reward
 * and next-puzzle flow on completion.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.progress.GameState;
import app.progress.Puzzle;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoard;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzlePlayActivityTest {
    /**
     * The Robolectric application; it supplies the files directory for the test image and the
     * context for GameState.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadState() {
        // Runs before every test; the completion test later reads coins back through
        // GameState.getInstance.
        GameState.load(context, null);
    }

    /**
     * The id also prefixes the uuid, so "play_test" gives "play_test-uuid" (matching the
     * puzzleUUID extra) and "next_test" gives the "next_test-uuid" the last test expects;
     * coinAward 15 is the amount the coin assertion adds.
     */
    private static String puzzleJson(String id, int pieces) {
        return "{\"id\":\"" + id + "\",\"uuid\":\"" + id + "-uuid\",\"name\":\"Test\",\"bundled\":true,\"levels\":[{\"pieceCount\":" + pieces + ",\"coinAward\":15,\"starAward\":2}]}";
    }

    private Intent playIntent(int pieces) throws Exception {
        // A single flat colour, so pieces differ only in their cut shape, not in image content.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        File file = new File(context.getFilesDir(), "play_test.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // metaDataPath carries the piece count ("play_test/4"), and the same path is handed to
        // deleteStateFile, so each piece count keeps its own saved game.
        return new Intent(context, PuzzlePlayActivity.class)
                .putExtra("puzzleItem", puzzleJson("play_test", pieces))
                .putExtra("puzzleUUID", "play_test-uuid")
                .putExtra("metaDataPath", "play_test/" + pieces)
                .putExtra("puzzleImagePath", file.getPath())
                .putExtra("rotationEnabled", false)
                .putExtra("puzzleCoinAward", 15)
                .putExtra("puzzleStarAward", 2);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running posted and delayed tasks that fall
        // due within that span, such as animations and delayed UI changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActivityController<PuzzlePlayActivity> open(Intent intent) {
        // setup runs create, start, resume and visible; the short idle lets work posted during
        // layout finish before tests query views.
        ActivityController<PuzzlePlayActivity> controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    private static PuzzleBoard board(PuzzlePlayActivity activity) {
        return activity.findViewById(R.id.puzzleBoard);
    }

    private static PuzzlePieceInventory strip(PuzzlePlayActivity activity) {
        return activity.findViewById(R.id.pieceInventory);
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event in window coordinates; it is recycled after dispatch because
        // obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Pulls the strip's first piece out to the left and lets go with its cell's corner at the
     * given board point, drawing a frame on the way as the screen would.
     */
    private static PuzzlePiece dragFromStrip(PuzzlePlayActivity activity, int boardX, int boardY) {
        PuzzlePieceInventory strip = strip(activity);
        // Read before the drag, because once the piece is dropped it leaves the strip's list.
        PuzzlePiece piece = strip.getAdapter().getInventoryPieces().get(0);
        // Assumes row 0 is laid out; findViewHolderForAdapterPosition returns null otherwise and
        // this line throws.
        View row = strip.findViewHolderForAdapterPosition(0).itemView;
        int[] rowAt = new int[2];
        row.getLocationInWindow(rowAt);
        int[] boardAt = new int[2];
        board(activity).getLocationInWindow(boardAt);
        View root = activity.getWindow().getDecorView();
        float x = rowAt[0] + row.getWidth() / 2f;
        float y = rowAt[1] + row.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        // A short sideways step comes first, then a jump straight to the target, which is the
        // board point offset by the board's position in the window.
        touch(root, MotionEvent.ACTION_MOVE, x - 40, y);
        touch(root, MotionEvent.ACTION_MOVE, boardAt[0] + boardX, boardAt[1] + boardY);
        // Draws the whole window onto a throwaway bitmap of its size, so anything done while
        // drawing happens between the last move and the release.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(root, MotionEvent.ACTION_UP, boardAt[0] + boardX, boardAt[1] + boardY);
        // Gives the drop and any snap animation time to settle before callers check the piece.
        idle(500);
        return piece;
    }

    private static PuzzlePiece dropHome(PuzzlePlayActivity activity) {
        PuzzlePiece next = strip(activity).getAdapter().getInventoryPieces().get(0);
        // getBounds is the piece's home cell on the board, so releasing at left+3, top+2 puts the
        // cell corner a few pixels from home; for a home at (100, 75) the release is at (103, 77).
        Rect home = next.getBounds();
        return dragFromStrip(activity, home.left + 3, home.top + 2);
    }

    @Test
    public void pieceDroppedAtItsPlaceSnapsAndAllPlacedCompletes() throws Exception {
        PuzzlePlayActivity activity = open(playIntent(4)).get();
        // With 4 pieces, all of them start in the strip and none on the board.
        assertEquals(4, strip(activity).getAllItemsCount());

        PuzzlePiece first = dropHome(activity);
        assertTrue(first.isPlaced());
        // A jigsaw piece: its bitmap has a knob margin around the cell, transparent at the corner.
        assertEquals(first.getPieceWidth() + 2 * first.getDrawOffsetX(), first.getBitmap().getWidth());
        assertEquals(0, Color.alpha(first.getBitmap().getPixel(0, 0)));
        // positionX is the left edge of the bitmap, so the cell starts drawOffsetX further right;
        // after a snap that edge lies exactly on the home bounds.
        assertEquals(first.getBounds().left - first.getDrawOffsetX(), first.getPositionX());
        assertEquals(1, board(activity).getPlacedCount());
        assertEquals(3, strip(activity).getAllItemsCount());

        for (int i = 0; i < 3; i++) {
            dropHome(activity);
        }
        assertTrue(board(activity).isComplete());
        // The completion view appears only after a delay, hence the extra second of looper time.
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.completionView).getVisibility());
    }

    @Test
    public void pieceDroppedFarFromHomeStaysLoose() throws Exception {
        PuzzlePlayActivity activity = open(playIntent(4)).get();
        PuzzlePiece next = strip(activity).getAdapter().getInventoryPieces().get(0);
        Rect home = next.getBounds();
        // Drops on the half of the board away from home; on a 400 px board with home at left 0 and
        // width 200, farX = 400 - 200 - 5 = 195, while a home left past 200 gives farX = 5.
        int farX = home.left > board(activity).getWidth() / 2 ? 5 : board(activity).getWidth() - home.width() - 5;
        PuzzlePiece piece = dragFromStrip(activity, farX, home.top + 2);
        assertFalse(piece.isPlaced());
        assertTrue(board(activity).getPieces().contains(piece));
        // A loose piece keeps the release point: its cell's left edge, positionX plus the offset,
        // equals farX.
        assertEquals(farX, piece.getPositionX() + piece.getDrawOffsetX());
        assertEquals(3, strip(activity).getAllItemsCount());
    }

    /**
     * Two fingers on the column x, at y0 and y1.
     */
    private static void twoFingers(View root, int action, float x, float y0, float y1) {
        // Two pointers with ids 0 and 1, sharing the x column and differing only in y.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[1].x = x;
        at[0].y = y0;
        at[1].y = y1;
        long now = SystemClock.uptimeMillis();
        // Two-pointer event with no meta state or buttons, precision 1 on both axes, and device,
        // edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Two fingers down at the board's x below the tool buttons, 180 px apart; the lower one moves
     * to 240, where the pinch begins, then to span. Returns the visible area drawn after.
     */
    private static Rect pinch(PuzzlePlayActivity activity, float x, float span) {
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        board(activity).getLocationInWindow(at);
        // 60 px below the board's top edge, low enough to miss the tool buttons.
        float top = at[1] + 60;
        touch(root, MotionEvent.ACTION_DOWN, at[0] + x, top);
        // ACTION_POINTER_2_DOWN puts the second finger (index 1) down 180 px below the first.
        twoFingers(root, MotionEvent.ACTION_POINTER_2_DOWN, at[0] + x, top, top + 180);
        twoFingers(root, MotionEvent.ACTION_MOVE, at[0] + x, top, top + 240);
        // With span 360 the spread grows from 240 to 360, 1.5 times the spread where the pinch
        // began; with span 240 it does not change.
        twoFingers(root, MotionEvent.ACTION_MOVE, at[0] + x, top, top + span);
        // Draws a frame before reading getArea, so the returned area is the one in effect after
        // drawing.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return ((ZoomableLayout) activity.findViewById(R.id.zoomableLayout)).getArea();
    }

    @Test
    public void aSecondPinchElsewhereLeavesTheZoomWhereItWas() throws Exception {
        PuzzlePlayActivity activity = open(playIntent(4)).get();
        View root = activity.getWindow().getDecorView();
        Rect zoomed = pinch(activity, 20, 360);
        // Ends the first gesture by lifting the second finger and then the first.
        twoFingers(root, MotionEvent.ACTION_POINTER_2_UP, 0, 0, 0);
        touch(root, MotionEvent.ACTION_UP, 0, 0);
        // A visible area narrower than the board means the first pinch zoomed in.
        assertTrue(zoomed.width() < board(activity).getWidth());

        // The second pinch, at the far side of the board, ends at the same 240 px spread it began
        // with; the area must equal the first, so a new pinch starts from the current zoom and its
        // different focus does not move it.
        assertEquals(zoomed, pinch(activity, board(activity).getWidth() - 20, 240));
    }

    @Test
    public void scatterLaysStripPiecesOnBoardAndSweepTakesThemBack() throws Exception {
        PuzzlePlayActivity activity = open(playIntent(4)).get();
        // SCATTER moves every strip piece onto the board; SWEEP below returns all of them.
        activity.onMenuAction(MenuAction.SCATTER);
        assertEquals(0, strip(activity).getAllItemsCount());
        assertEquals(4, board(activity).getPieces().size());

        activity.onMenuAction(MenuAction.SWEEP);
        assertEquals(4, strip(activity).getAllItemsCount());
        assertEquals(0, board(activity).getPieces().size());
    }

    @Test
    public void tutorialGoesBackFromALaterStep() throws Exception {
        PuzzlePlayActivity activity = open(playIntent(4)).get();
        activity.onMenuAction(MenuAction.TUTORIAL);
        View previous = activity.findViewById(R.id.btnPreviousStep);
        // On the first step the previous button is hidden; it appears only after stepping forward.
        assertEquals(View.GONE, previous.getVisibility());
        activity.findViewById(R.id.btnNextStep).performClick();
        idle(500);
        assertEquals(View.VISIBLE, previous.getVisibility());
        previous.performClick();
        idle(500);
        // Going back from step 2 lands on step 1 of the 6 tutorial steps.
        assertEquals("1 of 6", ((TextView) activity.findViewById(R.id.txtTutorialStep)).getText().toString());
    }

    /**
     * The shape of every piece, by grid index.
     */
    private static Bitmap[] shapes(PuzzlePlayActivity activity) {
        // Board and strip together hold every piece once, so pieceIndex fills the array from 0 to
        // n-1; a gap or a repeated index would leave a null or overwrite an entry.
        ArrayList<PuzzlePiece> pieces = new ArrayList<>(board(activity).getPieces());
        pieces.addAll(strip(activity).getAdapter().getInventoryPieces());
        Bitmap[] shapes = new Bitmap[pieces.size()];
        for (PuzzlePiece piece : pieces) {
            // extractAlpha keeps only the alpha mask, so comparing masks checks the cut shape and
            // ignores colour.
            shapes[piece.getPieceIndex()] = piece.getBitmap().extractAlpha();
        }
        return shapes;
    }

    @Test
    public void leftGameComesBackWithPiecesPlacedAndTheSameShapes() throws Exception {
        // The same intent opens both runs, so they share the image path and the "play_test/12"
        // save path.
        Intent intent = playIntent(12);
        ActivityController<PuzzlePlayActivity> first = open(intent);
        dropHome(first.get());
        Bitmap[] cut = shapes(first.get());
        // Takes the first activity through pause, stop and destroy, so whatever it saves on the
        // way out is there for the second instance.
        first.pause().stop().destroy();

        PuzzlePlayActivity again = open(intent).get();
        assertEquals(1, board(again).getPlacedCount());
        assertEquals(11, strip(again).getAllItemsCount());
        Bitmap[] restored = shapes(again);
        for (int i = 0; i < cut.length; i++) {
            // sameAs compares the masks pixel by pixel; every restored piece must be cut exactly
            // as before.
            assertTrue(cut[i].sameAs(restored[i]));
        }
    }

    @Test
    public void restoreWithWrongCountsStartsFresh() throws Exception {
        Intent intent = playIntent(4);
        ActivityController<PuzzlePlayActivity> first = open(intent);
        dropHome(first.get());
        first.pause().stop().destroy();
        // Deletes the inventory's saved state for this puzzle and path, so the remaining saved
        // data no longer accounts for all 4 pieces; the reopened game must drop it and start over.
        PuzzlePieceInventory.deleteStateFile(context, "play_test", false, "play_test/4");

        PuzzlePlayActivity again = open(intent).get();
        assertEquals(0, board(again).getPieces().size());
        assertEquals(4, strip(again).getAllItemsCount());
    }

    @Test
    public void completionAddsCoinsAndRecordAndNextPuzzleOpensTransientPlay() throws Exception {
        // Coins before playing; one completion is expected to add the level's coinAward of 15.
        int coins = GameState.getInstance(context).getCoins();
        PuzzlePlayActivity activity = open(playIntent(1)).get();
        idle(3000);
        dropHome(activity);
        // Lets completion, the coin award and the record run their delayed steps.
        idle(2000);

        assertEquals(coins + 15, GameState.getInstance(context).getCoins());
        // A new Puzzle built from the same JSON still reports the completion, so the record is
        // read from stored progress and not from the activity's own object.
        Puzzle played = Puzzle.fromJson(new JSONObject(puzzleJson("play_test", 1)));
        assertEquals(1, played.getCompletedRecords(false).size());

        NextPuzzleToPlayView bar = activity.findViewById(R.id.nextPuzzleView);
        // Requests a 6-piece puzzle from the next-puzzle bar; the level dialog that opens starts
        // play at the first level when its first button is clicked.
        bar.onPuzzleRequested(Puzzle.fromJson(new JSONObject(puzzleJson("next_test", 6))));
        LinearLayout levels = ShadowDialog.getLatestDialog().findViewById(R.id.pnlLevelButtons);
        levels.getChildAt(0).performClick();
        idle(500);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransientPuzzlePlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("next_test-uuid", started.getStringExtra("puzzleUUID"));
    }
}
