package com.sytenix.janussdk;

import java.math.BigInteger;

/**
 * The socket to the gateway as JanusServer uses it, and the reports it passes on to the app.
 */
public interface IJanusMessenger {

    void connect();

    void disconnect();

    void sendMessage(String message);

    void sendMessage(String message, BigInteger sessionId);

    void sendMessage(String message, BigInteger sessionId, BigInteger handlerId);

    void receivedMessage(String message);

    //通话统计上报
    void getMediaStat(String mediaStat);

    //通话质量
    void sendMediaQos(String qosMsg);

    //会话创建成功
    void getSession(BigInteger sessionId);

    //心跳往返时间
    void getKeepAliveTime(String keepAliveTime);
}
