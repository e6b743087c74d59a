package com.ixmetro.salestob.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: starts Cordova, which reads res/xml/config.xml, and loads its content src.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
