/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: the "scontext" system service. It serves the context types it is given and delivers each
 * event to the listeners registered for its type.
 */
package android.hardware.scontext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SContextManager {
    private final Set<Integer> mAvailable;
    private final Map<Integer, List<SContextListener>> mListeners = new HashMap<>();

    public SContextManager(Set<Integer> availableTypes) {
        mAvailable = availableTypes;
    }

    public boolean isAvailableService(int type) {
        return mAvailable.contains(type);
    }

    public boolean registerListener(SContextListener listener, int type, SContextAttribute attribute) {
        if (!isAvailableService(type)) {
            return false;
        }
        mListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
        return true;
    }

    public void unregisterListener(SContextListener listener, int type) {
        List<SContextListener> listeners = mListeners.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /** What the sensor hub does when it has an event: every listener of its type is told. */
    public void dispatch(SContextEvent event) {
        List<SContextListener> listeners = mListeners.get(event.scontext.getType());
        if (listeners != null) {
            for (SContextListener listener : new ArrayList<>(listeners)) {
                listener.onSContextChanged(event);
            }
        }
    }
}
