/*
 * Stand-in for Flurry's session listener (the SDK is not served here).
 */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
