/*
 * Handles the periodic look-up alarm. It records the current time as lastLookUpAlarmTime and
 * re-arms the alarm for fifteen hours. When a last-usage time has been stored, it passes the
 * milliseconds since that use to NotificationScheduler.notifyIfDue.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.NotificationScheduler;

import java.util.Date;

public class NotificationLookUpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && context != null) {

            try {
                ConfigStore cfg = ConfigStore.getInstanceWithConfig(context, false);

                ConfigStore.getInstance(context).putString("lastLookUpAlarmTime", String.valueOf(new Date().getTime()));

                // 15 × 60 × 60 × 1000 = 54,000,000 ms, within int range before widening.
                long intervalMillis = 15 * 60 * 60 * 1000;
                NotificationScheduler.rescheduleLookUpAlarm(context, intervalMillis);

                long lastUsageTime = cfg.getLong("appLastUsageTime", 0L);
                // Zero, the default when no usage time is stored, skips the notification check
                // entirely.
                if (lastUsageTime > 0) {
                    Date now = new Date();

                    long idleMillis = now.getTime() - lastUsageTime;
                    // A usage time at or after now, for example after the clock moved back, is
                    // reset to the current time instead of notifying.
                    if (idleMillis > 0) {
                        NotificationScheduler.notifyIfDue(context, idleMillis);
                    } else {
                        ConfigStore.getInstance(context).putString("appLastUsageTime", String.valueOf(new Date().getTime()));
                    }
                }
            } catch (Exception exp) {
                AppUtils.logException(exp);
            }
        }
    }
}
