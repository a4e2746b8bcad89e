/*
 * Holds a row's action and two text and icon resource pairs, and picks between the pairs by state.
 * A toggle row therefore changes both caption and icon through its state alone.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

/**
 * One menu row. A two-state row shows its first text and icon while state is true and the second
 * pair while it is false; a plain row has one pair.
 */
public class MenuItem {
    private MenuAction action;
    private int textResId;
    private int iconResId;
    private int altTextResId;
    private int altIconResId;
    private boolean state;

    public MenuItem(MenuAction action, int textResId, int iconResId) {
        // A plain row repeats its pair as the alternate and fixes state to true, so both getters
        // always return the given resources.
        this(action, textResId, iconResId, textResId, iconResId, true);
    }

    public MenuItem(MenuAction action, int textResId, int iconResId, int altTextResId, int altIconResId, boolean state) {
        this.action = action;
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.altTextResId = altTextResId;
        this.altIconResId = altIconResId;
        this.state = state;
    }

    public MenuAction getAction() {
        return action;
    }

    public int getTextResId() {
        // Example: a row built with state false returns altTextResId here and altIconResId below.
        return state ? textResId : altTextResId;
    }

    public int getIconResId() {
        return state ? iconResId : altIconResId;
    }
}
