/*
 * Shows a yes/no question dialog with an optional title, title image, footer text and footer
 * checkbox, and reports the choice to a LoginConfirmationListener. A caller builds it, calls
 * configure to reset the views and fill them from resource IDs, and may then override texts with
 * the setters. While the footer checkbox is visible and unchecked, either button only highlights
 * the footer panel and plays a failure sound. Once the box is checked, a button sends "Positive"
 * or "Negative" to onResponse. Every dismiss or cancel goes through the parent's animated hide and
 * then calls onCancel.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.ads.ConsentManager;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class LoginConfirmationDialog extends SlideDownDialog {
    private LabelView titleLabel;
    private ImageView titleImage;
    private LabelView questionLabel;
    private LabelView footerLabel;
    private CompositeButton positiveButton;
    private CompositeButton negativeButton;
    private CheckBox footerCheckBox;
    private LinearLayout footerPanel;
    /**
     * Receives the button responses and the close callback; when it is null, button clicks do
     * nothing and closing reports nothing.
     */
    private LoginConfirmationListener listener;

    public interface LoginConfirmationListener {
        void onResponse(String response);

        void onCancel();
    }

    public LoginConfirmationDialog(Context context, boolean fullScreen, LoginConfirmationListener listener) {
        // Uses a 100 ms slide time and a dimmed background; fullScreen false makes the parent hide
        // the system bars, while true leaves them as they are.
        super(context, R.layout.dialog_user_login_confirmation, 100, fullScreen, true);

        this.listener = listener;
        setUpViews();
    }

    private void setUpViews() {
        // Centres the window and fixes its width to the default dialog width dimension, cut to
        // whole pixels by the cast.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        this.getWindow().setAttributes(params);

        this.titleLabel = this.findViewById(R.id.txtDialogTitle);
        this.titleImage = this.findViewById(R.id.imgDialogTitle);
        this.questionLabel = this.findViewById(R.id.txtDialogQuestion);
        this.footerLabel = this.findViewById(R.id.txtDialogQuestionFooter);
        this.positiveButton = this.findViewById(R.id.btnPositiveResponse);
        this.negativeButton = this.findViewById(R.id.btnNegativeResponse);
        this.footerCheckBox = this.findViewById(R.id.chkDialogQuestionFooter);
        this.footerPanel = this.findViewById(R.id.pnlDialogQuestionFooter);


        // Checking the box clears the required-field background that a blocked button press set;
        // unchecking it leaves the background as it is.
        this.footerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (LoginConfirmationDialog.this.footerCheckBox.isChecked()) {
                    LoginConfirmationDialog.this.footerPanel.setBackgroundColor(ContextCompat.getColor(LoginConfirmationDialog.this.getContext(), R.color.colorTransparent));
                }
            }
        });

        this.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginConfirmationDialog.this.listener != null) {
                    // A visible, unchecked footer checkbox blocks the response, colours the footer
                    // panel and plays the failure sound with a 50 ms vibration. A hidden checkbox,
                    // as when there is no footer text, lets the click through.
                    if (LoginConfirmationDialog.this.footerCheckBox != null &&
                            LoginConfirmationDialog.this.footerCheckBox.getVisibility() == View.VISIBLE &&
                            !LoginConfirmationDialog.this.footerCheckBox.isChecked()) {
                        LoginConfirmationDialog.this.footerPanel.setBackgroundColor(ContextCompat.getColor(LoginConfirmationDialog.this.getContext(), R.color.required_field_background));
                        LoginConfirmationDialog.this.playSound(50, "puzzle_package_download_failed");
                        return;
                    }

                    // The button does not close the dialog, so the listener has to dismiss it.
                    LoginConfirmationDialog.this.listener.onResponse("Positive");
                }
            }
        });

        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginConfirmationDialog.this.listener != null) {
                    // This is the same gate as on the positive button, so neither answer is
                    // accepted until the box is checked.
                    if (LoginConfirmationDialog.this.footerCheckBox != null &&
                            LoginConfirmationDialog.this.footerCheckBox.getVisibility() == View.VISIBLE &&
                            !LoginConfirmationDialog.this.footerCheckBox.isChecked()) {
                        LoginConfirmationDialog.this.footerPanel.setBackgroundColor(ContextCompat.getColor(LoginConfirmationDialog.this.getContext(), R.color.required_field_background));
                        LoginConfirmationDialog.this.playSound(50, "puzzle_package_download_failed");
                        return;
                    }

                    LoginConfirmationDialog.this.listener.onResponse("Negative");
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    @Override
    public void cancel() {
        // Sends cancel, including a back press, down the same animated dismiss and onCancel path
        // instead of the plain Dialog cancel path.
        super.dismiss();
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public void setFooterText(String text) {
        // Null or empty text hides the footer label and checkbox, which also turns off the button
        // gate; the footer panel itself stays visible.
        if (text != null && text.length() > 0) {
            this.footerLabel.setVisibility(View.VISIBLE);
            this.footerCheckBox.setVisibility(View.VISIBLE);

            // The text is parsed as HTML. Only text containing an "<a" tag gets a link movement
            // method, which makes its anchors tappable and colours them with the label's primary
            // colour.
            this.footerLabel.setText(AppUtils.fromHtml(text));

            if (text.indexOf("<a") > -1) {
                this.footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
                this.footerLabel.setLinkTextColor(this.footerLabel.getPrimaryColor());
            }
        } else {
            this.footerLabel.setVisibility(View.GONE);
            this.footerCheckBox.setVisibility(View.GONE);
        }
    }

    public void setQuestionText(String text) {
        // Null or empty text leaves the label as it was instead of hiding it.
        if (text != null && text.length() > 0) {
            this.questionLabel.setVisibility(View.VISIBLE);
            this.questionLabel.setText(text);
        }
    }

    /**
     * An ID below zero means that part is left out. Because configure first hides every part, it
     * must run before the text setters, or it hides what they showed. A button appears if it has a
     * text or an image: for example, positive text -1 with a valid image ID shows an image-only
     * button.
     */
    public void configure(int titleStringResourceID, int titleImageResourceID, int questionStringResourceID, int positiveTextStringResourceID, int positiveImageResourceID, int negativeTextStringResourceID, int negativeImageResourceID) {
        this.titleLabel.setVisibility(View.GONE);
        this.titleImage.setVisibility(View.GONE);
        this.questionLabel.setVisibility(View.GONE);
        this.footerLabel.setVisibility(View.GONE);
        this.positiveButton.setVisibility(View.GONE);
        this.negativeButton.setVisibility(View.GONE);
        this.footerCheckBox.setVisibility(View.GONE);

        if (titleStringResourceID > -1) {
            this.titleLabel.setVisibility(View.VISIBLE);
            this.titleLabel.setText(titleStringResourceID);
        }

        if (titleImageResourceID > -1) {
            this.titleImage.setVisibility(View.VISIBLE);
            this.titleImage.setImageResource(titleImageResourceID);
        }

        if (questionStringResourceID > -1) {
            this.questionLabel.setVisibility(View.VISIBLE);
            this.questionLabel.setText(questionStringResourceID);
        }

        if (positiveTextStringResourceID > -1 || positiveImageResourceID > -1) {
            this.positiveButton.setVisibility(View.VISIBLE);

            if (positiveTextStringResourceID > -1) {
                this.positiveButton.setText(positiveTextStringResourceID);
            }

            if (positiveImageResourceID > -1) {
                this.positiveButton.setImageResourceAnimated(positiveImageResourceID, false);
            }
        }

        if (negativeTextStringResourceID > -1 || negativeImageResourceID > -1) {
            this.negativeButton.setVisibility(View.VISIBLE);

            if (negativeTextStringResourceID > -1) {
                this.negativeButton.setText(negativeTextStringResourceID);
            }

            if (negativeImageResourceID > -1) {
                this.negativeButton.setImageResourceAnimated(negativeImageResourceID, false);
            }
        }

        // Pre-checks the footer box when the consent manager reports that no consent is required,
        // which lets the buttons through at once; otherwise the user must tick it. It reads the
        // owner activity, which SlideDownDialog sets only when the context is an Activity.
        this.footerCheckBox.setChecked(!ConsentManager.getInstance(this.getOwnerActivity()).isConsentRequired(getContext()));
        // Clears any required-field highlight left from an earlier blocked press.
        this.footerPanel.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.colorTransparent));
    }

    public void setTitleText(String text) {
        // As in setQuestionText, empty input keeps the current title.
        if (text != null && text.length() > 0) {
            this.titleLabel.setVisibility(View.VISIBLE);
            this.titleLabel.setText(text);
        }
    }

    public void stylePositiveButton() {
        // Gives the positive button white text and the square frame drawable.
        if (this.positiveButton != null) {
            this.positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
}
