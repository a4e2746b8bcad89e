/*
 * Base activity that wraps its context through LanguageHelper, applies appearance and the tablet
 * theme before super.onCreate, and hides the system bars on create and on every resume. Unless it
 * is IntroLoadingActivity itself, it redirects there when the intro has not been shown, and
 * splashAllowed records that the redirect began.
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

public class AllScreenActivityBase extends androidx.fragment.app.FragmentActivity
{
    /**
     * Nothing here changes it, so it stays false and the bars are hidden in both onCreate and
     * onResume.
     */
    private boolean fullScreen = false;
    private boolean splashAllowed = true;

    private void navigateToSplashScreen()
    {
        try
        {
            AppUtils.logDebug( "FragmentAllScreenActivityBase", "navigateToSplashScreen" );
            // This is cleared before the launch, so it stays false even if the launch throws and
            // the exception is only logged.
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

    protected boolean getSplashAllowed()
    {
        return splashAllowed;
    }

    protected boolean isFullScreen()
    {
        return fullScreen;
    }

    @Override
    protected void attachBaseContext( Context base )
    {
        super.attachBaseContext( LanguageHelper.wrapContext( base ) );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        AppUtils.applyAppearance( this );

        if ( !fullScreen )
            AppUtils.hideSystemBars( getWindow() );

        if ( DeviceUtils.isTablet( this ) )
            setTheme( R.style.AppThemeTablet );

        // The instanceof check keeps the intro activity from redirecting to itself.
        if ( !( this instanceof IntroLoadingActivity ) && !GameState.isIntroShown() )
        {
            navigateToSplashScreen();
        }

        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if ( !fullScreen )
            AppUtils.hideSystemBars( getWindow() );
    }
}
