package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import tek.games.net.jigsawpuzzle.modules.FileCacheTask;

/**
 * Passes task progress to the dialog. For local requests the URL is used as the preview source,
 * otherwise the downloaded path.
 */
class DownloadCallback implements FileCacheTask.TaskListener {

  final DownloadDialog dialog;
  final int expectedCount;

  DownloadCallback(DownloadDialog dialog, int expectedCount) {
    this.dialog = dialog;
    this.expectedCount = expectedCount;
  }

  @Override
  public void onProgress(FileCacheTask.LoadProgress progress) {
    String path = progress.getRequest().getPath();
    if (progress.getRequest().isLocal()) {
      path = progress.getRequest().getUrl();
    }
    dialog.updateProgress(path, progress.getCount(), expectedCount);
  }
  @Override
  public void onComplete(final FileCacheTask.LoadResult result) {
    // The result is handled 750 ms later on the dialog's handler, which keeps the last progress
    // state visible briefly.
    dialog.handler.postDelayed(new DownloadResultRunnable(this, result), 750);
  }
}
