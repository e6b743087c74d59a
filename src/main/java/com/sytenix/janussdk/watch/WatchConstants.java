/*
 * Returns the platform URL that the TiPhone singleton currently holds.
 */
package com.sytenix.janussdk.watch;

import com.sytenix.janussdk.plugin.TiPhone;

public class WatchConstants {

    /**
     * @return SDK 登录的平台地址
     */
    public static String getConfigUrl() {
        return TiPhone.getInstance().getStrPlatformUrl();
    }
}
