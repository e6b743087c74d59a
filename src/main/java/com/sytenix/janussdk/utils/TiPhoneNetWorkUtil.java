/*
 * Reports network state through the ConnectivityManager of a Context. isNetworkConnected is static
 * and uses the Context passed to it, while GetNetworkType uses the application Context held by the
 * process-wide instance. Both read the active network's NetworkInfo on each call, so neither
 * caches the answer.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class TiPhoneNetWorkUtil {

    private static TiPhoneNetWorkUtil instance;
    private final Context context;

    private TiPhoneNetWorkUtil(Context context) {
        // Keeps the application Context, which lives as long as the process, instead of whatever
        // Context the caller passed.
        this.context = context.getApplicationContext();
    }

    public static synchronized TiPhoneNetWorkUtil getInstance(Context context) {
        // Only the first call's Context is used; later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new TiPhoneNetWorkUtil(context);
        }
        return instance;
    }

    /**
     * 是否有可用网络
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return "WIFI"、"MOBILE"、其他网络的类型名，无网络时 "NONE"
     */
    public String GetNetworkType() {
        NetworkInfo info = activeNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Wi-Fi and mobile are checked before the generic name so that those two always come back
        // as "WIFI" and "MOBILE".
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE";
        }
        // Any other connected type returns the platform's own type name.
        return info.getTypeName();
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
