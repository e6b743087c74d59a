/*
 * Handles the server's reply to a plugin message sent through a plugin handle. The TransactionType
 * lets the transaction be matched with its reply, and reportSuccess receives the parsed reply
 * JSON. A field that cannot be read raises a JSONException, and that failure reaches callbacks
 * under the same error code as a server-side error.
 */
package com.sytenix.janussdk.transaction;

import com.sytenix.janussdk.ITransactionCallbacks;
import com.sytenix.janussdk.JanusMessageType;
import com.sytenix.janussdk.JanusSupportedPluginPackages;
import com.sytenix.janussdk.TransactionType;
import com.sytenix.janussdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin "message": an ack means the result follows as an event (onSuccesAsynchronous), a
 * success carries it at once (onSuccessSynchronous with plugindata.data), an error goes to
 * callbacks as janus_server_plugin_message.
 */
public class JanusSendPluginMessageTransaction implements ITransactionCallbacks {

    private final JanusSupportedPluginPackages plugin;
    private final IPluginHandleSendMessageCallbacks callbacks;

    public JanusSendPluginMessageTransaction(JanusSupportedPluginPackages plugin, IPluginHandleSendMessageCallbacks callbacks) {
        this.plugin = plugin;
        this.callbacks = callbacks;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.plugin_handle_message;
    }

    @Override
    public void reportSuccess(JSONObject obj) {
        try {
            // Only ack and success are handled as results, so any other type, including one
            // fromString does not know, is read as an error reply.
            JanusMessageType type = JanusMessageType.fromString(obj.getString("janus"));
            if (type == JanusMessageType.ack) {
                callbacks.onSuccesAsynchronous();
            } else if (type == JanusMessageType.success) {
                // A success reply without plugindata or data throws here, and the catch reports
                // that parse message instead of a result.
                callbacks.onSuccessSynchronous(obj.getJSONObject("plugindata").getJSONObject("data"));
            } else {
                // If the reply carries no error.reason, the getters throw and the catch below
                // reports the JSONException's message under the same code.
                callbacks.onCallbackError("janus_server_plugin_message", obj.getJSONObject("error").getString("reason"));
            }
        } catch (JSONException e) {
            LogUtils.e(e);
            callbacks.onCallbackError("janus_server_plugin_message", e.getMessage());
        }
    }
}
