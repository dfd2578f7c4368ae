package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Pili PLDroidPlayer SDK's AVOptions: named integer options handed to the player
 * ("timeout" in ms, "live-streaming" 0/1, "start-on-prepared" 0/1, "mediacodec", ...).
 */
public class AVOptions {

    private final Map<String, Integer> values = new HashMap<>();

    public void setInteger(String key, int value) {
        values.put(key, value);
    }

    /**
     * The value set under key, or def when it was never set.
     */
    public int getInteger(String key, int def) {
        Integer value = values.get(key);
        return value == null ? def : value;
    }
}
