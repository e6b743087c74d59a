/*
 * Lists the result codes, each pairing an integer with a Chinese message: 200 is success, and
 * failures are grouped by thousands, with 4000 for network, 5000 for parameter checks, 6000 to
 * 6004 for authentication, 7001 and 7002 for login and logout, and 8001 and 8011 for updates.
 */
package com.sytenix.janussdk.enums;

public enum ResultCode {
    SUCCESS(200, "操作成功"),
    NET_ERROR(4000, "网络异常"),
    PARAMS_VERIFICATION_ERROR(5000, "参数验证失败"),
    AUTHENTICATE_ERROR(6000, "鉴权失败"),
    AUTHENTICATE_NO_EXTENSION_ERROR(6001, "没有分配分机号"),
    AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR(6002, "请求语音发送失败"),
    AUTHENTICATE_NEED_VOICE_VERIFICATION(6003, "请输入语音验证码"),
    AUTHENTICATE_VOICE_VERIFICATION(6004, "语音验证失败"),
    LOGIN_ERROR(7001, "登录失败"),
    LOGIN_EXIT_ERROR(7002, "退出登录失败"),
    UPDATE_PASSWORD_ERROR(8001, "更新密码失败"),
    UPDATE_PREVIEW_OUT_CALL_ERROR(8011, "预览外呼失败");


    private int code;
    private String msg;

    ResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Each enum constant is a single shared instance, so this changes the code for every user of
     * the constant for the rest of the process.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
