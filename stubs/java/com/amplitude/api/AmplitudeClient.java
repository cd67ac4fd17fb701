/*
 * Stand-in for Amplitude's client (the SDK is not served here): keeps the events it is given,
 * with their properties, so a run can show them.
 */
package com.amplitude.api;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmplitudeClient {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String apiKey;

    public AmplitudeClient initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /** Turns on foreground tracking in the SDK; nothing to track here. */
    public AmplitudeClient a() {
        return this;
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        if (apiKey != null) {
            events.add(eventProperties == null ? eventType : eventType + " " + eventProperties);
        }
    }

    public List<String> getLoggedEvents() {
        return events;
    }
}
