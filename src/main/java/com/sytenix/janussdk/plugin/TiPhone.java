/*
 * Singleton entry point for an agent telephony SDK: it logs an agent in over HTTP, persists the
 * login record, places and controls calls, and logs the agent out. Login results and failures
 * reach the caller's TiPhoneManagerCallBacks through the handler field; call events reach
 * OnEventListener from the PhoneMessageHandle that call() creates and hangup() discards. Two login
 * routes run side by side: one keyed by crmId and its password, and one that trades cno plus token
 * for an agentToken before each request. Most public operations first reload fields from the
 * stored "TiPhoneSpParams" record, so that record, rather than memory, decides whether the agent
 * counts as logged in. The expected order is init, setOnEventListener, loginTiPhone, then
 * confirmVerificationCode if a code was requested, then call/hangup, and finally loginOutTiPhone.
 */
package com.sytenix.janussdk.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.sytenix.janussdk.JanusNotificationService;
import com.sytenix.janussdk.R;
import com.sytenix.janussdk.bean.LoginResultBean;
import com.sytenix.janussdk.bean.TiPhoneLoginInfoBean;
import com.sytenix.janussdk.enums.ResultCode;
import com.sytenix.janussdk.utils.DeviceUtil;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;
import com.sytenix.janussdk.utils.TStringUtils;
import com.sytenix.janussdk.utils.TiPhoneNetWorkUtil;
import com.sytenix.janussdk.utils.TiPhoneSpObjectUtils;
import com.sytenix.janussdk.utils.readFileUtils;
import com.sytenix.janussdk.watch.WatchHttpApi;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 入口
 */
public class TiPhone {

    private static final String TAG = "TiPhone";

    /**
     * Created lazily by getInstance; the callbacks inside createHandle and the AXB lookups go
     * through this static reference rather than through this.
     */
    private static TiPhone instance = null;
    /**
     * Set only by init; network checks, resource strings, the stored record and the call service
     * all use it, so every method that touches them needs init to have run first.
     */
    private Context mContext;
    private OnEventListener onEventListener;

    /**
     * Non-null only while a call is in progress: created by the private call methods and set back
     * to null by hangup. checkRepeatCall reads it to refuse a second call, and the audio and DTMF
     * methods do nothing while it is null.
     */
    private PhoneMessageHandle phoneMessageHandle;
    private String strPlatformUrl;//平台地址
    private String enterpriseId;// 企业id
    private String cno; //手机号
    private String cnoNum;// 坐席号码
    private String crmId; // 座席工号
    private String crmIdPassword; // 座席工号密码
    private String bindTel;//经纪人绑定手机号
    private String extendNum;// 座席分机号码
    private String extenPassword; // 座席分机号密码
    private String apiSecret;
    /**
     * Chosen at random from the webrtcSips list in an authenticate or login response, or reloaded
     * from the stored record; null when the response has no usable entry.
     */
    private String wssJanusUrl;//suno链接地址
    private long mNativeContext;

    private TiPhoneManagerCallBacks tiPhoneManagerCallBacks;
    /**
     * These status values are written into the stored record. getLoginStatusFromSp accepts only
     * LOGIN_OK, so after LOGIN_CHECK or LOGIN_EXIT the calling methods refuse to run.
     */
    private final static int LOGIN_CHECK = 0;//需要验证一次
    private final static int LOGIN_OK = 1;//登陆成功
    private final static int LOGIN_EXIT = -1;//退出登陆

    /**
     * Used both as a handler message code that routes a LoginResultBean to onNext and as the
     * updateParamsToSp mode that patches only the privacy flag and password.
     */
    private static final int LOGIN_UPDATE = 2;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that first calls getInstance, and every login callback is delivered on that thread. Network
     * callbacks finish on other threads and hand their results over through sendLoginOnNext and
     * sendLoginOnError.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_UPDATE:
                    if (tiPhoneManagerCallBacks != null) {
                        tiPhoneManagerCallBacks.onNext((LoginResultBean) msg.obj);
                    }
                    break;
                // A code of 1 comes only from sendLoginOnError and carries a String for onError.
                // It is a literal, separate from the LOGIN_OK status that happens to share the
                // same value.
                case 1:
                    if (tiPhoneManagerCallBacks != null) {
                        tiPhoneManagerCallBacks.onError((String) msg.obj);
                    }
                    break;
            }
        }
    };
    /**
     * Holds the four audio processing settings from an audioParams object. It is passed to
     * PhoneMessageHandle and saved in the record only when non-null.
     */
    private TiPhoneLoginInfoBean.AudioParamsBean audioParamsBean;
    private String showName;
    private boolean isTelExplicit;
    private String licenseName;
    private String licenseUserKey;
    private String userId;
    private String token;
    /**
     * Kept so that stopService can stop the same service startService launched; null means no
     * service is running.
     */
    Intent serviceIntent = null;
    private static final boolean CLOSE_ONLINE = false;

    /**
     * Set by the "accepted" call event and cleared by hangup.
     */
    private boolean isAcceptedSession = false;

    /**
     * Private so that every use goes through getInstance and all methods share one set of login
     * fields.
     */
    private TiPhone() {

    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock after the first call, and
     * the second test inside the lock keeps two racing threads from each creating an instance.
     */
    public static TiPhone getInstance() {
        if (instance == null) {
            synchronized (TiPhone.class) {
                if (instance == null) {
                    instance = new TiPhone();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // Must run before any login or call method, because they all use the Context stored here.
        getInstance().initSDK(context);
    }


    /**
     * 登录
     *
     * @param strPlatformUrl:     平台Url;
     * @param enterpriseId:       企业id;
     * @param crmId:              工号;
     * @param crmIdPassword:      工号密码;
     * @param bindTel: 经纪人绑定手机号;
     * @param showName:           展示名称;
     * @param isTelExplicit:      是否是隐私号。
     * @param tiPhoneManagerCallBacks 回调
     */
    public void loginTiPhone(String strPlatformUrl, String enterpriseId, String crmId,
                             String crmIdPassword, String bindTel, String showName,
                             boolean isTelExplicit,
                             TiPhoneManagerCallBacks tiPhoneManagerCallBacks) {
        // Stores the arguments in fields before authenticate reads them; the verification and
        // login requests that follow reuse these same fields.
        this.strPlatformUrl = strPlatformUrl;
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.tiPhoneManagerCallBacks = tiPhoneManagerCallBacks;
        authenticate();
    }

    /**
     * 根据 cno 和 token 登录
     *
     * @param strPlatformUrl:      平台Url;
     * @param enterpriseId:        企业id;
     * @param crmId:               工号;
     * @param crmIdPassword:       工号密码;
     * @param cno:                 手机号;
     * @param token:               用于获取agentToken;
     * @param bindTel: 经纪人绑定手机号;
     * @param showName:            展示名称;
     * @param isTelExplicit:       是否是隐私号。
     * @param tiPhoneManagerCallBacks 回调
     */
    public void loginTiPhone(String strPlatformUrl, String enterpriseId, String crmId,
                             String crmIdPassword,String cno,String token, String bindTel, String showName,
                             boolean isTelExplicit,
                             TiPhoneManagerCallBacks tiPhoneManagerCallBacks) {
        this.strPlatformUrl = strPlatformUrl;
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.tiPhoneManagerCallBacks = tiPhoneManagerCallBacks;
        this.cno = cno;
        this.token = token;

        // crmId takes priority: when both crmId and cno/token are supplied, the crmId route runs
        // and cno and token are only kept for storage.
        if(TStringUtils.isNotEmpty(crmId)){
            authenticate();
        }else if(TStringUtils.isNotEmpty(cno) && TStringUtils.isNotEmpty(token)){
            // The token route first exchanges token for an agentToken, then authenticates with cno
            // and that agentToken.
            getAgentToken(cno, token);
        }else {
            // The callbacks were stored above, so this parameter error still reaches the caller's
            // onNext.
            sendLoginOnNext(new LoginResultBean(ResultCode.PARAMS_VERIFICATION_ERROR.getCode(),
                    "crmId or cno is empty"));
        }
    }

    /**
     * 确认验证码
     *
     * @param verificationCode 验证码
     */
    public void confirmVerificationCode(String verificationCode) {
        // A null code is dropped silently and no callback fires; any other value is sent as is.
        if (verificationCode != null) {
            startConfirmVerificationCode(verificationCode);
        }
    }

    /**
     * 退出登录
     *
     * @param tiPhoneManagerCallBacks 退出登录回调
     */
    public void loginOutTiPhone(
            TiPhoneManagerCallBacks tiPhoneManagerCallBacks) {
        // Needs only a stored record, whatever its status. Its failure goes to the new callbacks.
        if (!initParamsFormSp()) {
            if (tiPhoneManagerCallBacks != null) {
                this.tiPhoneManagerCallBacks = tiPhoneManagerCallBacks;
            }
            sendLoginOnError(mContext.getResources()
                    .getString(R.string.init_params_error));
            return;
        }

        // A null argument keeps the callbacks from the last login. An init_params_error is posted
        // to those callbacks, and the logout below still runs.
        if (tiPhoneManagerCallBacks != null) {
            this.tiPhoneManagerCallBacks = tiPhoneManagerCallBacks;
        } else {
            sendLoginOnError(
                    mContext.getResources().getString(R.string.init_params_error));
        }

        // The token route runs only when crmId is empty and both cno and token are present; every
        // other case signs out with crmId and password.
        if(TStringUtils.isEmpty(crmId) && TStringUtils.isNotEmpty(cno) && TStringUtils.isNotEmpty(token)){
            getAgentTokenByAgentToken(cno, token);
        }else {
            loginOutAgent();
        }
    }

    /**
     * 拨打电话
     *
     * @param phoneNum:         被叫电话;
     * @param telA:             A号码;
     * @param requestUniqueId:  请求唯一id;
     * @param userField:        自定义参数
     */
    public synchronized void call(String phoneNum, String telA, String requestUniqueId,
                                  Map<String, String> userField) {
        // getLoginStatusFromSp also reloads cnoNum, isTelExplicit and the call credentials from
        // the record, so the branch below sees stored values. The error goes straight to
        // onEventListener, so setOnEventListener must have been called first.
        if (!getLoginStatusFromSp()) {
            instance.onEventListener
                    .onError(mContext.getResources()
                            .getString(R.string.init_login_params_error));
            return;
        }
        // With the privacy flag set, the call waits for an asynchronous A/X number lookup and is
        // placed from its callback; otherwise it is placed at once with the stored cnoNum.
        if (isTelExplicit) {
            // 是否开启AXB改号
            getXPhoneNumber(phoneNum, requestUniqueId, userField);
        } else {
            // phoneNum goes into the private method's parameter named userId; this four-string
            // overload is the non-AXB one.
            call(cnoNum, telA, phoneNum, requestUniqueId, userField);
        }

    }

    /**
     * 预外呼
     *
     * @param phoneNum 被叫电话
     * @param telA A的电话
     * @param callback 结果回调
     */
    public synchronized void previewOutcall(String phoneNum, String telA, TOperationCallback callback) {
        // Unlike call(), failures here go to the callback given, under LOGIN_ERROR, and the
        // listener is not needed.
        if (!getLoginStatusFromSp()) {
            callback.onErrorHandler(ResultCode.LOGIN_ERROR.getCode(),
                    mContext.getResources()
                            .getString(R.string.init_login_params_error));
            return;
        }

        // Same route choice as login: crmId first, then cno plus token, which needs a fresh
        // agentToken before the request.
        if(TStringUtils.isNotEmpty(crmId)){
            startPreviewOutCall(telA, phoneNum, callback);
        }else if(TStringUtils.isNotEmpty(cno) && TStringUtils.isNotEmpty(token)){
            getPreviewOutCallToken(cno, token, phoneNum, callback);
        }else {
            sendLoginOnNext(new LoginResultBean(ResultCode.PARAMS_VERIFICATION_ERROR.getCode(),
                    "crmId or cno is empty"));
        }
    }

    /**
     * 修改密码
     *
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     * @param callback 结果回调
     */
    public synchronized void changePwd(String oldPwd, String newPwd, TOperationCallback callback) {
        // The login check also reloads crmId, crmIdPassword and cnoNum, which startChangePwd
        // checks and sends.
        if (!getLoginStatusFromSp()) {
            callback.onErrorHandler(ResultCode.LOGIN_ERROR.getCode(),
                    mContext.getResources()
                            .getString(R.string.init_login_params_error));
            return;
        }
        startChangePwd(oldPwd, newPwd, callback);
    }


    /**
     * 添加监听回调
     *
     * @param onEventListener
     */
    public void setOnEventListener(OnEventListener onEventListener) {
        // The same listener is registered with TiPhoneEventHandler, which receives the messages
        // from postStreamingEvent, and is kept here for createHandle's callbacks and for call
        // errors.
        MainThreadUtil.getInstance().startMainHandler();
        TiPhoneEventHandler.getInst().setEventListener(onEventListener);
        this.onEventListener = onEventListener;
    }

    /**
     * 设置是否是隐私号
     *
     * @param telExplicit
     * @return 是否保存成功
     */
    public boolean setTelExplicit(boolean telExplicit) {
        // The in-memory flag changes even when saving fails (false, for example with no stored
        // record). The next call() reloads from the record, so an unsaved change is lost then.
        isTelExplicit = telExplicit;
        return updateParamsToSp(LOGIN_UPDATE);
    }

    /**
     * 设置 扬声器模式
     * @param isOpen
     */
    public void setEnableSpeakerphone(final boolean isOpen) {
        // Does nothing when no call is active; the setting is not remembered for the next call.
        if (phoneMessageHandle != null) {
            phoneMessageHandle.setEnableSpeakerphone(isOpen);
        }
    }

    /**
     * 设置麦克风状态
     * @param mute true 静音
     */
    public void setMicrophoneMute(final boolean mute) {
        if (phoneMessageHandle != null) {
            phoneMessageHandle.setMicrophoneMute(mute);
        }
    }

    /**
     * 判断是否是扬声器模式
     * @return
     */
    public boolean isSpeakerphoneEnabled() {
        // Outside a call this reports false whatever the device audio state is.
        if (phoneMessageHandle != null) {
            return phoneMessageHandle.isSpeakerphoneEnabled();
        } else {
            return false;
        }
    }

    /**
     * 挂断电话
     */
    public synchronized void hangup() {
        // The service is stopped even when no call handle exists, so hangup also clears a service
        // left from a call that never got a handle.
        stopService();
        if (phoneMessageHandle != null) {
            // 异步线程挂断
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                // Captures the current handle in the Runnable, so setting phoneMessageHandle to
                // null just after does not affect the hangup running on the background thread.
                private PhoneMessageHandle handle = phoneMessageHandle;

                @Override
                public void run() {
                    handle.hangup();
                }
            });
            // Cleared at once rather than after the background hangup, so checkRepeatCall lets a
            // new call start right away. Each hangup makes its own single-thread executor.
            phoneMessageHandle = null;
            isAcceptedSession = false;
        }
    }

    /**
     * 发送DTMF信息
     *
     * @param tones
     * @param duration
     * @param interToneGap
     */
    public void sendDTMF(final String tones, final int duration,
                         final int interToneGap) {
        if (phoneMessageHandle != null) {
            // Runs on the UI thread; between posting and running, phoneMessageHandle can change,
            // which is why the field is tested again inside.
            MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // A hangup may have come before this runs.
                    if (phoneMessageHandle != null) {
                        phoneMessageHandle.insertDtmf(tones, duration,
                                interToneGap);
                    }
                }
            });
        }
    }
    /**
     * 发送DTMF信令
     *
     * @param tones
     */
    public void sendDTMFSignaling(final String tones) {
        if (phoneMessageHandle != null) {
            // Same posting pattern as sendDTMF, with the handle tested again on the UI thread.
            MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (phoneMessageHandle != null) {
                        phoneMessageHandle.sendDTMFSignaling(tones);
                    }
                }
            });
        }
    }


    /**
     * 设置是否打印日志
     *
     * @param logEnable 是否打印日志
     */
    public void setDebug(boolean logEnable) {
        new LogUtils.Builder().setLogSwitch(logEnable);
    }

    /**
     * Only reaches a call in progress; with no handle the id is discarded and not applied to the
     * next call.
     */
    public void setSessionId(String sessionId){
        if (phoneMessageHandle != null) {
            phoneMessageHandle.setCurSessionId(sessionId);
        }
    }

    private boolean getSessionStatus(){
        return isAcceptedSession;
    }
    /**
     * 设置证书
     * @param lisenceName 证书文件名
     * @param userKey 用户key
     */
    public synchronized void setSDKLisence(Context context, String lisenceName, String userKey){
        // Each invalid input fails with a RuntimeException instead of a return code, so a bad
        // license stops the caller at once.
        if(context == null) throw new RuntimeException("TiPhone设置证书需要Context");
        this.licenseName = lisenceName;
        this.licenseUserKey = userKey;
        if(licenseName.isEmpty() || licenseUserKey.isEmpty()) throw new RuntimeException("TiPhone设置证书需要lisenceName和UserKey");
        String json = readFileUtils.getJson(licenseName, context);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString with a null fallback returns null for an absent key, which makes each of
            // the three required fields fail the same way.
            String appId = jsonObject.optString("appId", null);
            if(appId == null) throw new RuntimeException("TiPhone证书格式不正确");
            String encryptedLicense = jsonObject.optString("encryptedLicense", null);
            if(encryptedLicense == null) throw new RuntimeException("TiPhone证书格式不正确");
            String sign = jsonObject.optString("signature", null);
            if(sign == null) throw new RuntimeException("TiPhone证书格式不正确");
            // The three parsed fields and the user key are passed to the native checkLisence; a
            // JSON parse failure above becomes the same format error.
            checkLisence(appId, encryptedLicense, sign, licenseUserKey);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("TiPhone证书格式不正确");
        }
    }


    /**
     * 初始化
     *
     * @param context 上下文
     */
    private void initSDK(Context context) {
        mContext = context;
        // Only logs the current gateway address field, which is still empty before any login.
        initUri(1);
        DeviceUtil.init(mContext);
    }

    /**
     * On collection it runs the superclass finalize and then native_finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        native_finalize();
    }

    /**
     * Takes a WeakReference so that holding it does not keep the instance alive; once the instance
     * is collected, the event is dropped.
     */
    private static void postEventFromNative(Object weakThiz, int what, long value) {
        TiPhone thiz = (TiPhone) ((WeakReference) weakThiz).get();
        if (thiz == null)
            return;

        thiz.postStreamingEvent(what, value);
    }

    private void postStreamingEvent(int what, long value) {

        Handler mHandler = TiPhoneEventHandler.getInst();
        // obtainMessage sets obj to this instance, so TiPhoneEventHandler receives the source
        // along with the code.
        Message m = mHandler.obtainMessage(what, this);
        // The 64-bit value is split across two int fields: arg1 holds the upper 32 bits and arg2
        // the lower 32. For value 0x0000000500000007, arg1 is 5 and arg2 is 7.
        m.arg1 = (int) (value >> 32);
        m.arg2 = (int) value;
        mHandler.sendMessage(m);
    }



    /**
     * Builds the call handle from the credentials loaded at login or by the last reload. Call
     * events and errors flow back through the anonymous TiPhoneCallBacks, which forward them to
     * onEventListener and keep the session flags in step.
     */
    private void createHandle() {
        phoneMessageHandle = new PhoneMessageHandle(new TiPhoneCallBacks() {
            @Override
            public void onEventMessage(String action) {
                if (instance.onEventListener == null) {
                    return;
                }
                // Events without a value are forwarded with an empty string, so listeners always
                // get a non-null second argument.
                instance.onEventListener.onEventChange(action, "");
            }

            @Override
            public void onParamsMessage(String action, String value) {
                if (instance.onEventListener == null) {
                    return;
                }
                instance.onEventListener.onEventChange(action, value);
                // Media statistics go to the listener and are also passed back into the handle
                // through sendMediaInfoMessage.
                if(action.equals("mediaStatInfo")){
                    LogUtils.i("onParamsMessage: ");
                    phoneMessageHandle.sendMediaInfoMessage(value);
                }

                if(action.equals("accepted")){
                    isAcceptedSession = true;
                }

                // For createdSession, value is the new session id.
                if(action.equals("createdSession")){
                    phoneMessageHandle.setCurSessionId(value);
                }
            }

            @Override
            public void onError(String error) {
                if (instance.onEventListener == null) {
                    return;
                }
                // A call error or destroy event tears the call down with hangup before the
                // listener hears of it, so the listener already sees no active handle.
                hangup();
                instance.onEventListener.onError(error);
            }

            @Override
            public void onDestroy() {
                if (instance.onEventListener == null) {
                    return;
                }
                hangup();
                instance.onEventListener.onDestroy();
            }
        }, mContext, wssJanusUrl, userId, extenPassword, showName, apiSecret,
                strPlatformUrl, crmIdPassword, audioParamsBean);
    }

    /**
     * 检查是否重复拨打
     *
     * @return
     */
    private boolean checkRepeatCall() {
        // A non-null handle means a call has not been hung up; the attempt is refused and reported
        // as a "repeatCall" event with a text value, not as an error.
        if (phoneMessageHandle != null) {
            if (instance.onEventListener != null) {
                instance.onEventListener.onEventChange("repeatCall",
                        "拨打未结束，不能再次拨打");
            }
            return true;
        }
        return false;
    }

    /**
     * 拨打时启动service保护连接
     */
    private synchronized void startService() {
        // The service runs for the length of a call; the Intent is kept so that stopService can
        // stop the same one.
        serviceIntent = new Intent(mContext, JanusNotificationService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startService(serviceIntent);
    }

    private synchronized void stopService() {
        // Safe to call repeatedly: without a stored Intent it does nothing.
        if (serviceIntent != null) {
            mContext.stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    /**
     * 打印当前网关地址
     *
     * @param type
     */
    private void initUri(int type) {
        Log.d(TAG, "initUri: " + wssJanusUrl);
    }

    /**
     * 拨打电话
     */
    private synchronized void call(String cnoNums, String telA,
                                   String userId, String requestUniqueId,
                                   Map<String, String> userField) {
        // The order matters: the repeat check comes first so a refused call starts no service,
        // then the service starts, and then the handle is created before the call is placed.
        if (checkRepeatCall()) {
            return;
        }
        startService();
        if (phoneMessageHandle == null) {
            createHandle();
        }
        // Checked again after createHandle; if creation left the field null, the call is skipped,
        // though the service stays running until the next hangup.
        if (phoneMessageHandle != null) {
            phoneMessageHandle.call(cnoNums, telA,
                    userId, requestUniqueId, userField);
        }
    }

    /**
     * 拨打电话（AXB）
     */
    private synchronized void call(String telB, String telA,
                                   String telX, String userId, String requestUniqueId,
                                   Map<String, String> userField) {
        // Same sequence as the four-string call, but passes the A and X numbers from the AXB
        // lookup.
        if (checkRepeatCall()) {
            return;
        }
        startService();
        if (phoneMessageHandle == null) {
            createHandle();
        }
        if (phoneMessageHandle != null) {
            phoneMessageHandle.call(telB, telA, telX, userId, requestUniqueId, userField);
        }
    }

    /**
     * 登录验证
     */
    private void authenticate() {
        // Checks the network, then the three required crmId credentials, before sending the
        // request; either failure is reported through onNext with its own code.
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }

        if (TStringUtils.isEmpty(enterpriseId) || TStringUtils.isEmpty(crmId) || TStringUtils.isEmpty(crmIdPassword)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(),
                    "参数异常"));
            return;
        }

        WatchHttpApi.authenticate(strPlatformUrl, enterpriseId, crmId,
                crmIdPassword, bindTel,
                new AsyncHttpClient.JSONObjectCallback() {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            // A transport exception wins over any body; the body is only logged,
                            // and the exception text becomes the message.
                            if (e != null) {
                                LogUtils.i("authenticate Exception error: " + e.toString());
                                if (result != null) {
                                    LogUtils.i("authenticate result error: " + result.toString());
                                }
                                sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(),
                                        e.toString()));
                                return;
                            }

                            if (result == null) {
                                LogUtils.i("authenticate result null error");
                                sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(),
                                        "authenticate 请求结果为null"));
                                return;
                            }

                            LogUtils.i("onCompleted: " + result.optString("result"));
                            // A "result" of "0" means success; any other value reports the
                            // server's "description". A missing key throws JSONException, which
                            // the catch below reports as AUTHENTICATE_ERROR.
                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                // An account with no extension stops here, before any field is
                                // overwritten, so the previous login state stays in memory.
                                if (data.getString("exten").isEmpty()) {
                                    sendLoginOnNext(new LoginResultBean(
                                            ResultCode.AUTHENTICATE_NO_EXTENSION_ERROR.getCode(),
                                            ResultCode.AUTHENTICATE_NO_EXTENSION_ERROR.getMsg()));
                                    return;
                                }
                                extendNum = data.getString("exten");
                                cnoNum = data.getString("cno");
                                // userId is plain string concatenation: enterpriseId "100" with
                                // exten "2001" gives "1002001".
                                userId = enterpriseId + extendNum;
                                extenPassword = data.getString("extenPassword");
                                apiSecret = data.getString("secretKey");
                                wssJanusUrl = getWssUrl(data);
                                // Without audioParams the bean is reset to null, so settings from
                                // an earlier login are not carried into this one.
                                if (data.has("audioParams")) {
                                    saveAudioParams(data.getJSONObject("audioParams"));
                                } else {
                                    audioParamsBean = null;
                                }
                                // "1" means a phone check is required. The record is saved with
                                // LOGIN_CHECK before the code is requested, so that
                                // confirmVerificationCode can reload these fields later; any other
                                // value signs in directly.
                                if (data.getString("isTelVerify").equals("1")) {
                                    //获取验证码
                                    updateParamsToSp(LOGIN_CHECK);
                                    startVerification();
                                } else {
                                    //签入
                                    startLoginAgent(result);
                                }
                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_ERROR.getCode(), result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(), e1.toString()));
                        }
                    }
                });
    }


    /**
     * First step of the token route; it ends by calling authenticateByCnoAndAgentToken with the
     * agentToken from the response's data.token.
     */
    private void getAgentToken(String cno, String token) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }
        WatchHttpApi.getAgentToken(strPlatformUrl, enterpriseId, cno, token,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        // When e is null but result is null, String.valueOf gives the text "null"
                        // as the message.
                        if (e != null || result == null) {
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(),
                                    String.valueOf(e)));
                            return;
                        }
                        LogUtils.i("---:\n" + result.optString("result"));
                        try {
                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                String agentToken = data.getString("token");
                                authenticateByCnoAndAgentToken(cno, agentToken);
                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_ERROR.getCode(),
                                        result.getString("description")));
                            }
                        } catch (JSONException ejson) {
                            ejson.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(), ejson.toString()));
                        }
                    }
                });
    }

    /**
     * Same token exchange as getAgentToken, but the agentToken goes to the logout request instead
     * of authentication.
     */
    private void getAgentTokenByAgentToken(String cno, String token) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }
        WatchHttpApi.getAgentToken(strPlatformUrl, enterpriseId, cno, token,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        if (e != null || result == null) {
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(),
                                    String.valueOf(e)));
                            return;
                        }
                        LogUtils.i("---:\n" + result.optString("result"));
                        try {
                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                String agentToken = data.getString("token");
                                loginOutAgentByAgentToken(agentToken);
                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_ERROR.getCode(),
                                        result.getString("description")));
                            }
                        } catch (JSONException ejson) {
                            ejson.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(), ejson.toString()));
                        }
                    }
                });
    }

    /**
     * Mirrors authenticate, with cno and agentToken replacing crmId and password. Its success
     * branches keep using agentToken for the code request or the sign-in.
     */
    private void authenticateByCnoAndAgentToken(String cno, String agentToken) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }
        WatchHttpApi.authenticateByCnoAndAgentToken(strPlatformUrl, enterpriseId, cno, agentToken, bindTel,
                new AsyncHttpClient.JSONObjectCallback() {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(),
                                        String.valueOf(e)));
                                return;
                            }

                            LogUtils.i("onCompleted: " + result.optString("result"));
                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                if (data.getString("exten").isEmpty()) {
                                    sendLoginOnNext(new LoginResultBean(
                                            ResultCode.AUTHENTICATE_NO_EXTENSION_ERROR.getCode(),
                                            ResultCode.AUTHENTICATE_NO_EXTENSION_ERROR.getMsg()));
                                    return;
                                }
                                extendNum = data.getString("exten");
                                cnoNum = data.getString("cno");
                                userId = enterpriseId + extendNum;
                                extenPassword = data.getString("extenPassword");
                                apiSecret = data.getString("secretKey");
                                wssJanusUrl = getWssUrl(data);
                                if (data.has("audioParams")) {
                                    saveAudioParams(data.getJSONObject("audioParams"));
                                } else {
                                    audioParamsBean = null;
                                }
                                // The code request and the sign-in both take the agentToken just
                                // obtained rather than the crmId credentials.
                                if (data.getString("isTelVerify").equals("1")) {
                                    //获取验证码
                                    updateParamsToSp(LOGIN_CHECK);
                                    startVerificationByAgentToken(agentToken);
                                } else {
                                    //签入
                                    startLoginAgentByAgentToken(agentToken, result);
                                }
                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_ERROR.getCode(), result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_ERROR.getCode(), e1.toString()));
                        }
                    }
                });
    }

    /**
     * 解析音频降噪参数
     *
     * @param audioParams
     */
    private void saveAudioParams(JSONObject audioParams) {
        // All four keys are required. If any is missing, JSONException skips the assignment below
        // and audioParamsBean keeps the value it had before.
        try {
            LogUtils.i("saveAudioParams: " + audioParams.toString());
            String echoCancellation = audioParams.getString("googEchoCancellation");
            String autoGainControl = audioParams.getString("googAutoGainControl");
            String highpassFilter = audioParams.getString("googHighpassFilter");
            String noiseSuppression = audioParams.getString("googNoiseSuppression");
            // The bean is built only after all four reads succeed, so a partly filled bean is
            // never stored.
            audioParamsBean = new TiPhoneLoginInfoBean.AudioParamsBean();
            audioParamsBean.setGoogAutoGainControl(autoGainControl);
            audioParamsBean.setGoogEchoCancellation(echoCancellation);
            audioParamsBean.setGoogHighpassFilter(highpassFilter);
            audioParamsBean.setGoogNoiseSuppression(noiseSuppression);
        } catch (JSONException e) {
            LogUtils.e("saveAudioParams: " + e.toString());
        }
    }

    /**
     * SUNO 地址
     *
     * @param result
     * @return
     */
    private String getWssUrl(JSONObject result) {
        String wssJanusUrl = null;
        try {
            // Returns null when webrtcSips is absent, empty or malformed; the caller stores that
            // null as the gateway address.
            if (result.has("webrtcSips")) {
                JSONArray webrtcSips = result.getJSONArray("webrtcSips");
                if (webrtcSips.length() > 0) {
                    // Picks one entry at random: floor(random × length) falls in 0..length-1. For
                    // three entries, random 0.7 gives floor(2.1) = 2, the last entry.
                    JSONObject webrtcSip = webrtcSips.getJSONObject((int) Math.floor(Math.random() * webrtcSips.length()));
                    wssJanusUrl = webrtcSip.getString("url");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wssJanusUrl;
    }

    /**
     * 获取验证码
     */
    private void startVerification() {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }

        // Only the request goes out here; the code itself is entered later through
        // confirmVerificationCode.
        WatchHttpApi.verification(strPlatformUrl, enterpriseId, crmId, crmIdPassword, cnoNum, bindTel,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(),
                                        String.valueOf(e)));
                                return;
                            }

                            // Success means a code was sent, and it is reported with
                            // AUTHENTICATE_NEED_VOICE_VERIFICATION, so an onNext with that code is
                            // not a completed login.
                            if (result.getString("result").equals("0")) {
                                // 成功
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_NEED_VOICE_VERIFICATION.getCode(),
                                        ResultCode.AUTHENTICATE_NEED_VOICE_VERIFICATION.getMsg()));

                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(),
                                        result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(), e1.toString()));
                        }
                    }
                });

    }

    /**
     * Token-route version of startVerification, sending agentToken and cno in place of crmId.
     */
    private void startVerificationByAgentToken(String agentToken) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }

        WatchHttpApi.verificationByAgentToken(strPlatformUrl, enterpriseId, agentToken,
                crmIdPassword, cno, bindTel,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(),
                                        String.valueOf(e)));
                                return;
                            }

                            if (result.getString("result").equals("0")) {
                                // 成功
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_NEED_VOICE_VERIFICATION.getCode(),
                                        ResultCode.AUTHENTICATE_NEED_VOICE_VERIFICATION.getMsg()));

                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(),
                                        result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(), e1.toString()));
                        }
                    }
                });

    }

    /**
     * 签入
     *
     * @param data
     */
    private void startLoginAgent(JSONObject data) {
        // The data parameter is not read; the sign-in request is built from the fields that
        // authenticate or the reload filled.
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }

        WatchHttpApi.loginAgent(strPlatformUrl, enterpriseId, crmId,
                crmIdPassword, cnoNum,bindTel,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                sendLoginOnNext(new LoginResultBean(ResultCode.LOGIN_ERROR.getCode(), String.valueOf(e)));
                                return;
                            }

                            // Only a "0" result leads to loginSuccess, which saves the record and
                            // reports SUCCESS.
                            if (result.getString("result").equals("0")) {
                                // 登陆成功，存储到sp
                                loginSuccess(result);
                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.LOGIN_ERROR.getCode(), result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.LOGIN_ERROR.getCode(), e1.toString()));
                        }
                    }
                });
    }

    /**
     * Token-route sign-in; a successful response goes through the same loginSuccess as the crmId
     * route.
     */
    private void startLoginAgentByAgentToken(String agentToken, JSONObject data) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }

        WatchHttpApi.loginByCnoAndAgentToken(strPlatformUrl, enterpriseId, cno,
                agentToken, bindTel, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                try {
                    if (e != null || result == null) {
                        sendLoginOnNext(new LoginResultBean(ResultCode.LOGIN_ERROR.getCode(),
                                String.valueOf(e)));
                        return;
                    }
                    if (result.getString("result").equals("0")) {
                        // 登陆成功，存储到sp
                        loginSuccess(result);
                    } else {
                        sendLoginOnNext(new LoginResultBean(
                                ResultCode.LOGIN_ERROR.getCode(),
                                result.getString("description")));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    sendLoginOnNext(new LoginResultBean(ResultCode.LOGIN_ERROR.getCode(), e1.toString()));
                }
            }
        });
    }

    /**
     * 登录成功
     */
    private void loginSuccess(JSONObject data) {
        // The order matters: fields are overwritten from the response first, so the record saved
        // with LOGIN_OK holds the final values, and the success report comes after saving, with
        // cnoNum as its extra value.
        parseLoginParams(data);
        updateParamsToSp(LOGIN_OK);
        sendLoginOnNext(
                new LoginResultBean(ResultCode.SUCCESS.getCode(), "登录成功", cnoNum));
    }

    /**
     * 解析登陆参数
     *
     * @param data
     */
    private void parseLoginParams(JSONObject data) {
        // Any exception, including a missing key or an empty webrtcSips array, is only logged.
        // Assignments made before the failure stay, and the rest keep their values from
        // authenticate.
        try {
            if (data.has("data")) {
                JSONObject dataObj = data.getJSONObject("data");
                apiSecret = dataObj.getString("secretKey");
                cnoNum = dataObj.getString("cno");
                extendNum = dataObj.getString("exten");
                // enterpriseId is replaced by the server's value, which later reloads and the
                // userId concatenation then use.
                enterpriseId = dataObj.getString("enterpriseId");
                extenPassword = dataObj.getString("extenPassword");
                apiSecret = dataObj.getString("secretKey");
                JSONArray webrtcSips = dataObj.getJSONArray("webrtcSips");
                // Same random pick as getWssUrl, but here an empty array makes getJSONObject
                // throw, and the catch keeps the earlier gateway address.
                JSONObject webrtcSip = webrtcSips.getJSONObject((int) Math.floor(Math.random() * webrtcSips.length()));
                wssJanusUrl = webrtcSip.getString("url");
            }
        } catch (Exception e) {
            LogUtils.e("parseLoginParams: " + e.toString());
        }

    }

    /**
     * 签出
     */
    private void loginOutAgent() {
        // Signs out with the crmId credentials loaded from the record; the three trailing ints are
        // passed through as they stand.
        WatchHttpApi.logoutAgent(strPlatformUrl, enterpriseId, crmId,
                crmIdPassword, cnoNum, 1, 1, 1,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.LOGIN_EXIT_ERROR.getCode(), String.valueOf(e)));
                                return;
                            }

                            LogUtils.i("onCompleted: " + result.toString());
                            if (result.getString("result").equals("0")) {
                                logoutSuccess();
                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.LOGIN_EXIT_ERROR.getCode(), result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.LOGIN_EXIT_ERROR.getCode(), e1.toString()));
                        }
                    }
                });
    }

    /**
     * Token-route sign-out with the agentToken from getAgentTokenByAgentToken and the stored cno.
     */
    private void loginOutAgentByAgentToken(String agentToken) {

        WatchHttpApi.logoutAgentByAgentToken(strPlatformUrl, enterpriseId, agentToken, cno, 1, 1, 1,
                new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                try {
                    if (e != null || result == null) {
                        sendLoginOnNext(new LoginResultBean(
                                ResultCode.LOGIN_EXIT_ERROR.getCode(), String.valueOf(e)));
                        return;
                    }

                    LogUtils.i("onCompleted: " + result.toString());
                    if (result.getString("result").equals("0")) {
                        logoutSuccess();
                    } else {
                        sendLoginOnNext(new LoginResultBean(
                                ResultCode.LOGIN_EXIT_ERROR.getCode(), result.getString("description")));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    sendLoginOnNext(new LoginResultBean(ResultCode.LOGIN_EXIT_ERROR.getCode(), e1.toString()));
                }
            }
        });
    }

    /**
     * 签出成功
     */
    private void logoutSuccess() {
        // The record is kept with status LOGIN_EXIT instead of being removed, so later call
        // attempts fail the login check, while a later logout or reload still finds the fields.
        updateParamsToSp(LOGIN_EXIT);
        sendLoginOnNext(new LoginResultBean(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMsg()));
    }

    /**
     * 验证电话
     *
     * @param verificationCode
     */
    private void startConfirmVerificationCode(final String verificationCode) {
        // Reloads the fields saved with LOGIN_CHECK during authentication; without a record there
        // is nothing to confirm and PARAMS_VERIFICATION_ERROR is reported.
        if (!initParamsFormSp()) {
            sendLoginOnNext(new LoginResultBean(
                    ResultCode.PARAMS_VERIFICATION_ERROR.getCode(),
                    ResultCode.PARAMS_VERIFICATION_ERROR.getMsg()));
            return;
        }

        WatchHttpApi.confirmed(strPlatformUrl, enterpriseId, crmId,
                crmIdPassword, cnoNum, bindTel, verificationCode,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(),
                                        String.valueOf(e)));
                                return;
                            }

                            // After a confirmed code, sign-in follows the crmId route with the
                            // reloaded credentials.
                            if (result.getString("result").equals("0")) {
                                // 验证成功
                                // 开始登录
                                startLoginAgent(result);

                            } else {
                                sendLoginOnNext(new LoginResultBean(
                                        ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(),
                                        result.getString("description")));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(), e1.toString()));
                        }
                    }
                });

    }

    /**
     * 获取AXB
     *
     * @param phoneNumber
     * @param uniqueId
     * @param userField
     */
    private void getXPhoneNumber(String phoneNumber, String uniqueId, Map<String, String> userField) {
        // Chooses the lookup route the same way login does. With neither crmId nor cno plus token,
        // no request is made and no event is sent.
        if(TStringUtils.isNotEmpty(crmId)){
            getXPhoneNumberByCrmId(phoneNumber, uniqueId, userField);
        }else if(TStringUtils.isNotEmpty(cno) && TStringUtils.isNotEmpty(token)){
            WatchHttpApi.getAgentToken(strPlatformUrl, enterpriseId, cno, token,
                    new AsyncHttpClient.JSONObjectCallback() {
                        @Override
                        public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                            try {
                                if (e != null || result == null) {
                                    // AXB failures are reported as "callGetAXBError" events on
                                    // onEventListener, not through the login callbacks.
                                    instance.onEventListener.onEventChange(
                                            "callGetAXBError", String.valueOf(e));
                                    return;
                                }
                                if (result.getString("result").equals("0")) {
                                    JSONObject data = result.getJSONObject("data");
                                    String agentToken = data.getString("token");
                                    // Once the agentToken arrives, the lookup and the call
                                    // continue in getXPhoneNumberByAgentToken.
                                    getXPhoneNumberByAgentToken(phoneNumber, uniqueId, userField, agentToken);
                                } else {
                                    instance.onEventListener.onEventChange(
                                            "callGetAXBError", result.getString("description"));
                                }
                            } catch (JSONException ejson) {
                                instance.onEventListener.onEventChange(
                                        "callGetAXBError", mContext
                                                .getResources()
                                                .getString(R.string.call_get_axb_error));
                                ejson.printStackTrace();
                            }
                        }
                    });
        }
    }

    private void getXPhoneNumberByCrmId(String phoneNumber, String uniqueId, Map<String, String> userField) {
        WatchHttpApi.getXPhoneNumber(strPlatformUrl, phoneNumber,
                enterpriseId, crmId, crmIdPassword,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                instance.onEventListener.onEventChange(
                                        "callGetAXBError", String.valueOf(e));
                                return;
                            }

                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                // telA and telX are optional in the response and default to empty
                                // strings, which are passed to the call as they are.
                                String telA = "";
                                String telX = "";
                                if (data.has("telA")) {
                                    telA = data.getString("telA");
                                }
                                if (data.has("telX")) {
                                    telX = data.getString("telX");
                                }
                                // Final copies are needed so the anonymous Runnable can capture
                                // them.
                                String finalTelA = telA;
                                String finalTelX = telX;
                                // The call is placed on the UI thread through the synchronized
                                // six-argument call, with cnoNum as telB and the dialed number in
                                // the userId slot.
                                MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        call(cnoNum, finalTelA, finalTelX, phoneNumber, uniqueId, userField);
                                    }
                                });
                            } else {
                                instance.onEventListener.onEventChange(
                                        "callGetAXBError", result.getString("description"));
                            }
                        } catch (JSONException e1) {
                            instance.onEventListener.onEventChange(
                                    "callGetAXBError", mContext
                                            .getResources()
                                            .getString(R.string.call_get_axb_error));
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Same flow as getXPhoneNumberByCrmId, but the lookup sends cno and agentToken instead of
     * crmId and password.
     */
    private void getXPhoneNumberByAgentToken(String phoneNumber, String uniqueId, Map<String, String> userField, String agentToken) {
        WatchHttpApi.getXPhoneNumberByAgentToken(strPlatformUrl, phoneNumber,
                enterpriseId, cno, agentToken,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                instance.onEventListener.onEventChange(
                                        "callGetAXBError", String.valueOf(e));
                                return;
                            }

                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                String telA = "";
                                String telX = "";
                                if (data.has("telA")) {
                                    telA = data.getString("telA");
                                }
                                if (data.has("telX")) {
                                    telX = data.getString("telX");
                                }
                                String finalTelA = telA;
                                String finalTelX = telX;
                                MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        call(cnoNum, finalTelA, finalTelX, phoneNumber, uniqueId, userField);
                                    }
                                });
                            } else {
                                instance.onEventListener.onEventChange(
                                        "callGetAXBError", result.getString("description"));
                            }
                        } catch (JSONException e1) {
                            instance.onEventListener.onEventChange(
                                    "callGetAXBError", mContext
                                            .getResources()
                                            .getString(R.string.call_get_axb_error));
                            e1.printStackTrace();
                        }
                    }
                });
    }
    /**
     * 修改密码
     *
     * @param oldPwd
     * @param newPwd
     * @param callback
     */
    private void startChangePwd(String oldPwd, String newPwd, TOperationCallback callback) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            callback.onErrorHandler(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg());
            return;
        }

        // Only crmId accounts can change a password: an empty crmId, as on the token route, gets
        // PARAMS_VERIFICATION_ERROR.
        if (TStringUtils.isEmpty(enterpriseId) || TStringUtils.isEmpty(crmId) || TStringUtils.isEmpty(crmIdPassword)) {
            callback.onErrorHandler(ResultCode.PARAMS_VERIFICATION_ERROR.getCode(), ResultCode.PARAMS_VERIFICATION_ERROR.getMsg());
            return;
        }

        WatchHttpApi.changePwd(strPlatformUrl, enterpriseId, crmId,
                newPwd, cnoNum, oldPwd,
                new AsyncHttpClient.JSONObjectCallback() {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        try {
                            if (e != null || result == null) {
                                callback.onErrorHandler(ResultCode.UPDATE_PASSWORD_ERROR.getCode(), String.valueOf(e));
                                return;
                            }

                            if (result.getString("result").equals("0")) {
                                // On success the new password replaces the one in memory and is
                                // written into the record through LOGIN_UPDATE, so later reloads
                                // and sign-ins use it. The callback fires after the save.
                                crmIdPassword = newPwd;
                                updateParamsToSp(LOGIN_UPDATE);
                                callback.onSuccessHandler();
                            } else {
                                callback.onErrorHandler(ResultCode.UPDATE_PASSWORD_ERROR.getCode(), result.getString("description"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            callback.onErrorHandler(ResultCode.UPDATE_PASSWORD_ERROR.getCode(), e1.toString());
                        }
                    }
                });

    }

    /**
     * 预外呼
     *
     * @param telA
     * @param phoneNumber
     * @param callback
     */
    private void startPreviewOutCall(String telA, String phoneNumber, TOperationCallback callback) {
        // Uses the crmId credentials and the stored cnoNum; any failure is reported under
        // UPDATE_PREVIEW_OUT_CALL_ERROR.
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            callback.onErrorHandler(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg());
            return ;
        }

        WatchHttpApi.previewOutCall(strPlatformUrl, enterpriseId, crmId,
                crmIdPassword, cnoNum, telA,
                phoneNumber, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                try {
                    if (e != null || result == null) {
                        callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), String.valueOf(e));
                        return;
                    }

                    if (result.getString("result").equals("0")) {
                        callback.onSuccessHandler();
                    } else {
                        callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), result.getString("description"));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), e1.toString());
                }
            }
            });
    }

    /**
     * Token-route preview call: exchanges token for an agentToken, then calls
     * previewOutCallByCnoAndAgentToken; every failure goes to the callback.
     */
    private void getPreviewOutCallToken(String cno, String token, String phoneNumber, TOperationCallback callback) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            callback.onErrorHandler(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg());
            return;
        }
        WatchHttpApi.getAgentToken(strPlatformUrl, enterpriseId, cno, token,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                        if (e != null || result == null) {
                            callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), String.valueOf(e));
                            return;
                        }
                        LogUtils.i("---:\n" + result.optString("result"));
                        try {
                            if (result.getString("result").equals("0")) {
                                JSONObject data = result.getJSONObject("data");
                                String agentToken = data.getString("token");
                                previewOutCallByCnoAndAgentToken(cno, agentToken, phoneNumber, callback);
                            } else {
                                callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(),
                                        result.getString("description"));
                            }
                        } catch (JSONException ejson) {
                            ejson.printStackTrace();
                            callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), ejson.toString());
                        }
                    }
                });
    }

    /**
     * Sends cno, agentToken, bindTel and the dialed number. Unlike the crmId version it sends no
     * telA, so the telA passed to previewOutcall is not used on this route.
     */
    private void previewOutCallByCnoAndAgentToken(String cno, String agentToken, String phoneNumber, TOperationCallback callback) {
        if (!TiPhoneNetWorkUtil.isNetworkConnected(mContext)) {
            callback.onErrorHandler(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg());
            return;
        }

        WatchHttpApi.previewOutCallByCnoAndAgentToken(strPlatformUrl, enterpriseId, cno,
                agentToken, bindTel, phoneNumber, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                try {
                    if (e != null || result == null) {
                        callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), String.valueOf(e));
                        return;
                    }

                    if (result.getString("result").equals("0")) {
                        callback.onSuccessHandler();
                    } else {
                        callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), result.getString("description"));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onErrorHandler(ResultCode.UPDATE_PREVIEW_OUT_CALL_ERROR.getCode(), e1.toString());
                }
            }
        });
    }

    private void sendLoginOnError(Object object) {
        // Message.obtain reuses a pooled Message; code 1 sends obj to onError on the handler's
        // thread.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = object;
        handler.sendMessage(msg);
    }

    /**
     * Every login, verification and logout result, success or failure, goes through this with a
     * LoginResultBean, so onNext callers must read the result code.
     */
    private void sendLoginOnNext(Object object) {
        Message msg = Message.obtain();
        msg.what = LOGIN_UPDATE;
        msg.obj = object;
        handler.sendMessage(msg);
    }

    /**
     * 判断是否登入
     *
     * @return
     */
    private boolean getLoginStatusFromSp() {
        // Reads the record once here and again inside initParamsFormSp. The reload runs whatever
        // the status, so fields are refreshed even when this returns false.
        TiPhoneLoginInfoBean tiPhoneLoginInfo =
                new TiPhoneSpObjectUtils(mContext).getObject("TiPhoneSpParams",
                        TiPhoneLoginInfoBean.class);
        if (tiPhoneLoginInfo != null) {
            initParamsFormSp();
            // Only LOGIN_OK counts as logged in; a record saved with LOGIN_CHECK or LOGIN_EXIT
            // gives false.
            return tiPhoneLoginInfo.getStatus() == LOGIN_OK;
        } else {
            return false;
        }
    }

    /**
     * 从sp取出登陆相关参数
     *
     * @return true 成功
     */
    private boolean initParamsFormSp() {
        // Returns false and leaves every field unchanged when no record is stored.
        TiPhoneLoginInfoBean tiPhoneLoginInfo =
                new TiPhoneSpObjectUtils(mContext).getObject("TiPhoneSpParams",
                        TiPhoneLoginInfoBean.class);
        if (tiPhoneLoginInfo != null) {
            strPlatformUrl = tiPhoneLoginInfo.getStrPlatformUrl();
            enterpriseId = tiPhoneLoginInfo.getEnterpriseId();
            crmId = tiPhoneLoginInfo.getCrmId();
            crmIdPassword = tiPhoneLoginInfo.getCrmIdPassword();
            bindTel = tiPhoneLoginInfo.getBindTel();
            showName = tiPhoneLoginInfo.getShowName();
            isTelExplicit = tiPhoneLoginInfo.isTelExplicit();
            cno = tiPhoneLoginInfo.getCno();
            token = tiPhoneLoginInfo.getToken();
            extendNum = tiPhoneLoginInfo.getExtendNum();
            cnoNum = tiPhoneLoginInfo.getCnoNum();
            // userId is rebuilt by concatenation, in the same way as during authentication.
            userId = enterpriseId + extendNum;
            extenPassword = tiPhoneLoginInfo.getExtenPassword();
            apiSecret = tiPhoneLoginInfo.getApiSecret();
            wssJanusUrl = tiPhoneLoginInfo.getWssJanusUrl();
            audioParamsBean = tiPhoneLoginInfo.getAudioParams();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存登录参数和状态到Sp
     *
     * @param status 修改验证状态
     *               0 获取验证码
     *               1 登陆成功
     *               -1 签出/退出登陆
     *               2 更新隐私号设置和密码
     */
    private boolean updateParamsToSp(int status) {
        // Three modes: LOGIN_EXIT changes only the status of an existing record; LOGIN_CHECK and
        // LOGIN_OK rebuild the whole record from the current fields; LOGIN_UPDATE patches the
        // privacy flag and password. A missing record in the first or last mode, or any other
        // status, returns false.
        TiPhoneSpObjectUtils spObjectUtils = new TiPhoneSpObjectUtils(mContext);
        if (status == LOGIN_EXIT) {
            TiPhoneLoginInfoBean tiPhoneLoginInfoBean =
                    spObjectUtils.getObject("TiPhoneSpParams",
                            TiPhoneLoginInfoBean.class);
            if (tiPhoneLoginInfoBean != null) {
                tiPhoneLoginInfoBean.setStatus(status);
                return spObjectUtils.setObject("TiPhoneSpParams",
                        tiPhoneLoginInfoBean);
            }
        } else if (status == LOGIN_CHECK || status == LOGIN_OK) {
            // The whole record is replaced, so any field still null in memory at this point is
            // stored as null.
            TiPhoneLoginInfoBean tiPhoneLoginInfo = new TiPhoneLoginInfoBean(status, strPlatformUrl,
                    enterpriseId, crmId, crmIdPassword, bindTel,
                    showName, isTelExplicit, wssJanusUrl, extendNum, extenPassword,
                    cnoNum, apiSecret, userId,cno, token);
            // Audio settings are attached only when present, which leaves them unset in the record
            // after a login without audioParams.
            if (audioParamsBean != null) {
                tiPhoneLoginInfo.setAudioParams(audioParamsBean);
            }
            return spObjectUtils.setObject("TiPhoneSpParams",
                    tiPhoneLoginInfo);
        } else if (status == LOGIN_UPDATE) {
            // 保存是否是隐私号和修改密码结果
            TiPhoneLoginInfoBean tiPhoneLoginInfo =
                    spObjectUtils.getObject("TiPhoneSpParams",
                            TiPhoneLoginInfoBean.class);
            // Only the privacy flag and password are copied; the status and credentials stored
            // earlier stay as they were.
            if (tiPhoneLoginInfo != null) {
                tiPhoneLoginInfo.setTelExplicit(isTelExplicit);
                tiPhoneLoginInfo.setCrmIdPassword(crmIdPassword);
                return spObjectUtils.setObject("TiPhoneSpParams",
                        tiPhoneLoginInfo);
            }
        }
        return false;
    }

    /**
     * Returns the value now in memory, which reflects the last login or reload, not necessarily
     * the stored record.
     */
    public String getStrPlatformUrl() {
        return strPlatformUrl;
    }

    public TiPhoneLoginInfoBean.AudioParamsBean getAudioParamsBean() {
        return audioParamsBean;
    }

    /**
     * Implemented natively; setSDKLisence passes it the three fields parsed from the license file
     * and the user key.
     */
    private native void checkLisence(String appId, String lis, String signature, String key);

    // 获取网关地址
    private native String getGateWayUrl(int type);

    private static native void native_init();

    private native void native_setup(Object weakThiz);

    private native void native_finalize();
}
