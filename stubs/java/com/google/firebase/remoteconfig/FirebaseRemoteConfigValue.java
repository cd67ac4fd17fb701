/*
 * Stand-in for a Firebase Remote Config value (the SDK is not served here).
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    int getSource();
}
