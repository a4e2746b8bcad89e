/*
 * Runs the startup steps that need no view, in order: first the app-wide flags in AppUtils, then
 * the device details attached to server requests.
 */
package app.storage;

import android.app.Activity;

import app.api.PuzzleApi;

/**
 * The remaining setup of the loading screen. It runs on the loading thread, so it touches no view.
 */
public class AppStartupHelper {
    public static void prepare(Activity activity) {
        AppUtils.initialize(activity);
        // From here on every request to the puzzle server carries the device details.
        PuzzleApi.deviceInfoProvider = new DeviceInfo(activity);
    }
}
