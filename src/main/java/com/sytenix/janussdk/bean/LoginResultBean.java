/*
 * Holds the outcome of a login as a plain serializable value: an integer code and a message, plus
 * the connection and account strings that a full result carries. Callers pick a constructor by how
 * much they know, so any field the chosen constructor does not take stays null, and code stays 0
 * when the no-argument constructor is used. Setters can fill or change any field afterwards.
 */
package com.sytenix.janussdk.bean;

import java.io.Serializable;

public class LoginResultBean implements Serializable {
    private int code;
    private String message;
    private String wssJanusUrl;
    private String apiSecret;
    private String userCno;
    private String userExtend;
    private String userExtendPassword;

    public LoginResultBean() {
    }

    /**
     * Sets only code and message, leaving every URL, secret and user field null, so readers must
     * check them before use.
     */
    public LoginResultBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Adds userCno to the code and message; the URL, secret, extension and extension password
     * remain null.
     */
    public LoginResultBean(int code, String message, String userCno) {
        this.code = code;
        this.message = message;
        this.userCno = userCno;
    }

    public LoginResultBean(int code, String message, String wssJanusUrl, String apiSecret, String userCno, String userExtend, String userExtendPassword) {
        this.code = code;
        this.message = message;
        this.wssJanusUrl = wssJanusUrl;
        this.apiSecret = apiSecret;
        this.userCno = userCno;
        this.userExtend = userExtend;
        this.userExtendPassword = userExtendPassword;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getWssJanusUrl() {
        return wssJanusUrl;
    }

    public void setWssJanusUrl(String wssJanusUrl) {
        this.wssJanusUrl = wssJanusUrl;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getUserCno() {
        return userCno;
    }

    public void setUserCno(String userCno) {
        this.userCno = userCno;
    }

    public String getUserExtend() {
        return userExtend;
    }

    public void setUserExtend(String userExtend) {
        this.userExtend = userExtend;
    }

    public String getUserExtendPassword() {
        return userExtendPassword;
    }

    public void setUserExtendPassword(String userExtendPassword) {
        this.userExtendPassword = userExtendPassword;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
