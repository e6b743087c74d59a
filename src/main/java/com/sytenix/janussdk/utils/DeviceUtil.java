/*
 * Builds a JSON text of brand, model, Android release, app version and SDK version. init must run
 * first with a Context, or appVersion stays the empty string.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sytenix.janussdk.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备和应用信息，作为注册请求的 User-Agent
 */
public class DeviceUtil {

    /**
     * Stays empty if the package lookup fails or init was never called.
     */
    private static String appVersion = "";

    public static void init(Context context) {
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e);
        }
    }

    /**
     * Device fields are read on each call; the app version is whatever init last stored.
     */
    public static String getDeviceInfoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("appVersion", appVersion);
            json.put("sdkVersion", BuildConfig.VERSION_NAME);
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return json.toString();
    }
}
