/*
 * Shows the download of a puzzle pack: a progress panel with a bar, counter text and preview
 * image, and an error panel with a retry button. showPuzzleDownload resets the view and posts a
 * start on handler; 750 ms later downloadPuzzles runs a FileCacheTask with one request per puzzle
 * item. The task reports through DownloadCallback, which feeds updateProgress and on completion
 * posts a DownloadResultRunnable. That runnable reads this dialog's package-private fields to
 * switch to the done or error state. Closing by the Cancel or Done button, by cancel or by dismiss
 * clears the preview from Glide and reports onCancelled to the listener.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wang.avi.AVLoadingIndicatorView;

import app.progress.Puzzle;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.FileCacheTask;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class DownloadDialog extends SlideDownDialog {

  public interface DownloadDialogListener {
     void onCancelled();
     void onPuzzleDownloaded(Puzzle puzzle);
  }

  LabelView titleLabel;
  LabelView errorLabel;
  LinearLayout downloadProgressPanel;
  LinearLayout downloadErrorPanel;
  /**
   * Set by showPuzzleDownload; retryDownload reuses it and DownloadResultRunnable hands it to
   * onPuzzleDownloaded.
   */
  Puzzle currentPuzzle;
  /**
   * Bound to the Looper of the thread that builds the dialog; showPuzzleDownload's delayed start
   * and DownloadCallback's result runnable are both posted here.
   */
  final android.os.Handler handler = new android.os.Handler();
  DownloadDialogListener listener;
  CompositeButton cancelButton;
  CompositeButton doneButton;
  CompositeButton retryButton;
  private ProgressBar progressBar;
  private LabelView progressText;
  private AVLoadingIndicatorView loadingIndicator;
  private ImageView previewImage;
  private FileCacheTask downloadTask;
  /**
   * The delayed start from the latest showPuzzleDownload call, kept so cancelDownload can remove
   * it before it runs.
   */
  private Runnable pendingDownload;

  public DownloadDialog(Context context, DownloadDialogListener listener) {
    super(context, R.layout.dialog_puzzle_download, 250, true, true);
    this.listener = listener;
    initViews();
  }

  private void initViews() {

    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.CENTER;
    params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);

    getWindow().setAttributes(params);

    loadingIndicator = findViewById(R.id.puzzlePreviewLoading);

    downloadProgressPanel = findViewById(R.id.pnlDownloadProgressPanel);
    downloadErrorPanel = findViewById(R.id.pnlDownloadErrorPanel);

    titleLabel = findViewById(R.id.lblDownloadTitle);
    errorLabel = findViewById(R.id.lblDownloadError);

    previewImage = findViewById(R.id.imgPuzzlePreview);
    progressBar = findViewById(R.id.pbDownloadProgressBar);
    progressText = findViewById(R.id.lblDownloadProgressText);

    doneButton = findViewById(R.id.btnDownloadEnded);

    cancelButton = findViewById(R.id.btnCancelDownload);
    retryButton = findViewById(R.id.btnRetryDownload);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelDownload();
      }
    });

    // Done also goes through cancelDownload, so closing after a successful download reports
    // onCancelled as well, after onPuzzleDownloaded was already sent.
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelDownload();
      }
    });

    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        retryDownload();
      }
    });

  }

  /**
   * Receives count finished items out of max and ignores calls where count exceeds max. For
   * example, count 2 and max 5 give primary progress 2 and secondary 3, while count 5 and max 5
   * give 5 for both. The XX and YY placeholders of the string resource take count and max. An
   * empty path, as in showPuzzleDownload's reset call, updates only the bar and text.
   */
  final void updateProgress(String path, int count, int max) {
    int progress = count;
    if(progress <= max) {
      // Secondary progress marks the item currently being downloaded
      progress = progress == max ? progress : progress + 1;
      progressBar.setMax(max);
      progressBar.setProgress(count);
      progressBar.setSecondaryProgress(progress);

      String progressPercent = getContext().getResources().getString(R.string.downloading_x_of_y);
      progressPercent = progressPercent.replace("XX", String.valueOf(count)).replace("YY", String.valueOf(max));
      progressText.setText(progressPercent);

      // The first non-empty path hides the loading spinner; each such path replaces the preview
      // and plays the item sound.
      if (path.length() > 0) {
        if (loadingIndicator.getVisibility() == View.VISIBLE) {
          loadingIndicator.hide();
        }
        loadPreview(path);
        playSound(0, "puzzle_item_downloaded");
      }
    }
  }

  /**
   * For local requests DownloadCallback passes the source URL here rather than a download path.
   */
  private void loadPreview(String url) {
    RequestBuilder<Drawable> request = Glide.with(getContext()).load(url);
    request.priority(Priority.HIGH);
    request.diskCacheStrategy(DiskCacheStrategy.NONE);
    request.dontAnimate();
    request.into(previewImage);
  }

  /**
   * Cancels a still-running task, allowing interruption, before replacing it with a new one.
   */
  private void downloadPuzzles() {

    final int total = currentPuzzle.getItems().size();

    if(downloadTask != null && !downloadTask.isCancelled()) {
      downloadTask.cancel(true);
    }

    downloadTask = new FileCacheTask(Glide.with(getContext()), 20, 500, true, new DownloadCallback(this, total));
    String path = AppUtils.getDownloadFolder(getContext());
    FileCacheTask.FileRequest[] files = new FileCacheTask.FileRequest[total];
    // One slot per item in item order, so the array length equals the expectedCount given to
    // DownloadCallback. Items missing locally are fetched into the download folder as the item id
    // plus .jpg; stored items reuse their local image path with empty folder and file name.
    for (int i = 0; i < total; i++) {
      Puzzle p = currentPuzzle.getItems().get(i);
      if (!p.isStoredLocally(getContext())) {
        files[i] = new FileCacheTask.FileRequest(p.getImageUrl(), path, p.getId() + ".jpg");
      }
      else {
        files[i] = new FileCacheTask.FileRequest(p.getImagePath(getContext(), false), "", "");
      }
    }
    downloadTask.execute(files);
  }

  /**
   * Does nothing unless oldView is visible and newView is not. With animate, oldView fades out
   * over 400 ms, and only when that ends is it hidden and newView faded in over 400 ms; if newView
   * became visible in the meantime it is left as is. Without animate the swap is immediate.
   */
  final void crossFade(final View oldView, final View newView, final boolean animate) {
    if (oldView.getVisibility() == View.VISIBLE  && newView.getVisibility() != View.VISIBLE){
      if(animate) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(400);
        oldView.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) { }

          @Override
          public void onAnimationRepeat(Animation animation) { }

          @Override
          public void onAnimationEnd(Animation animation) {
            oldView.setVisibility(View.GONE);
            if(!(newView.getVisibility() == View.VISIBLE)) {
              if (animate) {
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(400);
                newView.startAnimation(fadeIn);
                newView.setVisibility(View.VISIBLE);
              } else {
                newView.setVisibility(View.VISIBLE);
              }
            }
          }
        });
      }
      else {
        oldView.setVisibility(View.GONE);
        newView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void cancelDownload() {
    // A download not yet started by showPuzzleDownload's delay does not start.
    handler.removeCallbacks(pendingDownload);
    if(downloadTask != null && !downloadTask.isCancelled()) {
      // Cancels without interrupting a running task, then closes through cancel().
      downloadTask.cancel(false);
    }
    cancel();
  }

  /**
   * Hides done and retry, fades the error panel back to the progress panel and restarts with
   * animate false, because the panels are already being switched here.
   */
  private void retryDownload() {
    doneButton.setVisibility(View.GONE);
    retryButton.setVisibility(View.GONE);
    titleLabel.setText(R.string.downloading_dot_dot_dot);
    crossFade(downloadErrorPanel, downloadProgressPanel, true);
    showPuzzleDownload(currentPuzzle, false);
  }

  /**
   * setCancelable(false) blocks back-press cancelling until DownloadResultRunnable re-enables it.
   * With animate true, panels, buttons and title are reset to the initial progress state. The
   * download itself starts 750 ms later through pendingDownload.
   */
  public void showPuzzleDownload(Puzzle puzzle, boolean animate) {
    setCancelable(false);
    loadingIndicator.show();
    if(animate) {
      downloadProgressPanel.setVisibility(View.VISIBLE);
      downloadErrorPanel.setVisibility(View.GONE);
      cancelButton.setVisibility(View.VISIBLE);
      retryButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.GONE);
      titleLabel.setText(R.string.downloading_dot_dot_dot);
    }
    currentPuzzle = puzzle;
    updateProgress("", 0, puzzle.getItems().size());
    pendingDownload = new Runnable() {
      @Override
      public void run() {
        downloadPuzzles();
      }
    };
    handler.postDelayed(pendingDownload, 750);
  }

  /**
   * Stops the preview load, reports onCancelled and then clears Glide's memory cache.
   */
  @Override
  public void dismiss(){
    super.dismiss();
    if(previewImage != null) {
      Glide.with(getContext()).clear(previewImage);
    }
    if(listener != null) {
      listener.onCancelled();
    }
    Glide.get(getContext()).clearMemory();
  }

  @Override
  public void cancel(){
    // Goes to the parent's dismiss rather than its cancel and repeats dismiss's cleanup, so a
    // back-press cancel and an explicit dismiss both report onCancelled.
    super.dismiss();
    if(previewImage != null) {
      Glide.with(getContext()).clear(previewImage);
    }
    if(listener != null) {
      listener.onCancelled();
    }
    Glide.get(getContext()).clearMemory();
  }

}
