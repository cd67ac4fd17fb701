/*
 * Lets a developer toggle logging and test mode at runtime by broadcast: register installs, once
 * per process, a receiver that copies the received extra into Switches.
 */
package com.calvanor.null_.debug;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvanor.null_.config.Switches;
import com.calvanor.null_.utils.YeLog;

public final class DebugSwitch {

    private static boolean registered;
    private static BroadcastReceiver debugReceiver;

    static {
        debugReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A broadcast carrying both extras sets only logging; TEST is read only when LOG
                // is absent.
                if (intent.hasExtra("LOG")) {
                    // A present extra that is not a boolean reads as false.
                    boolean boolExtra = intent.getBooleanExtra("LOG", false);
                    YeLog.dp("DebugSwitchReceiver::LogSwitch %s", "--" + boolExtra);
                    Switches.logEnabled = boolExtra;
                } else if (intent.hasExtra("TEST")) {
                    boolean boolExtra = intent.getBooleanExtra("TEST", false);
                    YeLog.dp("DebugSwitchReceiver::TestSwitch %s", "--" + boolExtra);
                    Switches.testEnabled = boolExtra;
                }
            }
        };
    }

    public static void register(Context context) {
        // Later calls return here, so the static receiver is registered with only the first
        // context passed in.
        if (registered) return;
        registered = true;
        YeLog.i("DebugSwitchReceiver >> registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calvanor.null.Debug");
        // Only a sender that holds DUMP, as adb's shell does, can switch logging or test mode.
        context.registerReceiver(debugReceiver, intentFilter, Manifest.permission.DUMP, null);
    }

}
