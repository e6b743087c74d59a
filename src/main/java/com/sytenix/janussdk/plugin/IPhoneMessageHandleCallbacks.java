/*
 * Lists what a phone message handler must supply and receive on top of IJanusCallbacks: getters
 * for the call's identifiers and numbers, user fields and ICE servers, plus hooks for logging,
 * events, errors, media info and teardown.
 */
package com.sytenix.janussdk.plugin;

import com.sytenix.janussdk.transaction.IJanusCallbacks;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

public interface IPhoneMessageHandleCallbacks extends IJanusCallbacks {
    String getCno();

    String getSessionId();

    String getRequestUId();

    Map<String, String> getUserField();

    String getObClid();

    String getCustomerNumber();

    String getTelA();

    String getTelB();

    String getTelX();

    String getTelTrunk();

    void reportMessageLog(JSONObject body);

    void onEventMessage(String event);

    void release();

    @Override
    void onCallbackError(String errorCode, String errorMessage);

    void sendMediaInfoMessage(String body);


    void onDestroy();

    void onSessionCreationSuccess();

    List<PeerConnection.IceServer> getIceServers();
}
