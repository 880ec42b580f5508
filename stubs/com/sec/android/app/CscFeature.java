/*
 * Stand-in for the phone maker's customer (carrier) feature table (com.sec.android.app), which
 * AOSP lacks. No customer feature is set unless set here: a look-up gives "".
 */
package com.sec.android.app;

import java.util.HashMap;
import java.util.Map;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();
    private final Map<String, String> mFeatures = new HashMap<>();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag) {
        return mFeatures.getOrDefault(tag, "");
    }

    public void setString(String tag, String value) {
        mFeatures.put(tag, value);
    }
}
