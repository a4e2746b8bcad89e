/*
 * Callback that passes back a single result as an untyped Object.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface ValueCallback {
    public void onResult(Object result);
}
