/*
 * Re-arms the periodic look-up alarm after the device starts up. It passes NotificationScheduler a
 * four-hour interval.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.AppUtils;
import app.storage.NotificationScheduler;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // 4 × 60 × 60 × 1000 = 14,400,000 ms; the int product fits before widening to long.
            long intervalMillis = 4 * 60 * 60 * 1000;

            if (intent != null && context != null) {
                // Substring matching accepts any action containing either token; a null action
                // throws and is logged by the catch.
                if (intent.getAction().indexOf("BOOT_COMPLETED") > -1 || intent.getAction().indexOf("QUICKBOOT_POWERON") > -1) {
                    NotificationScheduler.rescheduleLookUpAlarm(context, intervalMillis);
                }
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }
}
