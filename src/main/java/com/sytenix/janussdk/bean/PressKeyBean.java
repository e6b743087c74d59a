/*
 * Records one event as a type, free-form content and a millisecond timestamp, and turns it into a
 * JSON object with the keys time, opType and content.
 */
package com.sytenix.janussdk.bean;

import com.sytenix.janussdk.utils.DateFormat;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PressKeyBean {
    public enum Type {
        call,           //呼叫相关
        DTMF,           //按键相关
        mute,           //静音相关
        speaker,        //扬声器
        background,     //后台相关
        hangup          //挂机相关
    }

    /**
     * Set once when the object is built, so toJson reports the creation time, not the time of
     * conversion.
     */
    private final String time = DateFormat.formatWithMillis(Calendar.getInstance().getTimeInMillis());
    private Type opType;        //事件类型
    private String content;     //事件内容

    public PressKeyBean(Type opType, String content) {
        this.opType = opType;
        this.content = content;
    }

    public JSONObject toJson() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("time", time);
            // opType must not be null here, since name() is called on it directly.
            jsonBody.put("opType", opType.name());
            jsonBody.put("content", content);
        } catch (JSONException e) {
        }
        return jsonBody;
    }
}
