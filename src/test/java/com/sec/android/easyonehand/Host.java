/*
 * Each test makes one Host, whose constructor sets up the service manager, system properties,
 * clock, contacts and package manager before the app runs. Tests then drive the service only
 * through start, run and configure, which call it the way the system would, and read the results
 * through windows, find, controller, tray and the display stub. run is the clock: it moves the
 * main looper on in 10 ms steps, hands over the starts the app asked for and destroys a service
 * that stopped itself, so asserts made after it see a settled state. State that outlives a test
 * (the display hook, the lock settings, the injected key list) is reset in the constructor.
 */
package com.sec.android.easyonehand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextAutoRotation;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.sec.easyonehand.IWindowManager;
import android.service.dreams.IDreamManager;
import android.telephony.TelephonyManager;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.android.internal.widget.ILockSettings;
import com.android.server.standin.ContactsProvider;
import com.android.server.standin.Dreams;
import com.android.server.standin.LockSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part that Robolectric lacks: a phone with one display, the dream, lock settings and
 * contacts services, launcher apps and their removal, an input system that keeps injected keys,
 * drag and drop, a keyguard that goes away when it isn't secure, calls, the sensor hub, and a
 * system that starts, stops, reconfigures and destroys the service as Android does. The start
 * command and the tests share it.
 */
final class Host {
    /**
     * Every intent from intent() carries this action, and its component is set too, so the service
     * is named explicitly.
     */
    static final String ACTION = "com.samsung.action.EASYONEHAND_SERVICE";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The display stub the app reaches through IWindowManager.Stub.sDisplay; tests read its scale,
     * offsets, input filter and sent events.
     */
    final IWindowManager.Display display = new IWindowManager.Display() {
        /** The system's keyguard goes away when it isn't secure, and then the user is present. */
        @Override
        public void dismissKeyguard() {
            KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
            // Only a locked keyguard that isn't secure is dismissed; a secure one stays locked and
            // no broadcast goes out.
            if (keyguard.isKeyguardLocked() && !keyguard.isKeyguardSecure()) {
                shadowOf(keyguard).setKeyguardLocked(false);
                app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            }
        }
    };
    /**
     * The dream service; tests set its dreaming flag.
     */
    final Dreams dreams = new Dreams();
    /** The sensor hub, on a phone with the side bar (see addSensorHub). */
    SContextManager sensorHub;
    /** One service for the life of the app's process, which keeps its binder. */
    private static final LockSettings sLockSettings = new LockSettings();
    /**
     * Every Host shares the one static instance, and the constructor clears it so each test starts
     * with no lock settings.
     */
    final LockSettings lockSettings = sLockSettings;
    /**
     * Null until the first start, and null again after run destroys a service that stopped itself;
     * the next start builds a new one.
     */
    ServiceController<EasyOneHandService> service;
    /** The key events that the app injected into the input system. */
    final List<InputEvent> injected = InputSystem.sInjected;
    /**
     * Goes up on every start, so each startCommand gets a new start id.
     */
    private int mStartId;

    /** Boots the phone: its one display and the services that must answer. */
    Host() {
        // Set before any start, so the app's window manager calls reach this Host's display; a new
        // Host takes the hook over.
        IWindowManager.Stub.sDisplay = display;
        ShadowServiceManager.addBinderService(Context.DREAM_SERVICE, IDreamManager.class,
                dreams.asInterface());
        lockSettings.clear();
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                lockSettings.asInterface());
        // 480 dpi is 3 px a dp, which the geometry numbers in the tests assume.
        ShadowSystemProperties.override("ro.sf.lcd_density", "480");
        // frames come as time passes, so animations take their time
        ShadowChoreographer.setPaused(true);
        // the phone has been up for a while, and has slept some of it
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(10));
        // the user has one-handed operation and touch feedback switched on in Settings
        putSystem("any_screen_enabled", "1");
        putSystem(Settings.System.HAPTIC_FEEDBACK_ENABLED, "1");
        // The list is static, so keys left over from an earlier test are dropped here.
        injected.clear();
        // a device whose controller has the side tray buttons
        ShadowSystemProperties.override("ro.product.device", "klte");
        // The contacts provider that addContact writes to and the tray reads from.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // the add window loads the launcher apps as the phone would, only at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Four launcher apps, each with a plain coloured 48 px icon.
        installApp("com.android.contacts", "com.android.dialer.DialtactsActivity", "Phone", Color.GREEN);
        installApp("com.android.settings", "com.android.settings.GridSettings", "Settings", Color.GRAY);
        installApp("com.example.calculator", "com.example.calculator.Calculator", "Calculator", Color.BLUE);
        installApp("com.example.clock", "com.example.clock.AlarmClock", "Clock", Color.RED);
    }

    /** Installs a launcher app with its label and an icon of one colour. */
    void installApp(String pkg, String cls, String label, int color) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.nonLocalizedLabel = label;
        // The icon id 1 is the key that addDrawableResolution pairs with the bitmap below.
        activity.icon = 1;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = activity.applicationInfo;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        // The MAIN and LAUNCHER filter is what lets launcher queries, such as the one in
        // removeApp, find the activity.
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        pm.addDrawableResolution(pkg, activity.icon, new BitmapDrawable(app.getResources(), icon));
    }

    /**
     * Removes an app, or disables it, as the system does: the package manager changes, then the
     * system broadcasts the change with the package's name.
     */
    void removeApp(String pkg, boolean uninstall) {
        if (uninstall) {
            // the app's launcher activities go with it
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            // Each launcher activity's filter is cleared before the package is removed, so later
            // launcher queries no longer find it.
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                        new ComponentName(pkg, info.activityInfo.name));
            }
            shadowOf(app.getPackageManager()).removePackage(pkg);
        } else {
            // Disabling leaves the package installed; only its enabled state changes, and the
            // broadcast sent is PACKAGE_CHANGED.
            app.getPackageManager().setApplicationEnabledSetting(pkg,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        app.sendBroadcast(new Intent(uninstall ? Intent.ACTION_PACKAGE_REMOVED : Intent.ACTION_PACKAGE_CHANGED,
                Uri.fromParts("package", pkg, null)));
    }

    /** Makes this a phone with the side bar and a sensor hub that proposes rotations. */
    void addSensorHub() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.cocktailbar", true);
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.sensorhub", true);
        // The hub's set holds the one type, 6, that proposeRotation's events carry.
        sensorHub = new SContextManager(Collections.singleton(6));
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("scontext", sensorHub);
    }

    /** What the sensor hub does when it proposes a rotation: 0 to 3, in quarter turns. */
    void proposeRotation(int angle) {
        // addSensorHub must have run first, or sensorHub is null.
        sensorHub.dispatch(new SContextEvent(new SContext(6), new SContextAutoRotation(angle)));
    }

    /** A call rings, or is answered (TelephonyManager.CALL_STATE_*), as the telephony service tells its listeners. */
    void call(int state) {
        // The shadow passes the new state to the registered listeners, together with a fixed
        // number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(state, "555-0100");
    }

    /** Adds a phone row to the contacts, or changes the name, star and count of the one with this lookup key. */
    void addContact(long id, String lookup, String name, String number, int starred, int timesContacted) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        row.put(ContactsContract.CommonDataKinds.Phone.STARRED, starred);
        row.put("times_contacted", timesContacted);
        // Tries an update first; when no row has this lookup key it returns 0 and a new row is
        // inserted with its id, key and number, while an existing row keeps its number.
        if (app.getContentResolver().update(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[] {lookup}) == 0) {
            row.put("contact_id", id);
            row.put(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, lookup);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }
    }

    /** A touch on the screen, by a finger or by the stylus. */
    static MotionEvent touch(int action, float x, float y, boolean stylus) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = 0;
        // A stylus touch carries both the stylus tool type and the stylus source; a finger touch
        // uses the touchscreen.
        pointer.toolType = stylus ? MotionEvent.TOOL_TYPE_STYLUS : MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        long now = SystemClock.uptimeMillis();
        // After the pointers: meta and button state 0, x and y precision 1, device id and edge
        // flags 0, then the source and flags 0.
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0,
                stylus ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * What the system does when a drag ends over the screen at (x, y): the background window hears
     * the drag start, the drop of the clip, and the end; a view that turns the drag down at its
     * start hears only the end. It hands the drop point on in the full-screen coordinates of the
     * scaled display. A null clip is the one that the last drag carried.
     */
    void drop(ClipData clip, float x, float y) {
        // A null clip depends on a drag having been started earlier, since its clip is the one
        // reused.
        if (clip == null) {
            clip = ShadowWindowManagerGlobal.getLastDragClipData();
        }
        View background = null;
        // The background window must be on screen when drop is called; if there are several, the
        // last one found is used.
        for (View view : views()) {
            if ("EasyOneHand/Background".equals(String.valueOf(
                    ((WindowManager.LayoutParams) view.getLayoutParams()).getTitle()))) {
                background = view;
            }
        }
        // Maps the screen point back to full-screen coordinates: with offset (9,452) and scale
        // 0.71, (100,600) becomes about (128.2,208.5).
        float fx = (x - display.offsetX) / display.scale;
        float fy = (y - display.offsetY) / display.scale;
        boolean interested = false;
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // STARTED and ENDED are always sent, but DROP only if the window accepted a drag event
            // before it; the |= keeps interested true once it is set.
            if (action != DragEvent.ACTION_DROP || interested) {
                interested |= background.dispatchDragEvent(DragEvent.obtain(action, fx, fy, 0, 0, 0, null,
                        clip.getDescription(), action == DragEvent.ACTION_DROP ? clip : null, null, null, true));
            }
        }
    }

    /**
     * Sets a system setting as the user does in Settings: for user 0, the current user, whom the
     * system also answers for UserHandle.USER_CURRENT (Robolectric keeps that apart).
     */
    void putSystem(String name, String value) {
        Settings.System.putString(app.getContentResolver(), name, value);
        Settings.System.putStringForUser(app.getContentResolver(), name, value, UserHandle.USER_CURRENT);
    }

    /** What the system does for startService: creates the service once, then hands it the intent. */
    void start(Intent intent) {
        // The service is created only once; later starts reuse it until run destroys it.
        if (service == null) {
            service = Robolectric.buildService(EasyOneHandService.class, intent).create();
        }
        // withIntent hands over the new intent; startCommand gets flags 0 and the next start id.
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** Starts the mode left-handed, lets its animation end, and opens a tray if a button is given. */
    void startLeftHanded(int trayButton) {
        start(intent("LeftHandMode", "true"));
        run(1000);
        // 0 means no tray; otherwise the first visible view with that id is clicked.
        if (trayButton != 0) {
            find(trayButton).performClick();
            run(300);
        }
    }

    Intent intent(String... extras) {
        Intent intent = new Intent(ACTION).setComponent(
                new ComponentName(app, EasyOneHandService.class));
        // Extras come in name and value pairs, each value parsed as a boolean; a name left without
        // a value is ignored.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], Boolean.parseBoolean(extras[i + 1]));
        }
        return intent;
    }

    /**
     * Lets ms pass on the main looper, as the system does meanwhile: it hands each start that the
     * app asked for to the service, and destroys the service once it has stopped itself.
     */
    void run(long ms) {
        // Ten-millisecond steps, so run(1000) idles 100 times and hands over a requested start
        // within 10 ms of looper time.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            // Drains every intent the app passed to startService, each going through start as a
            // new command.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            // A service that called stopSelf is destroyed and forgotten, so the next start creates
            // a new one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** The controller's view, as the dialog shows it. */
    View controller() {
        // The controller is the first window that holds a menu_exit view, whether or not it is
        // visible.
        for (View view : views()) {
            View exit = view.findViewById(R.id.menu_exit);
            if (exit != null) {
                return view;
            }
        }
        return null;
    }

    /** Turns the phone, as the system does: a new configuration handed to the service. */
    void rotate(boolean landscape) {
        configure(landscape ? "+land" : "+port");
    }

    /** Changes the configuration (a turn, a language), as the system does: handed to the service. */
    void configure(String qualifiers) {
        // The resources change first, so the configuration handed over already carries the new
        // qualifiers.
        RuntimeEnvironment.setQualifiers(qualifiers);
        if (service != null) {
            // Only a service that is running hears about the change.
            service.get().onConfigurationChanged(app.getResources().getConfiguration());
        }
    }

    private List<View> views() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists every added view, hidden ones included, which is why
        // find, tray and windows check visibility.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The first view with this id in the windows on screen, or null. */
    View find(int id) {
        for (View view : views()) {
            // Hidden windows are skipped, so a view in a window that is only hidden isn't found.
            View found = view.getVisibility() == View.VISIBLE ? view.findViewById(id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The side tray's window, or null. */
    View tray() {
        for (View view : views()) {
            // The side tray is recognised by its side_window view.
            if (view.getVisibility() == View.VISIBLE && view.findViewById(R.id.side_window) != null) {
                return view;
            }
        }
        return null;
    }

    /** What the side tray shows: contacts' lookup keys or apps' component names. */
    List<String> trayItems() {
        List<String> items = new ArrayList<>();
        View tray = tray();
        for (int id : new int[] {R.id.list_contacts_grid, R.id.list_shortcuts_grid}) {
            GridView grid = tray == null ? null : tray.findViewById(id);
            // A grid counts only if it has an adapter and a visible parent, so a hidden grid's
            // items are left out.
            if (grid != null && grid.getAdapter() != null && ((View) grid.getParent()).getVisibility() == View.VISIBLE) {
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    Object item = grid.getAdapter().getItem(i);
                    // Apps are shown by component name; any other item is cast to a contacts item
                    // and read by its lookup key.
                    items.add(item instanceof ComponentName ? ((ComponentName) item).flattenToShortString()
                            : ((EOHSideWindow.ContatsItem) item).getContactLookup());
                }
            }
        }
        return items;
    }

    /** The titles of the windows now on screen. */
    List<String> windows() {
        List<String> titles = new ArrayList<>();
        for (View view : views()) {
            // Only visible windows are listed, so a window that is hidden rather than removed
            // drops out.
            if (view.getVisibility() == View.VISIBLE) {
                titles.add(String.valueOf(
                        ((WindowManager.LayoutParams) view.getLayoutParams()).getTitle()));
            }
        }
        return titles;
    }

    /** The input system: it takes the events that an app injects (see robolectric.properties). */
    @Implements(InputManager.class)
    public static class InputSystem extends ShadowInputManager {
        /**
         * Static, and shared with Host's injected field, so every Host sees the same list; the
         * Host constructor clears it.
         */
        static final List<InputEvent> sInjected = new ArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Every injected event is kept and reported as taken, whatever the mode.
            sInjected.add(event);
            return true;
        }
    }
}
