package com.motorola.os;

import android.os.SystemProperties;

/**
 * Stand-in for the phone platform's system properties class: hands each call on to
 * android.os.SystemProperties, which the host serves.
 */
public class MotoSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
