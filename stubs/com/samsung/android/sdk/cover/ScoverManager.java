/*
 * Stand-in for the phone maker's cover SDK (com.samsung.android.sdk.cover), which AOSP lacks:
 * reports each change of the flip cover's state to the registered listeners.
 */
package com.samsung.android.sdk.cover;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ScoverManager {
    /** One cover per device, so every manager hears the same changes. */
    private static final List<StateListener> sListeners = new ArrayList<>();

    public abstract static class StateListener {
        public abstract void onCoverStateChanged(ScoverState state);
    }

    public ScoverManager(Context context) {
    }

    public void registerListener(StateListener listener) {
        sListeners.add(listener);
    }

    public void unregisterListener(StateListener listener) {
        sListeners.remove(listener);
    }

    /** What the cover does when it is opened or closed. */
    public static void notifyCoverStateChanged(ScoverState state) {
        for (StateListener listener : new ArrayList<>(sListeners)) {
            listener.onCoverStateChanged(state);
        }
    }
}
