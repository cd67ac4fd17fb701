package com.velvovia.vpn.listener;

/**
 * Told once the app's init thread has finished, or at once when init is already done.
 */
public interface AppStateListener {
    void onAppInitialized();
}
