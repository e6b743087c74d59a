package com.sytenix.janussdk.transaction;

import org.json.JSONObject;

/**
 * A plugin request: getMessage() holds "message" (the body), maybe "jsep", and top-level fields
 * that go on the request as they are.
 */
public interface IPluginHandleSendMessageCallbacks extends IJanusCallbacks {

    //插件同步应答 (success)
    void onSuccessSynchronous(JSONObject obj);

    //插件异步应答 (ack，结果随后以 event 到达)
    void onSuccesAsynchronous();

    JSONObject getMessage();
}
