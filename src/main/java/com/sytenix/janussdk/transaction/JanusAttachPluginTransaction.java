/*
 * Turns the gateway's reply to an attach request into a new plugin handle or an error on that
 * plugin's callbacks. JanusServer keeps this object under the request's transaction id and passes
 * it each ack, success or error; any reply other than success, an ack included, takes the error
 * path.
 */
package com.sytenix.janussdk.transaction;

import com.sytenix.janussdk.ITransactionCallbacks;
import com.sytenix.janussdk.JanusMessageType;
import com.sytenix.janussdk.JanusServer;
import com.sytenix.janussdk.JanusSupportedPluginPackages;
import com.sytenix.janussdk.TransactionType;
import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.utils.LogUtils;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "attach" request: a success hands data.id to the server, which makes the handle; anything
 * else goes to the plugin's callbacks as janus_server_attach_plugin.
 */
public class JanusAttachPluginTransaction implements ITransactionCallbacks {

    private final JanusServer server;
    private final JanusSupportedPluginPackages plugin;
    private final IJanusPluginCallbacks callbacks;

    public JanusAttachPluginTransaction(JanusServer server, JanusSupportedPluginPackages plugin, IJanusPluginCallbacks callbacks) {
        this.server = server;
        this.plugin = plugin;
        this.callbacks = callbacks;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.attach;
    }

    @Override
    public void reportSuccess(JSONObject obj) {
        try {
            // fromString gives null for an unknown name, which also lands in the error branch.
            JanusMessageType type = JanusMessageType.fromString(obj.getString("janus"));
            if (type == JanusMessageType.success) {
                // The server makes the handle, stores it under this id and hands it to
                // callbacks.success.
                server.onPluginAttached(new BigInteger(obj.getJSONObject("data").getString("id")), plugin, callbacks);
            } else {
                callbacks.onCallbackError("janus_server_attach_plugin", obj.getJSONObject("error").getString("reason"));
            }
        } catch (JSONException e) {
            LogUtils.e(e);
            // A reply without the fields read above, such as "error.reason" on an ack, ends here
            // under the same tag.
            callbacks.onCallbackError("janus_server_attach_plugin", e.getMessage());
        }
    }
}
