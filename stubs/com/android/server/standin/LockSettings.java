/*
 * Stand-in for the host's lock settings service, which Robolectric lacks: getBoolean and getLong
 * answer from the values set for a user, or with the caller's default; every other call does
 * nothing.
 */
package com.android.server.standin;

import com.android.internal.widget.ILockSettings;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class LockSettings {
    private final Map<String, Object> mValues = new HashMap<>();

    public void put(String key, Object value, int userId) {
        mValues.put(userId + "/" + key, value);
    }

    public void clear() {
        mValues.clear();
    }

    public ILockSettings asInterface() {
        return (ILockSettings) Proxy.newProxyInstance(ILockSettings.class.getClassLoader(),
                new Class<?>[] {ILockSettings.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getBoolean") || name.equals("getLong")) {
                        return mValues.getOrDefault(args[2] + "/" + args[0], args[1]);
                    }
                    return nothing(method.getReturnType());
                });
    }

    /** What a call that does nothing gives back. */
    static Object nothing(Class<?> type) {
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                : type == long.class ? (Object) 0L : null;
    }
}
