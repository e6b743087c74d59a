/*
 * Keeps one websocket connection to a server and passes its traffic to an IJanusMessageObserver:
 * connect() builds the client and opens it on a background thread, each received text is parsed as
 * JSON and handed on, and sendMessage writes text only while the socket is open. Errors and remote
 * closes set connectType to -1 and start a poll on mHandler that retries the connection every 4 s
 * until the socket is open again. The next onOpen is then counted as a reconnect. Open, error and
 * reconnect counts, plus session, keep-alive and QoS strings, are passed to TiPhoneCallBacks.
 * disconnect() clears the client and mHandler, which ends the polling.
 */
package com.sytenix.janussdk;

import android.os.Handler;

import com.sytenix.janussdk.plugin.TiPhoneCallBacks;
import com.sytenix.janussdk.utils.JanusBuildConfigManager;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;
import com.sytenix.janussdk.utils.TiPhoneNetWorkUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.util.HashMap;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class JanusWebsocketMessenger implements IJanusMessenger {
    private final String uri;
    private final IJanusMessageObserver handler;
    private TiPhoneCallBacks tiPhoneCallBack;
    private JWebSocketClient client = null;
    /**
     * 1 means connected normally, -1 means an error has happened so the next onOpen counts as a
     * reconnect, and 0 is set by disconnect().
     */
    private int connectType = 1;
    /**
     * Delay in milliseconds before the first poll after an error, and between later polls.
     */
    private static final long HEART_BEAT_RATE = 4000;
    private int reConnectSocketCount = 0;
    private int closeSocketCount;
    private int openSocketCount;
    /**
     * Network type recorded at the last successful open; it is compared only on a reconnect.
     */
    private String lastNetType = "";
    public JanusWebsocketMessenger(String uri, IJanusMessageObserver handler, TiPhoneCallBacks tiPhoneCallBack) {
        this.uri = uri;
        this.handler = handler;
        this.tiPhoneCallBack = tiPhoneCallBack;
    }

    public void connect(){
        HashMap<String, String> supportedProtocols = new HashMap<>();
        supportedProtocols.put("type", "ws");
        if (JanusBuildConfigManager.isDebug()) {
            LogUtils.i("connect socket 连接 start:" + uri);
        }
        // URI.create throws IllegalArgumentException for a malformed string before any client
        // exists.
        URI connectUri = URI.create(uri);

        this.client = new JWebSocketClient(connectUri) {
            @Override
            public void onMessage(String message) {
                JanusWebsocketMessenger.this.onMessage(message);
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
                String currentNetType = TiPhoneNetWorkUtil.getInstance(handler.getContext()).GetNetworkType();
                LogUtils.i("connect socket 网络类型:" + TiPhoneNetWorkUtil.getInstance(handler.getContext()).GetNetworkType());
                openSocketCount++;
                // websocket connect success
                handler.socketReConnectSuccess(1);
                // Only an open that follows onError takes this branch; the first open goes to
                // handler.onOpen() instead.
                if (connectType == -1) {
                    LogUtils.i("webSocket reconnect： 重连成功");
                    connectType = 1;
                    reConnectSocketCount++;
                    // For example, if the first open was on one network type and the reconnect
                    // happens on another, the handler gets 1 and then -2.
                    if (!currentNetType.equals(lastNetType)) {
                        handler.socketReConnectSuccess(-2);
                    }
                    handler.checkEnableReConnectIce();
                } else {
                    LogUtils.i("onOpen: websocket连接成功");
                    handler.onOpen();
                }
                lastNetType = currentNetType;
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A lost connection (reset or closed by the server) ends here, not in onError:
                // it starts the same reconnect polling.
                if (remote) {
                    // This resolves to the client's own onError below, not the outer private one,
                    // so polling starts; local closes such as the one from disconnect() do nothing
                    // here.
                    onError(new java.io.IOException("websocket closed: " + code + " " + reason));
                }
            }

            @Override
            public void onError(Exception ex) {
                // A null exception is ignored: nothing is counted, reported or polled.
                if (ex != null) {
                    closeSocketCount++;
                    LogUtils.d("Socket closed for some reason" + ex.getMessage());
                    connectType = -1;
                    LogUtils.e("SOCKET EX " + ex.getMessage());
                    StringWriter errorStackTrace = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(errorStackTrace);
                    ex.printStackTrace(printWriter);
                    printWriter.flush();
                    JanusWebsocketMessenger.this.onErrorReport(ex);
                    // websocket connect error
                    handler.socketReConnectSuccess(-1);
                    // 开启轮询
                    if (mHandler != null) {
                        // mHandler is null after disconnect(), so an error after that starts no
                        // polling.
                        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    }
                }
            }
        };
        // Returns before the socket is open; the outcome arrives later through onOpen or onError.
        connectSocket();
    }

    // Connects on a background thread
    private void connectSocket() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks only this worker thread until the handshake succeeds or fails.
                    client.connectBlocking();
                    LogUtils.i("connect: socket 连接 end");
                } catch (java.lang.InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void onClose(int code, String reason, boolean remote) {
        handler.onClose();
    }

    private void onError(Exception e) {
        handler.onError(e);
    }

    private void onErrorReport(Exception e) {
        handler.onErrorReport(e);
    }

    public void disconnect() {
        if (client != null) {
            client.close();
            // With client null, sendMessage drops text and the reconnect thread skips its attempt.
            client = null;
            connectType = 0;
            // With mHandler null, heartBeatRunnable stops reposting itself and onError posts
            // nothing.
            mHandler = null;
            // The observer's onClose is called here directly, because the client's onClose does
            // nothing for a local close.
            onClose(-1,"unknown",true);
        }
    }

    public void sendMessage(String text) {
        // Nothing is queued: text sent while the socket is not open (or not there) is logged and
        // dropped.
        JWebSocketClient client = this.client;
        if (client != null && client.isOpen()) {
            client.send(text);
            LogUtils.d("wss send ok: \n" + text + "\n");
        }else {
            LogUtils.e("wss send fail:\n" + text + "\n");
        }
    }

    private void onMessage(String text) {
        LogUtils.d("wss recv : \n" + text + "\n");
        receivedMessage(text);
    }
    @Override
    public void sendMessage(String message, BigInteger sessionId) {
        // The session id is not used; only the text is sent.
        sendMessage(message);
    }

    @Override
    public void sendMessage(String message, BigInteger sessionId, BigInteger handlerId) {
        sendMessage(message);
    }

    public void receivedMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            handler.receivedNewMessage(json);
        } catch (Exception ex) {
            LogUtils.e(ex);
            onError(ex);
        }
    }
    @Override
    public void getMediaStat(String mediaStat) {
        if(tiPhoneCallBack != null) {
            try {
                JSONObject object = new JSONObject();
                // All three counters are totals since this object was built and are never reset.
                object.put("reConnectSocketCount", reConnectSocketCount);
                object.put("closeSocketCount", closeSocketCount);
                object.put("openSocketCount", openSocketCount);
                object.put("mediaStat", mediaStat);
                tiPhoneCallBack.onParamsMessage("mediaStatInfo", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void sendMediaQos(final String qosMsg) {
        if(tiPhoneCallBack != null) {
            // The callback runs on the UI thread, not on the caller's thread.
            MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Only the exact strings "mediaStatQosGood" and "mediaStatQosBad" get their
                    // own event; any other value, such as "x", is sent as "mediaStatQosCommon".
                    if (qosMsg.equals("mediaStatQosGood")) {
                        tiPhoneCallBack.onParamsMessage("mediaStatQosGood", qosMsg);
                    } else if (qosMsg.equals("mediaStatQosBad")) {
                        tiPhoneCallBack.onParamsMessage("mediaStatQosBad", qosMsg);
                    } else {
                        tiPhoneCallBack.onParamsMessage("mediaStatQosCommon", qosMsg);
                    }
                }
            });
        }
    }

    @Override
    public void getSession(BigInteger sessionId) {
        if(tiPhoneCallBack != null) {
            tiPhoneCallBack.onParamsMessage("createdSession", sessionId.toString());
        }
    }

    @Override
    public void getKeepAliveTime(String keepAliveTime) {
        if(tiPhoneCallBack != null) {
            tiPhoneCallBack.onParamsMessage("keepAliveTime", keepAliveTime);
        }
    }

    // socket重连机制
    private Handler mHandler = new Handler();
    /**
     * Runs on the Looper that mHandler was bound to when this object was built, and keeps posting
     * itself every 4 s while mHandler is set, even after the socket reopens.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // An open socket needs no action on this tick; a closed one gets a reconnect attempt.
            if (client != null) {
                if (!client.isOpen()) {
                    reconnectWs();
                }
            } else {
                client = null;
                reconnectWs();
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, HEART_BEAT_RATE);
            }
        }
    };
    private void reconnectWs() {
        if (mHandler != null) {
            // Drops any queued copies, such as those posted by several onError calls, so that
            // after run() reposts itself only one copy stays queued.
            mHandler.removeCallbacks(heartBeatRunnable);
        }
        new Thread() {
            @Override
            public void run() {
                LogUtils.d("webSocket reconnect: 尝试重连 ");
                // Snapshot of the field, so a concurrent disconnect() cannot null it mid-check.
                JWebSocketClient client = JanusWebsocketMessenger.this.client;
                // When there is no context, no client or no network, nothing is tried now and the
                // next tick, 4 s later, checks again.
                if (handler.getContext() != null && client != null && TiPhoneNetWorkUtil.isNetworkConnected(handler.getContext())) {
                    try {
                        client.reconnectBlocking();
                    } catch (java.lang.InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

}
