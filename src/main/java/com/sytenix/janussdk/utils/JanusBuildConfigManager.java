/*
 * Reports whether the SDK module was built as a debug build.
 */
package com.sytenix.janussdk.utils;

import com.sytenix.janussdk.BuildConfig;

public class JanusBuildConfigManager {

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
