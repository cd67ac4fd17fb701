/*
 * Stand-in for Fabric (the SDK is not served here): with() takes the kits, marks Fabric
 * initialized and reports success to the callback.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final InitializationCallback<Fabric> callback;

    private Fabric(Builder builder) {
        this.callback = builder.callback;
    }

    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = fabric;
            }
        }
        if (fabric.callback != null) {
            fabric.callback.success(singleton);
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static class Builder {
        private InitializationCallback<Fabric> callback;

        public Builder(Context context) {
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Ignores the kits, which Fabric itself would start; with() then only keeps the first
         * instance and calls success.
         */
        public Builder kits(Object... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
