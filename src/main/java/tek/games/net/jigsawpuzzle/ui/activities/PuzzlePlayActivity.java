/*
 * Loads the image named by the intent and scales it into the board once the board has a size. It
 * then cuts the image with a seed and either restores the saved strip and board or puts every
 * piece into the strip. The board, strip, drag container and zoom layout call back here. A drop
 * nobody takes goes back, each placement updates the pieces-left label and finishes the game when
 * all are placed, and zoom changes update the drag layer, the strip's filter and the preview box.
 * secondsPlayed grows only between onResume and onPause. saveGame writes the board file that
 * findCutSeed and restoreGame read back, at a path built from gameId, the rotation flag and
 * saveKey.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;

import app.progress.GameState;
import app.progress.Puzzle;
import app.sound.SoundManager;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.PuzzlePieceJson;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoard;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.activities.base.FullScreenActivityBase;
import tek.games.net.jigsawpuzzle.ui.activities.menu.HomeMenuFragment;
import tek.games.net.jigsawpuzzle.ui.activities.menu.OptionsMenuFragment;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.DragTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.PieceInventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.PieceInventoryViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BoardBackgroundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.GhostAlphaDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageSizeSelectorDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MusicAndSoundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PanLockConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuHost;

/**
 * The play screen. It cuts the puzzle image into the level's pieces, fills the strip and joins the
 * board, the strip, the zoom, the overlays and the in-game menus. Leaving saves the strip and the
 * board for this puzzle, level and mode; completion shows the rewards and the next puzzles.
 */
public class PuzzlePlayActivity extends FullScreenActivityBase implements MenuHost,
        DragTouchListener.DragCallbacks, PieceInventoryAdapter.InventoryListener,
        PuzzlePieceInventory.OnItemDragEndListener, ZoomableLayout.OnScaleChangedListener,
        PuzzleBoard.BoardListener {

    /**
     * Used only when the intent's puzzle JSON fails to parse or the puzzle has no levels.
     */
    private static final int DEFAULT_PIECE_COUNT = 12;

    private DragContainer dragContainer;
    private ZoomableLayout zoomableLayout;
    private PuzzleBoard board;
    private PuzzlePieceInventory inventory;
    private PuzzlePreviewWindow previewWindow;
    private PuzzleTutorialView tutorialView;
    private PuzzleCompletionView completionView;
    private NextPuzzleToPlayView nextPuzzleView;
    private TextView piecesLeftLabel;
    private HomeMenuFragment homeMenu;
    private OptionsMenuFragment optionsMenu;
    private PanLockConfirmationDialog panLockDialog;

    private Puzzle puzzle;
    /**
     * saveKey is the intent's "metaDataPath" when non-empty and otherwise the piece count as text.
     * With no metadata and 12 pieces it is "12", so each level of a puzzle saves separately.
     */
    private String gameId, imagePath, saveKey;
    private boolean rotationEnabled;
    private int coinAward, starAward, pieceCount;

    private ArrayList<PuzzlePiece> allPieces;
    private Bitmap puzzleImage;
    /**
     * previewOn and ghostOn mirror the menu toggles. completed blocks a second completion and any
     * save after the win. panLockAsked limits the pan-lock question to once per screen instance.
     */
    private boolean ghostOn = false, previewOn = false, completed = false, panLockAsked = false;
    /**
     * resumedAt is 0 while paused, which tells getSecondsPlayed not to add running time. cutSeed
     * is kept so saveGame can store it with the board.
     */
    private long secondsPlayed = 0, resumedAt = 0, cutSeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_play);

        Intent intent = getIntent();
        try {
            // When this fails, puzzle stays null and the game id comes from the "puzzleUUID" extra
            // instead. Name, levels and the next-puzzle filter then fall back accordingly.
            puzzle = Puzzle.fromJson(new JSONObject(intent.getStringExtra("puzzleItem")));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        gameId = puzzle != null ? puzzle.getId() : intent.getStringExtra("puzzleUUID");
        imagePath = intent.getStringExtra("puzzleImagePath");
        rotationEnabled = intent.getBooleanExtra("rotationEnabled", false);
        coinAward = intent.getIntExtra("puzzleCoinAward", 0);
        starAward = intent.getIntExtra("puzzleStarAward", 0);
        pieceCount = findPieceCount();
        String metaDataPath = intent.getStringExtra("metaDataPath");
        // Must be computed after pieceCount, because without metadata the key is built from it.
        saveKey = metaDataPath != null && metaDataPath.length() > 0 ? metaDataPath : String.valueOf(pieceCount);

        dragContainer = findViewById(R.id.dragContainer);
        zoomableLayout = findViewById(R.id.zoomableLayout);
        board = findViewById(R.id.puzzleBoard);
        inventory = findViewById(R.id.pieceInventory);
        previewWindow = findViewById(R.id.previewWindow);
        tutorialView = findViewById(R.id.tutorialView);
        completionView = findViewById(R.id.completionView);
        nextPuzzleView = findViewById(R.id.nextPuzzleView);
        piecesLeftLabel = findViewById(R.id.txtPiecesLeft);

        // The strip is initialised before the board exists, and it is given gameId and saveKey so
        // it can save and restore its own state file for this puzzle and level.
        inventory.init(dragContainer, gameId, gameId, saveKey, rotationEnabled, this);
        inventory.setOnItemDragEndWithNoOwnerListener(this);
        inventory.setOnTouchListener(new DragTouchListener(this, DragTouchListener.DragDirection.LEFT, this));
        zoomableLayout.setOnScaleChangedListener(this);
        zoomableLayout.setPanLockState(ConfigStore.getInstance(this).getBoolean("isBoardPanLocked", false));

        FragmentManager fragments = getSupportFragmentManager();
        // On a recreated screen the FragmentManager has already restored both menus, so they are
        // looked up by container id instead of being added again.
        if (savedInstanceState == null) {
            homeMenu = HomeMenuFragment.newInstance(false);
            optionsMenu = OptionsMenuFragment.newInstance(true);
            fragments.beginTransaction().add(R.id.homeMenuHolder, homeMenu).add(R.id.optionsMenuHolder, optionsMenu).commit();
        } else {
            homeMenu = (HomeMenuFragment) fragments.findFragmentById(R.id.homeMenuHolder);
            optionsMenu = (OptionsMenuFragment) fragments.findFragmentById(R.id.optionsMenuHolder);
        }
        findViewById(R.id.btnHomeMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeMenu.showMenu(v);
            }
        });
        findViewById(R.id.btnOptionsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.showMenu(v);
            }
        });
        findViewById(R.id.btnEdgeFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inventory.setZoomFilter(!inventory.isZoomFiltering(), true);
            }
        });

        // The pieces are cut to the board's size, known once it is laid out.
        board.post(new Runnable() {
            @Override
            public void run() {
                startGame();
            }
        });
    }

    /**
     * The level whose awards the intent carries; the first level when none matches.
     */
    private int findPieceCount() {
        // The level is matched by its coin and star awards. For example, with levels of 12 pieces
        // (10 coins, 1 star) and 48 pieces (30 coins, 2 stars), an intent with 30 and 2 gives 48,
        // while one with 5 and 1 falls back to the first level's 12.
        if (puzzle != null && !puzzle.getLevels().isEmpty()) {
            for (Puzzle.Level level : puzzle.getLevels()) {
                if (level.getCoinAward() == coinAward && level.getStarAward() == starAward) {
                    return level.getPieceCount();
                }
            }
            return puzzle.getLevels().get(0).getPieceCount();
        }
        return DEFAULT_PIECE_COUNT;
    }

    private Bitmap loadBitmap(String path, int width, int height) {
        try {
            // Only the first entry of the returned sizes is used, as the sample size for decoding.
            // Any failure here is logged and reported as null.
            int[] sizes = AppUtils.calculateSampleSize(this, path, width, height);
            return AppUtils.decodeBitmap(this, path, sizes[0], Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Scales the image to fit the board, cuts it, and restores the saved game or starts afresh.
     */
    private void startGame() {
        Bitmap source = imagePath != null ? loadBitmap(imagePath, board.getWidth(), board.getHeight()) : null;
        // With no image, or a board that still has zero size, the screen closes. allPieces then
        // stays null, which the menu and save guards rely on.
        if (source == null || board.getWidth() == 0 || board.getHeight() == 0) {
            AppUtils.logDebug("PuzzlePlayActivity", "no image to play: " + imagePath);
            finish();
            return;
        }
        // The smaller ratio fits the whole image inside the board. For example, a 2000×1000 image
        // on a 1000×800 board gives min(0.5, 0.8) = 0.5, so the image becomes 1000×500.
        float scale = Math.min((float) board.getWidth() / source.getWidth(), (float) board.getHeight() / source.getHeight());
        int width = Math.round(source.getWidth() * scale);
        int height = Math.round(source.getHeight() * scale);
        puzzleImage = Bitmap.createScaledBitmap(source, width, height, true);
        Rect frame = new Rect(0, 0, width, height);
        // The frame is centred on the board. In the example, the offset is ((1000-1000)/2,
        // (800-500)/2) = (0, 150).
        frame.offset((board.getWidth() - width) / 2, (board.getHeight() - height) / 2);
        cutSeed = findCutSeed();
        // The same seed, frame and count reproduce the same cut, which is what lets a saved board
        // be matched back to the pieces.
        allPieces = PuzzlePiece.cut(puzzleImage, frame, pieceCount, rotationEnabled, cutSeed);
        board.init(dragContainer, frame, puzzleImage, allPieces.size(), rotationEnabled, this);
        // restoreGame may have filled the strip partly before failing its check, so startFresh
        // deletes both save files and refills the strip from every piece.
        if (!restoreGame()) {
            startFresh();
        }
        previewWindow.setFrameAndListener(frame, new PuzzlePreviewWindow.PreviewCloseListener() {
            @Override
            public void onClose() {
                closePreview();
            }
        });
        tutorialView.setPuzzleAreaFrame(frame);
        String backgroundPath = ConfigStore.getInstance(this).getString("board_background_image_path", "assets/backgrounds/board_background_1.jpg");
        // The strip background is derived by replacing "board_background" in the path with
        // "inventory_background", so board and strip images must follow that naming.
        applyBackground(backgroundPath, backgroundPath.replace("board_background", "inventory_background"));
        updatePiecesLeft();
    }

    private String getBoardSavePath() {
        // Slashes and dots in gameId and saveKey become underscores so each stays one directory
        // level. For example, "a/b.c" becomes "a_b_c". Rotating and non-rotating games of the same
        // puzzle and level save apart.
        return AppUtils.getPuzzleRootDir(this) + "/" + gameId.replace("/", "_").replace(".", "_") + "/"
                + (rotationEnabled ? "rotating" : "noneRotating") + "/" + saveKey.replace("/", "_").replace(".", "_") + "/puzzleBoard.tmp";
    }

    /**
     * The seed the saved game was cut with, so that it comes back with the same shapes; a new
     * one when there is no save or the save is older than the seed.
     */
    private long findCutSeed() {
        // A fresh random seed is drawn first and is kept whenever the file is missing, unreadable
        // or has no "cutSeed".
        long seed = new Random().nextLong();
        try {
            String saved = AppUtils.readFile(getBoardSavePath());
            if (saved != null) {
                seed = new JSONObject(saved).optLong("cutSeed", seed);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return seed;
    }

    /**
     * Restores strip and board; true only when together they hold every piece exactly once, as
     * counted by piece count and value sum.
     */
    private boolean restoreGame() {
        try {
            String saved = AppUtils.readFile(getBoardSavePath());
            if (saved == null) {
                return false;
            }
            JSONObject boardState = new JSONObject(saved);
            ArrayList<PuzzlePiece> onBoard = PuzzlePieceJson.parsePieces(this, boardState.getJSONArray("pieceList"), allPieces, null);
            int[] inStrip = inventory.restoreSavedState(allPieces, this);
            // inStrip holds the strip's piece count at index 0 and the sum of its piece values at
            // index 1. The board's values are added to that sum below.
            int count = onBoard.size() + inStrip[0];
            int sum = inStrip[1];
            for (PuzzlePiece piece : onBoard) {
                sum += piece.getValue();
            }
            // With 12 pieces the check needs a count of 12 and a value sum of 12×13/2 = 78. A
            // piece missing from both places, or saved in both, fails it and the game starts
            // fresh.
            if (count != allPieces.size() || sum != allPieces.size() * (allPieces.size() + 1) / 2) {
                return false;
            }
            board.restorePieces(onBoard);
            // A file with pieces but no "seconds" throws here after the board has been restored;
            // the exception is caught and false is returned.
            secondsPlayed = boardState.getLong("seconds");
            return true;
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
    }

    private void startFresh() {
        // Both the strip's and the board's save files are removed first, so a later restore cannot
        // mix an old file with the new game.
        PuzzlePieceInventory.deleteStateFile(this, gameId, rotationEnabled, saveKey);
        AppUtils.deleteFile(getBoardSavePath());
        for (PuzzlePiece piece : allPieces) {
            piece.setPlaced(false);
        }
        secondsPlayed = 0;
        // The strip gets its own copy of the list, so its changes do not alter allPieces, which
        // the count checks and completion use.
        inventory.setPieceList(new ArrayList<>(allPieces), this);
    }

    private void saveGame() {
        // Nothing is saved before startGame has cut pieces, and nothing after a win, because
        // onPuzzleCompleted has already cleared the game from GameState.
        if (allPieces == null || completed) {
            return;
        }
        // The strip writes its own state file. The board's file holds only the time, the seed and
        // the board's pieces.
        inventory.saveCurrentState();
        try {
            JSONObject boardState = new JSONObject();
            boardState.put("seconds", secondsPlayed);
            boardState.put("cutSeed", cutSeed);
            boardState.put("pieceList", PuzzlePieceJson.serializePieces(board.getPieces()));
            AppUtils.writeFile(getBoardSavePath(), boardState.toString());
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void applyBackground(String boardPath, String inventoryPath) {
        Bitmap background = loadBitmap(boardPath, board.getWidth(), board.getHeight());
        if (background != null) {
            board.setBackground(new BitmapDrawable(getResources(), background));
        }
        inventory.setInventoryBackgroundImage(inventoryPath);
    }

    private void updatePiecesLeft() {
        if (allPieces != null) {
            // The label counts every piece not placed on the board, whether it is still in the
            // strip or lying loose on the board.
            piecesLeftLabel.setText(String.valueOf(allPieces.size() - board.getPlacedCount()));
        }
    }

    private long getSecondsPlayed() {
        // Adds the whole seconds since the last resume. For example, 100 saved seconds plus 30 500
        // ms since onResume gives 100 + 30 = 130.
        return secondsPlayed + (resumedAt > 0 ? (SystemClock.elapsedRealtime() - resumedAt) / 1000 : 0);
    }

    private void onPuzzleCompleted() {
        completed = true;
        // The time is read before anything else changes, so it includes the play up to the final
        // placement.
        long seconds = getSecondsPlayed();
        GameState.getInstance(this).clearGame(gameId);
        previewWindow.hidePreview();
        tutorialView.hideAll();
        completionView.showAfterDelay(500, true, gameId, puzzle != null ? puzzle.getName() : "", imagePath, puzzleImage,
                coinAward, starAward, seconds, allPieces.size(), rotationEnabled);
        ArrayList<Puzzle> next = GameState.getInstance(this).getPuzzles("OTHER_PUZZLES_UUID", 10);
        // The list is walked backwards so that removing the current puzzle does not shift entries
        // that have not been checked yet.
        for (int i = next.size() - 1; i >= 0; i--) {
            if (next.get(i).getId().equals(gameId)) {
                next.remove(i);
            }
        }
        nextPuzzleView.showNextPuzzles(1500, next, rotationEnabled, -1);
    }

    private void showPreview() {
        // The stored size is divided by 200, so a saved value of 100 gives a preview scale of 0.5.
        // The dialog's changes use the same division.
        float desiredScale = ImageSizeSelectorDialog.loadSavedScale(this) / 200f;
        previewWindow.setPreview(puzzleImage, 1f, desiredScale, puzzleImage.getWidth(), puzzleImage.getHeight());
        previewWindow.showPreview();
        previewWindow.setZoomBoundingBox(zoomableLayout.getArea());
        new ImageSizeSelectorDialog(this, 3000, false, new ImageSizeSelectorDialog.ScaleListener() {
            @Override
            public void onScaleChanged(int scale) {
                // Values of 0 or below from the dialog leave the preview scale unchanged.
                if (scale > 0) {
                    previewWindow.updateScale(1f, scale / 200f);
                }
            }
        }).show();
    }

    private void closePreview() {
        previewOn = false;
        previewWindow.hidePreview();
        optionsMenu.resetPreviewImage();
    }

    private void applyMagicZoom() {
        boolean on = ConfigStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        // The filter area applies only while the option is on and the board is zoomed in beyond 1.
        // Otherwise it is null.
        Rect area = on && dragContainer.getScaleFactor() > 1f ? zoomableLayout.getArea() : null;
        // A null area is passed only when a filter is already set, so an unzoomed board with no
        // filter makes no call to the strip.
        if (area != null || inventory.hasBoundingBoxFilter()) {
            inventory.setBoundingBoxInventoryFilter(area);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the start of the running time that getSecondsPlayed adds and onPause folds into
        // secondsPlayed.
        resumedAt = SystemClock.elapsedRealtime();
        dragContainer.setActivityWatcher(new DragContainer.ActivityWatcher() {
            @Override
            public void onDragStatus(String msg, boolean isOn, int value) {
                AppUtils.logDebug("PuzzlePlayActivity", msg + " " + value);
            }
        });
        SoundManager.getInstance(this).setMusicWanted(true);
    }

    @Override
    protected void onPause() {
        // The drag is released before saving, so the saved state is written with no drag in
        // progress.
        dragContainer.releaseDrag();
        // Time is folded in and resumedAt cleared before the save. Without clearing it, a later
        // getSecondsPlayed would count the same span twice.
        secondsPlayed = getSecondsPlayed();
        resumedAt = 0;
        saveGame();
        SoundManager.getInstance(this).setMusicWanted(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending next-puzzle work is cancelled before the strip and preview are disposed.
        nextPuzzleView.cancelPending();
        inventory.dispose();
        previewWindow.clearImage();
        super.onDestroy();
    }

    //region MenuHost
    @Override
    public void onMenuAction(MenuAction action) {
        // Menu actions are ignored until startGame has cut the pieces.
        if (allPieces == null) {
            return;
        }
        switch (action) {
            case GHOST_IMAGE:
                ghostOn = !ghostOn;
                // Turning the ghost off sets alpha 0. Turning it on applies the stored alpha and
                // opens the slider dialog.
                board.setGhostAlpha(ghostOn ? GhostAlphaDialog.getAlphaValue(this) : 0);
                if (ghostOn) {
                    new GhostAlphaDialog(this, 3000, false, new GhostAlphaDialog.AlphaChangeListener() {
                        @Override
                        public void onAlphaChanged(int alpha) {
                            // Changes arriving after the ghost was switched off, or negative
                            // values, are ignored, so the dialog cannot bring back a hidden ghost.
                            if (alpha >= 0 && ghostOn) {
                                board.setGhostAlpha(alpha);
                            }
                        }
                    }).show();
                }
                break;
            case PREVIEW_IMAGE:
                previewOn = !previewOn;
                if (previewOn) {
                    showPreview();
                } else {
                    previewWindow.hidePreview();
                }
                break;
            case MAGIC_ZOOM:
                applyMagicZoom();
                break;
            case SCATTER:
                // Scatter moves the pieces the strip currently shows onto the board. Sweep below
                // does the reverse for pieces lying loose on the board.
                board.scatterPieces(inventory.takeVisibleItems());
                break;
            case SWEEP:
                inventory.importPieces(board.takeLoosePieces());
                break;
            case BACKGROUND_IMAGE:
                new BoardBackgroundDialog(this, false, new BoardBackgroundDialog.BackgroundSelectedListener() {
                    @Override
                    public void onBackgroundSelected(BackgroundOption option) {
                        if (option != null) {
                            applyBackground(option.getPath(), option.getInventoryPath());
                        }
                    }
                }).show();
                break;
            case TUTORIAL:
                tutorialView.startTutorial(true, rotationEnabled, true, new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
                break;
            case MUSIC_SOUND:
                new MusicAndSoundDialog(this, false, true, new MusicAndSoundDialog.MusicSoundListener() {
                    @Override
                    public void onMusicSelected(String value) {
                    }

                    @Override
                    public void onMusicToggled() {
                    }
                }).show();
                break;
            case RATE:
                homeMenu.openRateDialog(true);
                break;
            case HOME:
                homeMenu.goHome();
                break;
            case EXIT:
                homeMenu.showExitDialog(false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void showRewardNotice(String text, ValueCallback callback) {
        showToastText(text, 4000);
        if (callback != null) {
            // The callback is answered with true right after the toast is queued; nothing waits
            // for the player.
            callback.onResult(true);
        }
    }

    @Override
    public void showMessage(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PuzzlePlayActivity.this, text, duration).show();
            }
        });
    }
    //endregion

    public void showToastText(final String text, final long durationMs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only durations of 5000 ms or more get a long toast. showRewardNotice's 4000 ms
                // gives a short one.
                Toast.makeText(PuzzlePlayActivity.this, text, durationMs >= 5000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToastResource(int resId, long durationMs) {
        showToastText(getString(resId), durationMs);
    }

    //region DragTouchListener.DragCallbacks
    @Override
    public PieceInventoryViewHolder findDragTarget(MotionEvent event) {
        return inventory.getPieceViewHolderAt(event.getX(), event.getY());
    }

    @Override
    public void onDragReleased(PieceInventoryViewHolder holder) {
        // A piece picked from the strip starts its drag from the holder's own view.
        holder.startDrag(holder.itemView);
    }

    @Override
    public RectF getDragBounds() {
        int[] location = new int[2];
        board.getLocationOnScreen(location);
        // The drag bounds are the board's rectangle in screen coordinates.
        return new RectF(location[0], location[1], location[0] + board.getWidth(), location[1] + board.getHeight());
    }
    //endregion

    @Override
    public void onCountsChanged(int inventoryCount, int picked) {
        updatePiecesLeft();
    }

    /**
     * A drop no target took: a piece lifted from the board goes back to its place, one from the
     * strip back into the strip.
     */
    @Override
    public void onItemDragEnd(int dropIndex, PuzzlePiece piece, boolean editMode, boolean updateNeighborsOnMove) {
        // returnPiece decides where the piece goes: when it returns false, the piece is put back
        // into the strip at the drop index.
        if (!board.returnPiece(piece)) {
            inventory.addPieceToInventory(dropIndex, piece, false, false);
        }
    }

    @Override
    public void onPiecePlaced(PuzzlePiece piece, boolean allPlaced) {
        updatePiecesLeft();
        // The completed flag makes completion run only once, even if another placement reports all
        // placed.
        if (allPlaced && !completed) {
            onPuzzleCompleted();
        }
    }

    //region ZoomableLayout.OnScaleChangedListener
    @Override
    public void onScaleChanged(float scale, int left, int top, boolean clearCache) {
        // The drag layer follows every scale change. The rest runs only when the call sets
        // clearCache and the pieces exist.
        dragContainer.setScaleAndOffset(scale, left, top);
        if (clearCache && allPieces != null) {
            // Only zooming in beyond 1 can raise the pan-lock question.
            if (scale > 1f) {
                offerPanLock();
            }
            applyMagicZoom();
            if (previewWindow.hasPreview()) {
                previewWindow.setZoomBoundingBox(zoomableLayout.getArea());
            }
        }
    }

    /**
     * A one-finger pan while the pan is locked.
     */
    @Override
    public void onReset() {
        offerPanLock();
    }

    /**
     * Asks once a screen, on the first zoom or a one-finger pan against the lock, whether the
     * board should be locked against one-finger panning, unless the player said not to ask again.
     */
    private void offerPanLock() {
        // "doNotShowPanLockDialog" stops the question for good, and panLockAsked stops it for the
        // rest of this screen instance.
        if (panLockAsked || ConfigStore.getInstance(this).getBoolean("doNotShowPanLockDialog", false)) {
            return;
        }
        panLockAsked = true;
        panLockDialog = new PanLockConfirmationDialog(this, true, new PanLockConfirmationDialog.PanLockListener() {
            @Override
            public void onResponse(String action, boolean doNotShowAgain) {
                // Only the "Positive" action locks the board. Any other action unlocks it and
                // stores that choice too.
                boolean locked = action.equalsIgnoreCase("Positive");
                zoomableLayout.setPanLockState(locked);
                ConfigStore.getInstance(PuzzlePlayActivity.this).putString("isBoardPanLocked", String.valueOf(locked));
                ConfigStore.getInstance(PuzzlePlayActivity.this).putString("doNotShowPanLockDialog", String.valueOf(doNotShowAgain));
                panLockDialog.dismiss();
            }

            @Override
            public void onCancelled() {
            }
        });
        panLockDialog.show();
    }
    //endregion
}
