/*
 * Picks the UI language for the app. wrapContext builds a Context whose resources use the language
 * stored under userSelectedAppLanguage in ConfigStore. setUserLanguage saves a new choice and
 * restarts the app from IntroLoadingActivity. createLocalizedContext does the locale switch itself
 * and leaves the context untouched when the requested language already matches the system one.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public class LanguageHelper {
    /**
     * An explicit choice always wins. With no choice, installs whose first build number is below
     * 52 fall back to English and later installs keep the system language. Example: first build
     * 40, no choice, system "de" gives an English context, while first build 60 returns the
     * context unchanged. Any exception returns the original context.
     */
    public static Context wrapContext(Context context) {
        try {
            String default_language = Resources.getSystem().getConfiguration().locale.getLanguage().toLowerCase();
            // When the key is absent, the running app's version code is used, so such an install
            // is judged as a new build.
            int app_build_nr = ConfigStore.getInstance(context).getInt("firstInstallBuildNo", AppUtils.getAppVersionCode(context));
            String user_selected_app_language = ConfigStore.getInstance(context).getString("userSelectedAppLanguage", "");
            if (app_build_nr<52) {
                if (user_selected_app_language.length()>0) {
                    return createLocalizedContext(context, default_language, user_selected_app_language);
                } else {
                    return createLocalizedContext(context, default_language, "en");
                }
            } else {
                if (user_selected_app_language.length()>0) {
                    return createLocalizedContext(context, default_language, user_selected_app_language);
                } else {
                    return context;
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return context;
    }

    /**
     * Load the Intro Activity after changing language
     */
    private static void restartIntro(Activity activity) {
        try {
            Intent intent = new Intent(activity, IntroLoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            // After the intro screen is started, finishAffinity closes the calling activity and
            // those below it in the task with the same affinity.
            androidx.core.app.ActivityCompat.finishAffinity(activity);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * This method will allow translation to a new language
     */
    private static Context createLocalizedContext(Context context, String os_language, String user_language) {
        try {
            // Skips the switch when either language is empty, or when the user language equals or
            // contains the OS code. For example, OS "en" with user "en" or "en-us" returns the
            // input context as is.
            if (context != null && os_language != null && user_language != null && os_language.length() > 0 && user_language.length() > 0 && !os_language.equalsIgnoreCase(user_language) && user_language.indexOf(os_language)==-1) {
                Locale locale = new Locale(user_language);
                // This also changes the process-wide default Locale, so formatting done outside
                // these resources is affected too.
                Locale.setDefault(locale);

                Resources resources = context.getResources();
                Configuration configuration = new Configuration(resources.getConfiguration());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLocale(locale);
                } else {
                    configuration.locale = locale;
                }
                // From Android N a new configuration context is returned. Older versions update
                // the existing Resources in place and return the same context object.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context = context.createConfigurationContext(configuration);
                } else {
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return context;
    }

    /**
     * This method will allow user to select custom language
     */
    public static void setUserLanguage(Activity activity, String user_language) {
        if (activity != null && user_language != null) {
            try {
                user_language = user_language.toLowerCase().trim();
                // The value is lowercased and trimmed before the comparison, so picking the
                // language already stored does nothing and no restart happens.
                if (user_language.length() > 0 && !user_language.equalsIgnoreCase(ConfigStore.getInstance(activity).getString("userSelectedAppLanguage", ""))) {
                    ConfigStore.getInstance(activity).putString("userSelectedAppLanguage", user_language);
                    restartIntro(activity);
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

}
