/*
 * Builds an extra-options menu as a centered SlideDownDialog and forwards each button press to a
 * MenuListener with a fixed item id. setupViews runs in the constructor before the listener is
 * stored, which works because the click handlers read menuListener only when tapped. The owner
 * activity decides whether the tutorial or the language entry shows. A personalized-ads link to
 * UserConsentDialog appears only when ConsentManager reports that consent is required, and in
 * debug builds tapping the title opens SampleActivity. Both cancel and dismiss end in onDismissed.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.ads.ConsentManager;
import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.SampleActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AdditionalMenuDialog extends SlideDownDialog {

    private MenuListener menuListener;
    private CompositeButton tutorialButton;
    private CompositeButton languageButton;
    private CompositeButton musicAndSoundsButton;
    private CompositeButton faqButton;
    private CompositeButton privacyPolicyButton;
    private CompositeButton supportButton;
    private CompositeButton termsButton;
    private CompositeButton closeButton;
    private LabelView versionLabel;
    private LabelView personalizedAdsLabel;
    private LabelView dialogTitleLabel;

    public AdditionalMenuDialog(Context context, boolean fullscreen, MenuListener listener) {
        super(context, R.layout.dialog_additional_menu_items, 100, fullscreen, true);
        setupViews();
        menuListener = listener;
    }

    private void setupViews() {
        // Centers the window and fixes its width from a dimension resource.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        wlp.width = (int)getContext().getResources().getDimension(R.dimen.additional_menu_dialog_width_dp);
        getWindow().setAttributes(wlp);
        tutorialButton = findViewById(R.id.btnTutorial);
        languageButton = findViewById(R.id.btnAppLanguage);
        musicAndSoundsButton = findViewById(R.id.btnMusicAndSounds);
        faqButton = findViewById(R.id.btnFaq);
        privacyPolicyButton = findViewById(R.id.btnPrivacyPolicy);
        supportButton = findViewById(R.id.btnSupport);
        termsButton = findViewById(R.id.btnTermsConditions);
        closeButton = findViewById(R.id.btnClose);
        versionLabel = findViewById(R.id.txtAppVersion);
        personalizedAdsLabel = findViewById(R.id.txtPersonalizedAds);
        dialogTitleLabel = findViewById(R.id.txtDialogTitle);

        bindMenuButton(tutorialButton,MenuListener.ITEM_TUTORIAL);
        bindMenuButton(languageButton,MenuListener.ITEM_LANGUAGE);
        bindMenuButton(musicAndSoundsButton,MenuListener.ITEM_SOUNDS);
        bindMenuButton(faqButton,MenuListener.ITEM_FAQ);
        bindMenuButton(privacyPolicyButton,MenuListener.ITEM_PRIVACY);
        bindMenuButton(supportButton,MenuListener.ITEM_SUPPORT);
        bindMenuButton(termsButton,MenuListener.ITEM_TERMS);
        bindMenuButton(closeButton,MenuListener.ITEM_CLOSE);

        // If no owner activity is set yet, instanceof is false and the language button shows
        // instead of the tutorial button.
        if (getOwnerActivity() instanceof PuzzlePlayActivity) {
            tutorialButton.setVisibility(View.VISIBLE);
            languageButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.GONE);
            languageButton.setVisibility(View.VISIBLE);
        }

        versionLabel.setText("Version: "+ AppUtils.getAppVersionName(getContext()));
        // Hidden by default; only the consent-required branch below reveals it.
        personalizedAdsLabel.setVisibility(View.GONE);
        if (ConsentManager.getInstance(getOwnerActivity()).isConsentRequired(getContext())) {
            String s = getContext().getResources().getString(R.string.ads_link_text);
            personalizedAdsLabel.setText(AppUtils.fromHtml("<u>" + s + "</u>"));
            personalizedAdsLabel.setVisibility(View.VISIBLE);
            personalizedAdsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to the dialog's own context when no owner activity is set.
                    Context c = getOwnerActivity();
                    new UserConsentDialog((c == null ? getContext() : c),isFullScreen()).show();
                }
            });
        }

        if (AppUtils.isDebugBuild()) {
            dialogTitleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), SampleActivity.class);
                    getContext().startActivity(intent);
                }
            });
        }
    }

    private void bindMenuButton(final CompositeButton button, final int itemId) {
        // Each handler captures its own button and itemId, so one method serves all eight buttons;
        // taps are ignored while menuListener is null.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null)
                    menuListener.onItemClick(button,itemId);
            }
        });
    }

    @Override
    public void cancel() {
        // Routes cancel, such as a back press, to super.dismiss, so the listener gets onDismissed
        // just as it does for dismiss.
        super.dismiss();
        if (menuListener != null)
            menuListener.onDismissed();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (menuListener != null)
            menuListener.onDismissed();
    }

    public interface MenuListener {
        /**
         * Hosts switch on these distinct ids; the values are not contiguous, so compare against
         * the constants rather than rely on order.
         */
        int ITEM_TUTORIAL = 0;
        int ITEM_LANGUAGE = 7;
        int ITEM_SOUNDS = 8;
        int ITEM_FAQ = 2;
        int ITEM_PRIVACY = 3;
        int ITEM_SUPPORT = 4;
        int ITEM_TERMS = 5;
        int ITEM_CLOSE = 6;

        void onItemClick(CompositeButton button, int itemId);
        void onDismissed();
    }
}
