package com.sytenix.janussdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.sytenix.janussdk.bean.TiPhoneLoginInfoBean;
import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.plugin.IPhoneMessageHandleCallbacks;
import com.sytenix.janussdk.plugin.TiPhoneCallBacks;
import com.sytenix.janussdk.transaction.IPluginHandleSendMessageCallbacks;
import com.sytenix.janussdk.utils.DateFormat;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.TiPhoneNetWorkUtil;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * One call's Janus session over one websocket. Requests wait in transactions keyed by their
 * transaction id; plugin events go to the handle named by their sender. Errors reach the observer
 * under the tags PhoneMessageHandle switches on.
 */
public class JanusServer implements IJanusMessageObserver {

    /**
     * Milliseconds between keepalives; the gateway ends a session after 60 s without a request.
     */
    private static final long KEEP_ALIVE_RATE = 25000;
    /**
     * Milliseconds hangup waits for the destroy's answer before it closes the socket anyway.
     */
    private static final long DESTROY_WAIT = 3000;

    private final IPhoneMessageHandleCallbacks observer;
    private final IJanusMessenger messenger;
    private final TiPhoneLoginInfoBean.AudioParamsBean audioParamsBean;
    private final ConcurrentHashMap<String, ITransactionCallbacks> transactions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<BigInteger, JanusPluginHandle> handles = new ConcurrentHashMap<>();
    /**
     * Set by the create reply, cleared by hangup; nothing is sent for a handle without it.
     */
    private volatile BigInteger sessionId = null;
    /**
     * 1 normal, -1 once the peer connection dropped or failed or the network changed: the next
     * offer restarts ICE.
     */
    private volatile int reIceStatus = 1;
    private Context context;
    private EglBase eglBase;
    // The keepalives run on the main looper.
    private final Handler keepAliveHandler = new Handler(Looper.getMainLooper());
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            sendKeepAlive();
        }
    };
    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    public JanusServer(IPhoneMessageHandleCallbacks observer, String gatewayUrl, TiPhoneLoginInfoBean.AudioParamsBean audioParamsBean, TiPhoneCallBacks tiPhoneCallBacks) {
        this.observer = observer;
        this.audioParamsBean = audioParamsBean;
        this.messenger = new JanusWebsocketMessenger(gatewayUrl, this, tiPhoneCallBacks);
    }

    /**
     * Keeps the context and EGL base for the handles made later, and readies WebRTC.
     */
    public void initializeMediaContext(Context context, EglBase eglBase) {
        this.context = context;
        this.eglBase = eglBase;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
    }

    // Opens the socket; onOpen then creates the session
    public void connect() {
        messenger.connect();
    }

    private static String randomTransaction() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * The transaction is kept before its request is sent, so that the reply always finds it.
     */
    private String putTransaction(ITransactionCallbacks callbacks) {
        String transaction = randomTransaction();
        transactions.put(transaction, callbacks);
        return transaction;
    }

    /**
     * Puts the request's janus type, the session (once there is one) and a transaction on obj and
     * sends it. With callbacks the transaction is kept for the reply; without, no reply is waited
     * for. A request that can't be built is reported as janus_server.
     */
    private void send(JSONObject obj, JanusMessageType type, ITransactionCallbacks callbacks) {
        try {
            obj.put("janus", type.toString());
            if (sessionId != null) {
                obj.put("session_id", sessionId);
            }
            obj.put("transaction", callbacks == null ? randomTransaction() : putTransaction(callbacks));
            messenger.sendMessage(obj.toString());
        } catch (JSONException e) {
            LogUtils.e(e);
            observer.onCallbackError("janus_server", e.getMessage());
        }
    }

    @Override
    public void onOpen() {
        send(new JSONObject(), JanusMessageType.create, JanusTransactionCallbackFactory.createNewTransactionCallback(this, TransactionType.create));
    }

    /**
     * The create reply: the session is reported (createdSession), kept alive, and the observer
     * goes on to attach.
     */
    public void onSessionCreated(BigInteger id) {
        sessionId = id;
        messenger.getSession(id);
        keepAliveHandler.postDelayed(keepAliveRunnable, KEEP_ALIVE_RATE);
        observer.onSessionCreationSuccess();
    }

    private synchronized void sendKeepAlive() {
        if (sessionId == null) {
            return;
        }
        send(new JSONObject(), JanusMessageType.keepalive, JanusTransactionCallbackFactory.createNewTransactionCallback(this, TransactionType.server, null, (IJanusPluginCallbacks) null));
        // Posted under the lock, so once hangup has removed it none comes back.
        keepAliveHandler.postDelayed(keepAliveRunnable, KEEP_ALIVE_RATE);
    }

    // The keepalive's ack: its round trip in ms (keepAliveTime)
    public void onKeepAliveAck(long time) {
        messenger.getKeepAliveTime(String.valueOf(time));
    }

    public void Attach(IJanusPluginCallbacks callbacks) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("plugin", callbacks.getPlugin().toString());
            send(obj, JanusMessageType.attach, JanusTransactionCallbackFactory.createNewTransactionCallback(this, TransactionType.attach, callbacks.getPlugin(), callbacks));
        } catch (JSONException e) {
            LogUtils.e(e);
            observer.onCallbackError("janus_server", e.getMessage());
        }
    }

    // The attach reply: the handle is made, kept and given to the plugin's callbacks
    public void onPluginAttached(BigInteger id, JanusSupportedPluginPackages plugin, IJanusPluginCallbacks callbacks) {
        JanusPluginHandle handle = new JanusPluginHandle(this, plugin, id, callbacks, context, eglBase);
        handles.put(id, handle);
        callbacks.success(handle);
    }

    public void onCallbackError(String tag, String error) {
        observer.onCallbackError(tag, error);
    }

    /**
     * A plugin request: "message" of getMessage() becomes the body; "jsep" and any other field
     * (apisecret, enterprise_id) go on the request as they are.
     */
    public synchronized void sendMessage(TransactionType type, BigInteger handleId, IPluginHandleSendMessageCallbacks callbacks, JanusSupportedPluginPackages plugin) {
        if (sessionId == null) {
            LogUtils.e("no session, message dropped");
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("handle_id", handleId);
            JSONObject message = callbacks.getMessage();
            Iterator<String> keys = message.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                obj.put(key.equals("message") ? "body" : key, message.get(key));
            }
            send(obj, JanusMessageType.message, JanusTransactionCallbackFactory.createNewTransactionCallback(this, type, plugin, callbacks));
        } catch (JSONException e) {
            LogUtils.e(e);
            observer.onCallbackError("janus_server", e.getMessage());
        }
    }

    /**
     * A handle's own request (trickle, hangup). No transaction is kept: its ack or success is
     * ignored, an error goes to the observer as janus_server.
     */
    public synchronized void sendMessage(JSONObject obj, JanusMessageType type, BigInteger handleId) {
        if (sessionId == null) {
            LogUtils.e("no session, " + type + " dropped");
            return;
        }
        try {
            obj.put("handle_id", handleId);
            send(obj, type, null);
        } catch (JSONException e) {
            LogUtils.e(e);
            observer.onCallbackError("janus_server", e.getMessage());
        }
    }

    @Override
    public void receivedNewMessage(JSONObject message) {
        reportMessageLog(message);
        try {
            JanusMessageType type = JanusMessageType.fromString(message.getString("janus"));
            String transaction = message.optString("transaction", null);
            ITransactionCallbacks callbacks = transaction == null ? null : transactions.get(transaction);
            JanusPluginHandle handle;
            if (type == null) {
                LogUtils.e("unknown janus message: " + message);
                return;
            }
            switch (type) {
                case ack:
                case success:
                case error:
                    if (callbacks != null) {
                        // An ack on a plugin message keeps its transaction until the event.
                        if (type != JanusMessageType.ack || callbacks.getTransactionType() != TransactionType.plugin_handle_message) {
                            transactions.remove(transaction);
                        }
                        callbacks.reportSuccess(message);
                    } else if (type == JanusMessageType.error) {
                        observer.onCallbackError("janus_server", message.getJSONObject("error").getString("reason"));
                    }
                    break;
                case event:
                    if (transaction != null) {
                        transactions.remove(transaction);
                    }
                    handle = handles.get(new BigInteger(message.getString("sender")));
                    if (handle == null) {
                        LogUtils.e("no handle for event: " + message);
                        break;
                    }
                    JSONObject jsep = message.has("jsep") ? message.getJSONObject("jsep") : null;
                    handle.onMessage(message.getJSONObject("plugindata").getJSONObject("data"), jsep);
                    break;
                case detached:
                    handle = handles.get(new BigInteger(message.getString("sender")));
                    if (handle != null) {
                        handle.onDetached();
                    }
                    break;
                case timeout:
                    observer.onCallbackError("janus_server", "timeout");
                    break;
                default:
                    // hangup, webrtcup, media, slowlink
                    LogUtils.i("janus " + type + ": " + message);
                    break;
            }
        } catch (JSONException e) {
            LogUtils.e(e);
        }
    }

    @Override
    public void reportMessageLog(JSONObject message) {
        observer.reportMessageLog(message);
    }

    @Override
    public void onError(Exception ex) {
        observer.onCallbackError("web_socket", ex.getMessage());
    }

    /**
     * The text is JSON: PhoneMessageHandle keeps it for the operation log.
     */
    @Override
    public void onErrorReport(Exception e) {
        try {
            JSONObject report = new JSONObject();
            report.put("time", DateFormat.formatWithMillis(System.currentTimeMillis()));
            report.put("error", e.toString());
            report.put("netType", TiPhoneNetWorkUtil.getInstance(context).GetNetworkType());
            observer.onCallbackError("web_socket_error_report", report.toString());
        } catch (JSONException ex) {
            LogUtils.e(ex);
        }
    }

    @Override
    public void onClose() {
        observer.onCallbackError("web_socket_close", "websocket closed");
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The socket came back: the session is claimed for the new connection and, if the peer
     * connection had dropped, each handle offers again with an ICE restart, sent as "update".
     */
    @Override
    public synchronized void checkEnableReConnectIce() {
        if (sessionId != null) {
            send(new JSONObject(), JanusMessageType.claim, null);
        }
        if (reIceStatus != -1) {
            return;
        }
        for (final JanusPluginHandle handle : handles.values()) {
            handle.createOffer(new IPluginHandleWebRTCCallbacks() {
                @Override
                public void onSuccess(JSONObject jsep) {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("request", "update");
                        JSONObject obj = new JSONObject();
                        obj.put("message", body);
                        obj.put("jsep", jsep);
                        handle.sendMessage(new PluginHandleSendMessageCallbacks(obj));
                    } catch (JSONException e) {
                        LogUtils.e(e);
                        observer.onCallbackError("janus_server", e.getMessage());
                    }
                }

                @Override
                public void onCallbackError(String code, String msg) {
                    observer.onCallbackError(code, msg);
                }

                @Override
                public JSONObject getJsep() {
                    return null;
                }

                @Override
                public JanusMediaConstraints getMedia() {
                    return new JanusMediaConstraints();
                }

                @Override
                public Boolean getTrickle() {
                    return true;
                }
            });
        }
    }

    // 1 open, -1 socket error, -2 network type changed
    @Override
    public void socketReConnectSuccess(int reConnectErrorCount) {
        LogUtils.i("socketReConnectSuccess: " + reConnectErrorCount);
        if (reConnectErrorCount == -2) {
            updateIceConnectStatus(-1);
        }
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return observer.getIceServers();
    }

    public int getReIceStatus() {
        return reIceStatus;
    }

    public void updateIceConnectStatus(int status) {
        reIceStatus = status;
    }

    public TiPhoneLoginInfoBean.AudioParamsBean getAudioParamsBean() {
        return audioParamsBean;
    }

    public void sendMediaInfoMessage(String mediaStat) {
        messenger.getMediaStat(mediaStat);
    }

    public void sendMediaQos(String qosMsg) {
        messenger.sendMediaQos(qosMsg);
    }

    /**
     * Local teardown only: the handles' peer connections close, while the socket, the session and
     * its keepalives stay until hangup.
     */
    public void release() {
        for (JanusPluginHandle handle : handles.values()) {
            handle.hangUp();
        }
        handles.clear();
    }

    /**
     * Each handle sends its hangup, the session is destroyed, the keepalives stop and the socket
     * closes (onClose) once the destroy is answered: a close right after a send can lose what was
     * sent. A second call sends nothing.
     */
    public synchronized void hangup() {
        for (JanusPluginHandle handle : handles.values()) {
            handle.detach();
        }
        handles.clear();
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
        if (sessionId == null) {
            disconnect();
            return;
        }
        send(new JSONObject(), JanusMessageType.destroy, new ITransactionCallbacks() {
            @Override
            public TransactionType getTransactionType() {
                return TransactionType.server;
            }

            @Override
            public void reportSuccess(JSONObject obj) {
                disconnect();
            }
        });
        sessionId = null;
        keepAliveHandler.postDelayed(disconnectRunnable, DESTROY_WAIT);
    }

    private synchronized void disconnect() {
        keepAliveHandler.removeCallbacks(disconnectRunnable);
        messenger.disconnect();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setEnableSpeakerphone(boolean enable) {
        getAudioManager().setSpeakerphoneOn(enable);
    }

    public void setMicrophoneMute(boolean mute) {
        getAudioManager().setMicrophoneMute(mute);
    }

    public boolean isSpeakerphoneEnabled() {
        return getAudioManager().isSpeakerphoneOn();
    }
}
