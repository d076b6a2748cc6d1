// Stand-in for Firebase's push message, which no registry serves: it carries the data map, its
// keys in sorted order.
package com.google.firebase.messaging;

import java.util.Map;
import java.util.TreeMap;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new TreeMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
