/*
 * Connects the menus to the screen that hosts them: menus pass on the actions they can't carry out
 * themselves, and route reward notices and messages through the host.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Implemented by the activity that hosts the in-game menus and the completion view. It carries out
 * the actions that belong to the screen (board background, tutorial, music, board tools, rate,
 * home, exit) and shows their messages.
 */
public interface MenuHost {
    void onMenuAction(MenuAction action);

    void showRewardNotice(String text, ValueCallback callback);

    void showMessage(String text, int duration);
}
