/*
 * Collects facts about the device and OS from Build, resources and system services. Missing text
 * values become "UNKNOWN", and Boolean answers are null when they cannot be determined. getIdfa
 * returns the advertising id, or a random id that stays the same across calls and is kept in
 * shared preferences. mergeIntoJSONObject writes a fixed set of these values into a JsonObject
 * under snake_case keys, and it needs a Context for screen size, carrier and package name.
 */
package im.getsocial.sdk.core.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.strings.Localisation;

import java.lang.reflect.Method;
import java.util.UUID;

public class SystemInfo {

    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Also used as the shared preferences file name for the fallback id, so renaming the class
     * would generate a new id.
     */
    private static String TAG = SystemInfo.class.getName();

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? UNKNOWN : Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND == null ? UNKNOWN : Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL == null ? UNKNOWN : Build.MODEL;
    }


    public static String getOperatingSystemName() {
        return "Android";
    }

    public static String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE == null ? UNKNOWN : Build.VERSION.RELEASE;
    }

    public static String getOperatingSystemInternalVersion() {
        return Build.VERSION.INCREMENTAL == null ? UNKNOWN : Build.VERSION.INCREMENTAL;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static String getCountry(Context context) {
        // Returns the locale's country code, which can be an empty string when the locale has no
        // country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty operator name is returned as it is; only a missing manager or a null name
        // becomes UNKNOWN.
        return (telephonyManager == null || telephonyManager.getNetworkOperatorName() == null)
                ? UNKNOWN
                : telephonyManager.getNetworkOperatorName();
    }

    /**
     * Returns a Boolean with three states: null means the reflective lookup or the call of
     * hasSystemFeature failed, which is different from false.
     */
    public static Boolean hasTelephony(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Boolean ret = null;
        try {
            Method method = packageManager.getClass().getMethod("hasSystemFeature", String.class);
            ret = (Boolean) method.invoke(packageManager, PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            // Just swallow
        }
        return ret;
    }

    public static Boolean hasWifiConnection(Context context) {
        // Without the network-state permission the answer is unknown, so null is returned instead
        // of false.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without Wi-Fi has no network info for it, which counts as not connected.
        if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null covers both a device without a Bluetooth adapter and a SecurityException when querying
     * the adapter.
     */
    public static Boolean hasBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        } catch (SecurityException e) {
            // not allowed to query the adapter
        }
        return null;
    }

    public static Boolean hasNfc(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Boolean ret = null;
        try {
            Method method = packageManager.getClass().getMethod("hasSystemFeature", String.class);
            ret = (Boolean) method.invoke(packageManager, PackageManager.FEATURE_NFC);
        } catch (Exception e) {
            // Just swallow
        }
        return ret;
    }

    /**
     * Returns the advertising id from {@link AdvertisingIdClient.Info#getId()} and, if it is not
     * available, a random UUID stored in the shared preferences.
     */
    public static String getIdfa() {
        String idfa;

        AdvertisingIdClient.Info advertisingIDInfo = AdvertisingIdClient.getAdvertisingIdInfo();

        // Falls back to a stored id when the advertising client returns no info or no id.
        if (advertisingIDInfo == null || advertisingIDInfo.getId() == null) {
            SharedPreferences preferences = GetSocial.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

            idfa = preferences.getString("idfa", null);

            // The first fallback call creates a UUID and stores it, and later calls read the same
            // value. apply writes to disk in the background, but the in-memory preferences already
            // hold the value.
            if (idfa == null) {
                idfa = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("idfa", idfa);
                editor.apply();
            }
        } else {
            idfa = advertisingIDInfo.getId();
        }

        return idfa;
    }

    public static void mergeIntoJSONObject(Context context, JsonObject jsonObject) {
        jsonObject.addProperty("device_model", getModel());
        jsonObject.addProperty("device_language", Localisation.getDeviceLanguageCode());
        // device_brand takes the manufacturer value, not Build.BRAND.
        jsonObject.addProperty("device_brand", getManufacturer());
        jsonObject.addProperty("device_screen_width", getDisplayMetrics(context).widthPixels);
        jsonObject.addProperty("device_screen_height", getDisplayMetrics(context).heightPixels);
        jsonObject.addProperty("os_name", getOperatingSystemName());
        jsonObject.addProperty("os_version", getOperatingSystemVersion());
        jsonObject.addProperty("os_build_version", getOperatingSystemInternalVersion());
        jsonObject.addProperty("carrier", getCarrier(context));
        jsonObject.addProperty("game_package_name", context.getPackageName());
        // Each merge calls getIdfa again, which queries the advertising client and may read or
        // write preferences.
        jsonObject.addProperty("idfa", getIdfa());
    }
}
