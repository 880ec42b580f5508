/*
 * Stand-in for the members of the phone maker's window manager (android.view.IWindowManager) that
 * AOSP lacks. It stands in for the one display: it holds the display's scale and offsets,
 * installs and uninstalls the one-hand input filter, keeps what that filter sends on, and tells
 * the registered watchers of each change. dismissKeyguard() hands on to AOSP's window manager.
 */
package android.sec.easyonehand;

import android.os.RemoteException;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.IInputFilterHost;
import android.view.InputEvent;
import android.view.InputFilter;

import java.util.ArrayList;
import java.util.List;

public interface IWindowManager {
    void changeDisplayScale(float scale, float offsetX, float offsetY, boolean changeFilter,
            InputFilter filter) throws RemoteException;

    void registerEasyOneHandWatcher(IEasyOneHandWatcher watcher) throws RemoteException;

    void unregisterEasyOneHandWatcher(IEasyOneHandWatcher watcher) throws RemoteException;

    void dismissKeyguard() throws RemoteException;

    abstract class Stub {
        /** The device's one display; the host sets a new one for each boot. */
        public static Display sDisplay = new Display();

        public static IWindowManager asInterface(IBinder binder) {
            return sDisplay;
        }
    }

    class Display implements IWindowManager {
        public float scale = 1.0f;
        public float offsetX;
        public float offsetY;
        /** The installed input filter, or null. */
        public InputFilter filter;
        /** Every event that the installed filter sent on to the system, in order. */
        public final List<InputEvent> sentEvents = new ArrayList<>();
        private final List<IEasyOneHandWatcher> mWatchers = new ArrayList<>();

        private final IInputFilterHost mHost = new IInputFilterHost.Stub() {
            @Override
            public void sendInputEvent(InputEvent event, int policyFlags) {
                // The filter recycles what it was handed once it returns, so a copy is kept.
                sentEvents.add(event.copy());
            }
        };

        @Override
        public void changeDisplayScale(float scale, float offsetX, float offsetY,
                boolean changeFilter, InputFilter filter) throws RemoteException {
            // A scale of 0 or less ends the reduced screen: the display is whole again.
            this.scale = scale > 0 ? scale : 1.0f;
            this.offsetX = scale > 0 ? offsetX : 0;
            this.offsetY = scale > 0 ? offsetY : 0;
            if (changeFilter) {
                if (this.filter != null) {
                    this.filter.uninstall();
                }
                this.filter = filter;
                if (filter != null) {
                    filter.install(mHost);
                }
            }
            for (IEasyOneHandWatcher watcher : new ArrayList<>(mWatchers)) {
                watcher.onMagnificationSpecChaned();
                if (changeFilter) {
                    watcher.onInputFilterChanged();
                }
            }
        }

        @Override
        public void registerEasyOneHandWatcher(IEasyOneHandWatcher watcher) {
            mWatchers.add(watcher);
        }

        @Override
        public void unregisterEasyOneHandWatcher(IEasyOneHandWatcher watcher) {
            mWatchers.remove(watcher);
        }

        @Override
        public void dismissKeyguard() throws RemoteException {
            android.view.IWindowManager.Stub.asInterface(ServiceManager.getService("window"))
                    .dismissKeyguard(null, null);
        }
    }
}
