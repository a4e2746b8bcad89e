package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void encryptRoundTripsAndIsDeterministic() {
        String text = "{\"coins\":3000,\"name\":\"Grüße £ 拼图\"}";
        String encoded = AppUtils.encrypt("key!@£", text);
        assertEquals(encoded, AppUtils.encrypt("key!@£", text));
        assertTrue(encoded.matches("[A-Za-z0-9_-]+"));
        assertEquals(text, AppUtils.decrypt("key!@£", encoded));
        assertEquals("", AppUtils.decrypt("k", AppUtils.encrypt("k", "")));
        assertNotEquals(AppUtils.encrypt("k", "A"), AppUtils.encrypt("k", "B"));
    }

    @Test
    public void decryptGivesNullForWrongKeyOrBadInput() {
        String encoded = AppUtils.encrypt("right", "secret progress");
        assertNull(AppUtils.decrypt("wrong", encoded));
        assertNull(AppUtils.decrypt("right", "not*base64!"));
        assertNull(AppUtils.decrypt("right", "AAAAAAAAAAAA"));
        assertNull(AppUtils.decrypt("right", "AB"));
        assertNull(AppUtils.decrypt("right", null));
        assertNull(AppUtils.encrypt("right", null));
    }

    @Test
    public void settingsStoreKeepsValueAcrossNewInstance() throws Exception {
        newStore().putString("someSetting", "42");

        ConfigStore fresh = newStore();
        assertEquals(42, fresh.getInt("someSetting", 0));
        // The stored billing blob does not decode under this build's key, so nothing is kept.
        assertNull(fresh.getString("IABPublicKey", null));
    }

    @Test
    public void usageLabelGroupsLaunchCounts() {
        assertEquals("1", AppUtils.usageLabel(0));
        assertEquals("2-5", AppUtils.usageLabel(5));
        assertEquals("6-20", AppUtils.usageLabel(6));
        assertEquals("21-50", AppUtils.usageLabel(50));
        assertEquals("51+", AppUtils.usageLabel(51));
    }

    @Test
    public void logLinesAreKeptForTheSupportMail() {
        AppUtils.logWarning("Test", null);
        AppUtils.logDebug("Test", "marker line");
        assertTrue(AppUtils.getLogs().contains("D/Test: marker line"));
        assertTrue(AppUtils.isLogAttachmentEnabled());
    }

    @Test
    public void writeFileCreatesFoldersAndReadFileGivesNullWhenMissing() throws Exception {
        String path = folder.getRoot() + "/a/b/state.tmp";
        AppUtils.writeFile(path, "[1,2]");
        assertEquals("[1,2]", AppUtils.readFile(path));
        assertTrue(AppUtils.fileExists(context, path));
        AppUtils.deleteFile(path);
        assertNull(AppUtils.readFile(path));
        assertFalse(AppUtils.fileExists(context, path));
    }

    @Test
    public void scanDirSizeRecordsOnlyLargeFolders() throws Exception {
        File big = folder.newFolder("big");
        File small = folder.newFolder("small");
        write(new File(big, "f"), 2000);
        write(new File(small, "f"), 10);

        Map<String, Long> sizes = new HashMap<>();
        assertEquals(2010, AppUtils.scanDirSize(folder.getRoot().getPath(), 1000, sizes, 0));
        assertEquals(Long.valueOf(2000), sizes.get(big.getPath()));
        assertFalse(sizes.containsKey(small.getPath()));
    }

    @Test
    public void deleteOldFilesKeepsRecentOnes() throws Exception {
        File old = folder.newFile("old");
        File recent = folder.newFile("recent");
        old.setLastModified(System.currentTimeMillis() - 13 * 3600000L);

        AppUtils.deleteOldFiles(folder.getRoot().getPath(), 12L);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void phoneIsNoTablet() {
        assertFalse(DeviceUtils.isTablet(context));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void wideScreenIsTablet() {
        assertTrue(DeviceUtils.isTablet(context));
    }

    /** Drops the shared instance (it may hold an earlier test's context) and makes a new one. */
    private ConfigStore newStore() throws Exception {
        Field instance = ConfigStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ConfigStore.getInstance(context);
    }

    private static void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
