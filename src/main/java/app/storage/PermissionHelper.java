/*
 * Runs a runtime-permission flow for reading or writing external storage. Each request method
 * returns true at once when the permission is held. Otherwise it asks the system on the first
 * attempt and records that in the default SharedPreferences, asks again while the system reports a
 * rationale, and after that shows a non-cancelable dialog that can open the app's settings page.
 * It returns false in every non-granted case, so the caller waits for the permission result for
 * REQUEST_CODE. Below Android M, hasPermission always reports granted and no request is made.
 */
package app.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import tek.games.net.jigsawpuzzle.R;

public class PermissionHelper {

    /**
     * The Context must be an Activity whenever the permission is missing, since it is cast for the
     * request and rationale calls. The dialog branch is reached once a request was made before and
     * the system no longer offers a rationale, as after the user has blocked further prompts.
     */
    public static boolean requestReadStoragePermission(final Context context, int REQUEST_CODE) {
        if (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        if (!hasRequestedPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions((Activity) context,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_CODE);
            // Marked right after asking, whatever the user answers, so this branch runs only once
            // per permission.
            markPermissionRequested(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (shouldShowRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
        } else {
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            dialogBuilder.setTitle(R.string.permission_required);
            dialogBuilder.setMessage(R.string.storage_read_permission_denied_message);
            dialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionHelper.openAppSettings(context);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create().show();
        }
        return false;
    }

    /**
     * Same flow as the read variant, for WRITE_EXTERNAL_STORAGE with its own denied message.
     */
    public static boolean requestWriteStoragePermission(final Context context, int REQUEST_CODE) {
        if (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        if (!hasRequestedPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions((Activity) context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE);
            markPermissionRequested(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (shouldShowRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        } else {

            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            dialogBuilder.setTitle(R.string.permission_required);
            dialogBuilder.setMessage(R.string.storage_write_permission_denied_message);
            dialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionHelper.openAppSettings(context);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create().show();
        }
        return false;
    }

    public static void openAppSettings(Context context) {
        // Opens this package's details screen in system settings; NEW_TASK lets it start from a
        // non-Activity context.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The permission name itself is the key in the default preferences, so these flags share that
     * file with any other default-preference keys.
     */
    public static boolean hasRequestedPermission(Context context, String requested) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(requested, false);
    }

    public static boolean hasPermission(Context context, String permission) {
        return !isAtLeastMarshmallow() || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void markPermissionRequested(Context context, String permission) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // hasRequestedPermission at once.
        sharedPreferences.edit().putBoolean(permission, true).apply();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (isAtLeastMarshmallow()) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return isAtLeastMarshmallow() && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean isAtLeastMarshmallow() {
        // Greater than LOLLIPOP_MR1 (API 22) means API 23, Marshmallow, or later, where runtime
        // permissions exist.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

}
