// Stand-in for Google Analytics (Play services) Tracker (not the real library): keeps every hit
// sent, in memory; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<>());

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // No id is collected by the stand-in.
    }

    public void send(Map<String, String> params) {
        sentHits.add(new HashMap<>(params));
    }
}
