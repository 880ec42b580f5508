/*
 * Stand-in for the phone maker's device feature table (com.samsung.android.feature), which AOSP
 * lacks. No feature is set unless set here: a look-up gives the caller's default.
 */
package com.samsung.android.feature;

import java.util.HashMap;
import java.util.Map;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();
    private final Map<String, String> mFeatures = new HashMap<>();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag, String defaultValue) {
        return mFeatures.getOrDefault(tag, defaultValue);
    }

    public void setString(String tag, String value) {
        mFeatures.put(tag, value);
    }
}
