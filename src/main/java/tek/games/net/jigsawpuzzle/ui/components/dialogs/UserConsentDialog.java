/*
 * Collects ad-personalisation consent in two stages inside one dialog that cannot be cancelled.
 * Stage one offers agree, which records personalized consent, or decline, which switches to stage
 * two. Stage two offers a way back to stage one or agreement to non-personalized ads. Both agree
 * paths end in recordConsent, which stores the choice through ConsentManager, sets a user
 * property, logs an analytics event and closes the dialog. Each stage swap replaces the HTML
 * question and footer text and changes which button pair is visible.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import app.ads.ConsentManager;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class UserConsentDialog extends SlideDownDialog {
    private CompositeButton declineButton;
    private CompositeButton agreeButton;
    private CompositeButton nonPersonalizedBackButton;
    private CompositeButton nonPersonalizedAgreeButton;

    private LabelView questionLabel;
    private LabelView footerLabel;
    /**
     * The default Handler constructor binds to the Looper of the constructing thread, so the
     * posted consent write runs on that thread.
     */
    private final Handler handler = new Handler();

    public UserConsentDialog(Context context, boolean fullScreen) {
        // Uses a 100 ms slide time and a dimmed background.
        super(context, R.layout.dialog_user_consent_collection, 100, fullScreen, true);
        // Neither an outside touch nor a back press closes the dialog; it stays open until an
        // agree button records consent.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        setUpViews();
    }

    private void setUpViews() {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        this.getWindow().setAttributes(params);

        this.questionLabel = this.findViewById(R.id.txtDialogQuestion);
        this.footerLabel = this.findViewById(R.id.txtDialogQuestionFooter);
        this.declineButton = this.findViewById(R.id.btnPersonalizedAdsNotAgree);
        this.agreeButton = this.findViewById(R.id.btnPersonalizedAdsAgree);
        this.nonPersonalizedBackButton = this.findViewById(R.id.btnNonPersonalizedAdsBack);
        this.nonPersonalizedAgreeButton = this.findViewById(R.id.btnNonPersonalizedAdsAgree);

        // Agree in stage one records consent to personalized ads.
        this.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConsentDialog.this.recordConsent(true);
            }
        });
        // The agree button in stage two records consent to non-personalized ads.
        this.nonPersonalizedAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConsentDialog.this.recordConsent(false);
            }
        });
        // Decline records nothing; it only moves to stage two.
        this.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConsentDialog.this.playSound(25, "button_click");
                UserConsentDialog.this.showStageTwo(true);
            }
        });
        this.nonPersonalizedBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConsentDialog.this.playSound(25, "button_click");
                UserConsentDialog.this.showStageOne(true);
            }
        });

        // Starts on stage one without the fade, because the dialog is not shown yet.
        showStageOne(false);
    }

    private void recordConsent(boolean personalized) {
        try {
            // SlideDownDialog sets the owner activity only for an Activity context; it is captured
            // here for the posted consent write.
            final Activity activity = getOwnerActivity();
            // The consent write is posted, so it runs after this method returns, once the
            // analytics calls have been made and the dismiss has begun.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConsentManager.getInstance(activity).setPersonalizedAdsConsent(activity, personalized);
                }
            });
            // The property value is the string "true" or "false".
            AppUtils.setUserProperty(getContext(), "personalized_ads", String.valueOf(personalized));

            Bundle params = new Bundle();
            params.putBoolean("personalized_ads", personalized);
            AppUtils.logAnalyticsEvent(getContext(), "personalized_ads_consent", params);

            // Animated close; an exception in any step above skips it, leaving the dialog open
            // with the error logged.
            this.dismiss();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private void showStageOne(boolean animated) {
        try {
            // The string resource uses a small markup that is turned into HTML: newlines become
            // line breaks, "[" opens the privacy link, "{" opens the terms link and "]" closes
            // either one. For example, "Read [policy] and {terms]" becomes "Read <a
            // …privacy…>policy</a> and <a …terms…>terms</a>".
            String questionText = getContext().getResources().getString(R.string.user_consent_dialog_stage_one_question_alt)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.vendor.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.vendor.example/terms.htm\">");
            // The footer uses the same markup rules as the question.
            String footerText = getContext().getResources().getString(R.string.user_consent_dialog_stage_one_footer)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.vendor.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.vendor.example/terms.htm\">");

            this.questionLabel.setText(AppUtils.fromHtml(questionText));
            this.footerLabel.setText(AppUtils.fromHtml(footerText));

            this.nonPersonalizedBackButton.setVisibility(View.GONE);
            this.nonPersonalizedAgreeButton.setVisibility(View.GONE);

            this.declineButton.setVisibility(View.VISIBLE);
            this.agreeButton.setVisibility(View.VISIBLE);

            // Without the link movement method the anchors are drawn but do nothing when tapped;
            // links take each label's primary colour.
            this.questionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            this.questionLabel.setLinkTextColor(this.questionLabel.getPrimaryColor());
            this.footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            this.footerLabel.setLinkTextColor(this.footerLabel.getPrimaryColor());

            if (animated) {
                // A single 400 ms fade-in animation object is shared by the four views, so they
                // fade in together.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(400);

                this.questionLabel.startAnimation(anim);
                this.footerLabel.startAnimation(anim);
                this.agreeButton.startAnimation(anim);
                this.declineButton.startAnimation(anim);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private void showStageTwo(boolean animated) {
        try {
            // Uses the same markup conversion as stage one, applied to the stage two strings.
            String questionText = getContext().getResources().getString(R.string.user_consent_dialog_stage_two_question)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.vendor.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.vendor.example/terms.htm\">");
            String footerText = getContext().getResources().getString(R.string.user_consent_dialog_stage_two_footer)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.vendor.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.vendor.example/terms.htm\">");

            this.questionLabel.setText(AppUtils.fromHtml(questionText));
            this.footerLabel.setText(AppUtils.fromHtml(footerText));

            // Shows the non-personalized pair and hides the stage one pair, so only one pair of
            // buttons is ever visible.
            this.nonPersonalizedBackButton.setVisibility(View.VISIBLE);
            this.nonPersonalizedAgreeButton.setVisibility(View.VISIBLE);

            this.declineButton.setVisibility(View.GONE);
            this.agreeButton.setVisibility(View.GONE);

            this.questionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            this.questionLabel.setLinkTextColor(this.questionLabel.getPrimaryColor());
            this.footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            this.footerLabel.setLinkTextColor(this.footerLabel.getPrimaryColor());

            if (animated) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(400);

                this.questionLabel.startAnimation(anim);
                this.footerLabel.startAnimation(anim);
                this.nonPersonalizedBackButton.startAnimation(anim);
                this.nonPersonalizedAgreeButton.startAnimation(anim);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Sends cancel to the animated dismiss; since the dialog is not cancelable, only an
        // explicit cancel() call in code reaches here.
        super.dismiss();
    }
}
