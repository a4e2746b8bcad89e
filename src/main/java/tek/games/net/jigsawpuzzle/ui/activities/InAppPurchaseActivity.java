/*
 * Lists five coin packs, connects the Play Billing client at creation, and starts a purchase flow
 * on a pack click once setup has reported OK. Each updated purchase goes through verifyPurchase:
 * it must name a listed pack and pass isSignatureValid on the device, and then PuzzleApi must
 * confirm it before grantCoins adds the coins and refreshes the counters. Server results are
 * posted back to the UI thread before they touch the screen, and the connection ends in onDestroy.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import app.api.PuzzleApi;
import app.progress.GameState;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CoinProduct;
import tek.games.net.jigsawpuzzle.ui.components.CoinPurchaseAdapter;
import tek.games.net.jigsawpuzzle.ui.components.ProductClickListener;

/**
 * Coin shop, opened by the coin counter and the sale button ("saleIsOn" shows the discount tags).
 * A bought pack is granted only after its signature passes the check against the stored
 * IABPublicKey and the puzzle server confirms the purchase.
 */
public class InAppPurchaseActivity extends BaseActivity implements ProductClickListener, PurchasesUpdatedListener {

    /**
     * Parallel to the two arrays below: index i holds one pack's store id, coin count and sale
     * discount.
     */
    private static final String[] PRODUCT_IDS = {"coin_pack_500", "coin_pack_1200", "coin_pack_2500", "coin_pack_6500", "coin_pack_15000"};
    private static final int[] COIN_COUNTS = {500, 1200, 2500, 6500, 15000};
    private static final int[] SALE_DISCOUNTS = {10, 15, 20, 40, 100};

    private final List<CoinProduct> products = new ArrayList<>();
    private RecyclerView productList;
    private BillingClient billingClient;
    /**
     * Set only by the connection callbacks; until setup reports OK, every click gets the failure
     * toast.
     */
    private boolean billingReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the intro runs nothing is built, billingClient included.
        if (!getSplashAllowed())
            return;
        setContentView(R.layout.activity_in_app_purchase);
        setTitleTextRes(R.string.coin_shop);
        setTitleIcon(R.drawable.ic_puzzle_gold_coin_48dp);
        setBackStackVisibility(View.VISIBLE);

        boolean saleIsOn = getIntent().getBooleanExtra("saleIsOn", false);
        // The two largest packs are the promoted ones; the sale shows a discount tag on each.
        for (int i = 0; i < PRODUCT_IDS.length; i++) {
            // The coin count is passed both as text and as a number, and the discount is 0 when
            // there is no sale.
            products.add(new CoinProduct(PRODUCT_IDS[i], String.valueOf(COIN_COUNTS[i]), COIN_COUNTS[i], i >= 3,
                    R.drawable.ic_puzzle_gold_coin_48dp, saleIsOn ? SALE_DISCOUNTS[i] : 0, "", true));
        }
        productList = findViewById(R.id.coinProductList);
        productList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        productList.setAdapter(new CoinPurchaseAdapter(products, this, this));

        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any code other than OK leaves billing off, and a disconnect turns it off again;
                // no reconnect is tried here.
                billingReady = responseCode == BillingClient.BillingResponse.OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
            }
        });
    }

    @Override
    public void onProductClick(CoinProduct product) {
        playSound(50L, "button_click");
        if (!billingReady) {
            showToastRes(R.string.purchase_not_completed);
            return;
        }
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSku(product.getId()).setType(BillingClient.SkuType.INAPP).build());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A cancel, an error and a null list all end in the same toast.
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            showToastRes(R.string.purchase_not_completed);
            return;
        }
        // Each purchase in one update is checked and granted on its own.
        for (Purchase purchase : purchases) {
            verifyPurchase(purchase);
        }
    }

    private void verifyPurchase(Purchase purchase) {
        final CoinProduct product = findProduct(purchase.getSku());
        // The SKU must be one of this screen's packs and the signature must verify before the
        // server is asked at all.
        if (product == null || !isSignatureValid(purchase)) {
            showToastRes(R.string.purchase_not_verified);
            return;
        }
        // The device's ANDROID_ID goes to the server along with the order id, SKU and purchase
        // token.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        PuzzleApi.verifyInAppPurchase(getPackageName(), purchase.getOrderId(), deviceId, purchase.getSku(), purchase.getPurchaseToken(),
                "0", false, new PuzzleApi.BooleanCallback() {
                    @Override
                    public void onResult(final boolean verified) {
                        // The callback's thread is not assumed, so the grant and the toast run on
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (verified) {
                                    grantCoins(product.getCoinCount());
                                } else {
                                    showToastRes(R.string.purchase_not_verified);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        AppUtils.logException(e);
                        // An error is logged and shows the same failure toast, and no coins are
                        // granted.
                        showToastOnUiThread(getResources().getString(R.string.purchase_not_verified), 3000);
                    }
                });
    }

    /**
     * The store signs the purchase JSON; it must verify against the stored IABPublicKey. A
     * missing or undecodable key fails the check.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            String key = ConfigStore.getInstance(this).getString("IABPublicKey", "");
            Signature signature = Signature.getInstance("SHA1withRSA");
            // The stored key is Base64 of an X.509-encoded RSA public key, and the check is
            // SHA1withRSA over the purchase's original JSON in UTF-8.
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            AppUtils.logException(e);
            // Any exception, from decoding the key through verifying, counts as an invalid
            // signature.
            return false;
        }
    }

    private CoinProduct findProduct(String id) {
        for (CoinProduct product : products) {
            if (product.getId().equals(id))
                return product;
        }
        return null;
    }

    private void grantCoins(int coins) {
        // The coins go into the game state before the score labels are refreshed.
        GameState.getInstance(this).grantPurchasedCoins(coins);
        playSound(75L, "coin_purchase");
        refreshScoreLabels(true);
        playCoinFlareEffect(productList, 100, 850, true);
    }

    @Override
    public void onBackPressed() {
        finish();
        this.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // It is null when onCreate returned early during the intro.
        if (billingClient != null)
            billingClient.endConnection();
    }
}
