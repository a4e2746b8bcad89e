/*
 * Full-screen overlay that shows its first child as a pop-up panel, placed beneath an anchor view
 * and kept inside the overlay. showMenu makes the overlay visible and posts the placement so sizes
 * are known by then. changeMenuState closes the menu with a shrink and fade, or reopens it at the
 * stored anchor and duration. menuVisible is the shared flag that stops a late placement, or the
 * end of a close animation, from acting on a menu whose state has changed.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.sound.SoundManager;

/**
 * Pop-up holder of the settings, home and options menus. It covers its parent and stays hidden
 * until showMenu. Its first child is the panel with the menu list, which opens under the anchor
 * view; a tap beside the panel closes the menu.
 */
public class MenuLayout extends FrameLayout {
    private View anchor;
    private int duration = 75;
    /**
     * True from showMenu until a close starts; both placePanel and the close animation's end
     * action check it.
     */
    private boolean menuVisible = false;

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the overlay outside the panel closes an open menu; placePanel makes the
                // panel clickable so taps on the panel don't reach this listener.
                changeMenuState(true, false);
            }
        });
    }

    /**
     * Opens the panel under the anchor; when animated it grows in over duration ms.
     */
    public void showMenu(View anchor, int duration, final boolean animated, boolean playSound) {
        this.anchor = anchor;
        this.duration = duration;
        // Set before the posted placement so placePanel sees the menu as open; if the menu closes
        // before the post runs, placement is skipped.
        menuVisible = true;
        setVisibility(View.VISIBLE);
        if (playSound) {
            SoundManager.getInstance(getContext()).playSound("arc_menu_visibility_changed", 25);
        }
        // Posted so that the overlay and the panel have been laid out, and their sizes are known,
        // when the panel is placed.
        post(new Runnable() {
            @Override
            public void run() {
                placePanel(animated);
            }
        });
    }

    /**
     * Changes the menu from the given state: an open menu (visible true) closes, a closed one opens
     * again at its last anchor. immediate skips the animation.
     */
    public void changeMenuState(boolean visible, boolean immediate) {
        if (!visible) {
            // Reopening uses the last anchor and duration; immediate turns off both the animation
            // and the sound.
            showMenu(anchor, duration, !immediate, !immediate);
            return;
        }
        menuVisible = false;
        View panel = getChildAt(0);
        // Without a panel there is nothing to animate, so the overlay hides at once.
        if (immediate || panel == null) {
            setVisibility(View.GONE);
            return;
        }
        SoundManager.getInstance(getContext()).playSound("arc_menu_visibility_changed", 25);
        panel.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Skips hiding if showMenu reopened the menu while the close animation ran.
                if (!menuVisible) {
                    setVisibility(View.GONE);
                }
            }
        }).start();
    }

    private void placePanel(boolean animated) {
        View panel = getChildAt(0);
        if (panel == null || !menuVisible) {
            return;
        }
        // Clickable so the panel consumes taps on itself, and they don't close the menu through
        // the overlay's listener.
        panel.setClickable(true);
        if (anchor != null) {
            int[] anchorPosition = new int[2];
            int[] ownPosition = new int[2];
            anchor.getLocationInWindow(anchorPosition);
            getLocationInWindow(ownPosition);
            // Centres the panel horizontally on the anchor and puts its top at the anchor's
            // bottom, in this layout's coordinates. Example: an anchor at x 300 with width 100,
            // the overlay at x 0 and a panel of width 200 give x 300 + (100 - 200) / 2 = 250.
            float x = anchorPosition[0] - ownPosition[0] + (anchor.getWidth() - panel.getWidth()) / 2f;
            float y = anchorPosition[1] - ownPosition[1] + anchor.getHeight();
            // Clamps the panel inside the overlay, so a panel near an edge moves inward; for a
            // panel larger than the overlay, max wins and the panel sits at 0.
            panel.setX(Math.max(0, Math.min(x, getWidth() - panel.getWidth())));
            panel.setY(Math.max(0, Math.min(y, getHeight() - panel.getHeight())));
        }
        // With the pivot at the top centre, the panel grows out from the anchor and shrinks back
        // toward it.
        panel.setPivotX(panel.getWidth() / 2f);
        panel.setPivotY(0);
        if (animated) {
            panel.setAlpha(0f);
            panel.setScaleX(0.4f);
            panel.setScaleY(0.4f);
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).start();
        } else {
            panel.setAlpha(1f);
            panel.setScaleX(1f);
            panel.setScaleY(1f);
        }
    }
}
