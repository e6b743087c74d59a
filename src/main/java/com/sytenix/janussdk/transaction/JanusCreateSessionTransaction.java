/*
 * Turns the gateway's reply to a create request into the session id, or into an error reported
 * through the server. JanusServer's onOpen sends the request with this object as its transaction;
 * only a success reply starts a session, while an ack or error goes to the error path.
 */
package com.sytenix.janussdk.transaction;

import com.sytenix.janussdk.ITransactionCallbacks;
import com.sytenix.janussdk.JanusMessageType;
import com.sytenix.janussdk.JanusServer;
import com.sytenix.janussdk.TransactionType;
import com.sytenix.janussdk.utils.LogUtils;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "create" request: a success hands data.id to the server as the session; anything else is
 * reported as janus_server_create_session.
 */
public class JanusCreateSessionTransaction implements ITransactionCallbacks {

    private final JanusServer server;

    public JanusCreateSessionTransaction(JanusServer server) {
        this.server = server;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.create;
    }

    @Override
    public void reportSuccess(JSONObject obj) {
        try {
            JanusMessageType type = JanusMessageType.fromString(obj.getString("janus"));
            if (type == JanusMessageType.success) {
                // onSessionCreated stores the id, starts the keepalives and lets the observer go
                // on to attach.
                server.onSessionCreated(new BigInteger(obj.getJSONObject("data").getString("id")));
            } else {
                server.onCallbackError("janus_server_create_session", obj.getJSONObject("error").getString("reason"));
            }
        } catch (JSONException e) {
            LogUtils.e(e);
            // A missing "janus", "data.id" or "error.reason" field is reported here, under the
            // same tag as a gateway error.
            server.onCallbackError("janus_server_create_session", e.getMessage());
        }
    }
}
