/*
 * Drives a SIP call through a Janus-style plugin handle as a chain of request and event steps.
 * When the handle attaches, success sends a configuration request. The configuration event stores
 * the TURN and SIP server settings and sends a register request. The registered event creates a
 * local offer, and the offer's callback sends the call request with the SDP. Later events go to
 * the IPhoneMessageHandleCallbacks listener, which also supplies the call parameters. The handle
 * and server fields are filled by these steps, so DTMF, ICE and stats calls depend on that order.
 */
package com.sytenix.janussdk.plugin;

import android.content.Context;

import com.sytenix.janussdk.IPluginHandleWebRTCCallbacks;
import com.sytenix.janussdk.JanusMediaConstraints;
import com.sytenix.janussdk.JanusPluginHandle;
import com.sytenix.janussdk.JanusSupportedPluginPackages;
import com.sytenix.janussdk.PluginHandleSendMessageCallbacks;
import com.sytenix.janussdk.utils.DeviceUtil;
import com.sytenix.janussdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Implements the plugin callback interface for the SIP plugin and keeps the state that one
 * registration and call needs.
 */
public class JanusPluginCallbacks implements IJanusPluginCallbacks {

    /**
     * Set only in success, and used by every method that sends to the plugin; until then it is
     * null.
     */
    private JanusPluginHandle handle;
    private JSONObject jsep;
    /**
     * Receives events and errors, and supplies the call target, header values and user fields when
     * the call request is built.
     */
    private IPhoneMessageHandleCallbacks iPhoneMessageHandleCallbacks;

    /**
     * These three credentials are only read when the register request is built.
     */
    private String account_user_id;
    private String account_user_password;
    private String account_show_name;

    private JSONObject mediaData;
    private JSONObject callData;

    private JSONArray signalRecord;
    private JSONArray pressKeyRecord;

    /**
     * The five server fields below are filled only by the configuration event, then read for
     * register URIs, call URIs and getIceServers.
     */
    private String turnserver;
    private String turnserver_account;
    private String turnserver_passwd;
    private String sip_server;
    private String sip_server_port;

    /**
     * The Context argument is not kept; only the listener and the three account strings are
     * stored.
     */
    public JanusPluginCallbacks(IPhoneMessageHandleCallbacks iPhoneMessageHandleCallbacks,
                                Context context,
                                String user_id,
                                String user_password,
                                String user_show_name){
        this.iPhoneMessageHandleCallbacks = iPhoneMessageHandleCallbacks;
        account_user_id = user_id;
        account_user_password = user_password;
        account_show_name = user_show_name;
    }

    @Override
    public void success(JanusPluginHandle handle) {

        // The handle has to be stored before anything is sent, since every later step in onMessage
        // sends through this field.
        this.handle = handle;

        JSONObject obj = new JSONObject();
        JSONObject configuration = new JSONObject();

        try{
            // First request of the chain; the reply comes back to onMessage as event
            // "configuration", which starts registration.
            configuration.put("request", "configuration");
            obj.put("message", configuration);
            handle.sendMessage(new PluginHandleSendMessageCallbacks(obj));
        }catch (Exception ex){
            LogUtils.e(ex);
            // Failures are reported to the listener with code "janus_plugin_callback_json" and the
            // exception message, the same code used for parse errors in onMessage.
            iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", ex.getMessage());
        }
    }

    @Override
    public void onMessage(JSONObject msg, JSONObject jsep) {
        // Keeps the latest jsep even when it is null.
        this.jsep = jsep;
        if (jsep != null) {
            try {
                // getString throws JSONException if "type" is missing; the catch below reports it,
                // and processing still goes on to the result block.
                switch (jsep.getString("type")) {
                    // An offer from the far side is not acted on, and types other than offer and
                    // answer match no case.
                    case "offer":
                        break;
                    case "answer":
                        // The remote answer is applied with no media constraints and trickle off;
                        // success is only logged and errors are only logged, not forwarded.
                        IPluginHandleWebRTCCallbacks iPluginHandleWebRTCCallbacks = new IPluginHandleWebRTCCallbacks() {
                            final private JSONObject myJsep = jsep;
                            @Override
                            public void onSuccess(JSONObject obj) {
                                LogUtils.d(obj.toString());
                            }

                            @Override
                            public void onCallbackError(String code, String msg) {
                                LogUtils.e(msg);
                            }

                            @Override
                            public JSONObject getJsep() {
                                return this.myJsep;
                            }

                            @Override
                            public JanusMediaConstraints getMedia() {
                                return null;
                            }

                            @Override
                            public Boolean getTrickle() {
                                return false;
                            }
                        };
                        handle.handleRemoteJsep(iPluginHandleWebRTCCallbacks);
                        break;
                }
            } catch (JSONException ex) {
                LogUtils.e(ex);
                iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", ex.getMessage());
            }

        }
        JSONObject janus_sip_plugin = null;
        try {
            // getJSONObject throws JSONException when "result" is absent, so such messages reach
            // the catch below and are reported as JSON errors; the error check after that still
            // runs.
            janus_sip_plugin = msg.getJSONObject("result");
            if (janus_sip_plugin == null) {
                return;
            }
            String event = janus_sip_plugin.getString("event");

            // The call request name defaults to "call" and is replaced only when the message
            // carries a top-level "request" field.
            String request = "call";
            if (msg.has("request")){
                request = msg.getString("request");
            }

            LogUtils.d(event);

            // Maps the event string to a number first, then acts on the number; unknown events
            // stay -1 and match no action. For example, "ringing" becomes 5, which does nothing.
            int eventNum = -1;
            switch (event){
                case "configuration":
                    eventNum = 0;
                    break;
                case "registering":
                    eventNum = 1;
                    break;
                case "registration_failed":
                    eventNum = 2;
                    break;
                case "registered":
                    eventNum = 3;
                    break;
                case "calling":
                    eventNum = 4;
                    break;
                case "ringing":
                    eventNum = 5;
                    break;
                case "proceeding":
                    eventNum = 6;
                    break;
                case "accepted":
                    eventNum = 7;
                    break;
                case "progress":
                    eventNum = 8;
                    break;
                case "hangingup":
                    eventNum = 9;
                    break;
                case "hangup":
                    eventNum = 10;
                    break;
            }

            switch (eventNum) {
                case 0:
                    // These reads sit in the outer try, so a missing key skips registration and is
                    // reported by the outer catch as a JSON error.
                    turnserver = janus_sip_plugin.getString("turnserver");
                    turnserver_account = janus_sip_plugin.getString("turnserver_account");
                    turnserver_passwd = janus_sip_plugin.getString("turnserver_passwd");
                    sip_server = janus_sip_plugin.getString("sip_server");
                    sip_server_port = janus_sip_plugin.getString("sip_server_port");

                    //向服务器注册终端号码
                    {
                        JSONObject obj = new JSONObject();
                        JSONObject register = new JSONObject();

                        try{
                            register.put("request", "register");
                            // With sip_server "host" and port "5060", proxy is "sip:host:5060",
                            // and for user id "1001" the username is "sip:1001@host:5060".
                            register.put("proxy", "sip:" + sip_server + ":" + sip_server_port);

                            register.put("username", "sip:" + account_user_id + "@" + sip_server + ":" + sip_server_port);
                            register.put("authuser", account_user_id);
                            register.put("secret", account_user_password);
                            register.put("display_name", account_show_name);

                            JSONObject puHeaders = new JSONObject();
                            // The pass header names the headers to forward, here only User-Agent,
                            // which carries the device info JSON.
                            puHeaders.put("P-Sytenix-Pass-Header", "User-Agent");
                            puHeaders.put("User-Agent", DeviceUtil.getDeviceInfoJson());
                            register.put("headers", puHeaders);

                            obj.put("message", register);
                            // The outcome arrives later as a registering, registration_failed or
                            // registered event.
                            handle.sendMessage(new PluginHandleSendMessageCallbacks(obj));
                        }catch (Exception ex){
                            LogUtils.e(ex);
                            iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", ex.getMessage());
                        }
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // A failed registration goes to the listener's error channel rather than
                    // onEventMessage.
                    iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback", "registration_failed");
                    break;
                case 3:
                    // request is reassigned above, so it is copied into this local to be captured
                    // by the anonymous class.
                    String finalRequest = request;
                    IPluginHandleWebRTCCallbacks iPluginHandleWebRTCCallbacks = new IPluginHandleWebRTCCallbacks() {
                        // Captures the jsep argument of the onMessage call that carried the
                        // registered event.
                        final private JSONObject myJsep = jsep;
                        // Called with the local SDP once the offer is made; builds the call
                        // message from listener data and sends it with that SDP as jsep.
                        @Override
                        public void onSuccess(JSONObject sdp) {
                            try{
                                JSONObject body = new JSONObject();
                                JSONObject obj = new JSONObject();
                                body.put("request", finalRequest);
                                // The customer route is taken only when both the customer number
                                // and the trunk are set; otherwise the TelX route below is used.
                                if (iPhoneMessageHandleCallbacks.getCustomerNumber() != null &&
                                        iPhoneMessageHandleCallbacks.getTelTrunk() != null){
                                    body.put("uri", "sip:" + "AAA" +
                                            iPhoneMessageHandleCallbacks.getTelTrunk() + "@" + sip_server + ":" +sip_server_port);
                                    JSONObject puHeaders = new JSONObject();
                                    puHeaders.put("P-Sytenix-Customer-Number",
                                            iPhoneMessageHandleCallbacks.getCustomerNumber());
                                    puHeaders.put("P-Sytenix-Request-Unique-Id",
                                            iPhoneMessageHandleCallbacks.getRequestUId());
                                    String passString = "";
                                    if (iPhoneMessageHandleCallbacks.getUserField() != null){
                                        for (String key : iPhoneMessageHandleCallbacks.getUserField().keySet()) {
                                            System.out.println("key= "+ key + " and value= " + iPhoneMessageHandleCallbacks.getUserField().get(key));
                                            String headers = "P-Sytenix-" + key;
                                            passString = passString + headers + ",";
                                            puHeaders.put(headers, iPhoneMessageHandleCallbacks.getUserField().get(key));
                                        }
                                    }
                                    // Each user-field key k becomes header "P-Sytenix-k" and is also
                                    // listed here, in keySet order. For example, keys k1 and k2
                                    // give
                                    // "P-Sytenix-k1,P-Sytenix-k2,P-Sytenix-Customer-Number,P-Sytenix-Request-Unique-Id".
                                    puHeaders.put("P-Sytenix-Pass-Header", passString +
                                            "P-Sytenix-Customer-Number,P-Sytenix-Request-Unique-Id");
                                    body.put("headers", puHeaders);
                                    obj.put("message", body);
                                    obj.put("apisecret", PhoneMessageHandle.apiSecret);
                                    // Uses the first seven characters of PhoneMessageHandle's
                                    // static account_user_id, not this object's field; a shorter
                                    // id throws, and the catch below reports it as a JSON error.
                                    obj.put("enterprise_id", PhoneMessageHandle.account_user_id.substring(0,7));
                                }else {
                                    // With getTelX "5551234", the URI is "sip:05551234@host:5060".
                                    body.put("uri", "sip:" + "0" +
                                            iPhoneMessageHandleCallbacks.getTelX() + "@" + sip_server + ":" +sip_server_port);
                                    // CNO and TelB together add the Tel-A and Tel-B headers, and
                                    // CNO alone adds obClid instead. With no CNO, the body has
                                    // only request and uri and no headers.
                                    if (iPhoneMessageHandleCallbacks.getCno() != null &&
                                            iPhoneMessageHandleCallbacks.getTelB() != null){
                                        JSONObject puHeaders = new JSONObject();
                                        puHeaders.put("P-Sytenix-Bind-CNO", iPhoneMessageHandleCallbacks.getCno());
                                        puHeaders.put("P-Sytenix-Tel-B", iPhoneMessageHandleCallbacks.getTelB());
                                        puHeaders.put("P-Sytenix-Tel-A", iPhoneMessageHandleCallbacks.getTelA());
                                        puHeaders.put("P-Sytenix-Request-Unique-Id",
                                                iPhoneMessageHandleCallbacks.getRequestUId());
                                        String passString = "";
                                        if (iPhoneMessageHandleCallbacks.getUserField() != null){
                                            for (String key : iPhoneMessageHandleCallbacks.getUserField().keySet()) {
                                                System.out.println("key= "+ key + " and value= "
                                                        + iPhoneMessageHandleCallbacks.getUserField().get(key));
                                                String headers = "P-Sytenix-" + key;
                                                passString = passString + headers + ",";
                                                puHeaders.put(headers,
                                                        iPhoneMessageHandleCallbacks.getUserField().get(key));
                                            }
                                        }
                                        // Same pass-list rule as the customer route: user-field
                                        // headers first, then the fixed names for this case.
                                        puHeaders.put("P-Sytenix-Pass-Header",
                                                passString + "P-Sytenix-Bind-CNO,P-Sytenix-Tel-B,P-Sytenix-Tel-A,P-Sytenix-Request-Unique-Id");
                                        body.put("headers", puHeaders);
                                    } else if (iPhoneMessageHandleCallbacks.getCno() != null){
                                        JSONObject puHeaders = new JSONObject();
                                        puHeaders.put("P-Sytenix-Bind-CNO", iPhoneMessageHandleCallbacks.getCno());
                                        puHeaders.put("P-Sytenix-obClid", iPhoneMessageHandleCallbacks.getObClid());
                                        puHeaders.put("P-Sytenix-Request-Unique-Id",
                                                iPhoneMessageHandleCallbacks.getRequestUId());
                                        String passString = "";
                                        if (iPhoneMessageHandleCallbacks.getUserField() != null){
                                            for (String key : iPhoneMessageHandleCallbacks.getUserField().keySet()) {
                                                System.out.println("key= "+ key + " and value= "
                                                        + iPhoneMessageHandleCallbacks.getUserField().get(key));
                                                String headers = "P-Sytenix-" + key;
                                                passString = passString + headers + ",";
                                                puHeaders.put(headers,
                                                        iPhoneMessageHandleCallbacks.getUserField().get(key));
                                            }
                                        }
                                        puHeaders.put("P-Sytenix-Pass-Header",
                                                passString + "P-Sytenix-Bind-CNO,P-Sytenix-obClid,P-Sytenix-Request-Unique-Id");
                                        body.put("headers", puHeaders);
                                    }

                                    // apisecret and enterprise_id are added in every TelX
                                    // sub-case, as in the customer route.
                                    obj.put("message", body);
                                    obj.put("apisecret", PhoneMessageHandle.apiSecret);
                                    obj.put("enterprise_id", PhoneMessageHandle.account_user_id.substring(0,7));
                                }

                                // The SDP is attached in both routes, so the server gets the offer
                                // in the same message as the call request.
                                obj.put("jsep", sdp);
                                handle.sendMessage(new PluginHandleSendMessageCallbacks(obj));
                            }catch (Exception ex){
                                LogUtils.e(ex);
                                iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", ex.getMessage());
                            }
                        }

                        // Offer errors are forwarded to the listener, while the answer callbacks
                        // only log them.
                        @Override
                        public void onCallbackError(String code, String msg) {
                            iPhoneMessageHandleCallbacks.onCallbackError(code, msg);
                        }

                        @Override
                        public JSONObject getJsep() {
                            return this.myJsep;
                        }

                        @Override
                        public JanusMediaConstraints getMedia() {
                            // Only video reception is turned off; other constraints keep their
                            // JanusMediaConstraints defaults.
                            JanusMediaConstraints janusMediaConstraints = new JanusMediaConstraints();
                            janusMediaConstraints.setRecvVideo(false);
                            return janusMediaConstraints;
                        }

                        @Override
                        public Boolean getTrickle() {
                            // Turns on trickle ICE for the offer.
                            return true;
                        }
                    };

                    //注册成功后创建 offer 发起呼叫
                    this.handle.createOffer(iPluginHandleWebRTCCallbacks);

                    // The registered event is reported right after createOffer is called, without
                    // waiting for onSuccess.
                    iPhoneMessageHandleCallbacks.onEventMessage(event);

                    break;
                // Only calling and accepted are forwarded as events; registering, ringing,
                // proceeding, progress and hangingup are ignored.
                case 4:
                    iPhoneMessageHandleCallbacks.onEventMessage(event);
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    iPhoneMessageHandleCallbacks.onEventMessage(event);
                    break;
                case 8:
                    break;
                case 9:
                    break;
                case 10:
                    // A hangup is sent on the error channel with code "janus_plugin_callback",
                    // like registration_failed.
                    iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback", "hangup");
                    break;
            }
        } catch (JSONException ex) {
            LogUtils.e(ex);
            iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", ex.getMessage());
        }

        // This check runs separately from the result handling, so a message can trigger both a
        // JSON error above and this error report.
        try {
            // getString throws when there is no "error" key, and the catch returns without
            // reporting anything; only a present, non-empty error reaches the listener.
            String error = msg.getString("error");
            if (error != null && !error.equals("")){
                iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback", error);
            }
        }catch (Exception ex){
            return;
        }
    }

    @Override
    public void onLocalStream(MediaStream stream) {
    }

    @Override
    public void onRemoteStream(MediaStream stream) {
        // Enables the first audio track; get(0) throws if the stream has no audio tracks.
        stream.audioTracks.get(0).setEnabled(true);
    }

    @Override
    public void onData(Object obj) {

    }

    @Override
    public void onDataOpen(Object obj) {

    }

    @Override
    public JanusSupportedPluginPackages getPlugin() {
        // Tells the handle to attach to the SIP plugin.
        return JanusSupportedPluginPackages.JANUS_SIP;
    }

    @Override
    public void onDetached() {
        // Detaching is only logged, and the listener is not told.
        LogUtils.e("onDetached");
    }

    @Override
    public void onCallbackError(String code, String msg) {
        // Handle-level errors go to the listener unchanged.
        iPhoneMessageHandleCallbacks.onCallbackError(code, msg);
    }

    @Override
    public void onCleanup() {

    }

    /**
     * Returns one TURN server built from the configuration-event fields, so it should be called
     * only after that event; before it, all three values are null.
     */
    public List<PeerConnection.IceServer> getIceServers() {
        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        peerIceServers.add(PeerConnection.IceServer.builder(turnserver).setUsername(turnserver_account)
                .setPassword(turnserver_passwd).createIceServer());
        return peerIceServers;
    }

    public void insertDtmf(String tones, int duration, int gap) {
        // Needs success to have run first, since handle is null until then.
        handle.insertDtmf(tones, duration, gap);
    }
    /**
     * Sends the digits as a "dtmf_info" plugin request instead of through insertDtmf.
     */
    public void sendDTMFSignaling(String data) {
        JSONObject obj = new JSONObject();
        JSONObject info = new JSONObject();

        try{
            info.put("request", "dtmf_info");
            info.put("digit", data);

            obj.put("message", info);
            handle.sendMessage(new PluginHandleSendMessageCallbacks(obj));
        }catch (Exception ex){
            // Unlike the other send paths, failures here are only logged and never passed to the
            // listener.
            LogUtils.e("sendDTMFSignaling error:" + ex);
        }

    }

    public void getSdkStat() {
        // Passed straight to the handle, so it has the same precondition as insertDtmf.
        handle.getSdkStat();
    }
}
