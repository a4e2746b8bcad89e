/*
 * Keeps no state of its own: every step builds one dialog whose listener captures the same host,
 * puzzle, fromHistory, listener and bar, so an unlock or a finished download can pass them on
 * unchanged. The host supplies sounds, score labels, the coin store and the activity start. The
 * PuzzleListListener is told whenever an unlock or a download changes the list.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;

import java.util.ArrayList;

import app.progress.GameState;
import app.progress.Puzzle;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.DownloadDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageViewerDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NextPuzzleDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PurchaseDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;

/**
 * The way from a tapped puzzle to the play screen: a priced puzzle not yet bought is offered in
 * PurchaseDialog, a puzzle whose images are not stored is fetched in DownloadDialog, and a playable
 * one opens NextPuzzleDialog, whose play starts PuzzlePlayActivity. A step that ends well goes on
 * to the next.
 */
final class PuzzleStarter
{
    /**
     * otherPuzzlesBar shows the free puzzles that "play other puzzles" offers when the coins are
     * short; a null bar leaves that offer out.
     */
    static void request(final BaseActivity host, final Puzzle puzzle, final boolean fromHistory, final PuzzleListListener listener, final NextPuzzleToPlayView otherPuzzlesBar)
    {
        // The purchase check comes first, so a locked, priced puzzle is never fetched before it is
        // paid for. A price of 0 goes straight to the download check, and play is reached only
        // when no download is pending.
        if(puzzle.getPrice() > 0 && !puzzle.isUnlocked() && !puzzle.isPurchased(true))
            offerPurchase(host, puzzle, fromHistory, listener, otherPuzzlesBar);
        else if(puzzle.getPendingDownloads().size() > 0)
            download(host, puzzle, fromHistory, listener, otherPuzzlesBar);
        else
            play(host, puzzle, fromHistory);
    }

    /**
     * A long press shows the puzzle's image.
     */
    static void showImage(BaseActivity host, Puzzle puzzle)
    {
        ImageViewerDialog viewer = new ImageViewerDialog(host, null);
        viewer.setPuzzleItem(puzzle);
        viewer.show();
    }

    private static void offerPurchase(final BaseActivity host, final Puzzle puzzle, final boolean fromHistory, final PuzzleListListener listener, final NextPuzzleToPlayView otherPuzzlesBar)
    {
        // A one-element array lets the anonymous listener reach the dialog it is passed to,
        // because a plain local could not be read inside the listener before its own assignment
        // finished.
        final PurchaseDialog[] dialog = new PurchaseDialog[1];
        dialog[0] = new PurchaseDialog(host, new PurchaseDialog.PurchaseDialogListener()
        {
            @Override
            public void onOtherPuzzlesSelected(ArrayList<Puzzle> otherPuzzles)
            {
                // Each outcome closes the dialog before acting, except onDismissed, which has
                // nothing left to do.
                dialog[0].dismiss();
                otherPuzzlesBar.showNextPuzzles(0, otherPuzzles, false, -1);
            }

            @Override
            public void onNotEnoughCoins()
            {
                dialog[0].dismiss();
                host.openInAppPurchase(false);
            }

            // The dialog passes no puzzle, so the one asked about is used.
            @Override
            public void onPurchaseConfirmed(Puzzle ignored, int price)
            {
                dialog[0].dismiss();
                // unlockPuzzle reports whether the unlock went through. On false the dialog is
                // already closed and nothing else happens, so the player stays on the list.
                if(GameState.getInstance(host).unlockPuzzle(puzzle))
                {
                    host.playSound(50, "puzzle_package_purchased");
                    host.refreshScoreLabels(true);
                    listener.onListChanged();
                    // Running request again re-checks price, unlock and downloads for the same
                    // puzzle, so the next step is picked by the same rules as a first tap.
                    request(host, puzzle, fromHistory, listener, otherPuzzlesBar);
                }
            }

            @Override
            public void onRefused()
            {
                dialog[0].dismiss();
            }

            @Override
            public void onDismissed()
            {
            }
        });
        dialog[0].showPurchaseOptions(puzzle.getPrice(), R.string.this_puzzle, otherPuzzlesBar != null);
        dialog[0].show();
    }

    /**
     * The download dialog ends with its Done button; once nothing is left to fetch, closing it
     * plays the puzzle.
     */
    private static void download(final BaseActivity host, final Puzzle puzzle, final boolean fromHistory, final PuzzleListListener listener, final NextPuzzleToPlayView otherPuzzlesBar)
    {
        DownloadDialog dialog = new DownloadDialog(host, new DownloadDialog.DownloadDialogListener()
        {
            // One flag per dialog, recording that at least one download finished while this dialog
            // was open.
            private boolean downloaded = false;

            @Override
            public void onPuzzleDownloaded(Puzzle downloadedPuzzle)
            {
                downloaded = true;
                GameState.getInstance(host).onPuzzleDownloaded();
                listener.onListChanged();
            }

            @Override
            public void onCancelled()
            {
                // Closing with no finished download, or while downloads are still pending, leaves
                // the player on the list. Example: two images pending, one done, then Done
                // pressed; downloaded is true but one image remains, so nothing plays.
                if(downloaded && puzzle.getPendingDownloads().size() == 0)
                {
                    // Cleared before play, so a second cancel report from the same dialog cannot
                    // open another play dialog.
                    downloaded = false;
                    play(host, puzzle, fromHistory);
                }
            }
        });
        dialog.show();
        dialog.showPuzzleDownload(puzzle, true);
    }

    private static void play(final BaseActivity host, final Puzzle puzzle, final boolean fromHistory)
    {
        // The same one-element holder as in offerPurchase, so onPlay can close the dialog it
        // belongs to.
        final NextPuzzleDialog[] dialog = new NextPuzzleDialog[1];
        dialog[0] = new NextPuzzleDialog(host, new NextPuzzleDialog.DialogListener()
        {
            @Override
            public void onDismiss()
            {
            }

            @Override
            public void onPlay(Puzzle chosen, boolean chosenFromHistory, boolean rotationEnabled, String metaDataPath, String sharedFilePath, String puzzleUUID, int coinAward, int starAward)
            {
                Intent intent = new Intent(host, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", chosen.serialize());
                // NextPuzzleDialog always reports false here, so the flag given to request is what
                // ends up in the extra.
                intent.putExtra("fromHistory", fromHistory || chosenFromHistory);
                intent.putExtra("rotationEnabled", rotationEnabled);
                intent.putExtra("puzzleUUID", puzzleUUID);
                intent.putExtra("metaDataPath", metaDataPath);
                intent.putExtra("puzzleImagePath", sharedFilePath);
                intent.putExtra("puzzleCoinAward", coinAward);
                intent.putExtra("puzzleStarAward", starAward);
                host.startActivity(intent);
                host.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                // The dialog is closed only after the new activity and its slide transition have
                // been started.
                dialog[0].dismissNow(false);
            }
        }, false);
        dialog[0].setPuzzle(puzzle);
        dialog[0].show();
    }
}
