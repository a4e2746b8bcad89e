/*
 * Detects a drag of one inventory row in a set direction. On ACTION_DOWN the callbacks find the
 * row under the finger. Each ACTION_MOVE measures the offset from the down point; once it passes a
 * 5 dp threshold in the required direction, or the raw finger position falls inside the drag
 * bounds, the row goes to onDragReleased and the state resets. Until then the row is nudged by at
 * most half the threshold as feedback. Any other action, such as up or cancel, snaps the row back
 * and clears the state.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.storage.AppUtils;

public class DragTouchListener implements View.OnTouchListener {

    public enum DragDirection {
        TOP, BOTTOM, RIGHT, LEFT, ALL
    }

    public interface DragCallbacks {
        public PieceInventoryViewHolder findDragTarget(MotionEvent matchEvent);
        public void onDragReleased(PieceInventoryViewHolder holder);
        public RectF getDragBounds();
    }

    /**
     * Read lazily from the callbacks on the first event of a gesture and cleared when the gesture
     * ends, so every gesture uses current bounds.
     */
    private RectF bounds = null;
    /**
     * Distance in pixels for 5 dp on this device.
     */
    private int threshold;
    private PieceInventoryViewHolder draggedHolder = null;
    private DragCallbacks callbacks;
    private DragDirection direction = DragDirection.LEFT;
    private float downX, downY;

    public DragTouchListener(Context con, DragDirection dir, DragCallbacks setCallbacks) {
        direction = dir;
        callbacks = setCallbacks;
        threshold = AppUtils.dpToPx(con, 5);
        
        downX = 0;
        downY = 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Fetched here rather than in the constructor, so the bounds are read when a touch
        // actually begins.
        if (bounds == null) {
            bounds = callbacks.getDragBounds();
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggedHolder = callbacks.findDragTarget(event);

                if (draggedHolder != null) {
                    downX = event.getX();
                    downY = event.getY();
                    // Consuming the down event keeps the rest of the gesture coming to this
                    // listener. When no row is under the finger, the method falls through and
                    // returns false.
                    return true;
                }
                break;
            // Move events go on to the threshold and bounds checks below.
            case MotionEvent.ACTION_MOVE:
                break;
            // Up, cancel and every other action reset the row's translation and all gesture state.
            default:{
                if( draggedHolder != null){
                    draggedHolder.itemView.setTranslationX(0);
                    draggedHolder.itemView.setTranslationY(0);
                }
                draggedHolder = null;
                bounds = null;
                downX = 0;
                downY = 0;
                return false;
            }
        }

        if (draggedHolder != null) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            boolean threshMet = false;
            boolean boundsMet = false;

            // Direction cases need the movement to go beyond the threshold, mostly along the
            // matching axis and with the matching sign. With a threshold of 10 and direction LEFT,
            // dx -12 and dy 4 passes, but dx -12 and dy -15 fails because the vertical movement is
            // larger. ALL passes when either axis exceeds the threshold, in any sign.
            switch (direction) {
                case LEFT:
                    if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) && dx < 0) {
                        threshMet = true;
                    }
                    break;

                case RIGHT:
                    if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) && dx > 0) {
                        threshMet = true;
                    }
                    break;

                case TOP:
                    if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx) && dy < 0) {
                        threshMet = true;
                    }
                    break;

                case BOTTOM:
                    if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx) && dy > 0) {
                        threshMet = true;
                    }
                    break;

                case ALL:
                    threshMet |= Math.abs(dx) > threshold;
                    threshMet |= Math.abs(dy) > threshold;
                    break;
            }

            //  check if point lies in drop zone
            if (!threshMet) {
                // The drop zone is tested with raw screen coordinates, so getDragBounds must
                // return screen coordinates. It is only tested when the threshold was not met.
                boundsMet = bounds.contains(event.getRawX(), event.getRawY());
            }

            if (threshMet || boundsMet) {
                // The callback runs before the translation is reset and the state is cleared, so
                // it still sees the row as dragged.
                callbacks.onDragReleased(draggedHolder);

                draggedHolder.itemView.setTranslationX(0);
                draggedHolder.itemView.setTranslationY(0);

                draggedHolder = null;
                bounds = null;
                downX = 0;
                downY = 0;

                return true;
            } else {
                // dx / |dx| keeps only the sign, so each axis is capped at half the threshold.
                // threshold / 2 uses integer division: with threshold 10, dx -8 becomes -5.
                if (Math.abs(dx) > threshold / 2) {
                    dx = (dx / Math.abs(dx)) * threshold / 2;
                }
                if (Math.abs(dy) > threshold / 2) {
                    dy = (dy / Math.abs(dy)) * threshold / 2;
                }
                
                // LEFT and RIGHT move the row only in their own direction. TOP and BOTTOM apply dy
                // whatever its sign, and ALL applies both axes.
                if (direction == DragDirection.LEFT) {
                    if (dx < 0) {
                        draggedHolder.itemView.setTranslationX(dx);
                    }
                } else if (direction == DragDirection.RIGHT) {
                    if (dx > 0) {
                        draggedHolder.itemView.setTranslationX(dx);
                    }
                } else if (direction != DragDirection.ALL) {
                    draggedHolder.itemView.setTranslationY(dy);
                } else {
                    if (direction == DragDirection.ALL) {
                        draggedHolder.itemView.setTranslationX(dx);
                        draggedHolder.itemView.setTranslationY(dy);
                    }
                }
            }
        }

        // Move events that do not finish a drag return false.
        return false;
    }

}
