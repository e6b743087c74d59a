package com.sytenix.janussdk;

import org.json.JSONObject;

/**
 * The pending side of one request: JanusServer hands it the gateway's ack, success or error that
 * carries its transaction id.
 */
public interface ITransactionCallbacks {

    TransactionType getTransactionType();

    void reportSuccess(JSONObject data);
}
