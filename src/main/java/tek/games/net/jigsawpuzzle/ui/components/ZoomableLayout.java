/*
 * Lets the user pinch-zoom all children between 1x and 2x, and drag to pan once the view is zoomed
 * or panned. Drawing applies a translation and then a scale about a focus point. The same
 * transform is held in paired matrices whose inverses are rebuilt after each change, so touches
 * are mapped into child space for dispatch and back out for gestures. After each draw and at
 * gesture ends, listeners get the scale and the visible top-left.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppUtils;

public class ZoomableLayout extends ViewGroup {


    /**
     * Accumulated pan, always equal to the offset held in translateMatrix. Drawing and the
     * identity test read these fields, while the mapping methods read the matrix.
     */
    private float translateX;
    private float translateY;


    /**
     * Position of the tracked pointer at the last down, pan step or pointer hand-over, in layout
     * coordinates. Pan deltas and the slop test measure from it.
     */
    private float lastTouchX;
    private float lastTouchY;


    /**
     * Pointer followed for panning. INVALID_POINTER_ID means no pan is in progress, and moves are
     * then ignored.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private ScaleGestureDetector scaleDetector;


    /**
     * Zoom factor, clamped to [1, 2]. focusX and focusY hold the pivot in child coordinates, which
     * stays fixed for a whole pinch.
     */
    private float scale = 1f;
    private float focusX;
    private float focusY;


    /**
     * Each matrix changes only together with its inverse, because touch mapping reads the
     * inverses.
     */
    private Matrix scaleMatrix = new Matrix();
    private Matrix inverseScaleMatrix = new Matrix();
    private Matrix translateMatrix = new Matrix();
    private Matrix inverseTranslateMatrix = new Matrix();

    private int touchSlop = 0;
    private float[] boundsPoints = new float[6];
    private float[] dispatchPoints = new float[2];
    private float[] touchPoints = new float[2];

    /**
     * Top-left of the visible area in child coordinates, taken from the clip bounds on each draw.
     */
    private int viewLeft;
    private int viewTop;
    private boolean enabled = true;
    /**
     * scaling is true between onScaleBegin and onScaleEnd. dragging turns true once the tracked
     * pointer moves past the slop after a down or hand-over.
     */
    private boolean scaling = false;
    private boolean dragging = false;


    private List<OnScaleChangedListener> listeners = new ArrayList<>();


    /**
     * Set by onMeasure to the widest child and the summed child heights; the pan clamp treats them
     * as the content size.
     */
    private int contentHeight;
    private int contentWidth;
    /**
     * When false, single-finger moves report onReset instead of panning, while two-finger moves
     * still pan.
     */
    private boolean panEnabled = true;


    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        translateMatrix.setTranslate(0.0F, 0.0F);
        scaleMatrix.setScale(1.0F, 1.0F);
    }

    private float getMaxScale() {
        return 2.0F;
    }

    private float getMinScale() {
        return 1.0F;
    }


    private void notifyReset() {
        for (int index = 0; index < this.listeners.size(); index++) {
            OnScaleChangedListener listener = this.listeners.get(index);
            if (listener != null) {
                listener.onReset();
            }

        }

    }

    /**
     * Null entries are skipped. clearCache is false for the report sent on every draw and true
     * when a gesture ends or the tracked pointer changes.
     */
    private void notifyScaleChanged(boolean clearCache) {
        for (int index = 0; index < this.listeners.size(); index++) {
            OnScaleChangedListener listener = this.listeners.get(index);
            if (listener != null) {
                listener.onScaleChanged(scale, viewLeft, viewTop, clearCache);
            }

        }

    }

    /**
     * Scale about the focus, then translate, matching the canvas in dispatchDraw: a child point p
     * lands at translate + focus + scale * (p - focus). Points are mapped in place.
     */
    private float[] mapToParent(float[] points) {
        scaleMatrix.mapPoints(points);
        translateMatrix.mapPoints(points);
        return points;
    }

    /**
     * Reverses mapToParent by undoing the translation first. At scale 2, focus 0 and pan (-100,
     * 0), layout x 300 maps to child x 200.
     */
    private float[] mapToChild(float[] points) {
        inverseTranslateMatrix.mapPoints(points);
        inverseScaleMatrix.mapPoints(points);
        return points;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            canvas.save();
            canvas.translate(this.translateX, this.translateY);
            canvas.scale(this.scale, this.scale, this.focusX, this.focusY);
            // After the transform, the clip bounds are the visible region in child coordinates.
            Rect clipBounds = canvas.getClipBounds();
            // Shift the canvas back when the visible area leaves the layout bounds
            if (clipBounds.left < 0 || clipBounds.top < 0 || clipBounds.bottom > this.getHeight() || clipBounds.right > this.getWidth()) {
                // Translating by the overflow moves the clip edge back onto the content edge, so a
                // left of -20 gives offsetX -20 and a new left of 0. The shift applies to this
                // draw only, and translateX and the matrices keep their values.
                float offsetX;
                if (clipBounds.left >= 0) {
                    if (clipBounds.right <= this.getWidth()) {
                        offsetX = 0.0F;
                    } else {
                        offsetX = clipBounds.right - this.getWidth();
                    }
                } else {
                    offsetX = clipBounds.left;
                }

                float offsetY;
                if (clipBounds.top < 0) {
                    offsetY = clipBounds.top;
                } else if (clipBounds.bottom > this.getHeight()) {
                    offsetY = clipBounds.bottom - this.getHeight();
                } else {
                    offsetY = 0.0F;
                }

                canvas.translate(offsetX, offsetY);
                clipBounds = canvas.getClipBounds();
            }

            this.viewLeft = clipBounds.left;
            this.viewTop = clipBounds.top;
            this.notifyScaleChanged(false);
            super.dispatchDraw(canvas);
            canvas.restore();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // The event is rewritten into child coordinates before the standard dispatch, so
            // children hit-test in their own unscaled space.
            this.dispatchPoints[0] = event.getX();
            this.dispatchPoints[1] = event.getY();
            this.dispatchPoints = this.mapToChild(this.dispatchPoints);
            event.setLocation(this.dispatchPoints[0], this.dispatchPoints[1]);
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
    }

    public Rect getArea() {
        Rect area = new Rect();
        // A 1080 by 1920 layout at scale 2, with viewLeft 100 and viewTop 0, gives (100, 0, 640,
        // 960).
        area.set(this.viewLeft, this.viewTop, (int) (this.viewLeft + this.getWidth() / this.scale), (int) (this.viewTop + this.getHeight() / this.scale));
        return area;
    }

    public boolean getPanLockState() {
        return !this.panEnabled;
    }

    /**
     * Maps a child's dirty rectangle into layout coordinates so the redrawn area matches where the
     * child is drawn. At scale 2 with focus and pan at 0, dirty (10, 10, 50, 50) becomes (20, 20,
     * 100, 100).
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        this.boundsPoints[0] = dirty.left;
        this.boundsPoints[1] = dirty.top;
        this.boundsPoints[2] = dirty.right;
        this.boundsPoints[3] = dirty.bottom;
        this.boundsPoints = this.mapToParent(this.boundsPoints);
        dirty.set(Math.round(this.boundsPoints[0]), Math.round(this.boundsPoints[1]), Math.round(this.boundsPoints[2]), Math.round(this.boundsPoints[3]));
        location[0] = (int) (location[0] * this.scale);
        location[1] = (int) (location[1] * this.scale);
        return super.invalidateChildInParent(location, dirty);
    }

    /**
     * Returns to identity at scale 1 and redraws, but leaves activePointerId and dragging as they
     * are. Listeners learn of the reset only from the next draw's report.
     */
    public void resetTransform() {
        this.scaleMatrix = new Matrix();
        this.translateMatrix = new Matrix();
        this.inverseScaleMatrix = new Matrix();
        this.inverseTranslateMatrix = new Matrix();
        this.translateX = 0.0F;
        this.translateY = 0.0F;
        this.focusX = 0.0F;
        this.focusY = 0.0F;
        this.lastTouchX = 0.0F;
        this.lastTouchY = 0.0F;
        this.scale = 1.0F;
        this.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every visible child is placed at the layout's top-left at its measured size, so the
        // children overlap.
        for (int index = 0; index < this.getChildCount(); ++index) {
            View child = this.getChildAt(index);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the layout's own specs; the layout's own size comes from
        // super, independent of the content totals.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int totalHeight = 0;
        int maxWidth = 0;

        for (int index = 0; index < this.getChildCount(); ++index) {
            View child = this.getChildAt(index);
            if (child.getVisibility() != GONE) {
                this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
                totalHeight += child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            }
        }

        this.contentWidth = maxWidth;
        this.contentHeight = totalHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled layout still consumes every event that reaches it, and nothing zooms or pans.
        if (!this.enabled) {
            return true;
        } else {
            this.touchPoints[0] = event.getX();
            this.touchPoints[1] = event.getY();
            // The event arrives already in child coordinates from dispatchTouchEvent, so mapping
            // it back gives layout coordinates for the detector and the pan deltas.
            this.touchPoints = this.mapToParent(this.touchPoints);
            event.setLocation(this.touchPoints[0], this.touchPoints[1]);
            // The detector sees every event, even at identity, which is how a pinch can start
            // before any pan is possible.
            this.scaleDetector.onTouchEvent(event);
            int action = event.getAction();
            int actionMasked = action & MotionEvent.ACTION_MASK;
            if (this.scale != 1.0F || this.translateX != 0.0F || this.translateY != 0.0F) {
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked != MotionEvent.ACTION_UP) {
                        if (actionMasked != MotionEvent.ACTION_MOVE) {
                            if (actionMasked != MotionEvent.ACTION_CANCEL) {
                                if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                                    if (event.getPointerId(pointerIndex) == this.activePointerId || this.activePointerId == MotionEvent.INVALID_POINTER_ID) {
                                        int newPointerIndex;
                                        // Tracking passes to the other of the first two pointers,
                                        // and dragging is reset so the next move must pass the
                                        // slop again. A pinch begun at identity tracks no pointer
                                        // yet, so either finger lifting ends it this way.
                                        if (pointerIndex == 0) {
                                            newPointerIndex = 1;
                                        } else {
                                            newPointerIndex = 0;
                                        }

                                        this.dragging = false;
                                        this.lastTouchX = event.getX(newPointerIndex);
                                        this.lastTouchY = event.getY(newPointerIndex);
                                        this.activePointerId = event.getPointerId(newPointerIndex);
                                        this.notifyScaleChanged(true);
                                    }
                                }
                            } else {
                                this.activePointerId = MotionEvent.INVALID_POINTER_ID;
                            }
                        } else if (this.activePointerId != MotionEvent.INVALID_POINTER_ID) {
                            // A result of -1 means the tracked pointer is missing from this event,
                            // so the move is consumed with no effect.
                            int pointerIndex = event.findPointerIndex(this.activePointerId);
                            if (pointerIndex == -1) {
                                return true;
                            }

                            float x = event.getX(pointerIndex);
                            float y = event.getY(pointerIndex);
                            // With the pan locked, a lone finger reports onReset on every move and
                            // clears dragging.
                            if (!this.panEnabled && event.getPointerCount() <= 1) {
                                this.notifyReset();
                                this.dragging = false;
                                return true;
                            }

                            if (!this.dragging) {
                                if (this.touchSlop == 0) {
                                    this.touchSlop = AppUtils.dpToPx(this.getContext(), 8);
                                }

                                // Under 8 dp of travel on both axes, the move is swallowed and
                                // lastTouch is not updated. At a density where 8 dp is 24 px, a 20
                                // px drift never pans.
                                if (Math.abs(x - this.lastTouchX) <= this.touchSlop && Math.abs(y - this.lastTouchY) <= this.touchSlop) {
                                    return true;
                                }

                                this.dragging = true;
                            }

                            // While one finger remains from a pinch, the reference point follows
                            // it without panning, so the content does not jump.
                            if (this.scaling && event.getPointerCount() == 1) {
                                this.lastTouchX = x;
                                this.lastTouchY = y;
                            } else {
                                float deltaX = x - this.lastTouchX;
                                float deltaY = y - this.lastTouchY;
                                // Bounds come from the layout's corners mapped into child space.
                                // At scale 2, with pan and focus at 0, in a 1080-wide layout
                                // holding 1080-wide content, topLeft x is 0 and bottomRight x is
                                // 540, so deltaX is held in [-540, 0].
                                float[] topLeft = new float[]{0.0F, 0.0F};
                                float[] bottomRight = new float[]{this.getWidth(), this.getHeight()};
                                topLeft = this.mapToChild(topLeft);
                                bottomRight = this.mapToChild(bottomRight);
                                // Keep the content from being panned past its edges
                                deltaX = Math.min(Math.max(deltaX, bottomRight[0] - this.contentWidth), topLeft[0]);
                                deltaY = Math.min(Math.max(deltaY, bottomRight[1] - this.contentHeight), topLeft[1]);
                                this.translateX += deltaX;
                                this.translateY += deltaY;
                                this.translateMatrix.preTranslate(deltaX, deltaY);
                                this.translateMatrix.invert(this.inverseTranslateMatrix);
                                this.lastTouchX = x;
                                this.lastTouchY = y;
                                this.invalidate();
                            }
                        }
                    } else {
                        // Listeners hear that the gesture ended only if a drag past the slop
                        // happened.
                        this.activePointerId = MotionEvent.INVALID_POINTER_ID;
                        if (this.dragging) {
                            this.notifyScaleChanged(true);
                        }
                    }
                } else {
                    // A new touch starts tracking the first pointer with dragging off, so later
                    // moves must clear the slop again.
                    float x = event.getX();
                    float y = event.getY();
                    this.dragging = false;
                    this.lastTouchX = x;
                    this.lastTouchY = y;
                    this.activePointerId = event.getPointerId(0);
                }

                return true;
            } else {
                // At identity, listeners hear of an up or pointer up only when the lifting pointer
                // is the tracked one or a drag was flagged.
                if ((actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_UP) && (event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == this.activePointerId || this.dragging)) {
                    this.notifyScaleChanged(true);
                }

                return true;
            }
        }
    }

    /**
     * Changes only the flag that onTouchEvent reads; super is not called, so View's own enabled
     * state stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

    }

    public void setPanLockState(boolean locked) {
        this.panEnabled = !locked;
    }

    /**
     * onScaleChanged receives the scale and the visible top-left in child coordinates. onReset
     * arrives on each locked single-finger move while the view is zoomed or panned.
     */
    public interface OnScaleChangedListener {
        void onScaleChanged(float scale, int left, int top, boolean clearCache);

        void onReset();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor compounds across callbacks and is clamped each time, so 1.8 times 1.25
            // gives 2.25, which is stored as 2.
            ZoomableLayout.this.scale *= detector.getScaleFactor();
            ZoomableLayout.this.scale = Math.max(ZoomableLayout.this.getMinScale(), Math.min(ZoomableLayout.this.scale, ZoomableLayout.this.getMaxScale()));
            // The pivot is the focus fixed in onScaleBegin, not the detector's moving focus, so
            // the content point under the fingers at the start keeps its screen position.
            ZoomableLayout.this.scaleMatrix.setScale(ZoomableLayout.this.scale, ZoomableLayout.this.scale, ZoomableLayout.this.focusX, ZoomableLayout.this.focusY);
            ZoomableLayout.this.scaleMatrix.invert(ZoomableLayout.this.inverseScaleMatrix);
            ZoomableLayout.this.invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ZoomableLayout.this.scaling = true;
            // The detector's focus is in layout coordinates, so it is mapped into child space
            // before becoming the new pivot.
            float[] focus = new float[]{detector.getFocusX(), detector.getFocusY()};
            focus = ZoomableLayout.this.mapToChild(focus);
            // A zoom already applied keeps its place on screen: moving its pivot by d moves the
            // content by (1 - scale) * d, which the translation takes back.
            float shiftX = (ZoomableLayout.this.scale - 1.0F) * (focus[0] - ZoomableLayout.this.focusX);
            float shiftY = (ZoomableLayout.this.scale - 1.0F) * (focus[1] - ZoomableLayout.this.focusY);
            ZoomableLayout.this.translateX += shiftX;
            ZoomableLayout.this.translateY += shiftY;
            ZoomableLayout.this.translateMatrix.preTranslate(shiftX, shiftY);
            ZoomableLayout.this.translateMatrix.invert(ZoomableLayout.this.inverseTranslateMatrix);
            ZoomableLayout.this.focusX = focus[0];
            ZoomableLayout.this.focusY = focus[1];
            ZoomableLayout.this.scaleMatrix.setScale(ZoomableLayout.this.scale, ZoomableLayout.this.scale, ZoomableLayout.this.focusX, ZoomableLayout.this.focusY);
            ZoomableLayout.this.scaleMatrix.invert(ZoomableLayout.this.inverseScaleMatrix);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ZoomableLayout.this.scaling = false;
        }
    }
}
