/*
 * Binds to Play services' advertising id service and waits up to 10 seconds for its binder through
 * a one-slot queue. It then makes two raw binder calls, one for the id and one for the
 * limit-tracking flag, and unbinds in a finally block. The wait blocks the calling thread, and
 * onServiceConnected is delivered on the main thread, so a call from the main thread would wait
 * out the full timeout. A missing package, a failed bind, a timeout or a remote exception is
 * thrown to the caller.
 */
package com.calvanor.null_.utils.gps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id straight from Google Play services' service, for when its client
 * library is not in the app. Call it off the main thread.
 */
public final class AdvertisingIdClient {

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    static Info getAdvertisingIdInfo(Context context) throws Exception {
        // throws without Google Play services
        context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        // With capacity 1, a second connection callback's offer is dropped instead of blocking.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // When bindService returns false there is no connection to unbind, so the method throws
        // before the try block.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // Returns null after 10 seconds without a connection.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services not connected");
            }
            // The code 1 reply is read as the id string and the code 2 reply as an int flag, as
            // the reads below expect.
            Parcel id = call(binder, 1, false);
            Parcel limit = call(binder, 2, true);
            try {
                // Any nonzero int means limit ad tracking is on.
                return new Info(id.readString(), limit.readInt() != 0);
            } finally {
                id.recycle();
                limit.recycle();
            }
        } finally {
            // Unbinds even after a timeout or a failed call.
            context.unbindService(connection);
        }
    }

    private static Parcel call(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // readException rethrows an exception sent by the service before the reply is
            // returned. The caller owns the reply and must recycle it.
            reply.readException();
            return reply;
        } finally {
            // Only the request parcel is recycled here, because the reply is handed to the caller.
            data.recycle();
        }
    }
}
