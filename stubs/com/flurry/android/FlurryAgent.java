// Stand-in for the Flurry analytics SDK's FlurryAgent (not the real library, which is not served
// here): keeps logged event names in memory; nothing is sent.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    private static final List<String> EVENTS = new ArrayList<>();

    private FlurryAgent() {
    }

    public static synchronized void logEvent(String eventId) {
        EVENTS.add(eventId);
    }
}
