package com.sytenix.janussdk.plugin;

/**
 * The app's listener for call events (event name and its value, "" when it has none), errors and
 * the end of the call.
 */
public interface OnEventListener {

    void onEventChange(String event, String msg);

    void onDestroy();

    void onError(String msg);
}
