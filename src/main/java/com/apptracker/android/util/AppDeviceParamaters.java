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
    static HashMap<String, Integer> dataErrorCount = new HashMap();
    static HashMap<String, Integer> networkErrorCount = new HashMap();
    static HashMap<String, Integer> decryptionErrorCount = new HashMap();

    public static JSONObject appDeviceParamaters(Context context, String trackCode) {

        JSONObject device = new JSONObject();
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(ViewWatcher.m(""));
        int width = 0;
        int height = 0;
        int[] screenSize = getCommonWidthHeight(context);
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

                boolean isGingerBreadAbove = ((Integer) Class
                        .forName(BuildConfig.m(""))
                        .getDeclaredMethod(ViewWatcher.m(""), (Class<?>[]) new Class[]{Context.class})
                        .invoke(null, context)).intValue() == 0;

                if (isGingerBreadAbove) {
                    Object adInfo = Class
                            .forName(BuildConfig.m(""))
                            .getDeclaredMethod(ViewWatcher.m(""), (Class<?>[]) new Class[]{Context.class})
                            .invoke(null, context);
                    Method getId = adInfo.getClass().getMethod(BuildConfig.m(""), new Class[0]);
                    Method isLimiteAdTrackingEnabled = adInfo.getClass().getMethod(ViewWatcher.m(""), new Class[0]);
                    advId = (String) getId.invoke(adInfo, new Object[0]);
                    deviceIdType = ((Boolean) isLimiteAdTrackingEnabled.invoke(adInfo, new Object[0])).booleanValue() ? BuildConfig.m("") : ViewWatcher.m("");
                } else {
                    advId = android.provider.Settings.Secure.getString(context
                            .getContentResolver(), BuildConfig.m(""));
                }
            } catch (Exception e) {
                advId = android.provider.Settings.Secure.getString(context
                        .getContentResolver(), BuildConfig.m(""));
                AppLog.e("", new StringBuilder().insert(0, ViewWatcher.m("")).append(e.getMessage()).toString());
                AppLog.printStackTrace("", e);
            } finally {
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
            Date date = new Date();
            long time = date.getTime();
            device.put(ViewWatcher.m(""), "" + tz.getOffset(time));
            device.put(BuildConfig.m(""), "" + (int) (System.currentTimeMillis() / 1000));
            device.put(ViewWatcher.m(""), "" + width);
            device.put(BuildConfig.m(""), "" + height);
        } catch (Exception e) {
            AppLog.e("", new StringBuilder()
                    .insert(0, ViewWatcher.m(""))
                    .append(e.getMessage()).toString());
            AppLog.printStackTrace("", e);
        }

        boolean hasGPSPermission = context.checkCallingOrSelfPermission(BuildConfig.m("")) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(ViewWatcher.m("")) == PackageManager.PERMISSION_GRANTED;
        if (hasGPSPermission) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(BuildConfig.m(""));
                Location location = null;
                List<String> matchingProviders = locationManager.getProviders(true);
                for (String provider : matchingProviders) {
                    Location tmpl = locationManager.getLastKnownLocation(provider);

                    if (tmpl != null && (location == null || tmpl.getAccuracy() < location.getAccuracy())) {
                        AppLog.d("", new StringBuilder().insert(0, ViewWatcher.m("")).append(provider).append(BuildConfig.m("")).append(tmpl.getLatitude()).append(ViewWatcher.m("")).append(tmpl.getLongitude()).toString());
                        location = tmpl;
                    }
                }
                if (location != null) {
                    String longitude = String.valueOf(location.getLongitude());
                    String latitude = String.valueOf(location.getLatitude());
                    device.put(BuildConfig.m(""), latitude);
                    device.put(ViewWatcher.m(""), longitude);
                }
            } catch (Exception gex) {
                AppLog.e("", new StringBuilder()
                        .insert(0, BuildConfig.m(""))
                        .append(gex.getMessage()).toString());
                AppLog.printStackTrace("", gex);
            }

        }

        try {
            AppLog.d("", ViewWatcher.m(""));
            /* get network connection details */
            device.put(BuildConfig.m(""), manager.getNetworkCountryIso());
            device.put(ViewWatcher.m(""), manager.getNetworkOperator());
            device.put(BuildConfig.m(""), manager.getNetworkOperatorName());

        } catch (Exception e) {
            AppLog.e("", new StringBuilder()
                    .insert(0, ViewWatcher.m(""))
                    .append(e.getMessage()).toString());
            AppLog.printStackTrace("", e);
        }

        try {
            device.put(BuildConfig.m(""), "");
            device.put(ViewWatcher.m(""), "");
        } catch (Exception e) {
            AppLog.e("", new StringBuilder()
                    .insert(0, BuildConfig.m(""))
                    .append(e.getMessage()).toString());

        }

        try {

            device.put(ViewWatcher.m(""), Build.MANUFACTURER);
            device.put(BuildConfig.m(""), Build.MODEL);

        } catch (Exception e) {
            AppLog.e("", new StringBuilder().insert(0, ViewWatcher.m("")).append(e.getMessage()).toString());

        }
        boolean hasWifiPermission = context.checkCallingOrSelfPermission(BuildConfig.m("")) == PackageManager.PERMISSION_GRANTED;
        String connectionType = "";
        String gpsAccuracy = "";

        if (hasWifiPermission) {
            try {

                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(ViewWatcher.m(""));

                NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo.State mobileState = mobileNetInfo != null ? mobileNetInfo.getState() : null;
                NetworkInfo.State wifiState = wifiNetInfo != null ? wifiNetInfo.getState() : null;

                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                    connectionType = BuildConfig.m("");
                } else if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                    connectionType = ViewWatcher.m("");
                    gpsAccuracy = getNetworkGeneration(mobileNetInfo);
                }
                device.put(BuildConfig.m(""), connectionType);
            } catch (Exception wex) {
                AppLog.e("", new StringBuilder().insert(0, ViewWatcher.m("")).append(wex.getMessage()).toString());

            }
        }


        try {
            PackageManager manager2 = context.getPackageManager();
            PackageInfo info = manager2.getPackageInfo(
                    context.getPackageName(), 0);
            device.put(BuildConfig.m(""), info.versionName);
            device.put(ViewWatcher.m(""), manager2.getPackageInfo(
                    context.getPackageName(), 0).versionCode
                    + "");
        } catch (Exception e) {
        }
        try {
            SharedPreferences ac = context.getSharedPreferences(BuildConfig.m(""),
                    Context.MODE_PRIVATE);
            device.put(ViewWatcher.m(""), ac.getString(BuildConfig.m(""), ""));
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
            device.put(BuildConfig.m(""), gpsAccuracy);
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

            device.put(BuildConfig.m(""), String.valueOf(String.valueOf(getScreenBrightness(context))));
            AudioManager audio = (AudioManager) context.getSystemService(ViewWatcher.m(""));
            int c = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            double vol = (double) Math.round(c * 100.0 / max) / 100;

            device.put(BuildConfig.m(""), String.valueOf(String.valueOf(vol)));
            IntentFilter iFilter = new IntentFilter(ViewWatcher.m(""));
            Intent batteryStatus = context.registerReceiver(null, iFilter);
            int status = batteryStatus.getIntExtra(BuildConfig.m(""), -1) ;
            boolean isCharging = status ==  2;
            double batteryPct = batteryStatus.getIntExtra(ViewWatcher.m(""), -1) * 100.0 / (float) batteryStatus.getIntExtra(BuildConfig.m(""), -1);
            double batLevel = (double) Math.round(batteryPct) / 100;

            device.put(ViewWatcher.m(""), isCharging ? "1" : "0");
            device.put(BuildConfig.m(""), String.valueOf(String.valueOf(batLevel)));

            String language = Build.VERSION.SDK_INT >= 14 && System.getProperty((ViewWatcher.m(""))) != null ?
                    System.getProperty(BuildConfig.m("")) : "";
            device.put(ViewWatcher.m(""), language);

        } catch (Exception e) {

        }
        AppLog.d("", BuildConfig.m("") + device.toString());
        return device;

    }

    public static void resetErrorCount(String trackCode) {
        dataErrorCount.put(trackCode, 0);
        networkErrorCount.put(trackCode, 0);
    }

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


    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            AppLog.printStackTrace("", ex);
        }
        return null;
    }

    public static int[] getScreenWidthHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(ViewWatcher.m(""))).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int[] widthHeight = new int[2];
        widthHeight[0] = displayMetrics.widthPixels;
        widthHeight[1] = displayMetrics.heightPixels;
        return widthHeight;
    }

    private static String getNetworkGeneration(NetworkInfo info) {
        switch (info.getSubtype()) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return BuildConfig.m("");
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return ViewWatcher.m("");
            case 13:
                return BuildConfig.m("");
            case 16:
            case 17:
            default:
                return "";
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    public static int getBiggerNaviBarHeight(Context context) {
        if (isTablet(context)) {
            int a = getNavigationBarHeight(context, 1);
            int b = getNavigationBarHeight(context, 2);
            if (a >= b)
                return a;
            else
                return b;

        } else
            return 0;
    }

    public static int[] getCommonWidthHeight(Context context) {
        int navigatorHeight = getBiggerNaviBarHeight(context);
        if (navigatorHeight > 0) {
            int[] original = getScreenWidthHeight(context);
            int outputWidth = 0;
            int outputHeight = 0;
            outputWidth = original[0] - navigatorHeight;
            outputHeight = original[1];
            return new int[]{outputWidth, outputHeight};
        } else {
            return getScreenWidthHeight(context);
        }


    }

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

        String ori = orientation == Configuration.ORIENTATION_PORTRAIT ? ViewWatcher.m("") : BuildConfig.m("");
        int id = resources.getIdentifier(ori, ViewWatcher.m(""), BuildConfig.m(""));
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    private static boolean isAnyPackageInstalled(Context ctx) {
        String str = ViewWatcher.m("");
        String mm = BuildConfig.m("");
        return isPackageInstalled(ctx, str) || isPackageInstalled(ctx, mm);
    }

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
