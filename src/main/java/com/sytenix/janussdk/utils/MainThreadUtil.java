/*
 * Posts Runnables to the main thread through one process-wide instance that holds a Handler bound
 * to the main Looper. The Handler is created on first use, and because it is bound to the main
 * Looper by reference, it can be created from any thread.
 */
package com.sytenix.janussdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 把任务交给主线程执行
 */
public class MainThreadUtil {

    private static MainThreadUtil instance;
    private Handler mainHandler;

    public static synchronized MainThreadUtil getInstance() {
        if (instance == null) {
            instance = new MainThreadUtil();
        }
        return instance;
    }

    public synchronized void startMainHandler() {
        if (mainHandler == null) {
            // Binding to getMainLooper rather than the calling thread's Looper lets a background
            // thread create the Handler.
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void runOnUIThread(Runnable runnable) {
        startMainHandler();
        // post always queues the task, so even a call made on the main thread runs the task later,
        // not inline.
        mainHandler.post(runnable);
    }
}
