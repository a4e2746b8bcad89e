/*
 * Checks that AppUtils.encrypt and decrypt work as a pair, and that ConfigStore keeps values on
 * disk. Encrypted output must depend only on key and text, use a URL-safe alphabet, and survive
 * non-ASCII and empty text. Decrypt must answer null for a wrong key, malformed input or null. The
 * store test writes through one ConfigStore, drops the singleton and reads through a new one.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void encryptRoundTripsAndIsDeterministic() {
        // The multibyte characters make the round trip cover UTF-8 encoding, not only ASCII.
        String text = "{\"coins\":3000,\"name\":\"Grüße £ 拼图\"}";
        String encoded = AppUtils.encrypt("key!@£", text);
        assertEquals(encoded, AppUtils.encrypt("key!@£", text));
        // Only letters, digits, '_' and '-' with no '=' padding, so the result can go into a URL
        // query without escaping, as the referrer tests do.
        assertTrue(encoded.matches("[A-Za-z0-9_-]+"));
        assertEquals(text, AppUtils.decrypt("key!@£", encoded));
        // Empty text must come back as "" rather than null, because null is what decrypt returns
        // on failure.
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
        // The value is written as the string "42" and read back with getInt, so the store parses
        // numbers from stored strings.
        newStore().putString("someSetting", "42");

        ConfigStore fresh = newStore();
        assertEquals(42, fresh.getInt("someSetting", 0));
        // The stored billing blob does not decode under this build's key, so nothing is kept.
        assertNull(fresh.getString("IABPublicKey", null));
    }

    /** Drops the shared instance (it may hold an earlier test's context) and makes a new one. */
    private ConfigStore newStore() throws Exception {
        Field instance = ConfigStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes getInstance build a new store, so the read below
        // can only see what was saved; if the field is renamed from "instance", getDeclaredField
        // throws.
        instance.set(null, null);
        return ConfigStore.getInstance(context);
    }
}
