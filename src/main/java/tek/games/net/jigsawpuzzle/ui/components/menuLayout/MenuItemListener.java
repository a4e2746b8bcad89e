/*
 * Callback that MenuAdapter calls with the bound MenuItem when its row is tapped.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

/**
 * Receives the row the user tapped in a MenuAdapter.
 */
public interface MenuItemListener {
    void onMenuItemClick(MenuItem item);
}
