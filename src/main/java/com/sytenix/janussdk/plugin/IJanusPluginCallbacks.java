package com.sytenix.janussdk.plugin;

import com.sytenix.janussdk.JanusPluginHandle;
import com.sytenix.janussdk.JanusSupportedPluginPackages;
import com.sytenix.janussdk.transaction.IJanusCallbacks;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * The side of one plugin attachment: success() gets the attached handle, onMessage gets each
 * plugin event (plugindata.data and the jsep or null).
 */
public interface IJanusPluginCallbacks extends IJanusCallbacks {

    void success(JanusPluginHandle handle);

    void onMessage(JSONObject msg, JSONObject jsep);

    void onLocalStream(MediaStream stream);

    void onRemoteStream(MediaStream stream);

    void onDataOpen(Object data);

    void onData(Object data);

    void onCleanup();

    void onDetached();

    JanusSupportedPluginPackages getPlugin();
}
