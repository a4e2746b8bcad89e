/*
 * Names the action a MenuItem carries; a tapped row's action is read back through
 * MenuItem.getAction, and actions for the play screen go to MenuHost.onMenuAction.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

/**
 * What a menu row does. The settings, home and options menus and the completion view each use a
 * subset; the MenuHost carries out the ones that act on the play screen.
 */
public enum MenuAction {
    LOGIN,
    RATE,
    SHARE,
    OTHER,
    HISTORY,
    EXIT,
    HOME,
    SUPPORT,
    CONTACT,
    FAQ,
    BACKGROUND_IMAGE,
    TUTORIAL,
    MUSIC_SOUND,
    GHOST_IMAGE,
    PREVIEW_IMAGE,
    MAGIC_ZOOM,
    SCATTER,
    SWEEP,
    AUTO_PLAY
}
