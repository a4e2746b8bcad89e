/*
 * Process-wide singleton over one private SharedPreferences file in which both keys and values
 * pass through AppUtils.encrypt. Keys are upper-cased in the root locale before encryption, so
 * lookups ignore case, and each value is encrypted with the prefix plus its key. The typed getters
 * all read through getDecodedValue and fall back to the caller's default when the key is absent,
 * empty or unparsable. The first construction seeds install details and defaults once, and when
 * asked increments a launch counter.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ConfigStore {
    private String prefsName = "3927475935";
    private SharedPreferences prefs = null;
    private static ConfigStore instance = null;
    private Context context = null;
    private String keyPrefix = "";

    private ConfigStore(Context context, boolean updateDetails) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // initDefaults builds keyPrefix before any get or put, since every stored key and value is
        // encrypted with it.
        initDefaults(updateDetails);
    }

    /**
     * Whichever factory runs first fixes updateDetails and the context; later calls to either
     * return the same instance and ignore their arguments.
     */
    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context, true);
        }
        return instance;
    }

    public static ConfigStore getInstanceWithConfig(Context context, boolean updateDetails) {
        if (instance == null) {
            instance = new ConfigStore(context, updateDetails);
        }
        return instance;
    }

    public boolean getBoolean(String someKey, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            Object tmp = getDecodedValue(someKey);
            if (tmp != null) {
                // Only "true" or "1", after trimming and lower-casing, give true; any other stored
                // text gives false, not the default.
                result = (tmp.toString().trim().toLowerCase(Locale.getDefault()).equals("true") ||
                        tmp.toString().trim().toLowerCase(Locale.getDefault()).equals("1"));
            }
        } catch (Exception e) {}
        return result;
    }

    public double getDouble(String someKey, double defaultValue) {
        double result = defaultValue;
        try {
            Object tmp = getDecodedValue(someKey);
            if (tmp != null) {
                result = Double.parseDouble(tmp.toString());
            }
        } catch (Exception e) {}
        return result;
    }

    public int getInt(String someKey, int defaultValue) {
        int result = defaultValue;
        try {
            Object tmp = getDecodedValue(someKey);
            if (tmp != null) {
                result = Integer.parseInt(tmp.toString());
            }
        } catch (Exception e) {}
        return result;
    }

    public long getLong(String someKey, long defaultValue) {
        long result = defaultValue;
        try {
            Object tmp = getDecodedValue(someKey);
            if (tmp != null) {
                result = Long.parseLong(tmp.toString());
            }
        } catch (Exception e) {}
        return result;
    }

    public String getString(String someKey, String defaultValue) {
        String result = defaultValue;
        try {
            Object tmp = getDecodedValue(someKey);
            if (tmp != null) {
                result = tmp.toString();
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns null when the key is missing, its stored value is empty, or decryption throws. The
     * key is encrypted with the prefix alone, the value with the prefix plus the upper-cased key.
     */
    private Object getDecodedValue(String someKey) {
        Object result = null;
        try {
            String adjKey = someKey.toUpperCase(Locale.ROOT);
            String obscuredKey = AppUtils.encrypt(keyPrefix, adjKey);
            if (contains(adjKey)) {
                String obscuredValue = prefs.getString(obscuredKey, "");
                if (obscuredValue.length() > 0) {
                    result = AppUtils.decrypt(keyPrefix + adjKey, obscuredValue);
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Has no try/catch, so a null key throws to the caller, unlike the getters and putString.
     */
    public boolean contains(String someKey) {
        boolean result = false;
        String adjKey = someKey.toUpperCase(Locale.ROOT);
        String obscuredKey = AppUtils.encrypt(keyPrefix, adjKey);
        result = (prefs.getString(obscuredKey, "").length() > 0);
        return result;
    }

    public void putString(String someKey, String someValue) {
        try {
            String adjKey = someKey.toUpperCase(Locale.ROOT);
            String obscuredKey = AppUtils.encrypt(keyPrefix, adjKey);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(obscuredKey, AppUtils.encrypt(keyPrefix + adjKey, someValue));
            // commit writes synchronously, so the value is on disk when this returns; any
            // exception is swallowed without logging.
            editor.commit();
        } catch (Exception e) {}
    }

    private void initDefaults(boolean updateDetails) {
        // The prefix also includes the app signature, so stored keys depend on how the app was
        // signed.
        byte[] xBytes = {0x50, 0x4C, 0x41, 0x43, 0x45, 0x48, 0x4F, 0x4C, 0x44, 0x45, 0x52 };
        keyPrefix = new String(xBytes);
        keyPrefix += AppUtils.getAppSignature(this.context);

        // hasConfig marks that seeding has run, so the block below runs only on a first launch or
        // after the preferences are cleared.
        if (!getBoolean("hasConfig", false)) {
            putString("hasConfig", "true");

            // record first-install details in shared prefs
            putString("firstInstallBuildNo", String.valueOf(AppUtils.getAppVersionCode(context)));
            putString("firstInstallDate", String.valueOf(new Date().getTime()));

            AppUtils.setUserProperty(context, "firstInstallBuildNo", String.valueOf(AppUtils.getAppVersionCode(context)));
            // Uses the UK short date style, so the property reads day/month/year.
            AppUtils.setUserProperty(context, "installation_date", DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK).format(new Date().getTime()));

            // The fixed ciphertext is decrypted here, then stored again through putString, which
            // re-encrypts it under its own key.
            putString("IABPublicKey", AppUtils.decrypt(keyPrefix + "!@£SDF$%£S", "T54PZsmzLzXjuqljQABro6Q7PLyTzecI7Ute9RNPdilbSyEDzCU0Txqt5Eh9gXFiY2WoTgGwxyf8NMZNKovE_WjuGRSD4lKal6NBrD6LblcmgIbf4oZwMyx6jtokL7Tr3rplgkv3My9Zo6LrpwgOEI2dEuA61yJnxkHzpcldOShLcwZ-bd5tBUH9KU8XyC3Yjgo5pj7ZKkTTY2nwAqnD7vCjY1L4dP3JeGGS3l297-0Jz2Yoj_FcdN6ie-tS0ldi8wmtWWmu1AqVwWQJtrhbLrx-46IlIcltEGBiGBAGAuoVCWX3ELDLwMzTXKfAgXF3jJB6MSXO-LBoXV_5f_CFukoYP50rrhbNkemHG1rpCqeHWBpjVzZ5gAv1ozS0QtUmtrhkN2gghoOBAjBcUxAdKT0Pa0ruXZuGzZkmDcmiF033bXyhKXd1py4fhIOkrHx9jVms_yON87EykReWiA_93IscIlt7mge4hHpWRRGYap5BAiSNoSfEYlfyiTMBJfpJr_VYa-ImVNJTFQZuhrs9ew=="));

            putString("isInGameVibrationEffectsOn", "false");
            putString("board_background_image_path", "assets/backgrounds/board_background_4.jpg");
        }

        if (updateDetails) {
            // Read, increment, write: the first launch reads the default 0 and stores 1. This runs
            // only when an instance is first created with updateDetails true, so at most once per
            // process.
            int appUsageCounter = getInt("appUsageCounter", 0) + 1;

            putString("appUsageCounter", String.valueOf(appUsageCounter));

            AppUtils.setUserProperty(this.context, "reward_notification", "V1");
            AppUtils.setUserProperty(this.context, "is_tablet_device", String.valueOf(DeviceUtils.isTablet(this.context)));
        }
    }

}
