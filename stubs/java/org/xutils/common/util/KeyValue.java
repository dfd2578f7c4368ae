package org.xutils.common.util;

/**
 * Stand-in for xUtils 3's column/value pair (org.xutils.common.util.KeyValue), used by
 * DbManager.update.
 */
public class KeyValue {

    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
