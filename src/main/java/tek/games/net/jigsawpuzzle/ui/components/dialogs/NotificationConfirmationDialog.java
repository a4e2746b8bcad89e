/*
 * Shows a reusable confirmation prompt whose title, icon, message, buttons and reward checkbox are
 * each shown or hidden by the caller. The usual order is resetContent to hide every part and drop
 * the listener, then the set and show methods for the parts wanted, then setListener. Both buttons
 * report "Positive" or "Negative" together with the checkbox state, and neither closes the dialog
 * itself. Closing by cancel or dismiss reports onCancelled.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class NotificationConfirmationDialog extends SlideDownDialog
{
    //region "Fields"
    private ImageView iconView;
    private LabelView titleLabel, questionLabel, rewardLabel;
    private CheckBox rewardCheckBox;
    private CompositeButton negativeButton, positiveButton;

    /**
     * Null until setListener is called, and cleared again by resetContent; while it is null,
     * button taps are ignored.
     */
    private ConfirmationListener listener;

    //endregion

    //region "Constructor"
    public NotificationConfirmationDialog(Context context, boolean fullScreen) {
        super(context, R.layout.dialog_notification_confirmation, 100, fullScreen, true);
        initViews();
    }
    //endregion

    //region "Form Management"
    private void initViews()
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(params);

        titleLabel = findViewById(R.id.txtDialogTitle);
        iconView = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);

        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);

        rewardCheckBox = findViewById(R.id.chkAllowRewardNotifications);
        rewardLabel = findViewById(R.id.txtAllowRewardNotifications);
        // Tapping the label flips the checkbox, so the text acts as part of the control.
        rewardLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(rewardCheckBox != null) {
                    rewardCheckBox.setChecked(!rewardCheckBox.isChecked());
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The dialog stays open and closing is left to the listener; a missing checkbox
                // reports false.
                if(listener != null)
                    listener.onResponse("Positive", (rewardCheckBox != null) ? rewardCheckBox.isChecked() : false);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onResponse("Negative", (rewardCheckBox != null) ? rewardCheckBox.isChecked() : false);
            }
        });
    }

    @Override
    public void cancel() {
        // Calls super.dismiss directly, so onCancelled is reported here and not a second time
        // through the overridden dismiss.
        super.dismiss();
        if(listener != null) listener.onCancelled();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any close, including one the listener starts after a button reply, also reports
        // onCancelled.
        if(listener != null) listener.onCancelled();
    }
    //endregion

    //region "Utilities"
    public void hidePositiveButton()
    {
        // Only hides the button; showPositiveButton makes it visible again.
        if(positiveButton != null) positiveButton.setVisibility(View.GONE);
    }

    public void resetContent()
    {
        // Hides every part, including both buttons, so setters that only change text or icon also
        // need the matching show call.
        if(titleLabel != null) titleLabel.setVisibility(View.GONE);
        if(iconView != null) iconView.setVisibility(View.GONE);
        if(questionLabel != null) questionLabel.setVisibility(View.GONE);

        if(positiveButton != null) positiveButton.setVisibility(View.GONE);
        if(negativeButton != null) negativeButton.setVisibility(View.GONE);

        if(rewardCheckBox != null) rewardCheckBox.setVisibility(View.GONE);
        if(rewardLabel != null) rewardLabel.setVisibility(View.GONE);

        // Clears the listener, so setListener must come after resetContent.
        listener = null;
    }

    /**
     * A null or empty message leaves the label as it was. The text passes through
     * AppUtils.fromHtml, while setMessageText shows it unchanged.
     */
    public void setLocalizedMessage(String message)
    {
        if(message != null && message.length() > 0) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(AppUtils.fromHtml(message));
        }
    }
    
    public void setMessageText(String messageText)
    {
        // Non-empty text also makes the label visible again after resetContent.
        if(messageText != null && messageText.length() > 0) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(messageText);
        }
    }

    public void setTitleText(String titleText)
    {
        // Non-empty text makes the title visible; null or empty text leaves it as it was.
        if(titleText != null && titleText.length() > 0) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(titleText);
        }
    }

    public void setIconResource(int iconResourceId)
    {
        // A negative id such as -1 leaves the icon as it was; 0 passes the check.
        if(iconResourceId > -1) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResourceId);
        }
    }

    public void setNegativeButton(int textResourceId, int iconResourceId)
    {
        if(negativeButton != null) {
            // Changes only text and icon, each skipped for a negative id; visibility stays as
            // resetContent or showNegativeButton left it.
            if(textResourceId > -1) {
                negativeButton.setText(textResourceId);
            }

            if(iconResourceId > -1) {
                negativeButton.setImageResourceAnimated(iconResourceId, false);
            }
        }
    }

    public void setPositiveButton(int textResourceId, int iconResourceId)
    {
        if(positiveButton != null) {
            // Same rules as setNegativeButton, so showPositiveButton is needed after resetContent.
            if(textResourceId > -1) {
                positiveButton.setText(textResourceId);
            }

            if(iconResourceId > -1) {
                positiveButton.setImageResourceAnimated(iconResourceId, false);
            }
        }
    }

    public void setListener(ConfirmationListener listener) { this.listener = listener; }


    /**
     * Shows the checkbox without changing whether it is checked.
     */
    public void showRewardOption() {
        if(rewardCheckBox != null) {
            rewardCheckBox.setVisibility(View.VISIBLE);
        }

        if(rewardLabel != null) {
            rewardLabel.setVisibility(View.VISIBLE);
        }
    }

    public void showNegativeButton()
    {
        if(negativeButton != null) negativeButton.setVisibility(View.VISIBLE);
    }

    public void showPositiveButton()
    {
        if(positiveButton != null) positiveButton.setVisibility(View.VISIBLE);
    }
    //endregion

    //region "Interface"
    public interface ConfirmationListener
    {
        /**
         * action is "Positive" or "Negative"; rewards is the checkbox state at the moment of the
         * tap.
         */
        void onResponse(String action, boolean rewards);
        /**
         * Called on every cancel or dismiss.
         */
        void onCancelled();
    }
    //endregion
}
