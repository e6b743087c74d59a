/*
 * Holds a JSON message passed in at construction and returns it through getMessage(); its success
 * and error callbacks are empty, so it ignores both outcomes.
 */
package com.sytenix.janussdk;

import com.sytenix.janussdk.transaction.IPluginHandleSendMessageCallbacks;

import org.json.JSONObject;

public class PluginHandleSendMessageCallbacks implements IPluginHandleSendMessageCallbacks {

    private final JSONObject message;

    public PluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }

    public void onSuccessSynchronous(JSONObject jsonObject) {
    }

    public void onSuccesAsynchronous() {
    }

    public void onCallbackError(String errorCode, String errorMessage) {
    }

    public JSONObject getMessage() {
        return message;
    }
}
