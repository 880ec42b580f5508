/*
 * Stand-in for the phone maker's binder interface android.sec.easyonehand.IEasyOneHandWatcher,
 * which AOSP lacks: what the window manager tells a one-hand mode watcher.
 */
package android.sec.easyonehand;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEasyOneHandWatcher extends IInterface {
    void onInputFilterChanged() throws RemoteException;

    void onMagnificationSpecChaned() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, it has no descriptor or onTransact.
     */
    abstract class Stub extends Binder implements IEasyOneHandWatcher {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
