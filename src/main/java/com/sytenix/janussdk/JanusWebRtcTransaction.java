/*
 * Transaction callback for WebRTC messages sent through a plugin handle. It inspects the "janus"
 * field of the server reply and reports anything other than success to the plugin's error
 * callback.
 */
package com.sytenix.janussdk;

import com.sytenix.janussdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JanusWebRtcTransaction implements ITransactionCallbacks {

    private final IPluginHandleWebRTCCallbacks callbacks;
    private final JanusSupportedPluginPackages plugin;

    public JanusWebRtcTransaction(JanusSupportedPluginPackages plugin, IPluginHandleWebRTCCallbacks callbacks) {
        this.callbacks = callbacks;
        this.plugin = plugin;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.plugin_handle_webrtc_message;
    }

    @Override
    public void reportSuccess(JSONObject data) {
        try {
            JanusMessageType type = JanusMessageType.fromString(data.getString("janus"));

            // A success reply needs no action. Any other type is treated as an error and must
            // carry error.reason; a reply without an "error" object throws and is reported with
            // the JSON exception message instead.
            switch(type) {
                case success:
                    break;
                default:
                    callbacks.onCallbackError("janus_server", data.getJSONObject("error").getString("reason"));
                    break;
            }
        } catch (JSONException e) {
            LogUtils.e(e);
            callbacks.onCallbackError("janus_server", e.getMessage());
        }
    }
}
