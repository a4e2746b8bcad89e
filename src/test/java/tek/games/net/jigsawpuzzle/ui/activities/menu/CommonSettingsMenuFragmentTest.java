package tek.games.net.jigsawpuzzle.ui.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import app.ads.ConsentManager;
import app.progress.GameState;
import app.sound.SoundManager;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdditionalMenuDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.UserConsentDialog;

/**
 * The settings menu of the puzzle list and what its "More" dialog opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonSettingsMenuFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PuzzleListActivity screen;

    @Before
    public void openPuzzleList() {
        GameState.load(context, null);
        screen = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        idle(300);
    }

    @After
    public void restoreSettings() {
        ConfigStore.getInstance(context).putString("userSelectedAppLanguage", "");
        ConfigStore.getInstance(context).putString("isInGameSoundEffectsOn", "true");
        Locale.setDefault(Locale.US);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Dialog tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(300);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the menu from its button and taps a row: 0 log in, 3 more. */
    private Dialog tapMenuRow(int position) {
        screen.findViewById(R.id.btnAppMenu).performClick();
        idle(300);
        RecyclerView rows = screen.findViewById(R.id.menuItemsList);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(300);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logInAnswersNotSignedInAndMoreOpens() {
        Dialog login = tapMenuRow(0);
        ((CheckBox) login.findViewById(R.id.chkDialogQuestionFooter)).setChecked(true);
        tap(login, R.id.btnPositiveResponse);
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        TextView toast = screen.findViewById(R.id.lblToastMessage);
        assertEquals(screen.getString(R.string.unable_to_login_other_errors), toast.getText().toString());
        assertFalse(GameState.getInstance(context).isUserLoggedIn());

        Dialog more = tapMenuRow(3);
        assertTrue(more instanceof AdditionalMenuDialog && more.isShowing());
    }

    @Test
    public void soundOffStopsTheEffects() {
        Dialog sounds = tap(tapMenuRow(3), R.id.btnMusicAndSounds);
        SoundPool effects = ReflectionHelpers.getField(SoundManager.getInstance(context), "soundPool");
        SoundManager.getInstance(context).playSound("button_click", 0);
        assertTrue(shadowOf(effects).wasResourcePlayed(R.raw.button_click));

        tap(sounds, R.id.btnSoundEffectsOff);
        shadowOf(effects).clearPlayed();
        SoundManager.getInstance(context).playSound("button_click", 0);
        assertFalse(shadowOf(effects).wasResourcePlayed(R.raw.button_click));
    }

    @Test
    public void frenchRestartsIntoFrench() {
        Dialog languages = tap(tapMenuRow(3), R.id.btnAppLanguage);
        RecyclerView rows = languages.findViewById(R.id.languageSelectionList);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.labelViewBorder).performClick();
        idle(300);

        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroLoadingActivity.class.getName(), restart.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(IntroLoadingActivity.class, restart).create().get();
        assertEquals("fr", intro.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Chargement...", ((TextView) intro.findViewById(R.id.lblPleaseWait)).getText().toString());
        Activity later = Robolectric.buildActivity(PuzzleListActivity.class).create().get();
        assertEquals("fr", later.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void supportMailLeavesOutThePushToken() {
        ConfigStore.getInstance(context).putString("FCMInstanceID", "push-token-42");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.Compose"));

        tap(tapMenuRow(3), R.id.btnSupport);
        String body = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Do not edit"));
        assertFalse(body.contains("push-token-42"));
    }

    @Test
    public void declineThenAgreeStoresNonPersonalizedConsent() {
        Dialog consent = tap(tapMenuRow(3), R.id.txtPersonalizedAds);
        assertTrue(consent instanceof UserConsentDialog);
        tap(consent, R.id.btnPersonalizedAdsNotAgree);
        tap(consent, R.id.btnNonPersonalizedAdsAgree);
        assertEquals(ConsentManager.NON_PERSONALIZED, ConfigStore.getInstance(context).getInt("personalizedAdsState", -1));
    }
}
