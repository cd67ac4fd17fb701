package co.mellevel.lib.openvpn;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class NativeUtils {
    /** Closes a raw file descriptor that this process owns. */
    public static void jniclose(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
