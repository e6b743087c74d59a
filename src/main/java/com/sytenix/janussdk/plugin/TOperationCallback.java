/*
 * An abstract callback whose final onSuccessHandler and onErrorHandler can be called from any
 * thread; they post to the main looper, where the subclass's onSuccess or onError then runs.
 */
package com.sytenix.janussdk.plugin;

import android.os.Handler;
import android.os.Looper;

public abstract class TOperationCallback {

    /**
     * One static main-thread Handler serves every instance.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public final void onSuccessHandler(){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess();
            }
        });
    }

    public final void onErrorHandler(final int code,final String desc) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError( code,desc);
            }
        });
    }

    public abstract void onSuccess();

    public abstract void onError(int code,String desc);
}
