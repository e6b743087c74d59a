/*
 * Builds signed query parameters for a telephony agent back end and hands them to HttpUtil, which
 * sends the request and passes the JSON reply to a callback. Each request method fills a fresh
 * parameter map and stamps it with the current time. It then derives a "sign" value by MD5-hashing
 * a concatenation of identifiers, that timestamp and a secret through md5Encode. Two signing
 * schemes recur: validateType "4" mixes crmId with the MD5 of a password, and validateType "6"
 * mixes cno with an agent token; getAgentToken alone uses "2". Most methods take the server
 * address as an argument, and only the two report methods read the shared static baseUrl.
 */
package com.sytenix.janussdk.watch;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.sytenix.janussdk.plugin.PhoneMessageHandle;
import com.sytenix.janussdk.utils.HttpUtil;
import com.sytenix.janussdk.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static, so there is no instance state; the only shared value is baseUrl.
 */
public class WatchHttpApi {
    private static final String TAG = "WatchHttpApi";
    /**
     * Initialised once when the class loads and never reassigned here, so a later change to the
     * configured URL is not picked up. It is read only by logReport and actionReport, because
     * every other method has its own baseUrl parameter that shadows this field.
     */
    private static String baseUrl = WatchConstants.getConfigUrl();
    /**
     * 发送SDK日志信息
     */
    public static void logReport() {
        Map<String, Object> params = new HashMap<>();
        // The enterprise id is the first seven characters of the stored account user id. An id
        // shorter than seven characters makes substring throw StringIndexOutOfBoundsException, and
        // a null id throws NullPointerException.
        String enterpriseId = PhoneMessageHandle.account_user_id.substring(0, 7);
        params.put("enterpriseId", enterpriseId);
        params.put("validateType", "4");
        // Unlike the other requests, this timestamp is in milliseconds. The same string feeds both
        // the parameter and the sign, so the two agree; the sign covers only enterpriseId and the
        // timestamp, with no password or token.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        params.put("timestamp", timeStamp);
        params.put("sign", md5Encode(enterpriseId + timeStamp));
        HttpUtil.get(baseUrl + "/interface/v10/tphone/logReport", params,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                        LogUtils.d(TAG, result);
                    }
                });
    }

    /**
     * 发送SDK操作日志信息
     */
    public static void actionReport() {
        Map<String, Object> params = new HashMap<>();
        // Parameters and sign are built exactly as in logReport; only the endpoint path differs.
        String enterpriseId = PhoneMessageHandle.account_user_id.substring(0, 7);
        params.put("enterpriseId", enterpriseId);
        params.put("validateType", "4");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        params.put("timestamp", timeStamp);
        params.put("sign", md5Encode(enterpriseId + timeStamp));
        HttpUtil.get(baseUrl + "/interface/v10/tphone/actionReport", params,
                new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                        LogUtils.d(TAG, result);
                    }
                });
    }


    /**
     * Hashes the UTF-8 bytes of str with MD5 and renders the 16-byte digest as 32 lowercase hex
     * characters. NoSuchAlgorithmException is rethrown unchecked, so callers need no try block.
     */
    private static String md5Encode(String str) {
        byte[] bytes = null;

        try {
            bytes = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }

        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // Masking with 255 maps the signed byte onto 0..255. For example, byte -1 becomes 255
            // and prints as ff rather than ffffffff.
            int num = b & 255;
            // Integer.toHexString drops leading zeros, so values below 16 get a padding 0. Byte 10
            // becomes 0a, which keeps every byte at exactly two characters.
            if (num < 16) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(num));
        }
        return sb.toString();
    }

    /**
     * @param baseUrl
     * @param enterpriseId
     * @param crmId
     * @param password
     * @param bindTel
     * @param callback
     */
    public static void authenticate(String baseUrl, String enterpriseId, String crmId, String password, String bindTel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("crmId", crmId);
        params.put("validateType", "4");
        // Seconds since the epoch; for example, 1234567 ms gives 1234. The value is computed once
        // so that the parameter and the signed string carry the same number.
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", md5sign);
        params.put("bindTel", bindTel);
        params.put("returnWebrtcSip", 1);
        HttpUtil.get(baseUrl + "/interface/v10/app/authenticate", params, callback);
    }

    /**
     * 座席电话验证
     *
     * @param baseUrl
     * @param enterpriseId
     * @param crmId
     * @param password
     * @param ext
     * @param tel
     * @param callback
     */
    public static void verification(String baseUrl, String enterpriseId, String crmId, String password, String ext, String tel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("crmId", crmId);
        params.put("validateType", "4");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", md5sign);
        params.put("cno", ext);
        params.put("tel", tel);
        HttpUtil.get(baseUrl + "/interface/v10/agentTel/verification", params, callback);
    }

    /**
     * Token variant of verification using validateType 6. Its sign is MD5 of enterpriseId + ext +
     * timestamp + agentToken, with ext in the slot that crmId takes in the password scheme, and no
     * crmId is sent.
     */
    public static void verificationByAgentToken(String baseUrl, String enterpriseId, String agentToken, String password, String ext, String tel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("validateType", "6");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + ext + timestamp  + agentToken);
        params.put("sign", md5sign);
        params.put("cno", ext);
        params.put("tel", tel);
        HttpUtil.get(baseUrl + "/interface/v10/agentTel/verification", params, callback);
    }


    /**
     * Signs with the password scheme and sends the agent's ext as cno together with bindTel;
     * bindType is sent as the string "1".
     */
    public static void loginAgent(String baseUrl, String enterpriseId, String crmId, String password, String ext, String bindTel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", sign);
        params.put("cno", ext);
        params.put("bindTel", bindTel);
        params.put("bindType", "1");
        HttpUtil.get(baseUrl + "/interface/v10/agent/login", params, callback);
    }

    /**
     * 退出登陆
     *
     * @param baseUrl
     * @param enterpriseId
     * @param crmId
     * @param password
     * @param ext
     * @param removeBinding
     * @param ignoreOffline
     * @param isKickout
     * @param callback
     */

    public static void logoutAgent(String baseUrl, String enterpriseId, String crmId, String password, String ext, int removeBinding, int ignoreOffline, int isKickout, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", sign);
        params.put("cno", ext);
        params.put("removeBinding", String.valueOf(removeBinding));
        params.put("ignoreOffline", String.valueOf(ignoreOffline));
        params.put("isKickout", String.valueOf(isKickout));
        HttpUtil.get(baseUrl + "/interface/v10/agent/logout", params, callback);
    }
    /**
     * Token variant of logoutAgent that sends no crmId. Its sign is MD5 of enterpriseId + ext +
     * timestamp + agentToken, and the three flags are converted to strings the same way.
     */
    public static void logoutAgentByAgentToken(String baseUrl, String enterpriseId, String agentToken, String ext, int removeBinding, int ignoreOffline, int isKickout, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "6");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String sign = md5Encode(enterpriseId +  ext + timestamp  + agentToken);
        params.put("sign", sign);
        params.put("cno", ext);
        params.put("removeBinding", String.valueOf(removeBinding));
        params.put("ignoreOffline", String.valueOf(ignoreOffline));
        params.put("isKickout", String.valueOf(isKickout));
        HttpUtil.get(baseUrl + "/interface/v10/agent/logout", params, callback);
    }

    /**
     * 确认电话验证码
     *
     * @param baseUrl
     * @param enterpriseId
     * @param crmId
     * @param password
     * @param ext
     * @param tel
     * @param code
     * @param callback
     */
    public static void confirmed(String baseUrl, String enterpriseId, String crmId, String password, String ext, String tel, String code, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", sign);
        params.put("cno", ext);
        params.put("tel", tel);
        params.put("code", code);
        HttpUtil.get(baseUrl + "/interface/v10/agentTel/confirmed", params, callback);
    }

    /**
     * 获取虚拟号码
     * @param baseUrl
     * @param telB
     * @param enterpriseId
     * @param crmId
     * @param password
     * @param callback
     */
    public static void getXPhoneNumber(String baseUrl, String telB, String enterpriseId, String crmId, String password, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", sign);
        params.put("telB", telB);
        HttpUtil.get(baseUrl + "/interface/v10/axb/bindNumber", params, callback);
    }

    /**
     * 修改密码
     *
     * @param baseUrl
     * @param enterpriseId
     * @param crmId
     * @param newPassword
     * @param password
     * @param oldPassword
     * @param callback
     */
    public static void changePwd(String baseUrl, String enterpriseId, String crmId, String newPassword, String password, String oldPassword, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(oldPassword));
        params.put("sign", sign);
        params.put("oldPassword", md5Encode(oldPassword));
        params.put("password", md5Encode(newPassword));
        HttpUtil.post(baseUrl + "/interface/v10/app/personnel/changePwd", params, callback);
    }

    /**
     * 预览外呼
     *
     * @param baseUrl
     * @param enterpriseId
     * @param crmId
     * @param password
     * @param ext
     * @param pannel
     * @param tel
     * @param callback
     */
    public static void previewOutCall(String baseUrl, String enterpriseId, String crmId, String password, String ext, String pannel, String tel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String sign = md5Encode(enterpriseId + crmId + timestamp + md5Encode(password));
        params.put("sign", sign);
        params.put("cno", ext);
        params.put("tel", tel);
        HttpUtil.get(baseUrl + "/interface/v10/previewOutcall", params, callback);
    }

    /**
     * 上报日志汇总信息
     *
     * @param baseUrl
     * @param log
     * @param callback
     */
    public static void reportOperationLog(String baseUrl, String log, AsyncHttpClient.JSONObjectCallback callback) {
        HttpUtil.postSdkLog(baseUrl + "/interface/v10/app/actionReport", log, callback);
    }

    /**
     * 上报WebRTC媒体日志汇总信息
     *
     * @param baseUrl
     * @param log
     * @param callback
     */
    public static void reportWebrtcLog(String baseUrl, String log, AsyncHttpClient.JSONObjectCallback callback) {
        // Same as reportOperationLog except for the endpoint path.
        HttpUtil.postSdkLog(baseUrl + "/interface/v10/app/mediaReport", log, callback);
    }

    /**
     * Uses validateType 2, where the sign is MD5 of enterpriseId + timestamp + password. Here the
     * password is concatenated raw rather than pre-hashed as in the validateType 4 methods, and
     * cno is sent but is not part of the signed string.
     */
    public static void getAgentToken(String baseUrl, String enterpriseId, String cno, String password, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("cno", cno);
        params.put("validateType", "2");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + timestamp  + password);
        params.put("sign", md5sign);
        HttpUtil.get(baseUrl + "/interface/v10/app/agentToken/get", params, callback);
    }
    /**
     * Token version of authenticate, in which cno replaces crmId both as a parameter and inside
     * the sign. The sign is MD5 of enterpriseId + cno + timestamp + agentToken.
     */
    public static void authenticateByCnoAndAgentToken(String baseUrl, String enterpriseId, String cno, String agentToken, String bindTel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("cno", cno);
        params.put("validateType", "6");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + cno + timestamp  + agentToken);
        params.put("sign", md5sign);
        params.put("bindTel", bindTel);
        params.put("returnWebrtcSip", 1);
        HttpUtil.get(baseUrl + "/interface/v10/app/authenticate", params, callback);
    }
    /**
     * Token version of loginAgent, signed exactly like authenticateByCnoAndAgentToken, with cno
     * identifying the agent.
     */
    public static void loginByCnoAndAgentToken(String baseUrl, String enterpriseId, String cno, String agentToken, String bindTel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("cno", cno);
        params.put("validateType", "6");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + cno + timestamp  + agentToken);
        params.put("sign", md5sign);
        params.put("bindTel", bindTel);
        params.put("bindType", 1);
        HttpUtil.get(baseUrl + "/interface/v10/agent/login", params, callback);
    }

    /**
     * Token version of previewOutCall, where cno is both sent and signed.
     */
    public static void previewOutCallByCnoAndAgentToken(String baseUrl, String enterpriseId, String cno, String agentToken, String pannel, String tel, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("cno", cno);
        params.put("validateType", "6");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + cno + timestamp  + agentToken);
        params.put("sign", md5sign);
        params.put("tel", tel);
        HttpUtil.get(baseUrl + "/interface/v10/previewOutcall", params, callback);
    }

    /**
     * Unlike getXPhoneNumber, this variant also sends cno, the value that its validateType 6 sign
     * is built from.
     */
    public static void getXPhoneNumberByAgentToken(String baseUrl, String telB, String enterpriseId, String cno, String agentToken, AsyncHttpClient.JSONObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("cno", cno);
        params.put("validateType", "6");
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String md5sign = md5Encode(enterpriseId + cno + timestamp  + agentToken);
        params.put("sign", md5sign);
        params.put("telB", telB);
        HttpUtil.get(baseUrl + "/interface/v10/axb/bindNumber", params, callback);
    }




}
