/*
 * Shows one puzzle's image in a centred, fixed-size slide-down dialog with a close button.
 * setPuzzleItem switches to a loading layout with shimmering labels and starts a Glide bitmap
 * request. The request's callbacks hide the loading layout and then either put the bitmap in the
 * ImageView or show an error layout. Tapping the thumbnail area while the error layout is visible
 * repeats the same loading sequence. The performance trace in setPuzzleItem covers only starting
 * the request, because Glide finishes it asynchronously. Closing by the button, dismiss or cancel
 * notifies the close listener.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.progress.Puzzle;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Dialog that displays a puzzle image
 */
public class ImageViewerDialog extends SlideDownDialog {

    //region FIELDS
    private CompositeButton closeButton;
    private ImageView imageView;
    /**
     * Shown after a failed load. Its visibility is also what lets a tap on the thumbnail area
     * start a retry.
     */
    private LinearLayout errorHolder;
    /**
     * Visible from showLoading until either Glide callback runs.
     */
    private LinearLayout loadingHolder;
    private RelativeLayout thumbnailHolder;
    private LabelView pleaseWaitLabel;
    private LabelView downloadLabel;
    //endregion

    //region LISTENERS
    /**
     * Listener for viewer closing
     */
    public interface ViewerCloseListener {
        /** Called when the dialog is closed */
        void onCloseRequested();
    }

    private ViewerCloseListener listener;
    //endregion

    /** Creates new dialog and initializes everything */
    public ImageViewerDialog(Context context, ViewerCloseListener listener) {
        super(context, R.layout.dialog_image_viewer, 250, true, true);
        this.listener = listener;
        setupViews();
    }

    //region PRIVATE METHODS
    private void setupViews() {
        // Move and resize dialog
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        // getDimension returns pixels as a float, and the cast truncates, so 640.7 becomes 640.
        windowParams.width = (int) getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
        windowParams.height = (int) getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);
        getWindow().setAttributes(windowParams);
        // Find views
        imageView = findViewById(R.id.imgPuzzlePreview);
        closeButton = findViewById(R.id.btnClose);
        // Error and loading
        errorHolder = findViewById(R.id.thumbnailErrorHolder);
        loadingHolder = findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder = findViewById(R.id.pnlThumbnailHolder);
        pleaseWaitLabel = findViewById(R.id.txtPleaseWait);
        downloadLabel = findViewById(R.id.txtDownloadInProgress);
        // Close
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through this class's dismiss, so tapping close also notifies the listener.
                dismiss();
            }
        });
    }

    /** Shows thumbnail loading layout (with loading shimmers) */
    private void showLoading() {
        // Clear current thumbnail request
        Glide.with(getContext()).clear(imageView);
        // Clear image view
        imageView.setImageBitmap(null);
        // Set thumbnail error and loading layout
        errorHolder.setVisibility(View.INVISIBLE);
        // Hiding the error layout here also stops further taps from starting a retry while a load
        // is already running.
        loadingHolder.setVisibility(View.VISIBLE);
        // Display shimmers
        pleaseWaitLabel.startShimmer(
                20,
                1000,
                1500,
                ContextCompat.getColor(getContext(), R.color.colorShimmer));
        // Both labels get the same shimmer settings, and each Glide callback stops both of them.
        downloadLabel.startShimmer(
                20,
                1000,
                1500,
                ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    /** Loads the puzzle image into the viewer */
    private void loadThumbnail(final Puzzle puzzle) {
        try {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getContext())
                    .asBitmap()
                    .load(puzzle.getImagePath(getContext(),true));
            // HIGH priority asks Glide to run this request ahead of lower-priority requests that
            // are waiting.
            requestBuilder.priority(Priority.HIGH);
            requestBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Set thumbnail error layout
                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.VISIBLE);
                    // Stop shimmers
                    pleaseWaitLabel.stopShimmer();
                    downloadLabel.stopShimmer();
                    // Returning true tells Glide the failure is handled, so Glide applies no error
                    // drawable to the target itself.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Set thumbnail visible layout
                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.INVISIBLE);
                    // Stop shimmers
                    pleaseWaitLabel.stopShimmer();
                    downloadLabel.stopShimmer();
                    // Set image bitmap
                    imageView.setImageBitmap(resource);
                    // Returning true keeps Glide from setting the resource on the target, which is
                    // why the bitmap is set by hand above.
                    return true;
                }
            });
            // With DiskCacheStrategy.NONE the image is neither read from nor written to Glide's
            // disk cache, so every load fetches the source again.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
            // No transition is used, so the bitmap appears at once.
            requestBuilder.dontAnimate();
            requestBuilder.into(imageView);
        } catch (Exception ex) {
            // If building the request throws, the exception is logged and the layouts stay as
            // showLoading left them.
            AppUtils.logException(ex);
        }
    }
    //endregion

    //region PUBLIC METHODS
    @Override
    public void cancel() {
        // Uses super.dismiss so the listener fires once rather than twice.
        super.dismiss();
        if (listener != null)
            listener.onCloseRequested();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null)
            listener.onCloseRequested();
    }

    /**
     * Sets puzzle item to be displayed
     *
     * @param puzzle Puzzle
     */
    public void setPuzzleItem(final Puzzle puzzle) {
        // Begin trace
        Trace myTrace = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");
        // Retry loading when the error layout is tapped
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored unless the last load failed.
                if (errorHolder.getVisibility() == View.VISIBLE) {
                    // Same order as the first load below: the old request is cleared and the
                    // loading layout shown before the new request starts.
                    showLoading();
                    // Reloads the puzzle captured when setPuzzleItem ran. Each call installs a new
                    // click listener, so a retry always uses the latest puzzle.
                    loadThumbnail(puzzle);
                }
            }
        });
        // Display loading
        showLoading();
        // Load thumbnail
        loadThumbnail(puzzle);
        // Stop trace
        myTrace.stop();
    }

    @Override
    public void show() {
        // Adds nothing to the base class's show.
        super.show();
    }
    //endregion
}
