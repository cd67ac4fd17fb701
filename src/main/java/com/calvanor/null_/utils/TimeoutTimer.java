/*
 * Runs a callback once, either when the delay posted to the main looper elapses or when
 * finish(false) comes first. setCallback must precede start, since it creates the task that start
 * posts and finish removes.
 */
package com.calvanor.null_.utils;

import android.os.Handler;
import android.os.Looper;

// 超时timer
public final class TimeoutTimer {
    private Handler handler;
    private Callback callback;
    private long timeoutMillis;
    private Runnable timeoutTask;

    /**
     * 构造函数，创建一个新的 TimeoutTimer 实例。
     *
     * @param timeout 超时时间，单位毫秒
     */
    public TimeoutTimer(long timeout) {
        this.timeoutMillis = timeout;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final TimeoutTimer setCallback(Callback callback) {
        this.callback = callback;
        this.timeoutTask = new Runnable() {
            @Override
            public final void run() {
                finish(true);
            }
        };
        return this;
    }

    public final void start() {
        this.handler.postDelayed(this.timeoutTask, this.timeoutMillis);
    }

    /**
     * 完成 TimeoutTimer 的运行，并移除超时任务。
     *
     * @param isTimeout 是否超时
     */
    public final synchronized void finish(boolean isTimeout) {
        // Removing the pending task stops a timeout from firing after an early finish.
        this.handler.removeCallbacks(this.timeoutTask);
        if (this.callback == null) {
            return;
        }

        if (isTimeout) {
            this.callback.onTimeout();
        } else {
            this.callback.onSuccess();
        }

        // Clearing the callback makes later finish calls return early, so onTimeout or onSuccess
        // fires at most once per setCallback.
        this.callback = null;
    }

    /**
     * 回调接口，用于处理 TimeoutTimer 的结束事件。
     */
    public interface Callback {
        /**
         * 当超时任务触发，即 finish(true) 时调用此方法。
         */
        void onTimeout();

        /**
        * 当 finish(false) 被调用时调用此方法。
        */
        void onSuccess();
    }
}
