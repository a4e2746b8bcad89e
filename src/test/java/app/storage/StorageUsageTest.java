/*
 * Checks that the storage scan removes ad cache folders. It puts large sparse files in two folders
 * under the app's data path, then runs scan, clear and report in that order. The whole video
 * stream folder must go, but in the media folder only the file that is a day old is removed.
 */
package app.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class StorageUsageTest {

    /** A sparse file: 16 MB long, so its folder reaches the 15 MB the scan reports. */
    private static File bigFile(File dir, String name, long ageHours) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives 16 MB = 16,777,216 bytes without writing data, above the 15,728,640
            // bytes (15 MB) the scan reports.
            raf.setLength(16L * 1024 * 1024);
        }
        // An age of 24 hours backdates the file by 86,400,000 ms; an age of 1 hour by 3,600,000
        // ms.
        file.setLastModified(System.currentTimeMillis() - ageHours * 3600000L);
        return file;
    }

    @Test
    public void oldFoldersArePruned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File data = new File(AppUtils.getInternalDataPath(context));
        File streams = new File(data, "app_webview/admobVideoStreams");
        bigFile(streams, "video.mp4", 0);
        File media = new File(data, "files/adc3/media");
        File oldMedia = bigFile(media, "old.mp4", 24);
        File newMedia = bigFile(media, "new.mp4", 1);

        StorageUsage usage = new StorageUsage();
        usage.scanStorage(context);
        usage.clearOldDirs();
        usage.reportUsage();

        assertFalse(streams.exists());
        assertFalse(oldMedia.exists());
        assertTrue(newMedia.exists());
    }
}
