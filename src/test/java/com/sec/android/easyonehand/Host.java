package com.sec.android.easyonehand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.sec.easyonehand.IWindowManager;
import android.service.dreams.IDreamManager;
import android.view.InputEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.widget.ILockSettings;
import com.android.server.standin.Dreams;
import com.android.server.standin.LockSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric lacks: a phone with one display, the dream and lock settings
 * services, and a system that starts, stops and destroys the service as Android does. The start
 * command and the tests share it.
 */
final class Host {
    static final String ACTION = "com.samsung.action.EASYONEHAND_SERVICE";

    final Application app = RuntimeEnvironment.getApplication();
    final IWindowManager.Display display = new IWindowManager.Display();
    final Dreams dreams = new Dreams();
    final LockSettings lockSettings = new LockSettings();
    ServiceController<EasyOneHandService> service;
    /** The key events that the app injected into the input system. */
    final List<InputEvent> injected = InputSystem.sInjected;
    private int mStartId;

    /** Boots the phone: its one display and the services that must answer. */
    Host() {
        IWindowManager.Stub.sDisplay = display;
        ShadowServiceManager.addBinderService(Context.DREAM_SERVICE, IDreamManager.class,
                dreams.asInterface());
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                lockSettings.asInterface());
        ShadowSystemProperties.override("ro.sf.lcd_density", "480");
        // the user has one-handed operation and touch feedback switched on in Settings
        putSystem("any_screen_enabled", "1");
        putSystem(Settings.System.HAPTIC_FEEDBACK_ENABLED, "1");
        injected.clear();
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
        if (service == null) {
            service = Robolectric.buildService(EasyOneHandService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    Intent intent(String... extras) {
        Intent intent = new Intent(ACTION).setComponent(
                new ComponentName(app, EasyOneHandService.class));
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
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** The controller's view, as the dialog shows it. */
    View controller() {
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
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        if (service != null) {
            service.get().onConfigurationChanged(app.getResources().getConfiguration());
        }
    }

    private List<View> views() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The titles of the windows now on screen. */
    List<String> windows() {
        List<String> titles = new ArrayList<>();
        for (View view : views()) {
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
        static final List<InputEvent> sInjected = new ArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            sInjected.add(event);
            return true;
        }
    }
}
