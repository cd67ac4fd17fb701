package co.mellevel.lib.storage;

/**
 * Hands the byte counts of the management thread to the registered listener, with the bytes added
 * since the last count.
 */
public class VpnStateTracker {
    private static VpnStateListener listener;
    private static long lastIn;
    private static long lastOut;

    public interface VpnStateListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static synchronized void register(VpnStateListener stateListener) {
        listener = stateListener;
        lastIn = 0;
        lastOut = 0;
    }

    public static synchronized void onByteCount(long in, long out) {
        // A count below the last one belongs to a new session.
        long diffIn = in >= lastIn ? in - lastIn : in;
        long diffOut = out >= lastOut ? out - lastOut : out;
        lastIn = in;
        lastOut = out;
        if (listener != null) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
