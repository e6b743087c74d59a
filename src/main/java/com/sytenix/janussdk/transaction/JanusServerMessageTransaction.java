/*
 * Handles the reply to the server's own keepalive request. The timestamp taken when the
 * transaction is created is compared with the time the ack arrives, and JanusServer.onKeepAliveAck
 * receives the difference. A success reply is dropped without a report, while a server error or an
 * unreadable reply is reported once, to the plugin callbacks if any, otherwise to the server.
 */
package com.sytenix.janussdk.transaction;

import com.sytenix.janussdk.ITransactionCallbacks;
import com.sytenix.janussdk.JanusMessageType;
import com.sytenix.janussdk.JanusServer;
import com.sytenix.janussdk.JanusSupportedPluginPackages;
import com.sytenix.janussdk.TransactionType;
import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session request of the server's own, the keepalive: its ack reports the round trip in ms
 * since this transaction was made. An error goes to callbacks, or to the server when there are
 * none, as janus_server.
 */
public class JanusServerMessageTransaction implements ITransactionCallbacks {

    private final JanusServer server;
    private final JanusSupportedPluginPackages plugin;
    private final IJanusPluginCallbacks callbacks;
    /**
     * Taken when the transaction object is built, not when the request leaves, so any delay before
     * sending counts in the round trip: built at 1000 ms with the ack read at 1045 ms reports 45.
     */
    private final long sendTime = System.currentTimeMillis();

    public JanusServerMessageTransaction(JanusServer server, JanusSupportedPluginPackages plugin, IJanusPluginCallbacks callbacks) {
        this.server = server;
        this.plugin = plugin;
        this.callbacks = callbacks;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.server;
    }

    @Override
    public void reportSuccess(JSONObject obj) {
        String reason;
        try {
            JanusMessageType type = JanusMessageType.fromString(obj.getString("janus"));
            if (type == JanusMessageType.ack) {
                // Returns at once, so an ack never reaches the error reporting below.
                server.onKeepAliveAck(System.currentTimeMillis() - sendTime);
                return;
            }
            if (type == JanusMessageType.success) {
                // A success has nothing to report.
                return;
            }
            // This point is reached only for a type other than ack or success, and reason is then
            // set either from error.reason or, in the catch, from the exception message.
            reason = obj.getJSONObject("error").getString("reason");
        } catch (JSONException e) {
            LogUtils.e(e);
            reason = e.getMessage();
        }
        // Callbacks may be null for a request made by the server itself without a plugin, and the
        // server then gets the error directly.
        if (callbacks != null) {
            callbacks.onCallbackError("janus_server", reason);
        } else {
            server.onCallbackError("janus_server", reason);
        }
    }
}
