/*
 * Posts local re-engagement notifications based on how long the app has been inactive, and keeps a
 * one-shot wake-up alarm aimed at NotificationLookUpAlarmReceiver. onAppStart resets the
 * notification counters in ConfigStore and saves the extras of the last local notification into
 * the static pendingExtras, which attachPendingExtras hands out once. It also schedules the alarm
 * unless a recent one is recorded. notifyIfDue clears shown notifications, applies global limits,
 * then tries the booster, stage 1 and stage 2 notifications in that order, stopping at the first
 * that posts. showNotification records the posted id, time and unopened count that later calls
 * read back.
 */
package app.storage;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public class NotificationScheduler {
    /**
     * The single channel for every notification posted here; createNotificationChannel registers
     * it before each post.
     */
    private static final String REWARD_PUSH_NOTIFICATION_CHANNEL_ID = "reward_notification_channel";
    /**
     * Each of these ids is both the id passed to notify and the switch key buildNotificationIntent
     * uses to pick reward extras, so changing one value changes both uses.
     */
    private static final int REWARD_PUSH_NOTIFICATION_ID = 238420;
    private static final int CHEERS_PUSH_NOTIFICATION_ID = 345173;
    private static final int MESSAGE_PUSH_NOTIFICATION_ID = 424417;
    private static final int REWARD_NOTIFICATION_STAGE1_ID = 436284;
    private static final int REWARD_NOTIFICATION_STAGE2_ID = 627495;
    /**
     * Fixed request codes mean every alarm built here resolves to one PendingIntent, and every tap
     * intent to another. Scheduling or cancelling therefore replaces or removes the previous one.
     */
    private static final int LOOKUP_REQ = 492810;
    private static final int TAP_REQ = 546451;
    private static final long DEFAULT_INTERVAL_MILLIS = 54000000L; // 15 hours in milliseconds

    /**
     * Static, so it lasts only as long as the process; restorePendingExtras sets it and
     * attachPendingExtras consumes it.
     */
    private static Intent pendingExtras;

    /** Copies the extras saved from the last local notification onto the given
     *  intent, once. */
    public static void attachPendingExtras(Intent intent) {
        if (pendingExtras != null) {
            intent.putExtras(pendingExtras);
            pendingExtras = null;
        }
    }

    private static void cancelAllNotifications(Context context) {
        notificationManager(context).cancelAll();
    }

    /**
     * inactiveMillis is compared against durations: it is the milliseconds since the
     * last activity. Shown notifications are cleared on every call, even when nothing new is
     * posted.
     */
    public static void notifyIfDue(Context context, long inactiveMillis) {

        try {
            // Cleared first, so after this call at most the one notification it posts is visible.
            cancelAllNotifications(context);

            int appUsageCount = ConfigStore.getInstance(context).getInt("appUsageCounter", 0);
            int lastNotificationId = ConfigStore.getInstance(context).getInt("appLastNotificationId", 0);
            int unOpenedNotificationsCount = ConfigStore.getInstance(context).getInt("unOpenedNotificationsCount", 0);
            long appLastNotificationTime = ConfigStore.getInstance(context).getLong("appLastNotificationTime", 0L);
            long inactivityTime = 3600000; // 1 hour in milliseconds
            long maxNotificationsTime = 864000000; // 10 days in milliseconds

            boolean allowLocalNotifications = ConfigStore.getInstance(context).getBoolean("allowLocalNotifications", true);
            // The count check lets a post through while up to five are unopened, so the sixth
            // unopened post in a row is the last. onAppStart resets the count to zero.
            if (allowLocalNotifications && unOpenedNotificationsCount <= 5 && inactiveMillis < maxNotificationsTime) {
                if (inactiveMillis > inactivityTime) {
                    long now = new Date().getTime();
                    long idleTime = now - appLastNotificationTime;
                    // A stored time of 0 means nothing was posted since onAppStart. Otherwise, a
                    // post within the last 18 hours blocks the stage checks. Example: a post 5
                    // hours ago gives an idleTime of 18,000,000, under the limit, so a release
                    // build posts nothing new.
                    if (appLastNotificationTime != 0 && idleTime <= (64800000)) {  // 18 hour in milliseconds
                        // A negative gap means the stored time lies in the future, for example
                        // after a clock change. The time is reset to now and the 18-hour wait
                        // starts over.
                        if (idleTime < 0) {
                            // In debug builds each branch posts a test notification with its own
                            // placeholder title, which also updates the last id, the time and the
                            // unopened count. Release builds post nothing on these paths.
                            if (AppUtils.isDebugBuild())
                                showNotification(context , CHEERS_PUSH_NOTIFICATION_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, "contentTitle2", "contentText", true);
                            ConfigStore.getInstance(context).putString("appLastNotificationTime", String.valueOf(new Date().getTime()));
                        } else {
                            if (AppUtils.isDebugBuild())
                                showNotification(context , CHEERS_PUSH_NOTIFICATION_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, "contentTitle3", "contentText", true);
                        }
                    } else {
                        // The inactivity windows overlap: booster below 6 days, stage 1 from 5.5
                        // to 8 days, stage 2 from 7.5 to 10 days. In an overlap the earlier check
                        // wins unless its own guards make it return false.
                        if (maybeSendBoosterNotification(context , inactiveMillis, appUsageCount, lastNotificationId)) {
                            return;
                        } else if (maybeSendStage1Notification(context , inactiveMillis, appUsageCount, lastNotificationId)) {
                            return;
                        } else {
                            if (maybeSendStage2Notification(context , inactiveMillis, appUsageCount, lastNotificationId)) {
                                // After the final stage posts, the alarm is cancelled, so no
                                // further checks are triggered until something schedules it again,
                                // such as onAppStart.
                                cancelLookUpAlarm(context);
                                return;
                            } else {
                                if (AppUtils.isDebugBuild())
                                    showNotification(context , CHEERS_PUSH_NOTIFICATION_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, "contentTitle1", "contentText", true);
                            }
                        }
                    }
                } else {
                    if (AppUtils.isDebugBuild())
                        showNotification(context , CHEERS_PUSH_NOTIFICATION_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, "contentTitle4", "contentText", true);
                }
            } else {
                if (AppUtils.isDebugBuild())
                    showNotification(context , CHEERS_PUSH_NOTIFICATION_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, "contentTitle5", "contentText", true);
                // The alarm is stopped when notifications are disabled, when more than five are
                // unopened, or when inactivity has reached ten days.
                cancelLookUpAlarm(context);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Rebuilds the same PendingIntent the alarm was set with, which AlarmManager matches in order
     * to remove the alarm; failures are only logged.
     */
    public static void cancelLookUpAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(lookUpAlarmPendingIntent(context, false));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Replaces any earlier alarm with one that fires once, alarmDelay milliseconds from now, on
     * the boot-relative clock that keeps counting during sleep, and wakes the device. Exceptions
     * propagate to the caller, which catches them.
     */
    private static void scheduleLookUpAlarm(Context context, long alarmDelay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = lookUpAlarmPendingIntent(context, false);
        alarmManager.cancel(pending);
        // Uses the most exact call the platform offers: from M the alarm may fire even while the
        // device is idle, from KitKat it is exact, and older releases use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDelay, pending);
            AppUtils.logDebug("NotificationScheduler", "LookUpAlarm is setExactAndAllowWhileIdle -> alarmDelay:" + alarmDelay);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDelay, pending);
            AppUtils.logDebug("NotificationScheduler", "LookUpAlarm is setExact -> alarmDelay:" + alarmDelay);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDelay, pending);
            AppUtils.logDebug("NotificationScheduler", "LookUpAlarm is set -> alarmDelay:" + alarmDelay);
        }
    }

    /**
     * Only local notification ids get saved extras; any other stored id, including 0, leaves
     * pendingExtras as it was.
     */
    private static void restorePendingExtras(Context context) {
        try {
            int lastId = ConfigStore.getInstance(context).getInt("appLastNotificationId", 0);
            if (lastId == CHEERS_PUSH_NOTIFICATION_ID || lastId == REWARD_NOTIFICATION_STAGE1_ID || lastId == REWARD_NOTIFICATION_STAGE2_ID) {
                pendingExtras = buildNotificationIntent(context, lastId);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * With noCreate set, it returns null when no matching PendingIntent exists, which
     * isLookUpAlarmSet uses as an existence test. Otherwise it creates or updates one.
     */
    private static PendingIntent lookUpAlarmPendingIntent(Context context, boolean noCreate) {
        Intent i = new Intent(context, NotificationLookUpAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, LOOKUP_REQ, i, (noCreate ? PendingIntent.FLAG_NO_CREATE
                : PendingIntent.FLAG_UPDATE_CURRENT) | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Picks reward extras by id. Stage 1 carries 200 coins, and stage 2 carries 350 coins plus a
     * booster, matching the numbers shown in their texts. An unknown id yields an intent with no
     * extras.
     */
    private static Intent buildNotificationIntent(Context context, int notificationID) {
        Intent notificationIntent = new Intent(context, IntroLoadingActivity.class);
        switch (notificationID) {
            case REWARD_PUSH_NOTIFICATION_ID:
                notificationIntent.putExtra("notificationSource", "remote");
                notificationIntent.putExtra("notificationId", notificationID);
                notificationIntent.putExtra("rewardBooster", 0);
                notificationIntent.putExtra("rewardCoins", 10);
                notificationIntent.putExtra("rewardStars", 10);
                break;
            case CHEERS_PUSH_NOTIFICATION_ID:
                notificationIntent.putExtra("notificationSource", "local");
                notificationIntent.putExtra("notificationId", notificationID);
                notificationIntent.putExtra("rewardBooster", 1);
                notificationIntent.putExtra("rewardCoins", 0);
                notificationIntent.putExtra("rewardStars", 0);
                break;
            case REWARD_NOTIFICATION_STAGE1_ID:
                notificationIntent.putExtra("notificationSource", "local");
                notificationIntent.putExtra("notificationId", notificationID);
                notificationIntent.putExtra("rewardBooster", 0);
                notificationIntent.putExtra("rewardCoins", 200);
                notificationIntent.putExtra("rewardStars", 0);
                break;
            case REWARD_NOTIFICATION_STAGE2_ID:
                notificationIntent.putExtra("notificationSource", "local");
                notificationIntent.putExtra("notificationId", notificationID);
                notificationIntent.putExtra("rewardBooster", 1);
                notificationIntent.putExtra("rewardCoins", 350);
                notificationIntent.putExtra("rewardStars", 0);
                break;
            case MESSAGE_PUSH_NOTIFICATION_ID:
                notificationIntent.putExtra("notificationSource", "remote");
                notificationIntent.putExtra("notificationId", notificationID);
                notificationIntent.putExtra("rewardBooster", 0);
                notificationIntent.putExtra("userMsgTitle", "Message Title");
                notificationIntent.putExtra("userMsgBody", "This is the body of our test message.");
                break;
        }
        return notificationIntent;
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * NEW_TASK lets the system launch the activity from the notification. CLEAR_TOP with
     * SINGLE_TOP reuses an existing IntroLoadingActivity in the task, clearing activities above
     * it, instead of creating another. The shared TAP_REQ with FLAG_UPDATE_CURRENT makes the
     * newest extras overwrite those of an earlier pending tap intent.
     */
    private static PendingIntent buildTapPendingIntent(Context context, int notificationID) {
        Intent notificationIntent = buildNotificationIntent(context, notificationID);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, TAP_REQ, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Example: an alarm recorded 10 hours ago counts as set without checking the PendingIntent.
     * One recorded 30 hours ago, or with a future time, counts as set only if the PendingIntent
     * still exists.
     */
    private static boolean isLookUpAlarmSet(Context context) {
        long lastLookUpAlarmTime = ConfigStore.getInstance(context).getLong("lastLookUpAlarmTime", 0);
        long now = new Date().getTime();
        long alarmTime = now - lastLookUpAlarmTime;
        // not set within the last 22.5 hours and no pending alarm intent exists
        if ((lastLookUpAlarmTime == 0 || alarmTime <0 || alarmTime > 81000000) && lookUpAlarmPendingIntent(context, true) == null) {
            return false;
        }
        return true;
    }

    /**
     * Unlike onAppStart, this neither updates lastLookUpAlarmTime nor checks for an existing
     * alarm; scheduleLookUpAlarm simply replaces any current alarm with the new interval.
     */
    public static void rescheduleLookUpAlarm(Context context, long interval) {
        try {
            ConfigStore configStore = ConfigStore.getInstanceWithConfig(context, false);
            boolean allowLocalNotifications = configStore.getBoolean("allowLocalNotifications", true);
            if (allowLocalNotifications) {
                scheduleLookUpAlarm(context, interval);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public static void onAppStart(Context context) {
        try {
            // When local notifications are disabled, nothing is restored, reset or scheduled.
            boolean allowLocalNotifications = ConfigStore.getInstance(context).getBoolean("allowLocalNotifications", true);
            if (allowLocalNotifications) {
                // Must run before appLastNotificationId is reset to 0 below, because
                // restorePendingExtras reads that id.
                restorePendingExtras(context);
                cancelAllNotifications(context);
                // Opening the app resets the last id, the 18-hour window and the unopened count
                // that notifyIfDue checks.
                ConfigStore.getInstance(context).putString("appLastNotificationId", "0");
                ConfigStore.getInstance(context).putString("appLastNotificationTime", "0");
                ConfigStore.getInstance(context).putString("unOpenedNotificationsCount", "0");
                ConfigStore.getInstance(context).putString("appLastUsageTime", String.valueOf(new Date().getTime()));
                boolean alarm = isLookUpAlarmSet(context);
                if (!alarm) {
                    // The time is recorded before scheduling, so a later start within 22.5 hours
                    // treats the alarm as set.
                    ConfigStore.getInstance(context).putString("lastLookUpAlarmTime", String.valueOf(new Date().getTime()));
                    scheduleLookUpAlarm(context, DEFAULT_INTERVAL_MILLIS);
                    AppUtils.logDebug("NotificationScheduler", "LookUpAlarm is set");
                } else {
                    AppUtils.logDebug("NotificationScheduler", "LookUpAlarm is already set");
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Channels exist only from Android O. Registering the same id again does not create a
     * duplicate, so this can run before every post.
     */
    private static void createNotificationChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getResources().getString(R.string.reward_notification_channel_name);
                String description = context.getResources().getString(R.string.reward_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(REWARD_PUSH_NOTIFICATION_CHANNEL_ID, name, importance);
                channel.setDescription(description);
                NotificationManager notificationManager = notificationManager(context);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

    }

    /**
     * Posts the booster during the first six days of inactivity. currentDay is the rounded number
     * of days since the last booster attempt; a missing time defaults to now, which gives day 0.
     * It posts on day 4 or later, or on a random stop day (2 or 3 for up to 20 app uses, 3 or 4
     * otherwise), or on day 0 when the app was used at most 10 times. Day 1 never qualifies.
     */
    private static boolean maybeSendBoosterNotification(Context context, long inactiveMillis, int appUsageCount, int lastNotificationId) {
        int usageStatStopThreshold = 20;
        int daysOfPerformSendBoosterNoti = 4;
        int dayZeroUsageThreshold = 10;
        if (inactiveMillis < (86400000 * 6)) { // up to 6th day
            long now = new Date().getTime();
            long lastBoosterNotificationTime = ConfigStore.getInstance(context).getLong("lastBoosterNotificationTime", now);
            long idleTime = now - lastBoosterNotificationTime;
            if (idleTime >= 0) {
                // Example: 2.6 days idle rounds to day 3. With 15 uses, stop is 2 or 3, so it
                // posts only if the random draw gives 3.
                int currentDay = Math.round(idleTime / (86400000F)); // number of days passed
                int stop = (appUsageCount <= usageStatStopThreshold) ? new SecureRandom().nextInt(2) + 2 : new SecureRandom().nextInt(2) + 3;
                boolean showbooster = false;
                if (currentDay >= daysOfPerformSendBoosterNoti || currentDay == stop || (currentDay == 0 && appUsageCount <= dayZeroUsageThreshold)) {
                    showbooster = true;
                }
                if (showbooster) {
                    boolean hasActiveRewardBooster = ConfigStore.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                    // With an active reward booster, the time is still reset but false is
                    // returned, so stage 1 can be tried next.
                    if (!hasActiveRewardBooster) {
                        ConfigStore.getInstance(context).putString("lastBoosterNotificationTime", String.valueOf(now));
                        String title1 = context.getResources().getString(R.string.booster_notification_title);
                        String title2 = context.getResources().getString(R.string.booster_notification_text);
                        title1 = "\uD83D\uDD25 " + title1 + " \uD83C\uDF89\uD83D\uDE80";
                        title2 = "\uD83D\uDC49 " + title2 + " \uD83C\uDF89\uD83D\uDE80\uD83D\uDC4D";
                        // On day 0 the notification is posted without the vibration default.
                        showNotification(context , CHEERS_PUSH_NOTIFICATION_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, title1, title2, currentDay > 0);
                        return true;
                    } else {
                        ConfigStore.getInstance(context).putString("lastBoosterNotificationTime", String.valueOf(now));
                    }
                }
            } else {
                // A stored time in the future is reset to now and nothing is posted.
                ConfigStore.getInstance(context).putString("lastBoosterNotificationTime", String.valueOf(now));
            }
        }
        return false;
    }

    /**
     * Both branches set auto-cancel; isAutoCancel only decides whether default priority and the
     * vibrate default are added.
     */
    private static void showNotification(Context context, int notificationID, String channelID, String contentTitle, String contentText, boolean isAutoCancel) {
        try {
            cancelAllNotifications(context);
            PendingIntent contentIntent = buildTapPendingIntent(context, notificationID);
            NotificationCompat.Builder mBuilder;
            createNotificationChannel(context);
            if (isAutoCancel) {
                mBuilder = new NotificationCompat.Builder(context, channelID);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setSmallIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
                mBuilder.setContentTitle(contentTitle);
                mBuilder.setContentText(contentText);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                mBuilder.setColor(ContextCompat.getColor(context, R.color.notification_color));
            } else {
                mBuilder = new NotificationCompat.Builder(context, channelID);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setSmallIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
                mBuilder.setContentTitle(contentTitle);
                mBuilder.setContentText(contentText);
                mBuilder.setAutoCancel(true);
                mBuilder.setColor(ContextCompat.getColor(context, R.color.notification_color));
            }
            // The counters below are written only after notify returns. If anything above throws,
            // the exception is logged and nothing is recorded.
            notificationManager(context).notify(notificationID, mBuilder.build());
            int unOpenedNotificationsCount = ConfigStore.getInstance(context).getInt("unOpenedNotificationsCount", 0);
            ConfigStore.getInstance(context).putString("appLastNotificationId", String.valueOf(notificationID));
            ConfigStore.getInstance(context).putString("appLastNotificationTime", String.valueOf(new Date().getTime()));
            // The incremented count is what the unopened limit in notifyIfDue reads.
            ConfigStore.getInstance(context).putString("unOpenedNotificationsCount", String.valueOf(unOpenedNotificationsCount + 1));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Skipped when stage 1 is the last recorded id, so it is not posted twice in a row; "XX" in
     * the text becomes 200.
     */
    private static boolean maybeSendStage1Notification(Context context,long inactiveMillis, int appUsageCount, int lastNotificationId) {
        // between 5.5 and 8 days of inactivity
        if (inactiveMillis > (86400000 * 5.5) && inactiveMillis < (86400000 * 8) && lastNotificationId != REWARD_NOTIFICATION_STAGE1_ID) {
            String coins = "200";
            String title1 = context.getResources().getString(R.string.stage1_notification_title);
            String title2 = context.getResources().getString(R.string.stage1_notification_text);
            title2 = title2.replace("XX", coins);
            title1 = "\uD83D\uDD25 " + title1 + " \uD83C\uDF89\uD83C\uDF81";
            title2 = "\uD83D\uDC49 " + title2 + " \uD83C\uDF89\uD83C\uDF81\uD83D\uDC4D";
            showNotification(context , REWARD_NOTIFICATION_STAGE1_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, title1, title2, true);
            return true;
        }
        return false;
    }

    /**
     * Returns false without posting when a reward booster is active, or when stage 2 was the last
     * id; in that second case it also cancels the alarm.
     */
    private static boolean maybeSendStage2Notification(Context context, long inactiveMillis, int appUsageCount, int lastNotificationId) {
        // between 7.5 and 10 days of inactivity
        if (inactiveMillis > (86400000 * 7.5) && inactiveMillis < (86400000 * 10)) {
            if (lastNotificationId != REWARD_NOTIFICATION_STAGE2_ID) {
                boolean hasActiveRewardBooster = ConfigStore.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                if (!hasActiveRewardBooster) {
                    String coins = "350";
                    String title1 = context.getResources().getString(R.string.stage2_notification_title);
                    String title2 = context.getResources().getString(R.string.stage2_notification_text);
                    title2 = title2.replace("XX", coins);
                    title1 = "\uD83D\uDC51 " + title1 + " \uD83C\uDF89\uD83D\uDE80\uD83C\uDF81";
                    title2 = "\uD83D\uDC49 " + title2 + " \uD83C\uDF89\uD83D\uDE80\uD83C\uDF81\uD83D\uDC4D";
                    showNotification(context , REWARD_NOTIFICATION_STAGE2_ID, REWARD_PUSH_NOTIFICATION_CHANNEL_ID, title1, title2, true);
                    return true;
                }
            } else {
                cancelLookUpAlarm(context);
            }
        }
        return false;
    }
}
