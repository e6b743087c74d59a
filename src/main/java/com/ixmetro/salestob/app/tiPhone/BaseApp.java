/*
 * Keeps the running Application in a static field and initialises TiPhone once at process start,
 * before any activity can use it.
 */
package com.ixmetro.salestob.app.tiPhone;

import android.app.Application;
import android.util.Log;

import com.sytenix.janussdk.plugin.TiPhone;

import org.apache.cordova.CordovaWebViewImpl;

public class BaseApp extends Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Log.d(CordovaWebViewImpl.TAG, "onCreate: 1111111111111111111111111111111111111111111111111111111111");
        TiPhone.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance(){
        return instance;
    }
}
