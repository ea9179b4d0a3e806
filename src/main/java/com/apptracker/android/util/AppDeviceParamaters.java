/*
 * Builds a JSON object of device, network, app and user details for a given track code, and keeps
 * per-track-code error counters that are added to it. appDeviceParamaters is the entry point: it
 * calls the private and public helpers for screen size, IP address, network generation, brightness
 * and package checks, and each group of fields sits in its own try block, so one failure drops
 * only that group. The three static counter maps persist between calls and are changed through the
 * increase and reset methods. Every JSON key and most lookup names come from ViewWatcher.m or
 * BuildConfig.m calls.
 */
package com.apptracker.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.nativead.ViewWatcher;
import com.apptracker.android.track.AppTracker;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceParamaters {
    /**
     * Counters keyed by track code, static so they survive across payload builds; the increase and
     * reset methods change them and appDeviceParamaters reports them.
     */
    static HashMap<String, Integer> dataErrorCount = new HashMap<>();
    static HashMap<String, Integer> networkErrorCount = new HashMap<>();
    static HashMap<String, Integer> decryptionErrorCount = new HashMap<>();

    /**
     * Returns a best-effort payload: any field whose lookup throws is left out and logged or
     * silently skipped, so callers must not assume every key is present.
     */
    public static JSONObject appDeviceParamaters(Context context, String trackCode) {

        JSONObject device = new JSONObject();
        // This can be null; the carrier block below then throws, is caught, and leaves the carrier
        // fields out.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(ViewWatcher.m(""));
        int width = 0;
        int height = 0;
        int[] screenSize = getCommonWidthHeight(context);
        // Swaps the two dimensions for two orientation values. Example: a 1920x1080 reading with
        // orientation 2 gives width 1080 and height 1920; with orientation 1 and 1080x1920 it
        // gives width 1920 and height 1080; otherwise they stay as read.
        if ((AppTracker.getAdOrientation() == 2 && screenSize[0] > screenSize[1]) || (AppTracker.getAdOrientation() == 1 && screenSize[0] < screenSize[1])) {
            width = screenSize[1];
            height = screenSize[0];

        } else {
            width = screenSize[0];
            height = screenSize[1];
        }

        String advId = "";
        String deviceIdType = "";
        try {
            try {

                // Looks up a class and a static Context method by reflection; the ad-info path
                // runs only when that method returns 0, and any missing class or method lands in
                // the catch below.
                boolean adInfoAvailable = ((Integer) Class
                        .forName(BuildConfig.m(""))
                        .getDeclaredMethod(ViewWatcher.m(""), Context.class)
                        .invoke(null, context)) == 0;

                if (adInfoAvailable) {
                    Object adInfo = Class
                            .forName(BuildConfig.m(""))
                            .getDeclaredMethod(ViewWatcher.m(""), Context.class)
                            .invoke(null, context);
                    // The returned object's two methods are found on its runtime class, so no
                    // compile-time dependency on that class is needed.
                    Method getId = adInfo.getClass().getMethod(BuildConfig.m(""));
                    Method isLimiteAdTrackingEnabled = adInfo.getClass().getMethod(ViewWatcher.m(""));
                    advId = (String) getId.invoke(adInfo);
                    // deviceIdType is set only on this path; every other path leaves it empty, and
                    // it is still written at the end.
                    deviceIdType = (Boolean) isLimiteAdTrackingEnabled.invoke(adInfo) ? BuildConfig.m("") : ViewWatcher.m("");
                } else {
                    advId = android.provider.Settings.Secure.getString(context
                            .getContentResolver(), BuildConfig.m(""));
                }
            } catch (Exception e) {
                advId = android.provider.Settings.Secure.getString(context
                        .getContentResolver(), BuildConfig.m(""));
                AppLog.e("", ViewWatcher.m("") + e.getMessage());
                AppLog.printStackTrace("", e);
            } finally {
                // Runs after either path, including the exception path, so an empty or null ID
                // from both earlier lookups falls back to a second secure setting.
                if (advId == null || advId.length() == 0) {
                    advId = android.provider.Settings.Secure.getString(context
                            .getContentResolver(), ViewWatcher.m(""));
                }
            }

            device.put(BuildConfig.m(""), advId);
            device.put(ViewWatcher.m(""), Build.VERSION.RELEASE);
            device.put(BuildConfig.m(""), ViewWatcher.m(""));
            device.put(BuildConfig.m(""), getLocalIpAddress());
            TimeZone tz = TimeZone.getDefault();
            // Offset in milliseconds for the current instant, so daylight saving is included; for
            // example UTC+2 gives "7200000".
            device.put(ViewWatcher.m(""), "" + tz.getOffset(new Date().getTime()));
            // Unix time in seconds, truncated to int.
            device.put(BuildConfig.m(""), "" + (int) (System.currentTimeMillis() / 1000));
            device.put(ViewWatcher.m(""), "" + width);
            device.put(BuildConfig.m(""), "" + height);
        } catch (Exception e) {
            AppLog.e("", ViewWatcher.m("") + e.getMessage());
            AppLog.printStackTrace("", e);
        }

        // Either of two permissions is enough to try the location lookup.
        boolean hasGPSPermission = context.checkCallingOrSelfPermission(BuildConfig.m("")) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(ViewWatcher.m("")) == PackageManager.PERMISSION_GRANTED;
        if (hasGPSPermission) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(BuildConfig.m(""));
                Location location = null;
                List<String> matchingProviders = locationManager.getProviders(true);
                for (String provider : matchingProviders) {
                    Location providerLocation = locationManager.getLastKnownLocation(provider);

                    // Keeps the fix with the smallest accuracy radius across all enabled
                    // providers; a provider with no cached fix is skipped, and if none has one no
                    // coordinates are written.
                    if (providerLocation != null && (location == null || providerLocation.getAccuracy() < location.getAccuracy())) {
                        AppLog.d("", ViewWatcher.m("") + provider + BuildConfig.m("") + providerLocation.getLatitude() + ViewWatcher.m("") + providerLocation.getLongitude());
                        location = providerLocation;
                    }
                }
                if (location != null) {
                    String longitude = String.valueOf(location.getLongitude());
                    String latitude = String.valueOf(location.getLatitude());
                    device.put(BuildConfig.m(""), latitude);
                    device.put(ViewWatcher.m(""), longitude);
                }
            } catch (Exception gex) {
                AppLog.e("", BuildConfig.m("") + gex.getMessage());
                AppLog.printStackTrace("", gex);
            }

        }

        try {
            AppLog.d("", ViewWatcher.m(""));
            /* get network connection details */
            device.put(BuildConfig.m(""), telephonyManager.getNetworkCountryIso());
            device.put(ViewWatcher.m(""), telephonyManager.getNetworkOperator());
            device.put(BuildConfig.m(""), telephonyManager.getNetworkOperatorName());

        } catch (Exception e) {
            AppLog.e("", ViewWatcher.m("") + e.getMessage());
            AppLog.printStackTrace("", e);
        }

        try {
            // Both keys are always written with empty values.
            device.put(BuildConfig.m(""), "");
            device.put(ViewWatcher.m(""), "");
        } catch (Exception e) {
            AppLog.e("", BuildConfig.m("") + e.getMessage());

        }

        try {

            device.put(ViewWatcher.m(""), Build.MANUFACTURER);
            device.put(BuildConfig.m(""), Build.MODEL);

        } catch (Exception e) {
            AppLog.e("", ViewWatcher.m("") + e.getMessage());

        }
        // Without this permission the connection type key is never written, while the network
        // generation key is still written later as an empty string.
        boolean hasWifiPermission = context.checkCallingOrSelfPermission(BuildConfig.m("")) == PackageManager.PERMISSION_GRANTED;
        String connectionType = "";
        String networkGeneration = "";

        if (hasWifiPermission) {
            try {

                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(ViewWatcher.m(""));

                NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo.State mobileState = mobileNetInfo != null ? mobileNetInfo.getState() : null;
                NetworkInfo.State wifiState = wifiNetInfo != null ? wifiNetInfo.getState() : null;

                // Wi-Fi takes priority: if both are up, only the Wi-Fi label is used and no
                // generation is computed.
                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                    connectionType = BuildConfig.m("");
                } else if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                    connectionType = ViewWatcher.m("");
                    networkGeneration = getNetworkGeneration(mobileNetInfo);
                }
                device.put(BuildConfig.m(""), connectionType);
            } catch (Exception wex) {
                AppLog.e("", ViewWatcher.m("") + wex.getMessage());

            }
        }


        try {
            PackageManager packageManager = context.getPackageManager();
            // Package lookups for the host app; a failure leaves out both version fields.
            PackageInfo info = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            device.put(BuildConfig.m(""), info.versionName);
            device.put(ViewWatcher.m(""), packageManager.getPackageInfo(
                    context.getPackageName(), 0).versionCode
                    + "");
        } catch (Exception e) {
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(BuildConfig.m(""),
                    Context.MODE_PRIVATE);
            // Writes the stored string, or an empty string when the preference is absent.
            device.put(ViewWatcher.m(""), prefs.getString(BuildConfig.m(""), ""));
        } catch (Exception e) {
        }

        try {

            device.put(ViewWatcher.m(""), context.getPackageName());
        } catch (Exception e) {
        }
        try {
            device.put(BuildConfig.m(""), Locale.getDefault()
                    .toString());
        } catch (Exception e) {
        }

        try {
            device.put(ViewWatcher.m(""), deviceIdType);
        } catch (JSONException e) {

        }
        try {
            device.put(BuildConfig.m(""), networkGeneration);
        } catch (JSONException e) {

        }
        try {
            device.put(ViewWatcher.m(""), AppTracker.getAgeRange());
        } catch (Exception e) {

        }
        try {
            device.put(BuildConfig.m(""), AppTracker.getGender());
        } catch (Exception e) {

        }
        try {
            device.put(ViewWatcher.m(""), AppTracker.getFramework());
        } catch (Exception e) {

        }
        /*Check if any package exists */
        try {
            device.put(BuildConfig.m(""), isAnyPackageInstalled(context) ? ViewWatcher.m("") : BuildConfig.m(""));
        } catch (Exception e) {

        }
        try {
            device.put(ViewWatcher.m(""), Build.FINGERPRINT);
            device.put(BuildConfig.m(""), Build.SERIAL);
            device.put(ViewWatcher.m(""), System.getProperty(BuildConfig.m("")));
            // An empty track code skips the counters; otherwise missing entries are seeded to 0,
            // so a new track code reports "0" for all three instead of "null".
            if (!"".equals(trackCode)) {
                if (networkErrorCount.get(trackCode) == null)
                    networkErrorCount.put(trackCode, 0);
                if (dataErrorCount.get(trackCode) == null)
                    dataErrorCount.put(trackCode, 0);
                if (decryptionErrorCount.get(trackCode) == null)
                    decryptionErrorCount.put(trackCode, 0);
                device.put(ViewWatcher.m(""), "" + networkErrorCount.get(trackCode));
                device.put(BuildConfig.m(""), "" + dataErrorCount.get(trackCode));
                device.put(ViewWatcher.m(""), "" + decryptionErrorCount.get(trackCode));
            }
        } catch (Exception e) {

        }
        try {
            /*Add screen brightness , speaker volume , battery charging, battery level */

            device.put(BuildConfig.m(""), String.valueOf(getScreenBrightness(context)));
            AudioManager audio = (AudioManager) context.getSystemService(ViewWatcher.m(""));
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Rounds the music-stream level to a two-decimal fraction: volume 7 of max 15 gives
            // 46.67, rounded to 47, then 0.47.
            double vol = (double) Math.round(volume * 100.0 / max) / 100;

            device.put(BuildConfig.m(""), String.valueOf(vol));
            IntentFilter iFilter = new IntentFilter(ViewWatcher.m(""));
            // Registering a null receiver returns the current sticky intent without subscribing;
            // if it is null the next call throws and the rest of this block, including language,
            // is skipped.
            Intent batteryStatus = context.registerReceiver(null, iFilter);
            int status = batteryStatus.getIntExtra(BuildConfig.m(""), -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            // Level times 100 over scale, both defaulting to -1 when missing. Example: level 45,
            // scale 100 gives 45.0, rounded to 45, then 0.45.
            double batteryPct = batteryStatus.getIntExtra(ViewWatcher.m(""), -1) * 100.0 / batteryStatus.getIntExtra(BuildConfig.m(""), -1);
            double batLevel = (double) Math.round(batteryPct) / 100;

            device.put(ViewWatcher.m(""), isCharging ? "1" : "0");
            device.put(BuildConfig.m(""), String.valueOf(batLevel));

            // The property is read only on ICE_CREAM_SANDWICH or later and when the checked
            // property is not null; otherwise an empty string is written.
            String language = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && System.getProperty(ViewWatcher.m("")) != null ?
                    System.getProperty(BuildConfig.m("")) : "";
            device.put(ViewWatcher.m(""), language);

        } catch (Exception e) {

        }
        AppLog.d("", BuildConfig.m("") + device.toString());
        return device;

    }

    /**
     * Clears only the data and network counters; the decryption counter has its own reset in
     * resetDecryptionCount.
     */
    public static void resetErrorCount(String trackCode) {
        dataErrorCount.put(trackCode, 0);
        networkErrorCount.put(trackCode, 0);
    }

    /**
     * Starts an unseen track code at 1; otherwise adds one to its stored value. The two increase
     * methods below follow the same pattern for the other counters.
     */
    public static void increaseDecryptionError(String trackCode) {
        if (decryptionErrorCount.get(trackCode) == null)
            decryptionErrorCount.put(trackCode, 1);
        else
            decryptionErrorCount.put(trackCode, decryptionErrorCount.get(trackCode) + 1);
    }

    public static void increaseNetworkError(String trackCode) {
        if (networkErrorCount.get(trackCode) == null)
            networkErrorCount.put(trackCode, 1);
        else
            networkErrorCount.put(trackCode, networkErrorCount.get(trackCode) + 1);
    }

    public static void increaseDataError(String trackCode) {
        if (dataErrorCount.get(trackCode) == null)
            dataErrorCount.put(trackCode, 1);
        else
            dataErrorCount.put(trackCode, dataErrorCount.get(trackCode) + 1);

    }

    public static void resetDecryptionCount(String trackCode) {
        decryptionErrorCount.put(trackCode, 0);
    }


    /**
     * Returns the first non-loopback address from the first interface that has one, IPv4 or IPv6
     * in enumeration order, or null when none is found or enumeration fails.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            AppLog.printStackTrace("", ex);
        }
        return null;
    }

    /**
     * Raw pixel size of the default display as {width, height}, in the order the display reports
     * it.
     */
    public static int[] getScreenWidthHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(ViewWatcher.m(""))).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int[] widthHeight = new int[2];
        widthHeight[0] = displayMetrics.widthPixels;
        widthHeight[1] = displayMetrics.heightPixels;
        return widthHeight;
    }

    /**
     * Maps the mobile subtype to one of three labels by grouping the TelephonyManager constants;
     * GSM, TD_SCDMA and any unlisted subtype give an empty string.
     */
    private static String getNetworkGeneration(NetworkInfo info) {
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return BuildConfig.m("");
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ViewWatcher.m("");
            case TelephonyManager.NETWORK_TYPE_LTE:
                return BuildConfig.m("");
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            default:
                return "";
        }
    }

    /**
     * True when the screen layout size bucket is large or above, compared through the size mask.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * On tablets, returns the larger of the two orientation-specific navigation bar heights;
     * phones always get 0, so nothing is subtracted in getCommonWidthHeight.
     */
    public static int getBiggerNaviBarHeight(Context context) {
        if (isTablet(context)) {
            int portraitHeight = getNavigationBarHeight(context, Configuration.ORIENTATION_PORTRAIT);
            int landscapeHeight = getNavigationBarHeight(context, Configuration.ORIENTATION_LANDSCAPE);
            if (portraitHeight >= landscapeHeight)
                return portraitHeight;
            else
                return landscapeHeight;

        } else
            return 0;
    }

    /**
     * Subtracts the bar height from index 0 whatever the current orientation. Example: 1280x800
     * with a 48 px bar gives {1232, 800}.
     */
    public static int[] getCommonWidthHeight(Context context) {
        int navigatorHeight = getBiggerNaviBarHeight(context);
        if (navigatorHeight > 0) {
            int[] original = getScreenWidthHeight(context);
            int outputWidth = original[0] - navigatorHeight;
            int outputHeight = original[1];
            return new int[]{outputWidth, outputHeight};
        } else {
            return getScreenWidthHeight(context);
        }


    }

    /**
     * Scales the 0–255 system setting to a two-decimal fraction: 128 gives 50.2, rounded to 50,
     * then 0.5. A missing setting or any error returns 0.
     */
    private static double getScreenBrightness(Context context) {
        double brightness = 0;
        try {
            int brightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(), BuildConfig.m(""));
            brightness = (double) Math.round((brightnessValue / 255d * 100)) / 100;
        } catch (Exception e) {
        }
        return brightness;
    }

    public static int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();

        // The resource name depends only on whether the orientation is portrait; any other value
        // takes the second name.
        String ori = orientation == Configuration.ORIENTATION_PORTRAIT ? ViewWatcher.m("") : BuildConfig.m("");
        int id = resources.getIdentifier(ori, ViewWatcher.m(""), BuildConfig.m(""));
        // getIdentifier returns 0 when no such resource exists, in which case the height is 0.
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Short-circuits: the second package is checked only if the first is absent.
     */
    private static boolean isAnyPackageInstalled(Context ctx) {
        return isPackageInstalled(ctx, ViewWatcher.m("")) || isPackageInstalled(ctx, BuildConfig.m(""));
    }

    /**
     * Null or empty names return false without a lookup; only NameNotFoundException is caught
     * here, so any other exception reaches the caller, which at its use in appDeviceParamaters is
     * caught there.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            if (packageName == null || "".equals(packageName))
                return false;
            ctx.getPackageManager().getPackageInfo(
                    packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.d("", BuildConfig.m("") + packageName + ViewWatcher.m(""));
            return false;
        }
        AppLog.d("", BuildConfig.m("") + packageName + ViewWatcher.m(""));
        return true;
    }


}
