/*
 * Shows a draggable thumbnail bitmap and outlines on it a rectangle given in frame coordinates.
 * setPreview sizes the thumbnail and stores the ratio between frame and thumbnail pixels.
 * setZoomBoundingBox converts a rectangle with that ratio, and dispatchDraw strokes the result
 * over the children. Minimizing swaps the thumbnail and buttons for a small panel; a tap on that
 * panel restores them, and other touches go to the parent class. setFrameAndListener must be
 * called before any zoom box is accepted.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.sound.SoundManager;
import app.storage.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DraggableLinearLayout;

public class PuzzlePreviewWindow extends DraggableLinearLayout {

    public PuzzlePreviewWindow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private ImageView previewHolder;
    private CompositeButton minimizeButton, closeButton;
    private LinearLayout maximizePanel;
    private boolean hasPreview;
    /**
     * The top-left corner of frameBounds is subtracted from incoming zoom rectangles. zoomBox
     * holds the outline in thumbnail pixels and stays empty until it is set.
     */
    private Rect frameBounds, zoomBox;
    private Paint boxPaint;
    /**
     * Frame pixels per thumbnail pixel, computed as scale / desiredScale. For example, scale 2 and
     * desiredScale 0.5 give 4, so 400 frame pixels become 100 thumbnail pixels.
     */
    private float previewScale;
    /**
     * Unscaled image size kept from setPreview so that updateScale can resize the thumbnail; both
     * are zero until then.
     */
    private int imageWidth = 0, imageHeight = 0;
    private PreviewCloseListener closeListener;

    private void initViews()
    {
        inflate(getContext(), R.layout.puzzle_preview_window, this);

        // A dashed 2 dp outline, one unit on and two off, opaque gold, drawn without antialiasing.
        boxPaint = new Paint();
        boxPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 2));
        boxPaint.setColor(Color.argb(255, 255, 215, 0));
        boxPaint.setPathEffect(new DashPathEffect(new float[]{ 1f, 2f }, 0));
        boxPaint.setAntiAlias(false);
        boxPaint.setStyle(Paint.Style.STROKE);

        hasPreview = false;
        zoomBox = new Rect();

        previewHolder = findViewById(R.id.imgPreviewHolder);
        closeButton = findViewById(R.id.btnPreviewClose);
        minimizeButton = findViewById(R.id.btnPreviewMinimize);
        maximizePanel = findViewById(R.id.pnlPreviewMaximize);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button does nothing, not even the click sound. The window
                // does not hide itself here; that is left to the listener.
                if(closeListener != null) {
                    playSound(50, "button_click");
                    closeListener.onClose();
                }
            }
        });

        minimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                // In the minimized state only the maximize panel stays visible, and dispatchDraw
                // and onTouchEvent test for that panel.
                previewHolder.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                minimizeButton.setVisibility(View.GONE);
                maximizePanel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Plays the named sound through SoundManager with the given vibration time.
     */
    private void playSound(long vibrationMillis, String soundKey)
    {
        SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        //draw zoom box
        try {
            // The box is drawn only while the window is expanded, the box is non-empty, and it is
            // not exactly the thumbnail's size. A box covering the whole image is therefore
            // skipped.
            if (maximizePanel.getVisibility() == View.GONE &&
                    (zoomBox.width() != previewHolder.getWidth() || zoomBox.height() != previewHolder.getHeight()) &&
                    zoomBox.width() > 0 && zoomBox.height() > 0) {
                Rect boundingBox = canvas.getClipBounds();
                // Clamping writes back into zoomBox, so the box stays within the canvas clip
                // bounds for later draws too.
                if (zoomBox.left < 0) zoomBox.left = 0;
                if (zoomBox.top < 0) zoomBox.top = 0;
                if (zoomBox.right > boundingBox.right) zoomBox.right = boundingBox.right;
                if (zoomBox.bottom > boundingBox.bottom) zoomBox.bottom = boundingBox.bottom;

                canvas.drawRect(zoomBox, boxPaint);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void clearImage()
    {
        // Unlike hidePreview, this leaves hasPreview and the window's visibility unchanged.
        if(previewHolder != null)
            previewHolder.setImageDrawable(null);
    }

    public boolean hasPreview(){ return hasPreview; }

    public void hidePreview() {
        hasPreview = false;
        this.setVisibility(GONE);
        if(previewHolder != null)
            previewHolder.setImageBitmap(null);
    }

    public void setFrameAndListener(Rect frameBounds, PreviewCloseListener closeListener)
    {
        this.frameBounds = frameBounds;
        this.closeListener = closeListener;
    }

    /**
     * The call is ignored unless scale, desiredScale and the bitmap are usable. The thumbnail is
     * laid out at imageWidth × desiredScale by imageHeight × desiredScale; for example, 1200 × 800
     * at 0.1 gives 120 × 80.
     */
    public void setPreview(Bitmap preview, float scale, float desiredScale, int imageWidth, int imageHeight)
    {
        if(desiredScale > 0 && preview != null && scale > 0) {
            try {
                this.imageWidth = imageWidth;
                this.imageHeight = imageHeight;
                int newWidth = Math.round(this.imageWidth * desiredScale);
                int newHeight = Math.round(this.imageHeight * desiredScale);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, newHeight);
                previewHolder.setLayoutParams(lp);
                previewHolder.setImageBitmap(preview);
                hasPreview = true;
                previewScale = scale / desiredScale;
            }
            catch (Exception e){
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Resizes the thumbnail using the size stored by setPreview, so it does nothing before a
     * preview has been set. The old box is discarded and stays empty until setZoomBoundingBox is
     * called again.
     */
    public void updateScale(float scale, float desiredScale)
    {
        if(desiredScale > 0) {
            try {
                if (imageWidth > 0 && imageHeight > 0 && scale > 0) {
                    int newWidth = Math.round(imageWidth * desiredScale);
                    int newHeight = Math.round(imageHeight * desiredScale);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, newHeight);
                    previewHolder.setLayoutParams(lp);
                    previewScale = scale / desiredScale;
                    zoomBox = new Rect();
                    invalidate();
                }
            }
            catch (Exception e){
                AppUtils.logException(e);
            }
        }
    }

    public void showPreview()
    {
        previewHolder.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        minimizeButton.setVisibility(View.VISIBLE);
        maximizePanel.setVisibility(View.GONE);
        this.setVisibility(View.VISIBLE);
        setAlpha(0);
        animate().alpha(1).setDuration(500);
    }

    /**
     * Raw screen position of the last down or drag end, used to tell a tap from a drag.
     */
    float lastRawX, lastRawY;

    // 0 => touch down, tap pending; 1 => drag ended
    int touchState;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tap detection applies only while minimized; while expanded, every event goes straight to
        // the parent class.
        if(maximizePanel.getVisibility() == View.VISIBLE) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // A release within 10 pixels of the down point on both axes counts as a tap; a
                    // 6 by 8 pixel wobble, for example, restores the window. Returning false then
                    // skips the parent's handler.
                    if (touchState == 0 && Math.max(Math.abs(event.getRawX() - lastRawX), Math.abs(event.getRawY() - lastRawY)) < 10) {
                        playSound(50, "button_click");
                        showPreview();
                        return false;
                    } else {
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        touchState = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Converts a rectangle in the same space as frameBounds into thumbnail pixels. It subtracts
     * the frame's top-left, clamps left and top at zero (right and bottom keep the unclamped
     * edges), then divides by previewScale. Example: a frame at (100, 50), a box (300, 250, 700,
     * 550) and previewScale 4 give (50, 50, 150, 125).
     */
    public void setZoomBoundingBox(Rect box)
    {
        if(box != null && previewHolder != null && frameBounds != null &&
                previewHolder.getWidth() > 0 &&
                previewHolder.getHeight() > 0 &&
                box.width() > 0 && box.height() > 0) {
            int offsetLeft = frameBounds.left;
            int offsetTop = frameBounds.top;
            float left = box.left - offsetLeft;
            float top = box.top - offsetTop;
            float right = left + box.width();
            float bottom = top + box.height();
            if(left < 0) left = 0;
            if(top < 0) top = 0;

            zoomBox.set(Math.round(left / previewScale),
                    Math.round(top / previewScale),
                    Math.round(right / previewScale),
                    Math.round(bottom / previewScale));
            invalidate();
        }
    }

    /**
     * Notified when the close button is tapped.
     */
    public interface PreviewCloseListener{
        void onClose();
    }

}
