// Stand-in for the push service's message (Firebase): the sender is the extra "from", the data are
// the other string extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            // Only "from" is skipped here; Firebase also leaves its reserved "google." and "gcm."
            // keys out of the data.
            if (!key.equals("from") && bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
