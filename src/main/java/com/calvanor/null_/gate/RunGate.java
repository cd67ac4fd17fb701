/*
 * Process-wide gate: pause marks loading in progress, and resume marks it over and then runs and
 * clears the one stored pending task on the caller's thread.
 */
package com.calvanor.null_.gate;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RunGate {

    private static final AtomicBoolean ready;

    private static Runnable pendingTask;

    static {
        ready = new AtomicBoolean(true);
    }

    public static void pause() {
        ready.set(false);
    }

    public static void resume() {
        ready.set(true);
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
    }

}
