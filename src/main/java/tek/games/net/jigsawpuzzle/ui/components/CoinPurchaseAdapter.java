/*
 * Lists CoinProduct rows in a RecyclerView, keeping only the products that are visible when
 * setProducts runs. Row ids come from CoinProduct.getStableId, so RecyclerView can track rows by
 * product. Each bind hands the click listener to the holder, and recycled holders drop their
 * images and click listener through CoinPurchaseViewHolder.recycle.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class CoinPurchaseAdapter extends RecyclerView.Adapter<CoinPurchaseViewHolder> {

    private ProductClickListener clickListener;
    private List<CoinProduct> products = new ArrayList<>();
    private Context context;

    public CoinPurchaseAdapter(List<CoinProduct> list, Context con, ProductClickListener listener) {
        context = con;
        clickListener = listener;
        setProducts(list);
        // RecyclerView rejects setHasStableIds once the adapter has observers, so this has to run
        // in the constructor, before the adapter is attached.
        setHasStableIds(true);
    }

    @Override
    public CoinPurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.coin_purchase_item_layout, null);
        return new CoinPurchaseViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(final CoinPurchaseViewHolder holder, int position) {
        holder.bind(products.get(position), clickListener);
    }

    @Override
    public void onViewRecycled(CoinPurchaseViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the holder's images and click listener so a pooled row keeps no product alive.
        holder.recycle();
    }

    /**
     * Refills the same list rather than replacing it, and sends no change notification itself.
     * Positions index the filtered list: given five products with two hidden, there are three
     * rows, at 0 to 2.
     */
    public void setProducts(List<CoinProduct> list) {
        products.clear();
        for (CoinProduct product : list) {
            if (product.isVisible()) {
                products.add(product);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return products.get(position).getStableId();
    }

    @Override
    public int getItemCount() {
        if (products != null) {
            return products.size();
        } else {
            return 0;
        }
    }

}
