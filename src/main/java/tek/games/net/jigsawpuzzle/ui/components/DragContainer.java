/*
 * Hosts a single child view and runs a puzzle-piece drag that it routes and draws itself.
 * startDrag walks the child's view tree for DropTarget views, keeps those that accept
 * ACTION_DRAG_STARTED, and marks the drag active. While the drag is active, dispatchTouchEvent
 * turns each finger position into a container-local point, lifting small pieces above the finger.
 * It then offers ACTION_DRAG_LOCATION to the targets under the finger and redraws. On finger up or
 * cancel, endDrag gives ACTION_DROP to the first target under the finger that takes it, or else
 * ACTION_DRAG_ENDED to every target, and then clears the drag state; dispatchDraw paints the piece
 * over the child at the drag point.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class DragContainer extends ViewGroup {

    /**
     * Receives a status text, whether that step succeeded, and the piece index (0 when there is no
     * piece) when a drag starts or ends.
     */
    public interface ActivityWatcher {
        void onDragStatus (String msg, boolean isOn, int value);
    }

    /**
     * Implemented by views inside the child; accept gets a new payload for each offer, and its
     * return value decides whether the target stays in the drag (on ACTION_DRAG_STARTED) or takes
     * the drop (on ACTION_DROP).
     */
    public interface DropTarget {
        boolean accept(DragPayload payload);
    }

    /**
     * Carries one offer to one target: mode is a DragEvent action constant, x/y are the drag point
     * in the target's own coordinates ((-1, -1) if the target is not a View), and every offer made
     * in this class sets result to false.
     */
    public class DragPayload {
        int x = -1;
        int y = -1;
        int mode = -1;
        PuzzlePiece piece;
        boolean result = false;
        public int getMode() {
            return mode;
        }
        public PuzzlePiece getPiece() {
            return piece;
        }
        public boolean getResult() {
            return result;
        }
        public int getX() {
            return x;
        }
        public int getY() {
            return y;
        }
        public void setMode(int mode_) {
            mode = mode_;
        }
        public void setPiece(PuzzlePiece piece_) {
            piece = piece_;
        }
        public void setResult(boolean result_) {
            result = result_;
        }
        public void setX(int x_) {
            x = x_;
        }
        public void setY(int y_) {
            y = y_;
        }
    }

    /**
     * The piece being dragged; it is set together with dragging while a touch drag runs, and is
     * also set by the platform-drag branch of startDrag.
     */
    private PuzzlePiece dragPiece;
    /**
     * Set by setScaleAndOffset and added into the piece position that drawDragShadow writes back;
     * offsetY also enters the bottom-edge test for lifting.
     */
    private int offsetX, offsetY;
    /**
     * dragX/dragY are the drag point in this container's coordinates, after any lift; rawX/rawY
     * are the last accepted screen position, used for hit tests and for target-local points.
     */
    private float dragX, dragY, rawX, rawY;

    private boolean dragging;
    private List<DropTarget> dropTargets = new ArrayList<>();
    private float scaleFactor = 1f;

    /**
     * True only while startDrag is offering ACTION_DRAG_STARTED, so a startDrag call made from
     * inside a target's accept falls to the refusing branch.
     */
    private boolean starting=false;
    private boolean enabled=true;
    /**
     * Screen rectangle of this container, computed lazily in setDragXY and dropped by resetDrag,
     * so each drag measures it again.
     */
    private Rect bounds=null;
    /**
     * Smallest touchable piece size in pixels, read from resources on first use; -1 means it has
     * not been read yet.
     */
    private int touchSize=-1;
    private boolean leftHanded=false;
    public boolean pendingDrop = false;
    private ActivityWatcher activityWatcher = null;

    /**
     * Left-handed inset in pixels, read from the theme on first use; -1 means it has not been read
     * yet.
     */
    private int leftHandedInset = -1;

    public DragContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    // without a hit test every target counts as hit
    private boolean hitTest (DropTarget item, boolean withHitTest) {
        // Any exception from the test is logged and counts as a miss.
        boolean reval = false;
        try {
            // The target rectangle and the drag point are both screen positions.
            reval = (!withHitTest || (item != null && item instanceof View  && isPointInView((View)item, (int)getDragRawX(), (int)getDragRawY()) == true));
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return reval;
    }

    /**
     * Clears only the cached bounds and the target list; callers reset dragging and dragPiece
     * themselves.
     */
    private void resetDrag() {
        bounds=null;
        dropTargets.clear();
    }

    private void notifyWatcher(String msg, boolean isOn, PuzzlePiece piece) {
        try {
            if (activityWatcher != null) {
                activityWatcher.onDragStatus(msg, isOn, piece != null ? piece.getPieceIndex() : 0);
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Targets are tried in collection order with a hit test, and the first one whose accept
     * returns true gets the drop; later targets under the finger are not offered it.
     */
    private void endDrag() {
        boolean accepted = false;
        for (DropTarget item : dropTargets) {
            if (offerToTarget(item, dragPiece, DragEvent.ACTION_DROP, false, true /* hitTest */)) {
                accepted = true;
                notifyWatcher("Drop/DragEnd DROP", true, dragPiece);
                break;
            }
        }
        if (!accepted) {
            // When no target takes the drop, every remaining target is told the drag ended,
            // without a hit test; ENDED counts as success only if all of them return true, and an
            // empty list counts as true.
            if (offerToAll(dropTargets, dragPiece, DragEvent.ACTION_DRAG_ENDED, false, false)) {
                notifyWatcher("Drop/DragEnd ENDED", true, dragPiece);
            }
            else {
                notifyWatcher("Drop/DragEnd ENDED bad", false, dragPiece);
            }
        }
        // State is cleared whether or not the drop was taken, so the next startDrag starts fresh.
        dragging=false;
        dragPiece=null;
        resetDrag();
    }

    /**
     * Subtracts the target's on-screen origin from the screen point, e.g. raw (500, 800) over a
     * target at (100, 200) gives (400, 600); non-View targets and errors give (-1, -1).
     */
    private Point toLocalPoint (DropTarget target, float rawX, float rawY) {
        Point point = new Point(-1, -1);
        try {
            if (target != null && target instanceof View) {
                int[] loc = new int[2];
                ((View) target).getLocationOnScreen(loc);
                point.set((int) (rawX - loc[0]), (int) (rawY - loc[1]));
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return point;
    }

    private boolean isPointInView (View view, int rawX, int rawY) {
        if (view != null) {
            Rect r = new Rect();
            int[] loc = new int[2];
            view.getDrawingRect(r);
            view.getLocationOnScreen(loc);
            r.offset(loc[0], loc[1]);
            return r.contains(rawX, rawY);
        }
        return false;
    }

    /**
     * Walks depth-first; a view that is itself a DropTarget is added and its children are not
     * searched, so targets nested inside a target are never collected.
     */
    private void collectDropTargets (View parent) {
        if (parent instanceof DropTarget) {
            dropTargets.add ((DropTarget) parent);
        }
        else if (parent instanceof ViewGroup) {
            int size = ((ViewGroup) parent).getChildCount();
            for (int i = 0; i < size; i++) {
                collectDropTargets (((ViewGroup) parent).getChildAt(i));
            }
        }
    }

    /**
     * Every target is offered the event even after one refuses, because the offer is the right
     * operand of &=, which is always evaluated.
     */
    private boolean offerToAll (List<DropTarget> items, PuzzlePiece piece, int mode, boolean result, boolean withHitTest) {
        boolean itemsAccepted = true;
        for (DropTarget item : items) {
            itemsAccepted &= offerToTarget(item, piece, mode, result, withHitTest);
        }
        return itemsAccepted;
    }

    /**
     * Returns false for a null target or piece, for a miss, or when accept throws, which is
     * logged.
     */
    private boolean offerToTarget (DropTarget item, PuzzlePiece piece, int mode, boolean result, boolean withHitTest) {
        boolean itemAccepted = false;
        try {
            if (item != null && piece != null) {
                boolean hit = hitTest(item, withHitTest);
                if  (hit == true) {
                    DragPayload payload = new DragPayload();
                    Point point = toLocalPoint(item, getDragRawX(), getDragRawY());
                    payload.setX(point.x);
                    payload.setY(point.y);
                    payload.setMode(mode);
                    payload.setResult(result);
                    payload.setPiece(piece);
                    itemAccepted = item.accept(payload);
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return itemAccepted;
    }

    private void setDragXY(MotionEvent event) {

        // The container's screen rectangle is measured once per drag and reused for every move.
        if (bounds==null) {
            bounds = new Rect();
            int[] loc = new int [2];
            this.getDrawingRect(bounds);
            this.getLocationOnScreen(loc);
            bounds.offset(loc[0], loc[1]);
        }
        // Touches outside the container leave all four positions unchanged, so the piece stays at
        // its last point inside.
        if (bounds != null && event != null && bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
            rawX = event.getRawX();
            rawY = event.getRawY();
            dragX = rawX - bounds.left;
            dragY = rawY - bounds.top;

            if (dragPiece != null) {
                if (touchSize == -1) {
                    touchSize = (int)getContext().getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);
                }

                // Largest side of the piece as drawn, e.g. a 30x50 piece at scale 1.5 gives 75.
                int dragSize = Math.round (Math.max(dragPiece.getPieceWidth(), dragPiece.getPieceHeight()) * scaleFactor);

                // Small pieces are lifted above the finger so they stay visible. E.g. touchSize 96
                // with a 40x40 piece at scale 1: lift = min(min(48, 56), 40) = 40.
                if (dragSize < touchSize) {
                    int lift = Math.min(Math.min(touchSize / 2, touchSize-dragPiece.getPieceHeight()), dragPiece.getPieceHeight());

                    // Near the bottom the lift is capped by the room left below the point: height
                    // 1000, dragY 980 and offsetY 0 leave 20, which is less than 2 * 40, so lift
                    // becomes min(40, 20) = 20.
                    if ((getHeight() - (dragY + offsetY)) < (lift * 2)) {
                        lift = Math.min (lift, (int)((getHeight() - (dragY + offsetY))));
                        if (lift < 0) {
                            lift=0;
                        }
                    }
                    else if (lift > (dragY - dragSize / 4)) { // move up
                        // Keeps the lifted piece from going above the top; dragSize / 4 is integer
                        // division.
                        lift = (int)(dragY - dragSize / 4);
                        if (lift < 0) {
                            lift = 0;
                        }
                    }

                    // Only dragY moves; rawY keeps the finger position, so hit tests still use
                    // where the finger is.
                    dragY -= lift;
                }
            }
        }
    }

    /**
     * Ends an active drag from outside as if the finger had lifted; it also drops the watcher,
     * which must be set again for later drags.
     */
    public void releaseDrag() {
        if (enabled && dragging && dropTargets != null) {
            endDrag();
            bounds=null;
            activityWatcher = null;
        }
    }

    /**
     * Must run between canvas.save and canvas.restore, as dispatchDraw does, because it leaves the
     * canvas translated and scaled.
     */
    protected void drawDragShadow(Canvas canvas) {
        int puzzlePieceOffsetX = dragPiece.getDrawOffsetX();
        int puzzlePieceOffsetY = dragPiece.getDrawOffsetY();

        float sfX = getDragX();
        float sfY = getDragY();

        // Moves the origin so that the piece's draw offset lands on the drag point.
        canvas.translate((int)sfX - puzzlePieceOffsetX, (int)sfY - puzzlePieceOffsetY);

        float scale = scaleFactor;

        int w,h;
        h = dragPiece.getPieceHeight();
        w = dragPiece.getPieceWidth();
        // Scales around the piece's centre, so resizing does not move it away from the drag point.
        canvas.scale(scale, scale, w / 2, h / 2);

        dragPiece.draw(canvas, 0, 0);

        int leftHandedInsetToApply = 0;
        // In left-handed mode the theme inset is subtracted from the x position written back,
        // divided by scale to match the scaled canvas units.
        if (leftHanded) {
            //noinspection ConstantConditions
            if (leftHandedInset == -1) {
                TypedArray css = getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
                leftHandedInset = (int) css.getDimension(R.styleable.puzzle_play_pp18LeftHandedInset, 0);
                css.recycle();
            }
            //noinspection ConstantConditions, ConstantConditions
            leftHandedInsetToApply = (int) (leftHandedInset / scale);
        }

        // The clip bounds are read after the translate and scale, so they are in the piece's
        // drawing units; subtracting them and adding the offsets and the draw offset gives the
        // position stored in the piece.
        dragPiece.setPositionX(offsetX - canvas.getClipBounds().left + puzzlePieceOffsetX - leftHandedInsetToApply);
        dragPiece.setPositionY(offsetY - canvas.getClipBounds().top + puzzlePieceOffsetY);
    }

    /**
     * Serves the platform drag started by the disabled branch of startDrag: started, location and
     * drop events move dragX/dragY, each event redraws the piece, and the event still passes to
     * the children.
     */
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        // The event's coordinates are already local to this container.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragX = event.getX();
                dragY = event.getY();
                dragging = true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragX = event.getX();
                dragY = event.getY();
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                dragX = event.getX();
                dragY = event.getY();
                dragging = false;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                dragging = false;
                break;
            default:
                break;
        }

        invalidate();
        return super.dispatchDragEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The piece is painted after the child, so it sits on top, and only while a drag with a
        // piece is running.
        if (dragging && dragPiece != null) {
            canvas.save();
            drawDragShadow(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches reach the child normally unless a touch drag is active.
        if (!enabled || !dragging || dragPiece == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction()) {
            // During a drag, presses and extra fingers are swallowed so that the child cannot
            // react to them.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_2_UP:                               //prevent from dispatching...
                AppUtils.logDebug("DragContainer", "dispatchTouchEvent consume & ignore action:" + event.getAction());
                return true;
            case MotionEvent.ACTION_MOVE:
                setDragXY(event);
                // Only the targets under the finger hear the new location.
                offerToAll (dropTargets, dragPiece, DragEvent.ACTION_DRAG_LOCATION, false, true /* hitTest */);
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setDragXY(event);
                endDrag();
                invalidate();
                // The up or cancel event still reaches the child after the drop is settled.
                return super.dispatchTouchEvent(event);
            default:
                AppUtils.logDebug("DragContainer", "dispatchTouchEvent pass-through action:" + event.getAction());
                // Other actions update the drag position but are not offered to targets.
                setDragXY(event);
                return super.dispatchTouchEvent(event);
        }
    }

    protected float getDragRawX() {
        return rawX;
    }

    protected float getDragRawY() {
        return rawY;
    }

    protected float getDragX() {
        return dragX;
    }

    protected float getDragY() {
        return dragY;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Sets the scale used to size and draw the piece, and the offsets added to its written-back
     * position.
     */
    public void setScaleAndOffset (float scaleFactor, int offsetX, int offsetY) {
        this.scaleFactor=scaleFactor;
        this.offsetX=offsetX;
        this.offsetY=offsetY;
    }

    /**
     * Returns true when the drag becomes active; source only labels the watcher status. When
     * enabled is false, the drag goes to the platform (startDragAndDrop on SDK levels above N,
     * startDrag otherwise) with a shadow that draws nothing, so this container paints the piece
     * itself.
     */
    public boolean startDrag (View view, ClipData data, PuzzlePiece piece, int flags, String source) {
        boolean reval = false;
        if (!enabled) {
            dragPiece = piece;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                reval = view.startDragAndDrop (data, new DragShadow(view), piece, flags);
            }
            else {
                reval = view.startDrag(data, new DragShadow(view), piece, flags);
            }
        }
        else if (!dragging && !starting && piece != null) {
            // A new drag needs no running drag, no start in progress and a non-null piece; any
            // other case falls to the last branch and returns false.
            starting = true;
            resetDrag();
            // Targets come only from the tree of the single child, not from this container.
            collectDropTargets(getChildAt(0));
            if (dropTargets.size() > 0) {
                // Walking the list backwards lets refusing targets be removed by index without
                // skipping the next one; no hit test is used, so every collected target is asked.
                for (int i = dropTargets.size() - 1; i >= 0 ; i--) {
                    if (!offerToTarget(dropTargets.get(i), piece, DragEvent.ACTION_DRAG_STARTED, false, false)) {
                        dropTargets.remove(i);
                    }
                }
                if (dropTargets.size() > 0) {
                    starting = false;
                    dragging = true;
                    dragPiece = piece;

                    // The piece position is shifted by its draw offset here, and drawDragShadow
                    // overwrites it on each frame of the drag.
                    dragPiece.setPositionX(dragPiece.getPositionX() + piece.getDrawOffsetX());
                    dragPiece.setPositionY(dragPiece.getPositionY() + piece.getDrawOffsetY());

                    reval = true;
                    notifyWatcher ("startDrag " + source, reval, piece);
                }
                else {
                    starting = false;
                    dragging = false;
                    dragPiece = null;
                    resetDrag();
                    reval = false;
                    notifyWatcher("startDrag bad 1 " + source, reval, piece);
                }
            }
            else {
                // Reached when the child's tree holds no DropTarget.
                starting = false;
                dragging = false;
                dragPiece = null;
                resetDrag();
                reval = false;
                notifyWatcher("startDrag bad 2 " + source, reval, piece);
            }
        }
        else {
            reval = false;
            notifyWatcher("startDrag bad 3 " + source, reval, piece);
        }
        return reval;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        // The only child fills the container; the box passed in here is in the parent's
        // coordinates, the child's in this container's.
        child.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Exactly one child is required, because onLayout and startDrag both use child 0.
        if (getChildCount() != 1) {
            throw new IllegalStateException("Only Support One Child");
        }
        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Platform drag shadow that keeps the view's default size and touch point but draws nothing.
     */
    private static class DragShadow extends DragShadowBuilder {

        private DragShadow(View view) {
            super(view);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
        }
    }

    public void setActivityWatcher(ActivityWatcher watcher) {
        activityWatcher = watcher;
    }

    public void setLeftHandedUI(boolean isSet) {
        leftHanded = isSet;
    }

}
