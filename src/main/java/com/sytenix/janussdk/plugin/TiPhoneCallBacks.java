package com.sytenix.janussdk.plugin;

/**
 * What one call reports to TiPhone: events, events with a value, errors and the end.
 */
public interface TiPhoneCallBacks {

    void onEventMessage(String action);

    void onParamsMessage(String action, String value);

    void onError(String error);

    void onDestroy();
}
