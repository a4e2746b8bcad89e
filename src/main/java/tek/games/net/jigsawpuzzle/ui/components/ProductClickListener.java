/*
 * Callback invoked with the CoinProduct whose row the user tapped.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface ProductClickListener {
    public void onProductClick(CoinProduct product);
}
