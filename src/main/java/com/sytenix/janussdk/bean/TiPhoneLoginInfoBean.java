/*
 * Carries the settings and credentials gathered for a login as one serializable object: platform
 * address, enterprise and account ids, passwords, phone and display details, the Janus WebSocket
 * URL, extension data, API secret, user id, cno and token. The constructor fills every field
 * except the audio settings, which arrive later through setAudioParams and live in the nested
 * AudioParamsBean. Every field also has a setter, so one instance can be updated in place after it
 * is built. toString gives a text form of the fields.
 */
package com.sytenix.janussdk.bean;

import java.io.Serializable;

public class TiPhoneLoginInfoBean implements Serializable {
    private int status;
    private String strPlatformUrl;
    private String enterpriseId;
    private String crmId;
    private String crmIdPassword;
    private String bindTel;
    private String showName;
    private boolean isTelExplicit;
    private String wssJanusUrl;
    private String extendNum;
    private String extenPassword;
    private String cnoNum;
    private String apiSecret;
    private String userId;
    /**
     * Not set by the constructor, so it is null until setAudioParams is called, and getAudioParams
     * returns null before then.
     */
    private AudioParamsBean audioParams;
    private String cno;
    private String token;


    /**
     * Arguments are assigned one per field in the order listed; many neighbouring parameters are
     * Strings, so swapping two of them still compiles and silently stores values in the wrong
     * fields.
     */
    public TiPhoneLoginInfoBean(int status, String strPlatformUrl, String enterpriseId, String crmId, String crmIdPassword, String bindTel, String showName,
                                boolean isTelExplicit, String wssJanusUrl, String extendNum, String extenPassword, String cnoNum,
                                String apiSecret, String userId, String cno, String token) {
        this.status = status;
        this.strPlatformUrl = strPlatformUrl;
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.wssJanusUrl = wssJanusUrl;
        this.extendNum = extendNum;
        this.extenPassword = extenPassword;
        this.cnoNum = cnoNum;
        this.apiSecret = apiSecret;
        this.userId = userId;
        this.cno = cno;
        this.token = token;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStrPlatformUrl() {
        return strPlatformUrl;
    }

    public void setStrPlatformUrl(String strPlatformUrl) {
        this.strPlatformUrl = strPlatformUrl;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public String getCrmIdPassword() {
        return crmIdPassword;
    }

    public void setCrmIdPassword(String crmIdPassword) {
        this.crmIdPassword = crmIdPassword;
    }

    public String getBindTel() {
        return bindTel;
    }

    public void setBindTel(String bindTel) {
        this.bindTel = bindTel;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public boolean isTelExplicit() {
        return isTelExplicit;
    }

    /**
     * Named without the is prefix, following JavaBean naming for a boolean, while the getter is
     * isTelExplicit.
     */
    public void setTelExplicit(boolean telExplicit) {
        isTelExplicit = telExplicit;
    }

    public String getWssJanusUrl() {
        return wssJanusUrl;
    }

    public void setWssJanusUrl(String wssJanusUrl) {
        this.wssJanusUrl = wssJanusUrl;
    }

    public String getExtendNum() {
        return extendNum;
    }

    public void setExtendNum(String extendNum) {
        this.extendNum = extendNum;
    }

    public String getExtenPassword() {
        return extenPassword;
    }

    public void setExtenPassword(String extenPassword) {
        this.extenPassword = extenPassword;
    }

    public String getCnoNum() {
        return cnoNum;
    }

    public void setCnoNum(String cnoNum) {
        this.cnoNum = cnoNum;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public AudioParamsBean getAudioParams() {
        return audioParams;
    }

    public String getCno() {
        return cno;
    }

    public void setCno(String cno) {
        this.cno = cno;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAudioParams(AudioParamsBean audioParams) {
        this.audioParams = audioParams;
    }

    /**
     * A null String field prints inside the quotes, for example strPlatformUrl='null', so a
     * missing value looks like the text null; the masked fields print *** whether or not a value
     * is set.
     */
    @Override
    public String toString() {
        // cno and token are left out of this text, and the passwords and the API secret are masked.
        // AudioParamsBean does not override toString, so
        // audioParams prints only as its class name and hash.
        return "TiPhoneLoginInfoBean{" +
                "status=" + status +
                ", strPlatformUrl='" + strPlatformUrl + '\'' +
                ", enterpriseId='" + enterpriseId + '\'' +
                ", crmId='" + crmId + '\'' +
                ", crmIdPassword='***'" +
                ", bindTel='" + bindTel + '\'' +
                ", showName='" + showName + '\'' +
                ", isTelExplicit=" + isTelExplicit +
                ", wssJanusUrl='" + wssJanusUrl + '\'' +
                ", extendNum='" + extendNum + '\'' +
                ", extenPassword='***'" +
                ", cnoNum='" + cnoNum + '\'' +
                ", apiSecret='***'" +
                ", userId='" + userId + '\'' +
                ", audioParams=" + audioParams +
                '}';
    }

    /**
     * Groups four audio processing settings as Strings, each null until its setter runs. It
     * implements Serializable because the outer bean holds it in a field, and serializing the
     * outer bean with a non-null audioParams would otherwise fail with NotSerializableException.
     * Being static, it keeps no reference to an enclosing TiPhoneLoginInfoBean, so it can be built
     * on its own.
     */
    public static class AudioParamsBean implements Serializable {
        private String googEchoCancellation;
        private String googAutoGainControl;
        private String googHighpassFilter;
        private String googNoiseSuppression;

        public String getGoogEchoCancellation() {
            return googEchoCancellation;
        }

        public void setGoogEchoCancellation(String googEchoCancellation) {
            this.googEchoCancellation = googEchoCancellation;
        }

        public String getGoogAutoGainControl() {
            return googAutoGainControl;
        }

        public void setGoogAutoGainControl(String googAutoGainControl) {
            this.googAutoGainControl = googAutoGainControl;
        }

        public String getGoogHighpassFilter() {
            return googHighpassFilter;
        }

        public void setGoogHighpassFilter(String googHighpassFilter) {
            this.googHighpassFilter = googHighpassFilter;
        }

        public String getGoogNoiseSuppression() {
            return googNoiseSuppression;
        }

        public void setGoogNoiseSuppression(String googNoiseSuppression) {
            this.googNoiseSuppression = googNoiseSuppression;
        }
    }
}
