/*
 * Adapts an Android Handler to Executor: each task is posted to the handler's looper thread, and a
 * refused post is only logged.
 */
package com.zenvarel.jcas.tuner;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler mHandler;

    public HandlerExecutor(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post returns false once the looper is quitting, so the command is dropped without
        // running.
        if (!mHandler.post(command)) {
            Log.e("HandlerExecutor", mHandler + " has been finished");
        }
    }
}
