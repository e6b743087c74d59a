/*
 * WebSocket client for the Janus server that offers the "janus-protocol" subprotocol and no
 * extensions during the handshake. Each event handler here only writes a log line, and message
 * contents are not passed on anywhere.
 */
package com.sytenix.janussdk;

import com.sytenix.janussdk.utils.LogUtils;

import java.net.URI;
import java.util.Collections;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

public class JWebSocketClient extends WebSocketClient {


    public JWebSocketClient(URI serverUri) {
        // Draft_6455 applies the standard RFC 6455 framing, and the single Protocol entry is sent
        // in the handshake as the requested subprotocol.
        super(serverUri, new Draft_6455(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("janus-protocol"))));

    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogUtils.i("JWebSocketClient onOpen: ");
    }

    @Override
    public void onMessage(String message) {
        LogUtils.i("JWebSocketClient onMessage: ");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtils.i("JWebSocketClient onClose: code:" + code + "--reason:" + reason + "--remote:" + remote);
    }

    @Override
    public void onError(Exception ex) {
        // The null check keeps the toString call in the log line from throwing.
        if (ex != null) {
            LogUtils.i("JWebSocketClient onError: " + ex.toString());
        }
    }
}
