package com.sytenix.janussdk.transaction;

/**
 * The error path shared by every callback: a tag naming where it failed and the message.
 */
public interface IJanusCallbacks {

    void onCallbackError(String errorCode, String errorMessage);
}
