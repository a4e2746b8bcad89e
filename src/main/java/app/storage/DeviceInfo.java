/*
 * Collects device, app-version, network and install-source values once, when the object is built
 * from a Context. toJson then turns them into a flat JSON object whose values are all strings.
 * Each value is read through AppUtils or ConfigStore in the constructor and is not refreshed
 * afterwards.
 */
package app.storage;

import android.content.Context;

import org.json.JSONObject;

public class DeviceInfo {
    String model = "";
    String manufacturer = "";
    String osVersion = "";
    String appVersionName = "";
    String appVersionCode = "";
    String networkOperator = "";
    String networkName = "";
    String deviceCountry = "";
    String firstInstallBuildNo = "";
    String activeNetworkDevice = "";
    /**
     * Kept as the text "true" or "false" so that every JSON value below is a string.
     */
    String isFromStore = "false";
    public DeviceInfo(Context context) {
        model = AppUtils.getDeviceModel();
        manufacturer = AppUtils.getDeviceManufacturer();
        osVersion = AppUtils.getOsVersion();
        appVersionName = AppUtils.getAppVersionName(context);
        appVersionCode = String.valueOf(AppUtils.getAppVersionCode(context));
        networkOperator = AppUtils.getNetworkOperator(context);
        networkName = AppUtils.getNetworkName(context);
        deviceCountry = AppUtils.getDeviceCountry(context);
        // This key is read here as a string defaulting to "1", while LanguageHelper reads the same
        // key as an int.
        firstInstallBuildNo = ConfigStore.getInstance(context).getString("firstInstallBuildNo", "1");
        activeNetworkDevice = AppUtils.getActiveNetworkDevice(context);
        isFromStore = String.valueOf(AppUtils.isInstalledFromStore(context));
    }

    /**
     * If any put fails, the exception is logged and null is returned rather than a partly filled
     * object, so callers must check for null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("DeviceModel", model);
            jsonObject.put("DeviceManufacturer", manufacturer);
            jsonObject.put("DeviceOsVersion", osVersion);
            jsonObject.put("AppVersionName", appVersionName);
            jsonObject.put("AppVersionCode", appVersionCode);
            jsonObject.put("NetworkOperator", networkOperator);
            jsonObject.put("NetworkName", networkName);
            jsonObject.put("DeviceCountry", deviceCountry);
            jsonObject.put("FirstInstallBuildNo", firstInstallBuildNo);
            jsonObject.put("ActiveNetworkDevice", activeNetworkDevice);
            jsonObject.put("isFromStore", isFromStore);
        } catch (Exception ex) {
            AppUtils.logException(ex);
            jsonObject = null;
        }
        return jsonObject;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getDeviceCountry() {
        return deviceCountry;
    }

    public String getActiveNetworkDevice() {
        return activeNetworkDevice;
    }
}
