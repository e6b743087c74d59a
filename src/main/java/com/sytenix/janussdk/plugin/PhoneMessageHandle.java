/*
 * Bridges an app's phone-call API to a Janus signalling server and WebRTC media. The constructor
 * builds a JanusServer with this object as its callback and sets up the media context. call and
 * callIVR store one call's parameters, make sure a request id exists and check the user fields;
 * only then do they connect. When the server reports a session, plugin callbacks are attached and
 * a 5-second timer starts polling stats, which only takes effect once an "accepted" event arrives.
 * Errors are routed by tag to release and app notifications on the UI thread, while per-call log
 * buffers collect key presses, signals and socket errors for upload through WatchHttpApi.
 */
package com.sytenix.janussdk.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.sytenix.janussdk.JanusServer;
import com.sytenix.janussdk.bean.PressKeyBean;
import com.sytenix.janussdk.bean.TiPhoneLoginInfoBean;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;
import com.sytenix.janussdk.utils.SdkMd5Utils;
import com.sytenix.janussdk.utils.SystemUtil;
import com.sytenix.janussdk.utils.TiPhoneNetWorkUtil;
import com.sytenix.janussdk.watch.WatchHttpApi;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

//消息处理
public class PhoneMessageHandle implements IPhoneMessageHandleCallbacks {
    private final TiPhoneCallBacks tiPhoneCallBacks;
    private JanusPluginCallbacks janusPluginCallbacks;
    private JanusServer janusServer;
    private Context mContext;
    /**
     * Static, so every constructor overwrites it and all instances see the last user id;
     * constructorCommonParameters splits it after its seventh character.
     */
    public static String account_user_id;
    private final String account_user_password;
    private final String account_show_name;
    /**
     * Static like account_user_id, so it is replaced by each new instance.
     */
    public static String apiSecret = "";
    /**
     * Limits applied by checkInputParams: at most 5 entries, keys up to 20 characters, values up
     * to 100 characters.
     */
    private int userFieldMaxCount = 5;
    private int userFieldMaxKeyLength = 20;
    private int userFieldMaxValueLength = 100;
    private Map<String, String> userField;
    private String strPlatformUrl;
    private String cno;
    private String telB;
    private String telA;
    private String telX;
    private String obClid;
    private String customerNumber;
    private String telTrunk;
    private String requestUId;
    private String curSessionId;
    private String extenPassword;
    /**
     * Set only by an "accepted" event and cleared by release; the stats poll does nothing while it
     * is false.
     */
    private boolean curSessionAccepted = false;
    private long conversationTime = 0;
    /**
     * Started in onSessionCreationSuccess; release cancels it and sets it to null, and a cancelled
     * Timer takes no new tasks.
     */
    private Timer conversationTimer = new Timer();
    private final TiPhoneLoginInfoBean.AudioParamsBean audioParamsBean;

    /**
     * Per-call log buffers. They are null until a call passes checkInputParams, and each passing
     * call replaces them.
     */
    private JSONObject callData;
    private JSONObject mediaData;
    private JSONArray pressKeyRecord;
    private JSONArray signalRecord;
    private JSONArray socketErrorRecord;

    /**
     * Stores credentials and call settings, then creates the server with this object as its
     * callback so server events come back through the overridden methods.
     */
    public PhoneMessageHandle(TiPhoneCallBacks tiPhoneCallBacks, Context mContext, String janusUrl, String userId, String password, String showName, String apiSecret, String strPlatformUrl, String extenPassword, TiPhoneLoginInfoBean.AudioParamsBean audioParamsBean) {
        this.tiPhoneCallBacks = tiPhoneCallBacks;
        this.mContext = mContext;
        PhoneMessageHandle.account_user_id = userId;
        this.account_user_password = password;
        this.account_show_name = showName;
        PhoneMessageHandle.apiSecret = apiSecret;
        this.strPlatformUrl = strPlatformUrl;
        this.extenPassword = extenPassword;
        this.audioParamsBean = audioParamsBean;
        janusServer = new JanusServer(this, janusUrl, audioParamsBean, tiPhoneCallBacks);
        // Each instance creates its own EGL context for the media stack.
        janusServer.initializeMediaContext(this.mContext, EglBase.create());
    }

    @Override
    public void onDestroy() {
        // App callbacks are always posted to the UI thread, whatever thread reports the event.
        MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
            public void run() {
                tiPhoneCallBacks.onDestroy();
            }
        });
    }

    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        // Plugin callbacks exist only after onSessionCreationSuccess has run, so this is only
        // valid once a session is up.
        return janusPluginCallbacks.getIceServers();
    }


    @Override
    public void onSessionCreationSuccess() {
        // New plugin callbacks are built for each session from the stored account values and
        // attached to the server.
        janusPluginCallbacks = new JanusPluginCallbacks(this, mContext, account_user_id, account_user_password, account_show_name);
        janusServer.Attach(janusPluginCallbacks);
        // The first tick comes at once and then every 5000 ms; ticks before the call is accepted
        // are ignored by conversationHandler.
        conversationTimer.schedule(conversationTimerTask, 0, 5000);
    }

    @Override
    public void release() {
        // Order matters: stop the timer first, then drop the task and handler so a tick already
        // running finds no handler and returns, then reset acceptance and release the server.
        if (conversationTimer != null) {
            conversationTimer.cancel();
            conversationTimer = null;
        }
        conversationTimerTask = null;
        conversationHandler = null;
        curSessionAccepted = false;
        janusServer.release();
    }


    @Override
    public void onEventMessage(final String eventMessage) {
        MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
            public void run() {
                // Every event is passed on to the app; "accepted" also turns on stats polling.
                if (eventMessage.equals("accepted")) {
                    curSessionAccepted = true;
                }
                tiPhoneCallBacks.onEventMessage(eventMessage);
            }
        });
    }

    @Override
    public void onCallbackError(final String tag, final String error) {
        // The tag names the failing layer and selects how the app is told.
        LogUtils.e(tag + " --- " + error);
        switch (tag) {
            // Janus session, plugin or parse failures release everything and pass the raw error
            // text to onError.
            case "janus_plugin_callback_json":
            case "janus_server":
            case "janus_server_create_session":
            case "janus_server_attach_plugin":
            case "janus_server_plugin_message":
            case "janus_server_plugin_handle":
                MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        release();
                        tiPhoneCallBacks.onError(error);
                    }
                });
                break;
            // Only a closed socket triggers the upload of the collected operation log, after the
            // app has been told "netPeerClosed".
            case "web_socket_close":
                MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        release();
                        tiPhoneCallBacks.onParamsMessage("netPeerClosed", "");
                        reportOperationLog();
                    }
                });
                break;
            // A socket I/O failure is reported without details, while "web_socket12" below passes
            // the error text along as "netIOFailedReport".
            case "web_socket":
                MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        release();
                        tiPhoneCallBacks.onParamsMessage("netIOFailed", "");
                    }
                });
                break;
            case "web_socket12":
                MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        release();
                        tiPhoneCallBacks.onParamsMessage("netIOFailedReport", error);
                    }
                });
                break;
            // Unlike the branches above, release runs here on the calling thread; onEventMessage
            // then posts the error text to the app as an event.
            case "janus_plugin_callback":
                release();
                onEventMessage(error);
                if (error.equals("registration_failed")) {
                    // A failed registration is logged in the key record as a hangup by the peer.
                    pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.hangup, "peer").toJson());
                }
                break;
            // Socket error reports are only collected for the operation log; text that is not JSON
            // is logged and dropped.
            case "web_socket_error_report":
                try {
                    socketErrorRecord.put(new JSONObject(error));
                } catch (JSONException e) {
                    LogUtils.e("collectionSocketException: " + e.toString());
                }
                break;
        }
    }


    /**
     * GETTER
     */
    public String getTelX() {
        return telX;
    }

    public String getCno() {
        return cno;
    }

    public String getTelB() {
        return telB;
    }

    public String getTelA() {
        return telA;
    }

    public String getObClid() {
        return obClid;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getSessionId() {
        return this.curSessionId;
    }

    public String getTelTrunk() {
        return telTrunk;
    }

    public Map<String, String> getUserField() {
        return userField;
    }

    public String getRequestUId() {
        return requestUId;
    }

    /**
     * 检验呼叫请求参数
     */
    private boolean checkInputParams() {
        // A null userField skips every check, and the log buffers are still built.
        if (userField != null) {
            int count = 0;
            // Each key is checked in turn for key length, reserved names and value length; the
            // first failure reports an event and stops the check.
            for (String key : userField.keySet()) {
                System.out.println("key= " + key + " and value= " + userField.get(key));
                if (key.length() > userFieldMaxKeyLength) {
                    onEventMessage("paramsKeyIncorrect");
                    return false;
                }
                // Which keys are reserved depends on the call type. A business call reserves
                // "obClid", an A/B call reserves "Tel-A" and "Tel-B", and both reserve "Bind-CNO".
                // An IVR call, with customerNumber and telTrunk both set, reserves
                // "Customer-Number". For example, call(...) with {"obClid":"x"} has telA null, so
                // it fails with paramsKeyUsed.
                if (getCustomerNumber() == null || getTelTrunk() == null) {
                    if (getTelA() == null || getTelB() == null) {
                        if (key.equals("obClid")) {
                            onEventMessage("paramsKeyUsed");
                            return false;
                        }
                    } else {
                        if (key.equals("Tel-B") || key.equals("Tel-A")) {
                            onEventMessage("paramsKeyUsed");
                            return false;
                        }
                    }

                    if (key.equals("Bind-CNO")) {
                        onEventMessage("paramsKeyUsed");
                        return false;
                    }
                } else {
                    if (key.equals("Customer-Number")) {
                        onEventMessage("paramsKeyUsed");
                        return false;
                    }
                }
                if (userField.get(key).length() > userFieldMaxValueLength) {
                    onEventMessage("paramsValueIncorrect");
                    return false;
                }
                count++;
            }
            // The count is checked only after the loop, so six fields that are each valid fail
            // here with paramsMountIncorrect.
            if (count > userFieldMaxCount) {
                onEventMessage("paramsMountIncorrect");
                return false;
            }
        }

        // Buffers are rebuilt only on success; a refused call leaves the previous call's buffers
        // in place.
        initReportLogParameters();
        return true;
    }

    /**
     * 生成唯一的UniqueId
     */
    private void checkRequestUniqueId() {
        // Only a null or blank id from the caller is replaced, with an MD5 hash of a random UUID;
        // the app then learns it through paramRequestUniqueId.
        if (requestUId == null || requestUId.trim().length() == 0) {
            requestUId = SdkMd5Utils.md5Encode(UUID.randomUUID().toString());
            MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                public void run() {
                    try {
                        // Runs later on the UI thread, so it writes into whichever callData and
                        // mediaData exist at that moment; a first call refused by its checks has none.
                        if (callData != null) {
                            callData.put("uniqueId", requestUId);
                            mediaData.put("uniqueId", requestUId);
                        }
                    } catch (JSONException e) {

                    }
                    tiPhoneCallBacks.onParamsMessage("paramRequestUniqueId", requestUId);
                }
            });
        }
    }

    /**
     * 根据业务参数进行呼叫
     *
     * @param cno        分机号
     * @param obClid     外显号[不需要外显号码传空]
     * @param telXB      客户号码
     * @param requestUId 产品提供给SDK的唯一id[不需要传空会多回调回来paramRequestUniqueId返回SDK生成的唯一id]
     * @param userField  用户自定义的数据， 最多支持五组，key最大长度不能超过20，value的最大长度不能超过100。
     *                   {"xxx": "xxxxxxx"}
     */
    public void call(String cno, String obClid, String telXB, String requestUId, Map<String, String> userField) {
        // Each call overload clears the fields of the other call types, so checkInputParams and
        // the logs see only this call's type.
        this.telX = telXB;
        this.cno = cno;
        this.obClid = obClid;
        this.telB = null;
        this.telA = null;
        this.customerNumber = null;
        this.telTrunk = null;
        this.requestUId = requestUId;
        checkRequestUniqueId();
        this.userField = userField;
        // The server connects only after validation; a new session then comes back through
        // onSessionCreationSuccess.
        if (checkInputParams()) {
            janusServer.connect();
        }
    }

    /**
     * 主叫、被叫号码呼叫
     *
     * @param cno        分机号
     * @param telA       主叫号码
     * @param telXB      中间号码
     * @param telB       被叫号码
     * @param requestUId 产品提供给SDK的唯一id[不需要传空会多回调回来paramRequestUniqueId返回SDK生成的唯一id]
     * @param userField  用户自定义的数据， 最多支持五组，key最大长度不能超过20，value的最大长度不能超过100。
     *                   {"xxx": "xxxxxxx"}
     */
    public void call(String cno, String telA, String telXB, String telB, String requestUId, Map<String, String> userField) {
        // Setting both telA and telB makes checkInputParams apply the A/B-call reserved keys, and
        // puts telB in the logs as customerNumber.
        this.telX = telXB;
        this.cno = cno;
        this.telB = telB;
        this.telA = telA;
        this.obClid = null;
        this.customerNumber = null;
        this.telTrunk = null;
        this.requestUId = requestUId;
        checkRequestUniqueId();
        this.userField = userField;
        if (checkInputParams()) {
            janusServer.connect();
        }
    }

    /**
     * 根据业务参数进行呼叫(手机呼IVR)
     *
     * @param customerNumber 以呼入方式外呼，填写呼入号码
     * @param telTrunk       以呼入方式外呼，填写呼出通道
     * @param requestUId     产品提供给SDK的唯一id[不需要传空会多回调回来paramRequestUniqueId返回SDK生成的唯一id]
     * @param userField      用户自定义的数据， 最多支持五组，key最大长度不能超过20，value的最大长度不能超过100。
     *                       {"xxx": "xxxxxxx"}
     */
    public void callIVR(String customerNumber, String telTrunk, String requestUId, Map<String, String> userField) {
        this.customerNumber = customerNumber;
        // telX and telB are cleared, so the customerNumber in the logs stays this customerNumber.
        this.telX = null;
        this.telTrunk = telTrunk;
        this.userField = userField;
        this.requestUId = requestUId;
        checkRequestUniqueId();
        // With cno cleared, the agentNumer field in this call's logs is left empty.
        this.cno = null;
        this.obClid = null;
        this.telB = null;
        this.telA = null;
        if (checkInputParams()) {
            janusServer.connect();
        }
    }

    /**
     * 设置扬声器开关
     *
     * @param enable true:扬声器 false：听筒
     */
    public void setEnableSpeakerphone(boolean enable) {
        // Each action is recorded before it is applied; pressKeyRecord exists only after a call
        // has passed validation, and before that nothing is recorded.
        if (pressKeyRecord != null) {
            pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.speaker, String.valueOf(enable)).toJson());
        }
        janusServer.setEnableSpeakerphone(enable);
    }

    /**
     * 静音开关
     *
     * @param mute true:静音 false：打开麦克风
     */
    public void setMicrophoneMute(boolean mute) {
        if (pressKeyRecord != null) {
            pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.mute, String.valueOf(mute)).toJson());
        }
        janusServer.setMicrophoneMute(mute);
    }


    /**
     * 判断是否是扬声器
     *
     * @return boolean
     */
    public boolean isSpeakerphoneEnabled() {
        return janusServer.isSpeakerphoneEnabled();
    }


    /**
     * 挂机
     */
    public void hangup() {
        // A local hangup is recorded with the "peer" value, the same one used when registration
        // fails.
        if (pressKeyRecord != null) {
            pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.hangup, "peer").toJson());
        }
        janusServer.hangup();
    }


    /**
     * 发送收键
     */
    public void insertDtmf(String digits, int duration, int interval) {
        // Goes to the plugin callbacks of the current session, which onSessionCreationSuccess sets
        // up.
        janusPluginCallbacks.insertDtmf(digits, duration, interval);
    }

    /**
     * 发送收键
     */
    public void sendDTMFSignaling(String digits) {
        // Does nothing before a session has attached its plugin callbacks.
        if (janusPluginCallbacks != null) {
            janusPluginCallbacks.sendDTMFSignaling(digits);
        }
    }


    public void getSdkStat() {
        // Called from conversationHandler every 5 seconds once the call is accepted.
        janusPluginCallbacks.getSdkStat();
    }

    /**
     * 是否开启日志调试
     */
    public void setDebug(boolean enable) {
        // Changes the global switch of LogUtils; the builder itself is not kept.
        new LogUtils.Builder().setLogSwitch(enable);
    }

    public void setCurSessionId(String sessionId) {
        curSessionId = sessionId;
    }


    //通话接通后定时获取通话统计
    private Handler conversationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 101 is the code the timer task sends on each tick.
            if (msg.what == 101 && curSessionAccepted) {
                getSdkStat();
            }
        }
    };
    private TimerTask conversationTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so the work is handed to conversationHandler, unless
            // release has cleared it.
            Handler handler = conversationHandler;
            if (handler == null) {
                return;
            }
            Message msg = handler.obtainMessage();
            msg.what = 101;
            handler.sendMessage(msg);
        }
    };


    /**
     * 收集日志数据
     */
    private void initReportLogParameters() {
        // The first key-record entry of every validated call is a "call" entry.
        callData = new JSONObject();
        mediaData = new JSONObject();
        pressKeyRecord = new JSONArray();
        signalRecord = new JSONArray();
        socketErrorRecord = new JSONArray();

        constructorCommonParameters(callData);
        constructorCommonParameters(mediaData);
        pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.call, "").toJson());
    }

    /**
     * Fills the fields shared by both uploads. An id "1234567abc" gives enterpriseId "1234567" and
     * crmId "abc". An id shorter than seven characters throws inside substring; the catch logs it,
     * and the fields after that point are not set.
     */
    private void constructorCommonParameters(JSONObject mJson) {
        try {
            // With the Android org.json classes, put with a null value removes the key, so non-IVR
            // calls start without customerNumber.
            mJson.put("customerNumber", customerNumber);
            mJson.put("uniqueId", requestUId);
            mJson.put("enterpriseId", account_user_id.substring(0, 7));
            mJson.put("crmId", account_user_id.substring(7));
            mJson.put("password", extenPassword);
            mJson.put("agentNumer", cno);
            mJson.put("platform", "Android-SDK-10.1.0");
        } catch (Exception e) {
            LogUtils.e("constructorCommonParameters: " + e.toString());
        }
    }

    /**
     * 操作日志大包发送
     */
    private void reportOperationLog() {
        try {
            // The arrays are attached only at send time, so everything gathered up to the socket
            // close is included.
            callData.put("pressKeyRecord", pressKeyRecord);
            callData.put("signalRecord", signalRecord);
            callData.put("socketErrorRecord", socketErrorRecord);
            callData.put("sessionId", curSessionId);
            callData.put("netType", TiPhoneNetWorkUtil.getInstance(mContext).GetNetworkType());
            callData.put("systemVersion", SystemUtil.getSystemVersion());
            callData.put("systemModel", SystemUtil.getSystemModel());
            callData.put("systemDeviceBrand", SystemUtil.getDeviceBrand());
            // For an A/B call the reported customer is telB; otherwise it is telX, if there is one.
            if (telB == null) {
                callData.putOpt("customerNumber", telX);
            } else {
                callData.put("customerNumber", telB);
            }
            // Audio processing settings are reported only if they were given to the constructor.
            if (audioParamsBean != null) {
                callData.put("googNoiseSuppression", audioParamsBean.getGoogNoiseSuppression());
                callData.put("googEchoCancellation", audioParamsBean.getGoogEchoCancellation());
                callData.put("googAutoGainControl", audioParamsBean.getGoogAutoGainControl());
                callData.put("googHighpassFilter", audioParamsBean.getGoogHighpassFilter());
            }
        } catch (JSONException e) {
            LogUtils.e("sendMediaInfoMessage: " + e.toString());
        }
        // Sent asynchronously; the outcome is only logged, and only HTTP 200 counts as success.
        WatchHttpApi.reportOperationLog(strPlatformUrl, callData.toString(), new AsyncHttpClient.JSONObjectCallback() {
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                if (response != null && response.code() == 200) {
                    LogUtils.i("postSdkLog: " + result);
                } else {
                    if (e != null) {
                        LogUtils.e("postSdkLog: " + e.getMessage());
                    }
                    if (response != null) {
                        LogUtils.e("postSdkLog: " + response.message());
                    }
                }
            }
        });
    }

    @Override
    public void sendMediaInfoMessage(String mediaStr) {
        try {
            // Each counter is copied only if present, and "mediaStat" is stored under "mediaInfo".
            // Text that fails to parse is logged, and the current mediaData is still sent.
            JSONObject json = new JSONObject(mediaStr);
            if (json.has("reConnectSocketCount")) {
                mediaData.put("reConnectSocketCount", json.getInt("reConnectSocketCount"));
            }
            if (json.has("closeSocketCount")) {
                mediaData.put("closeSocketCount", json.getInt("closeSocketCount"));
            }
            if (json.has("openSocketCount")) {
                mediaData.put("openSocketCount", json.getInt("openSocketCount"));
            }
            if (json.has("mediaStat")) {
                mediaData.put("mediaInfo", json.getString("mediaStat"));
            }
            // Uses the same customerNumber rule as reportOperationLog, so both uploads name the
            // same customer.
            if (telB == null) {
                mediaData.putOpt("customerNumber", telX);
            } else {
                mediaData.put("customerNumber", telB);
            }
            mediaData.put("sessionId", curSessionId);
            mediaData.put("netType", TiPhoneNetWorkUtil.getInstance(mContext).GetNetworkType());
        } catch (JSONException e) {
            LogUtils.e("sendMediaInfoMessage: " + e.toString());
        }
        // Every media-info message is uploaded at once, unlike the operation log, which waits for
        // a socket close.
        WatchHttpApi.reportWebrtcLog(strPlatformUrl, mediaData.toString(), new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                if (response != null && response.code() == 200) {
                    LogUtils.i("postSdkLog: " + result);
                } else {
                    if (e != null) {
                        LogUtils.e("postSdkLog: " + e.getMessage());
                    }
                    if (response != null) {
                        LogUtils.e("postSdkLog: " + response.message());
                    }
                }
            }
        });
    }

    @Override
    public void reportMessageLog(JSONObject json) {
        // Signals collected here go out only with the operation log.
        signalRecord.put(json);
    }


}
