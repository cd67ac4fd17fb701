package co.mellevel.lib.stat;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * StatAgent's worker: a looper thread that runs posted and delayed tasks in order.
 */
public class StatWorkerThread extends HandlerThread {
    private Handler handler;

    public StatWorkerThread(String name) {
        super(name);
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    public void post(Runnable task) {
        getHandler().post(task);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        getHandler().postDelayed(task, delayMillis);
    }

    public void removeCallbacks(Runnable task) {
        getHandler().removeCallbacks(task);
    }

    /** Whether a posted task, due or delayed, is still queued; a posted task's message has what 0. */
    public boolean hasPendingTasks() {
        return getHandler().hasMessages(0);
    }
}
