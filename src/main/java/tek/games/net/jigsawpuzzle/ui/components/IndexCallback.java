/*
 * Callback that reports a changed integer index to its receiver.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface IndexCallback {
    public void onIndexChanged(int index);
}
