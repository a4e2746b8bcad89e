/*
 * Checks that the coin shop grants coins only for a verified purchase. setUp opens the shop from
 * the achievements screen's coin counter and lets it load. buyFirstPack lays out the pack list,
 * clicks the first pack, and returns the message the shop shows. By default the billing client
 * answers unpaid; one test queues a paid answer whose signature fails the key check.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.progress.GameState;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GameState state;
    private InAppPurchaseActivity shop;

    /** The coin counter of a themed screen opens the shop. */
    @Before
    public void openShopFromTheCoinCounter() {
        state = GameState.load(context, null);
        AchievementsAndRewardsActivity screen = Robolectric.buildActivity(AchievementsAndRewardsActivity.class).setup().get();
        screen.findViewById(R.id.pnlScoreCoinsHolder).performClick();
        shop = Robolectric.buildActivity(InAppPurchaseActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Runs the shop's pending main-looper tasks before a test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String buyFirstPack() {
        RecyclerView packs = shop.findViewById(R.id.coinProductList);
        packs.measure(0, 0);
        // Without a layout pass the list has no child views, and
        // findViewHolderForAdapterPosition(0) would return null.
        packs.layout(0, 0, 1000, 2000);
        packs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pnlItemHolder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is read from the shop's own message label, not from an Android Toast.
        return ((TextView) shop.findViewById(R.id.lblToastMessage)).getText().toString();
    }

    @Test
    public void aPurchaseAnswersUnpaidAndGrantsNoCoins() {
        int coins = state.getCoins();
        assertEquals(shop.getString(R.string.purchase_not_completed), buyFirstPack());
        assertEquals(coins, state.getCoins());
    }

    @Test
    public void aPaidAnswerThatFailsTheKeyCheckGrantsNoCoins() throws Exception {
        int coins = state.getCoins();
        // The queued answer is used by the next purchase only; its signature does not verify, so
        // no coins may be granted.
        BillingClient.answerNextPurchaseForTest(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"coin_pack_500\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"));
        assertEquals(shop.getString(R.string.purchase_not_verified), buyFirstPack());
        assertEquals(coins, state.getCoins());
    }
}
