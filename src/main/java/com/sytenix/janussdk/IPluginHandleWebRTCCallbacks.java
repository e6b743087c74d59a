package com.sytenix.janussdk;

import com.sytenix.janussdk.transaction.IJanusCallbacks;

import org.json.JSONObject;

/**
 * What JanusPluginHandle needs to make an offer or answer: the remote jsep (null to offer), the
 * media to send and receive, and whether candidates trickle. onSuccess gets the local jsep.
 */
public interface IPluginHandleWebRTCCallbacks extends IJanusCallbacks {

    void onSuccess(JSONObject obj);

    JSONObject getJsep();

    JanusMediaConstraints getMedia();

    Boolean getTrickle();
}
