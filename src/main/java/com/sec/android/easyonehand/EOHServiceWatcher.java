/*
 * Binder stub for IEasyOneHandWatcher that receives input-filter and magnification callbacks and
 * does nothing with them.
 */
package com.sec.android.easyonehand;

import android.os.RemoteException;
import android.sec.easyonehand.IEasyOneHandWatcher;

public class EOHServiceWatcher extends IEasyOneHandWatcher.Stub {
    public void onInputFilterChanged() throws RemoteException {
    }

    public void onMagnificationSpecChaned() throws RemoteException {
    }
}
