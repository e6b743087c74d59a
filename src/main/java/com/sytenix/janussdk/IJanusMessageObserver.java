/*
 * Callbacks a websocket connection reports to: received messages and their logs, errors and error
 * reports, open and close events, reconnect permission checks, and the count after a reconnect
 * succeeds.
 */
package com.sytenix.janussdk;

import android.content.Context;

import org.json.JSONObject;

interface IJanusMessageObserver {

    //处理ws收到的消息
    void receivedNewMessage(JSONObject message);

    //上报ws消息日志
    void reportMessageLog(JSONObject message);

    //ws错误回调
    void onError(Exception ex);

    //ws错误上报
    void onErrorReport(Exception e);

    //ws关闭
    void onClose();

    Context getContext();

    //检查是否允许ws重连
    void checkEnableReConnectIce();

    //ws连接打开
    void onOpen();

    //ws重连成功，上报重连成功次数
    void socketReConnectSuccess(int reConnectErrorCount);

}
