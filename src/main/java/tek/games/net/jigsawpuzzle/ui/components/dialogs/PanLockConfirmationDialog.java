/*
 * Shows a two-button prompt with a do-not-show-again checkbox. Both buttons report "Positive" or
 * "Negative" and the checkbox state to the PanLockListener passed to the constructor, without
 * closing the dialog. Any later cancel or dismiss reports onCancelled.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PanLockConfirmationDialog extends SlideDownDialog
{
    //region "Fields"
    private CompositeButton positiveButton, negativeButton;

    private LabelView doNotShowLabel;
    private CheckBox doNotShowCheckBox;

    private PanLockListener listener;

    //endregion

    //region "Constructor"
    public PanLockConfirmationDialog(Context context, boolean fullScreen, PanLockListener listener) {
        super(context, R.layout.dialog_pan_lock_confirmation, 100, fullScreen, true);
        this.listener = listener;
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

        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);

        doNotShowCheckBox = findViewById(R.id.chkDoNotShowAgain);
        doNotShowLabel = findViewById(R.id.txtDoNotShowAgain);
        // Tapping the label flips the checkbox, so the text acts as part of the control.
        doNotShowLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(doNotShowCheckBox != null) {
                    doNotShowCheckBox.setChecked(!doNotShowCheckBox.isChecked());
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // A missing checkbox counts as unchecked, and the dialog stays open after the
                    // reply.
                    listener.onResponse("Positive", doNotShowCheckBox != null && doNotShowCheckBox.isChecked());
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Negative", doNotShowCheckBox != null && doNotShowCheckBox.isChecked());
                }
            }
        });
    }

    @Override
    public void cancel() {
        // super.dismiss is called directly, so onCancelled fires once here rather than again
        // through the overridden dismiss.
        super.dismiss();
        if(listener != null) listener.onCancelled();
    }

    @Override
    public void dismiss() {
        // Also runs when the listener closes the dialog after onResponse, so a reply closed that
        // way is followed by onCancelled.
        super.dismiss();
        if(listener != null) listener.onCancelled();
    }
    //endregion

    //region "Interface"
    public interface PanLockListener
    {
        void onResponse(String action, boolean doNotShowAgain);
        void onCancelled();
    }
    //endregion
}
