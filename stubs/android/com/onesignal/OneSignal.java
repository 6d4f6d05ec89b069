// Stand-in for the OneSignal push SDK (its service can't be had here): keeps the tags on the device.
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    private static final Map<String, String> tags = new HashMap<>();

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }

    public static Map<String, String> getTags() {
        return tags;
    }
}
