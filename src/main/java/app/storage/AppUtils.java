/*
 * Gathers static helpers that keep only a little shared state: the debuggable flag set once by
 * initialize, and a bounded queue of recent log lines that every log method feeds and getLogs
 * reads back. Files and images are reached through openStream, which picks assets, the content
 * resolver or a plain file by the path's prefix. encrypt and decrypt share the private check and
 * xor helpers, both built on SHA-256 of the key, so both sides must use the same key. computeHash
 * and getAppSignature produce hex strings through toHex.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: logging with a buffer of recent lines for the support
 * mail, analytics (written to the log), device and screen details, files, bitmaps and the keyed
 * text encoding behind the settings store and the progress file.
 */
public class AppUtils {
    private static final String TAG = "JigsawPuzzle";
    /**
     * Cap on recentLines, reached after 300 lines; from then on each new line pushes out the
     * oldest.
     */
    private static final int MAX_LOG_LINES = 300;
    /**
     * Length of the check prefix of every encrypt output; decrypt rejects anything shorter.
     */
    private static final int CHECK_BYTES = 4;
    /**
     * A child folder is scanned only while the depth argument is below this.
     */
    private static final int MAX_SCAN_DEPTH = 12;
    private static final String ASSET_PREFIX = "assets/";
    /**
     * Shared by all threads, so every access goes through synchronized (recentLines).
     */
    private static final ArrayDeque<String> recentLines = new ArrayDeque<>();
    /**
     * This stays false until initialize runs, so isDebugBuild reports false for anything called
     * before it.
     */
    private static boolean debugBuild = false;

    // ── Setup and flags ──────────────────────────────────────────────────

    /**
     * Reads the debuggable flag of the installed app; isDebugBuild reports it from then on.
     */
    public static void initialize(Context context) {
        debugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugBuild() {
        return debugBuild;
    }

    /**
     * The offer of other free puzzles when coins run short is switched on in this build.
     */
    public static boolean isOtherPuzzlesOfferDisabled() {
        return false;
    }

    /**
     * Body of endpoints the server no longer offers.
     */
    public static void unsupported() {
        logWarning("AppUtils", "unsupported call");
    }

    // ── Logging ──────────────────────────────────────────────────────────

    public static void logDebug(String tag, String message) {
        record(Log.DEBUG, tag, message);
    }

    public static void logInfo(String tag, String message) {
        record(Log.INFO, tag, message);
    }

    public static void logWarning(String tag, String message) {
        record(Log.WARN, tag, message);
    }

    public static void logException(Throwable e) {
        record(Log.ERROR, TAG, Log.getStackTraceString(e));
    }

    private static void record(int level, String tag, String message) {
        // String.valueOf turns a null message into "null", so neither the system log nor the
        // buffer receives null.
        String text = String.valueOf(message);
        Log.println(level, String.valueOf(tag), text);
        synchronized (recentLines) {
            if (recentLines.size() >= MAX_LOG_LINES) {
                recentLines.removeFirst();
            }
            // The level letter is picked by its offset from Log.VERBOSE: DEBUG gives 'D', INFO
            // 'I', WARN 'W', ERROR 'E'. Example: logWarning("Net", "timeout") stores "<millis>
            // W/Net: timeout".
            recentLines.addLast(System.currentTimeMillis() + " " + "VDIWE".charAt(level - Log.VERBOSE) + "/" + tag + ": " + text);
        }
    }

    /**
     * The recent log lines, oldest first, one a line.
     */
    public static String getLogs() {
        synchronized (recentLines) {
            // The lines are joined while holding the lock, so a line logged from another thread
            // cannot change the queue mid-iteration.
            return TextUtils.join("\n", recentLines);
        }
    }

    /**
     * The support mail attaches a log file only when some lines were recorded.
     */
    public static boolean isLogAttachmentEnabled() {
        synchronized (recentLines) {
            return !recentLines.isEmpty();
        }
    }

    // ── Analytics (no analytics SDK is linked, so events go to the log) ─

    public static void logAnalyticsEvent(Context context, String name, Bundle params) {
        logInfo("Analytics", "event " + name + " " + params);
    }

    public static void setUserProperty(Context context, String name, String value) {
        logInfo("Analytics", "property " + name + "=" + value);
    }

    /**
     * Groups the launch count into the label of the "app_usage" event.
     */
    public static String usageLabel(int usageCount) {
        // Example: 0 or 1 gives "1", 7 gives "6-20", 51 gives "51+".
        if (usageCount <= 1) return "1";
        if (usageCount <= 5) return "2-5";
        if (usageCount <= 20) return "6-20";
        if (usageCount <= 50) return "21-50";
        return "51+";
    }

    // ── App and device ───────────────────────────────────────────────────

    private static PackageInfo packageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static String getAppVersionName(Context context) {
        try {
            // String.valueOf makes a missing versionName "null"; a lookup failure gives "".
            return String.valueOf(packageInfo(context, 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return packageInfo(context, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A hash of the signing certificate, or "" when none can be read. It is part of every settings
     * key, so it must stay the same from one launch to the next.
     */
    public static String getAppSignature(Context context) {
        try {
            // GET_SIGNATURES fills the certificate array; only its first entry is hashed.
            android.content.pm.Signature[] signatures = packageInfo(context, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                // SHA-256 gives 64 hex characters; the first 16, that is 8 bytes of the hash, are
                // kept.
                return toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())).substring(0, 16);
            }
        } catch (Exception e) {
            logException(e);
        }
        return "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        // Either lookup may be missing, so both a null manager and a null answer give "".
        return (tm == null || tm.getNetworkOperator() == null) ? "" : tm.getNetworkOperator();
    }

    public static String getNetworkName(Context context) {
        TelephonyManager tm = telephony(context);
        return (tm == null || tm.getNetworkOperatorName() == null) ? "" : tm.getNetworkOperatorName();
    }

    /**
     * The country of the mobile network, else of the SIM, else of the device locale; never null.
     */
    public static String getDeviceCountry(Context context) {
        TelephonyManager tm = telephony(context);
        String country = (tm == null) ? null : tm.getNetworkCountryIso();
        if ((country == null || country.length() == 0) && tm != null) {
            country = tm.getSimCountryIso();
        }
        if (country == null || country.length() == 0) {
            // The locale may also have no country, in which case the result is "".
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing the same whatever the device language, so "tr" always
        // becomes "TR".
        return country.toUpperCase(Locale.US);
    }

    public static String getActiveNetworkDevice(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getTypeName gives names such as "WIFI" or "MOBILE"; a disconnected network and a
            // failing lookup both give "NONE".
            return (info != null && info.isConnected()) ? info.getTypeName() : "NONE";
        } catch (Exception e) {
            return "NONE";
        }
    }

    public static boolean isInstalledFromStore(Context context) {
        try {
            // The constant is the Play Store's installer package; calling equals on it lets a null
            // installer give false.
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    public static void vibrate(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists from API 26 on; older systems take the plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    // ── Screen and window ────────────────────────────────────────────────

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.625 is 42 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * [0] width and [1] height in pixels, of the whole display when realSize is set and of the
     * part apps may use otherwise; [2] the width the system bars take at the side.
     */
    public static int[] getScreenSize(Context context, boolean realSize) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point usable = new Point();
        Point full = new Point();
        display.getSize(usable);
        display.getRealSize(full);
        Point size = realSize ? full : usable;
        // Example: in landscape with a side navigation bar, a real width of 2340 and a usable
        // width of 2214 give 126; with the bar at the bottom the widths match and the value is 0.
        return new int[]{size.x, size.y, full.x - usable.x};
    }

    /**
     * Immersive mode: status and navigation bars hidden until the user swipes them in.
     */
    public static void hideSystemBars(Window window) {
        if (window != null) {
            // The LAYOUT flags lay the content out as if the bars were hidden, so it does not jump
            // when they reappear; STICKY lets swiped-in bars hide again by themselves.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Window settings every game screen shares; runs before the content is set.
     */
    public static void applyAppearance(Activity activity) {
        // Window features must be requested before setContentView, or the platform throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ── Text and resources ───────────────────────────────────────────────

    public static CharSequence fromHtml(String html) {
        // A null input yields empty text rather than failing.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static int getStringResourceId(Context context, String name) {
        // 0 means no string resource has that name.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDrawableResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    // ── Files and folders ────────────────────────────────────────────────

    public static String getPuzzleRootDir(Context context) {
        // This sits under the app's private files folder, so it is removed with the app and needs
        // no storage permission.
        return context.getFilesDir() + "/puzzles";
    }

    public static String getDownloadFolder(Context context) {
        return context.getFilesDir() + "/downloads";
    }

    public static String getInternalDataPath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static String getExternalDataPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // The parent of the app's external files folder, or "" when external storage is
        // unavailable.
        return (dir == null || dir.getParent() == null) ? "" : dir.getParent();
    }

    /**
     * Opens "assets/..." paths from the app's assets, content and file Uris through the content
     * resolver, anything else as a file.
     */
    private static InputStream openStream(Context context, String path) throws IOException {
        if (path.startsWith(ASSET_PREFIX)) {
            // Example: "assets/pieces/a.png" opens "pieces/a.png" from the APK assets.
            return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        if (path.startsWith("content:") || path.startsWith("file:")) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    public static boolean fileExists(Context context, String path) {
        try (InputStream in = openStream(context, path)) {
            // The stream is opened and closed just to test existence, which also covers assets and
            // content Uris that File.exists cannot see; openInputStream may answer null.
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The whole text of a file, or null when there is no such file.
     */
    public static String readFile(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is read into memory and decoded as UTF-8.
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Creates the missing parent folders first.
     */
    public static void writeFile(String path, String text) throws IOException {
        File file = new File(path);
        // A bare file name has no parent, and createDirectory then does nothing.
        createDirectory(file.getParent());
        try (OutputStream out = new FileOutputStream(file)) {
            // An existing file is truncated and rewritten.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static void createDirectory(String path) {
        if (path != null) {
            new File(path).mkdirs();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void deleteDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Children go first because File.delete only removes an empty folder.
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        // This also deletes path when it is a plain file, since listFiles then returns null.
        new File(path).delete();
    }

    /**
     * Deletes the files below dir last changed more than maxAgeHours ago; folders stay.
     */
    public static void deleteOldFiles(String dir, long maxAgeHours) {
        // Example: maxAgeHours 24 sets the limit to now minus 86,400,000 ms.
        long limit = System.currentTimeMillis() - maxAgeHours * 3600000L;
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteOldFiles(child.getPath(), maxAgeHours);
                } else if (child.lastModified() < limit) {
                    child.delete();
                }
            }
        }
    }

    /**
     * The total bytes below dir. Every folder of at least maxSize bytes, dir included, is put
     * into sizes with its total.
     */
    public static long scanDirSize(String dir, long maxSize, Map<String, Long> sizes, int depth) {
        long total = 0;
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    if (depth < MAX_SCAN_DEPTH) {
                        // A folder beyond the depth limit adds nothing to the total, so deep trees
                        // are under-counted.
                        total += scanDirSize(child.getPath(), maxSize, sizes, depth + 1);
                    }
                } else {
                    total += child.length();
                }
            }
        }
        // This is checked after the children, so a large subfolder and each ancestor that reaches
        // maxSize are all entered; maxSize 0 enters every folder visited.
        if (total >= maxSize) {
            sizes.put(dir, total);
        }
        return total;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ── Bitmaps ──────────────────────────────────────────────────────────

    /**
     * [0] the largest power-of-two sample size that keeps the image at least reqWidth by
     * reqHeight, [1] and [2] the image's own width and height.
     */
    public static int[] calculateSampleSize(Context context, String path, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openStream(context, path)) {
            // inJustDecodeBounds reads only the header into outWidth and outHeight, with no pixels
            // decoded; an undecodable stream leaves them at -1, so the sample size stays 1.
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        // Example: a 4000 by 3000 image requested at 1000 by 700 doubles to 2 and then 4, and
        // stops because 4000 / 8 = 500 is below 1000, giving [4, 4000, 3000]. Math.max turns a
        // zero or negative request into 1.
        while (options.outWidth / (sampleSize * 2) >= Math.max(reqWidth, 1) && options.outHeight / (sampleSize * 2) >= Math.max(reqHeight, 1)) {
            sampleSize *= 2;
        }
        return new int[]{sampleSize, options.outWidth, options.outHeight};
    }

    public static Bitmap decodeBitmap(Context context, String path, int sampleSize, Bitmap.Config config) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        try (InputStream in = openStream(context, path)) {
            // BitmapFactory returns null when the data cannot be decoded.
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Adds the picture to the gallery; the returned content Uri can be shared. Null on failure.
     */
    public static Uri saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, null);
        return (url == null) ? null : Uri.parse(url);
    }

    // ── Keyed text encoding ──────────────────────────────────────────────

    /**
     * Deterministic: the same key and text always give the same result, which is URL- and
     * file-name-safe Base64. It holds a 4-byte check of key and text, then the text XORed with a
     * stream derived from the key. Null for a null key or text; never throws.
     */
    public static String encrypt(String key, String text) {
        try {
            if (key == null || text == null) {
                return null;
            }
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            // Example: the 2-byte text "ab" gives 6 bytes, so 8 Base64 characters without padding.
            byte[] out = new byte[CHECK_BYTES + plain.length];
            // The check is taken over the plain bytes, so decrypt can only verify it after undoing
            // the XOR.
            System.arraycopy(check(key, plain), 0, out, 0, CHECK_BYTES);
            System.arraycopy(xor(key, plain), 0, out, CHECK_BYTES, plain.length);
            // URL_SAFE swaps '+' and '/' for '-' and '_', NO_PADDING drops '=' and NO_WRAP drops
            // line breaks, which keeps the result usable in file names and keys.
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text encrypt was given, or null when the key does not match, the input is not such an
     * encoding or anything is null; never throws.
     */
    public static String decrypt(String key, String encoded) {
        try {
            if (key == null || encoded == null) {
                return null;
            }
            // A malformed string makes decode throw IllegalArgumentException, which the catch
            // turns into null.
            byte[] in = Base64.decode(encoded, Base64.URL_SAFE);
            if (in.length < CHECK_BYTES) {
                return null;
            }
            byte[] plain = xor(key, Arrays.copyOfRange(in, CHECK_BYTES, in.length));
            // isEqual compares in time independent of where the bytes differ; a wrong key or
            // altered text almost always yields a different check and so null.
            if (!MessageDigest.isEqual(Arrays.copyOf(in, CHECK_BYTES), check(key, plain))) {
                return null;
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * HMAC-SHA256 of the text under the key, as lower-case hex.
     */
    public static String computeHash(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null key or text throws here, which the catch logs and turns into "".
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The 32-byte MAC becomes 64 hex characters.
            return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }

    private static byte[] check(String key, byte[] plain) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key.getBytes(StandardCharsets.UTF_8));
        // The zero byte separates key and text, so key "ab" with text "c" hashes differently from
        // key "a" with text "bc".
        digest.update((byte) 0);
        return Arrays.copyOf(digest.digest(plain), CHECK_BYTES);
    }

    /**
     * XOR with SHA-256(key, block number) blocks; applying it twice gives the input back.
     */
    private static byte[] xor(String key, byte[] data) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            // A new 32-byte block, one SHA-256 output, is made at every multiple of 32. Example:
            // byte 40 is XORed with byte 8 of block 1.
            if (i % 32 == 0) {
                digest.update(keyBytes);
                // The leading 1 keeps these inputs apart from check's key-plus-zero form; the four
                // shifts write the block number i / 32 as big-endian bytes.
                digest.update(new byte[]{1, (byte) (i >>> 29), (byte) (i >>> 21), (byte) (i >>> 13), (byte) (i >>> 5)});
                // digest() also resets the MessageDigest, so each block starts from empty input.
                block = digest.digest();
            }
            result[i] = (byte) (data[i] ^ block[i % 32]);
        }
        return result;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02x formats the unsigned value, so -1 prints as "ff" and every byte
            // gives exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
