/*
 * Starts the client executable as a child process with the config path, working in the cache dir
 * with stderr merged into stdout. It reads the process's output to the end. The listener gets
 * onStart once the process exists and onStop after it exits, or onError with the exception's text
 * if starting, reading or waiting fails. stopClient may be called from another thread at any time.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.storage.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Runs the OpenVPN client the way Android ships it: an executable in the app's native library
 * dir, started with the client.conf that DeviceInfo.prepareVpnConfig wrote. Its output is logged
 * in debug mode; the listener hears when it ends.
 */
public class OpenVpnClientThread extends Thread {
    public static final String EXECUTABLE = "libopenvpn.so";

    private final Context context;
    private ClientListener listener;
    private volatile Process process;
    private volatile boolean stopped;

    public interface ClientListener {
        void onStart();

        void onStop();

        void onError(String error);
    }

    public OpenVpnClientThread(Context context) {
        super("openvpn-client");
        this.context = context;
    }

    public void setClientListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        File executable = new File(context.getApplicationInfo().nativeLibraryDir, EXECUTABLE);
        String config = DeviceInfo.getFilePath(context, OpenVpnService.CLIENT_CONFIG_FILE);
        try {
            ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath(), "--config", config);
            builder.directory(context.getCacheDir());
            builder.redirectErrorStream(true);
            // stopClient takes the same lock, so a stop either finds the process and destroys it,
            // or sets stopped first so the process is never started.
            synchronized (this) {
                if (stopped) {
                    // Returning here calls no listener method at all.
                    return;
                }
                process = builder.start();
            }
            if (listener != null) {
                listener.onStart();
            }
            // Reading until end of stream drains the merged output, so the child cannot stall on a
            // full pipe; lines are only logged in debug mode.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (OpenVpnService.isDebug()) {
                    Log.i(OpenVpnService.TAG, line);
                }
            }
            // The exit code is ignored, so any exit without an exception reaches onStop.
            process.waitFor();
            if (listener != null) {
                listener.onStop();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e.toString());
            }
        }
    }

    /** Ends the client process. */
    public synchronized void stopClient() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }
}
