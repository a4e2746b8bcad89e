/*
 * Asks the player to spend coins on an item. When the balance falls short, it offers more coins
 * and possibly a list of other puzzles. showPurchaseOptions picks one of three button layouts from
 * canAffordCoins and findOtherPuzzles, fills in the message, and rebinds the confirm and
 * other-puzzles buttons to that call's price and list. Each button logs a coin_purchase or
 * try_other_puzzles analytics event and reports to the listener; no button closes the dialog
 * itself. Cancel and dismiss both end in onDismissed.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import app.progress.GameState;
import app.progress.Puzzle;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PurchaseDialog extends SlideDownDialog {

    private CompositeButton confirmButton;
    private CompositeButton refuseButton;
    private CompositeButton moreCoinsButton;
    private CompositeButton otherPuzzlesButton;
    private CompositeButton closeButton;
    private PurchaseDialogListener listener;
    private LabelView questionLabel;
    private LabelView titleLabel;
    private ImageView iconView;

    public interface PurchaseDialogListener {
        void onOtherPuzzlesSelected(ArrayList<Puzzle> otherPuzzles);
        void onNotEnoughCoins();
        void onPurchaseConfirmed(Puzzle puzzle, int price);
        void onRefused();
        void onDismissed();
    }

    public PurchaseDialog(Context context, PurchaseDialogListener listener) {
        super(context, R.layout.dialog_puzzle_purchase_confirmation, 100, true, true);
        this.listener = listener;
        initViews();
    }

    private void initViews() {

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);

        getWindow().setAttributes(params);

        this.titleLabel = findViewById(R.id.txtDialogTitle);
        this.iconView = findViewById(R.id.imgDialogTitle);
        this.questionLabel = findViewById(R.id.txtDialogQuestion);
        this.confirmButton = findViewById(R.id.btnConfirmPurchase);
        this.refuseButton = findViewById(R.id.btnRefusePurchase);
        this.moreCoinsButton = findViewById(R.id.btnGetMoreCoins);
        this.otherPuzzlesButton = findViewById(R.id.btnPlayOtherPuzzles);
        this.closeButton = findViewById(R.id.btnClose);

        // Close and Refuse log the same user_refused action and both call onRefused.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "user_refused");
                AppUtils.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
                if(listener != null) {
                    listener.onRefused();
                }
            }
        });

        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "user_refused");
                AppUtils.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
                if(listener != null) {
                    listener.onRefused();
                }
            }
        });

        moreCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "not_enough_coins");
                AppUtils.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
                if(listener != null) {
                    listener.onNotEnoughCoins();
                }
            }
        });

    }

    /**
     * Returns the fetched list only when free puzzles are requested, the offer is enabled, the
     * player cannot afford price, and the list holds more than minimumCount entries. With
     * minimumCount 3, a list of 3 is dropped and a list of 4 is kept. Any exception is logged and
     * yields an empty list, so callers never get null.
     */
    private ArrayList<Puzzle> findOtherPuzzles(boolean includeFree, int price, int minimumCount, int defaultLimit) {
        try {
            if(includeFree && !AppUtils.isOtherPuzzlesOfferDisabled() && !canAffordCoins(price) ) {
                ArrayList<Puzzle> otherPuzzles = GameState.getInstance(getContext()).getPuzzles("OTHER_PUZZLES_UUID", defaultLimit);
                if (otherPuzzles.size() > minimumCount) {
                    return otherPuzzles;
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns false whenever GameState is not loaded, which treats an unloaded state as too few
     * coins. For example, price 50 is affordable with 50 coins and not with 49.
     */
    private boolean canAffordCoins(int price) {
        return GameState.isLoaded() && price <= GameState.getInstance(getContext()).getCoins();
    }

    /**
     * Calls the parent's dismiss instead of its cancel, so a back-press cancel reaches the
     * listener as onDismissed, the same as dismiss.
     */
    @Override
    public void cancel(){
        super.dismiss();
        if(listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void dismiss(){
        super.dismiss();
        if(listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * There are three layouts. An affordable item shows confirm and refuse. An unaffordable one
     * with other puzzles shows more coins and other puzzles. An unaffordable one without them
     * shows more coins and refuse. Both unaffordable cases play the warning sound. The
     * other-puzzles lookup runs even when the item is affordable, but then returns an empty list.
     */
    public void showPurchaseOptions(final int price, int itemNameResId, boolean includeFreePuzzles) {

        final ArrayList<Puzzle> otherPuzzles = findOtherPuzzles(includeFreePuzzles, price, 3, 25);

        String message;
        if(canAffordCoins(price)) {
            message = getContext().getResources().getString(R.string.would_you_spend_some_of_your_coins);
            iconView.setImageResource(R.drawable.ic_help_outline_white_48dp);
            titleLabel.setText(R.string.please_confirm);
            moreCoinsButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            otherPuzzlesButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.VISIBLE);
        }
        else {
            if (otherPuzzles.size() > 0) {
                message = getContext().getResources().getString(R.string.would_you_like_to_get_more_coins_or_play_others);
                iconView.setImageResource(R.drawable.ic_priority_high_white_48dp);
                titleLabel.setText(R.string.not_enough_coins);
                moreCoinsButton.setVisibility(View.VISIBLE);
                otherPuzzlesButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                refuseButton.setVisibility(View.GONE);
            }
            else {
                message = getContext().getResources().getString(R.string.would_you_like_to_get_more_coins);
                iconView.setImageResource(R.drawable.ic_priority_high_white_48dp);
                titleLabel.setText(R.string.not_enough_coins);
                moreCoinsButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                otherPuzzlesButton.setVisibility(View.GONE);
                refuseButton.setVisibility(View.VISIBLE);
            }
            playSound(75, "not_enough_coins_available");
        }
        // Highlight the price placeholder, then fill in price and item name
        String displayMessage = message
                .replace("XX", "<font color=#fad100>XX</font>")
                .replace("\n", "<br />")
                .replace("XX", String.valueOf(price))
                .replace("YY", getContext().getResources().getString(itemNameResId));
        // For example, with price 50 a message "Spend XX on YY" becomes "Spend <font
        // color=#fad100>50</font> on " plus the item name. This works because the tag is wrapped
        // around XX before XX becomes the price. Line breaks become <br /> so they survive HTML
        // parsing.
        questionLabel.setText(AppUtils.fromHtml(displayMessage));
        // Rebound on every call so the click reports the latest price; this listener passes null
        // for the puzzle.
        confirmButton.setOnClickListener(null);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("count", price);
                bundle.putString("action", "confirm_purchase");
                AppUtils.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
                if(listener != null) {
                    listener.onPurchaseConfirmed(null, price);
                }
            }
        });

        otherPuzzlesButton.setOnClickListener(null);
        // Captures this call's otherPuzzles list; the button is only visible when that list is
        // non-empty.
        otherPuzzlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("count", price);
                bundle.putInt("other_puzzles", otherPuzzles.size());
                AppUtils.logAnalyticsEvent(getContext(), "try_other_puzzles", bundle);
                if(listener != null) {
                    listener.onOtherPuzzlesSelected(otherPuzzles);
                }
            }
        });

    }
}
