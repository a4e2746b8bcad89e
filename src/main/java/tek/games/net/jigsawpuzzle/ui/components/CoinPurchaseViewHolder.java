/*
 * Displays one coin product: amount label, coin icon, price tag and discount tag inside a
 * clickable panel. bind fills these from the product and hides the price or tag when there is
 * nothing to show. recycle, called from the adapter's onViewRecycled, clears the images and the
 * panel listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class CoinPurchaseViewHolder extends RecyclerView.ViewHolder {

    private LabelView priceTag;
    private LabelView coinCountLabel;
    private ImageView coinIcon;
    private ImageView discountTag;
    private FrameLayout panel;

    public CoinPurchaseViewHolder(View itemView, Context context) {
        super(itemView);
        panel = itemView.findViewById(R.id.pnlItemHolder);
        coinCountLabel = itemView.findViewById(R.id.txtItemCoinCount);
        coinIcon = itemView.findViewById(R.id.imgItemCoinCount);
        priceTag = itemView.findViewById(R.id.txtItemPriceTag);
        discountTag = itemView.findViewById(R.id.imgItemDiscountTag);
    }

    public void recycle() {
        if (coinIcon != null) {
            coinIcon.setImageBitmap(null);
        }
        if (discountTag != null) {
            discountTag.setImageBitmap(null);
        }
        if (panel != null) {
            panel.setOnClickListener(null);
        }
    }

    public void bind(final CoinProduct product, final ProductClickListener clickListener) {
        coinCountLabel.setText(product.getAmountText());
        coinIcon.setImageResource(product.getIconResId());

        // GONE removes the price tag from the layout. For example, empty sale and regular prices
        // make getDisplayPrice return "", so the tag is hidden.
        if (product.getDisplayPrice() != null && product.getDisplayPrice().length() > 0) {
            priceTag.setVisibility(View.VISIBLE);
            priceTag.setText(product.getDisplayPrice());
        } else {
            priceTag.setVisibility(View.GONE);
        }
        // A resource id of 0 means CoinProduct found no drawable for its discount value.
        if (product.getDiscountTagResId() != 0) {
            discountTag.setVisibility(View.VISIBLE);
            discountTag.setImageResource(product.getDiscountTagResId());
        } else {
            discountTag.setVisibility(View.GONE);
        }

        panel.setOnClickListener(null);
        // The listener captures this bind's product and listener, and each rebind replaces it.
        // When clickListener is null, taps do nothing.
        panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onProductClick(product);
                    }
                }
            });
    }

}
