/*
 * Moves a LinearLayout by touch. ACTION_DOWN records the offset between the view's position and
 * the finger in raw screen coordinates. Each ACTION_MOVE places the view at the finger plus that
 * offset, clamped so no more than half the view leaves the screen size reported by
 * AppUtils.getScreenSize on any side. Other actions are not consumed.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.storage.AppUtils;

public class DraggableLinearLayout extends LinearLayout {

    float touchOffsetX, touchOffsetY;
    float dragX, dragY;
    /**
     * The screen size is cached on first touch. A value of 0 means not yet read, so a zero result
     * from getScreenSize is read again on every touch.
     */
    int maxX = 0, maxY = 0;

    public DraggableLinearLayout(Context con, AttributeSet atts) {
        this(con, atts, 0);
    }

    public DraggableLinearLayout(Context con, AttributeSet atts, int defStyle) {
        super(con, atts, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(maxX == 0 || maxY == 0){
            int[] res = AppUtils.getScreenSize(getContext(), true);
            this.maxX = res[0];
            this.maxY = res[1];
        }
        
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The offset keeps the grab point fixed: a view at x 100 grabbed at raw x 130
                // gives -30, so moving the finger to 200 places the view at 170.
                touchOffsetX = this.getX() - event.getRawX();
                touchOffsetY = this.getY() - event.getRawY();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                dragY = event.getRawY() + touchOffsetY;
                dragX = event.getRawX() + touchOffsetX;

                //bounds check <top>
                if (dragY < getHeight() * -0.5f) {
                    dragY = getHeight() * -0.5f;
                }
                
                //bounds check <left>
                if (dragX < getWidth() * -0.5f) {
                    dragX = getWidth() * -0.5f;
                }
                
                //bounds check <bottom>
                if (dragY + getHeight()/2 > maxY) {
                    dragY = maxY - getHeight()/2;
                }
                
                //bounds check <right>
                if (dragX + getWidth()/2 > maxX) {
                    dragX = maxX - getWidth()/2;
                }

                setY(dragY);
                setX(dragX);

            }
            break;

            default:
                return false;
        }
        // Returning true consumes down and move events, so the layout keeps receiving the drag.
        return true;
    }

}
