/*
 * Applies a finished FileCacheTask result to its DownloadDialog; it runs on the dialog's handler
 * after DownloadCallback's 750 ms delay.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.view.View;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.FileCacheTask;

class DownloadResultRunnable implements Runnable {

  final DownloadCallback callback;
  final FileCacheTask.LoadResult result;

  DownloadResultRunnable(DownloadCallback callback, FileCacheTask.LoadResult result) {
    this.callback = callback;
    this.result = result;
  }

  @Override
  public void run() {
    int successCount = result.succeeded.size();
    DownloadDialog dialog = callback.dialog;
    // Success needs every expected request to succeed; for example, 5 succeeded out of 6 expected
    // takes the error branch, which shows the errors count in the XX placeholder.
    if(successCount == callback.expectedCount) {
      if (dialog.listener != null) {
        // The listener hears of success before the view switches to the done state.
        dialog.listener.onPuzzleDownloaded(dialog.currentPuzzle);
      }
      dialog.titleLabel.setText(R.string.download_completed);
      dialog.retryButton.setVisibility(View.GONE);
      dialog.crossFade(dialog.cancelButton, dialog.doneButton, true);
      // Both outcomes make the dialog cancelable again, undoing showPuzzleDownload's lock.
      dialog.setCancelable(true);
    }
    else {

      String errorMessage = dialog.getContext().getResources().getString(R.string.downloading_x_failed);
      errorMessage = errorMessage.replace("XX", String.valueOf(result.errors.size()));
      dialog.errorLabel.setText(errorMessage);
      dialog.titleLabel.setText(R.string.download_error);
      dialog.retryButton.setVisibility(View.VISIBLE);
      dialog.playSound(0, "puzzle_package_download_failed");
      dialog.crossFade(dialog.downloadProgressPanel, dialog.downloadErrorPanel, true);
      dialog.setCancelable(true);
    }
  }
}
