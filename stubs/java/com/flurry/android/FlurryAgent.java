/*
 * Stand-in for Flurry Analytics (the SDK is not served here): build() starts a session and tells
 * the listener from a thread of its own, as the SDK does; logged events are kept so a run can
 * show them.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(parameters == null || parameters.isEmpty()
                ? eventId : eventId + " " + new HashMap<>(parameters));
    }

    public static List<String> getLoggedEvents() {
        return events;
    }

    public static class Builder {
        private FlurryAgentListener listener;

        public Builder a(boolean logEnabled) {
            return this;
        }

        public Builder b(boolean crashReportingEnabled) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            final FlurryAgentListener sessionListener = listener;
            if (sessionListener != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sessionListener.onSessionStarted();
                    }
                }, "flurry-session").start();
            }
        }
    }
}
