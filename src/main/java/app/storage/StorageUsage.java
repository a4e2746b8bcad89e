/*
 * Measures the app's internal and external data directories, keeps per-directory byte sizes,
 * reports them to analytics in whole megabytes, and can prune certain directories by path suffix.
 * scanStorage must run first, since it stores the context and fills the maps that reportUsage and
 * clearOldDirs read.
 */
package app.storage;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class StorageUsage {
    private Context context = null;
    private String internalDir = "";
    private String externalDir = "";
    private long cacheSize = 0;
    private long appDataSize = 0;
    private Map<String, Long> cacheFiles = new HashMap<String,Long>();
    private  Map<String, Long> dataFiles = new HashMap<String,Long>();
    private Map<String, Long> allSizes = new HashMap<String,Long>();

    /**
     * Each entry becomes its own event with one parameter. Truncation runs before replacement, so
     * the key stays within 20 characters; e.g. "/files/images.cache" loses its slash and becomes
     * "files_images_cache".
     */
    private void reportEntry(String someKey, String someValue) {
        if (someKey.startsWith("/")) {
            someKey = someKey.substring(1);
        }
        String eventString = "StorageUsageInfo";

        someValue = someValue.length() > 80 ? someValue.substring(0,80) : someValue;
        someKey = someKey.length() > 20 ? someKey.substring(0,20) : someKey;

        Bundle payloadBundle = new Bundle();
        String eventKey = someKey.replace("/", "_").replace(".", "_");
        payloadBundle.putString(eventKey, someValue);
        AppUtils.logAnalyticsEvent(context, eventString, payloadBundle);
    }

    /* Return size in MB. 1MB = 1048576 bytes */
    private float toMegabytes(long bytes) {
        float result = 0;
        float num = bytes * 100.0f;
        float denom = 1024.0f * 1024.0f;
        result = Math.round(num/denom);
        result = result / 100.0f;
        return result;
    }

    /* Return size in MB. 1MB = 1048576 bytes */
    public float getAppDataSizeMb() {
        return toMegabytes(this.appDataSize);
    }

    /* Return size in MB. 1MB = 1048576 bytes */
    public float getCacheSizeMb() {
        return toMegabytes(this.cacheSize);
    }

    public void scanStorage(Context context) {
        try {
            this.context  = context;
            this.internalDir = AppUtils.getInternalDataPath(context);
            this.externalDir = AppUtils.getExternalDataPath(this.context);
            long maxSize = 15 * (1024 * 1024);  /* 15MB*/
            // Cache size is taken from the internal path and app data size from the external path,
            // each filling its own per-directory map.
            this.cacheSize = AppUtils.scanDirSize(this.internalDir, maxSize, this.cacheFiles, 0);
            this.appDataSize = AppUtils.scanDirSize(this.externalDir, maxSize, this.dataFiles, 0);

            // When a path is in both maps, the data size wins, because putAll on dataFiles runs
            // second.
            if (this.cacheFiles.size() > 0) {
                this.allSizes.putAll(this.cacheFiles);
            }

            if (this.dataFiles.size() > 0) {
                this.allSizes.putAll(this.dataFiles);
            }
        }
        catch (Exception e) { AppUtils.logException(e); }
    }

    public void reportUsage () {
        try {
            // Totals are rounded to whole megabytes, so anything under 0.5 MB reports as "0".
            reportEntry("cacheSize", String.valueOf(Math.round(getCacheSizeMb())));
            reportEntry("appDataSize", String.valueOf(Math.round(getAppDataSizeMb())));
            String someKey = "";
            for (String dirName : this.allSizes.keySet()) {
                someKey = dirName;
                String packageName = this.context.getPackageName();
                if (dirName.contains(packageName)) {
                    // Keeps only the part after the package name; a path ending in the package
                    // name plus "/cache/img" is reported under "cache_img".
                    someKey = dirName.substring(dirName.indexOf(packageName) + packageName.length());
                }
                long tmpBytes = this.allSizes.get(dirName);
                float tmpMb = toMegabytes(tmpBytes);

                reportEntry(someKey, String.valueOf(Math.round(tmpMb)));
            }
        }
        catch (Exception e) { AppUtils.logException(e); }
    }

    /**
     * Matches directories from the last scan by lower-cased path suffix: the two "adc3" folders
     * have files removed through deleteOldFiles with 12, and the other two are deleted whole.
     */
    public void clearOldDirs() {
        try {
            for (String dirName : this.allSizes.keySet()) {
                if (dirName.toLowerCase().endsWith("/adc3/media")) {
                    AppUtils.deleteOldFiles(dirName, 12L);
                }
                else if (dirName.toLowerCase().endsWith("/adc3/tmp")) {
                    AppUtils.deleteOldFiles(dirName, 12L);
                }
                else if (dirName.toLowerCase().endsWith("/admobvideostreams")) {
                    AppUtils.deleteDirectory(dirName);
                }
                else if (dirName.toLowerCase().endsWith("/org.chromium.android_webview")) {
                    AppUtils.deleteDirectory(dirName);
                }
            }
        }
        catch(Exception e) { AppUtils.logException(e); }
    }
}
