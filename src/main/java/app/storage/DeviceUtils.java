package app.storage;

import android.content.Context;

/**
 * Tells tablets from phones by the smallest screen width in dp, which stays the same when the
 * device rotates.
 */
public class DeviceUtils {
    /**
     * A tablet is a device whose smallest screen side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
