/*
 * Holds the data for one coin pack in the purchase list: id, coin count, icon, amount text,
 * prices, visibility and a promoted flag. The constructor turns a discount value into a tag
 * drawable id, and getDisplayPrice picks the sale price when one is set and otherwise the regular
 * price.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import tek.games.net.jigsawpuzzle.R;

public class CoinProduct {

    private String id = "";
    private int coinCount = 0;
    private int iconResId = 0;
    private int discountTagResId = 0;
    private String salePrice = "";
    private String regularPrice = "";
    private String amountText = "";
    private boolean visible = false;
    private boolean promoted = false;

    public CoinProduct(final String id, String amountText, int count, boolean saleable, int iconResId,
            int discountValue, String regularPrice, boolean visible) {
        this.id = id;
        this.amountText = amountText;
        this.coinCount = count;
        // The saleable argument is stored as the promoted flag.
        this.promoted = saleable;
        this.iconResId = iconResId;
        this.regularPrice = regularPrice;
        this.visible = visible;

        // Only 10, 15, 20, 40 and 100 map to a drawable. Any other value, such as 0 or 25, leaves
        // discountTagResId at 0, which CoinPurchaseViewHolder treats as no tag and hides.
        if (discountValue == 10) {
            this.discountTagResId = R.drawable.ic_discount_10_percent_white_48dp;
        }
        if (discountValue == 15) {
            this.discountTagResId = R.drawable.ic_discount_15_percent_white_48dp;
        }
        if (discountValue == 20) {
            this.discountTagResId = R.drawable.ic_discount_20_percent_white_48dp;
        }
        if (discountValue == 40) {
            this.discountTagResId = R.drawable.ic_sale_2_48dp;
        }
        if (discountValue == 100) {
            this.discountTagResId = R.drawable.ic_whatshot_white_48dp;
        }
    }

    public int getCoinCount() {
        return this.coinCount;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public String getAmountText() {
        return this.amountText;
    }

    public int getDiscountTagResId() {
        return this.discountTagResId;
    }

    /**
     * salePrice starts as "", so until setSalePrice stores non-empty text the regular price is
     * returned; a null sale price also falls back. For example, sale "" and regular "0.99" gives
     * "0.99".
     */
    public String getDisplayPrice() {
        String price = getSalePrice();
        if (price == null || price.length() <= 0) {
            price = getRegularPrice();
        }
        return price;
    }

    public String getSalePrice() {
        return this.salePrice;
    }

    public String getRegularPrice() {
        return this.regularPrice;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The id's hash is widened to long and used by CoinPurchaseAdapter as the stable row id, so
     * products with equal ids, or ids whose hashes collide, get the same row id.
     */
    public long getStableId() {
        return this.id.hashCode();
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isPromoted() {
        return this.promoted;
    }

    // only the last argument is stored
    public void setSalePrice(String label, String extra, boolean flag, String salePrice) {
        this.salePrice = salePrice;
    }

    /**
     * CoinPurchaseAdapter reads visibility only inside setProducts, so a change here shows only
     * after setProducts runs again.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
