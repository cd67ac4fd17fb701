/*
 * Stand-in for Amplitude (the SDK is not served here): hands out the one client.
 */
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient instance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
