/*
 * Base activity that wraps its context through LanguageHelper, applies appearance and the tablet
 * theme before super.onCreate, and redirects to IntroLoadingActivity when the intro has not been
 * shown. Unlike the all-screen base, the redirect check makes no exception for
 * IntroLoadingActivity, and navigateToSplashScreen is protected so subclasses can call it.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.progress.GameState;
import app.storage.AppUtils;
import app.storage.DeviceUtils;
import app.storage.LanguageHelper;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * Same as AllScreenActivityBase, except that fullScreen starts true and the hide is repeated only
 * in onRestart.
 */
public class FullScreenActivityBase extends androidx.fragment.app.FragmentActivity
{
    private boolean fullScreen = true;
    private boolean splashAllowed = true;

    protected boolean getSplashAllowed()
    {
        return splashAllowed;
    }

    protected boolean isFullScreen()
    {
        return fullScreen;
    }

    /**
     * Clears splashAllowed first, then starts the intro with FLAG_ACTIVITY_CLEAR_TOP and finishes
     * this activity and those below it in the task that share its affinity; any exception is
     * logged and swallowed.
     */
    protected void navigateToSplashScreen()
    {
        try
        {
            AppUtils.logDebug( "FragmentFullScreenActivityBase", "navigateToSplashScreen" );
            splashAllowed = false;

            Intent intent = new Intent( this, IntroLoadingActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
            androidx.core.app.ActivityCompat.finishAffinity( this );
        }
        catch ( Exception ex )
        {
            AppUtils.logException( ex );
        }
    }

    @Override
    protected void attachBaseContext( Context base )
    {
        super.attachBaseContext( LanguageHelper.wrapContext( base ) );
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // While fullScreen is true, the system UI is never hidden here or in onRestart.
        AppUtils.applyAppearance( this );

        if ( !fullScreen )
            AppUtils.hideSystemBars( getWindow() );

        // setTheme runs before super.onCreate and before any content view is set, which is when a
        // theme change still takes effect.
        if ( DeviceUtils.isTablet( this ) )
            setTheme( R.style.AppThemeTablet );

        if ( !GameState.isIntroShown() )
        {
            navigateToSplashScreen();
        }

        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( !fullScreen )
            AppUtils.hideSystemBars( getWindow() );
    }
}
