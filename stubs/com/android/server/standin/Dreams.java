/*
 * Stand-in for the host's dream (screen saver) service, which Robolectric lacks: it answers
 * isDreaming() with whether a dream runs; every other call does nothing.
 */
package com.android.server.standin;

import android.service.dreams.IDreamManager;

import java.lang.reflect.Proxy;

public final class Dreams {
    public boolean dreaming;

    public IDreamManager asInterface() {
        return (IDreamManager) Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[] {IDreamManager.class},
                (proxy, method, args) -> method.getName().equals("isDreaming")
                        ? dreaming : LockSettings.nothing(method.getReturnType()));
    }
}
