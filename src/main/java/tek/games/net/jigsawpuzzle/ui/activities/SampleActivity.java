package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;

/**
 * Developer sandbox opened from the "More" menu title in debug builds. It has no content of its own.
 */
public class SampleActivity extends Activity {
}
