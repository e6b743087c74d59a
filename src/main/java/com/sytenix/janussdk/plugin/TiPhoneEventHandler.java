/*
 * A lazily created singleton Handler on the main looper that turns each message into two strings
 * for one listener; messages are dropped while no listener is set.
 */
package com.sytenix.janussdk.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TiPhoneEventHandler extends Handler {

    private static TiPhoneEventHandler gInst = null;
    private OnEventListener listener = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static TiPhoneEventHandler getInst() {
        if (gInst == null) {
            gInst = new TiPhoneEventHandler(Looper.getMainLooper());
        }
        return gInst;
    }

    private TiPhoneEventHandler(Looper looper) {
        super(looper);
    }

    public void setEventListener(OnEventListener eventListener) {
        listener  = eventListener;
    }

    @Override
    public void handleMessage(Message msg) {
        if(listener != null) {
            // Joins arg1 as the high 32 bits and arg2 as the low 32 bits; the mask stops a
            // negative arg2 from sign-extending. For example, arg1=1 and arg2=-1 give 8589934591.
            long params = ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL);
            listener.onEventChange(""+msg.what, ""+params);
        }
    }



}
