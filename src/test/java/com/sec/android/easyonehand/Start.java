/*
 * Reads whitespace-separated steps from the steps system property, which defaults to a single
 * start. It applies each step to one Host seeded with four contacts. After most steps it runs the
 * host for 1000 ms and prints a report: windows, controller and selected tray button, tray items
 * and edit mode, injected keys and filtered events, the display transform, the any_screen
 * settings, broadcasts, any new toast, a started activity, and whether the service runs. Set-up
 * steps end with continue, so they skip the wait and the report and show their effect at the next
 * reported step.
 */
package com.sec.android.easyonehand;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start command (see README): runs the steps given in -Dsteps and prints what came of each. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws ReflectiveOperationException {
        Host host = new Host();
        // Anna and cleo are starred, and anna and ben have contact counts, so both default rules
        // have contacts to pick.
        host.addContact(1, "anna", "Anna", "555-0101", 1, 3);
        host.addContact(2, "ben", "Ben", "555-0102", 0, 9);
        host.addContact(3, "cleo", "Cleo", "555-0103", 1, 0);
        host.addContact(4, "dev", "Dev", "555-0104", 0, 0);
        // Ids used so far. Each contact step takes the next one, starting at 5.
        int contacts = 4;
        // Toasts already reported, so a report prints a toast only when the shown count has gone
        // up.
        int toasts = 0;
        // Each step is NAME or NAME:ARG, split at the first colon only, so ARG may itself contain
        // colons.
        for (String step : System.getProperty("steps", "start").trim().split("\\s+")) {
            String[] parts = step.split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "start":
                    // For example, start:a=b,c=d splits at both = and , into a, b, c, d for
                    // host.intent. A bare start passes no arguments.
                    host.start(host.intent(arg.isEmpty() ? new String[0] : arg.split("[=,]")));
                    break;
                case "exit":
                    host.controller().findViewById(R.id.menu_exit).performClick();
                    break;
                case "click":
                case "longclick":
                case "press":
                case "lift":
                    // ARG is a resource id name such as menu_exit, looked up among the app
                    // package's ids.
                    View view = host.find(host.app.getResources().getIdentifier(arg, "id", host.app.getPackageName()));
                    if (parts[0].equals("click")) {
                        view.performClick();
                    } else if (parts[0].equals("longclick")) {
                        view.performLongClick();
                    } else {
                        // a finger put down on the view, or lifted from it
                        view.dispatchTouchEvent(Host.touch(parts[0].equals("press")
                                ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, false));
                    }
                    break;
                case "drop":
                    // drop:LABEL=TEXT@x,y, a contact's lookup key or an app's component name, or
                    // drop:@x,y, what the last drag carried
                    String[] clip = arg.split("@");
                    // For drop:lookupUri=ben@850,1800, clip holds lookupUri=ben and at holds 850
                    // and 1800. The part before = becomes the clip label and the part after
                    // becomes its text.
                    String[] at = clip[1].split(",");
                    host.drop(clip[0].isEmpty() ? null : ClipData.newPlainText(clip[0].split("=")[0],
                            clip[0].split("=")[1]), Float.parseFloat(at[0]), Float.parseFloat(at[1]));
                    break;
                case "broadcast":
                    // broadcast:ACTION or broadcast:ACTION,EXTRA=true|false
                    String[] event = arg.split("[,=]");
                    Intent intent = new Intent(event[0]);
                    if (event.length > 2) {
                        intent.putExtra(event[1], Boolean.parseBoolean(event[2]));
                    }
                    host.app.sendBroadcast(intent);
                    break;
                case "uninstall":
                case "disable":
                    // uninstall passes true and disable passes false.
                    host.removeApp(arg, parts[0].equals("uninstall"));
                    break;
                case "install":
                    // install:PACKAGE/CLASS,LABEL,COLOUR of its icon
                    String[] app = arg.split(",");
                    // The icon colour goes through Color.parseColor, so it can be a colour name or
                    // #RRGGBB.
                    ComponentName component = ComponentName.unflattenFromString(app[0]);
                    host.installApp(component.getPackageName(), component.getClassName(), app[1],
                            Color.parseColor(app[2]));
                    continue;
                case "contact":
                    // contact:LOOKUP,NAME,STARRED,TIMES_CONTACTED adds a contact, or changes the one with that key
                    String[] contact = arg.split(",");
                    // The id and phone number come from the running count: the first added contact
                    // gets id 5 and the number 555-0105.
                    host.addContact(++contacts, contact[0], contact[1], String.format("555-01%02d", contacts),
                            Integer.parseInt(contact[2]), Integer.parseInt(contact[3]));
                    continue;
                case "ringing":
                case "offhook":
                    // ringing and offhook map to the telephony call states they name.
                    host.call(parts[0].equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
                            : TelephonyManager.CALL_STATE_OFFHOOK);
                    break;
                case "fingerprint":
                    // the fingerprint lock switched on in the lock settings
                    host.lockSettings.put("lock_fingerprint_autolock", true, 0);
                    continue;
                case "locale":
                    // The locale is prefixed with +, the same form as "+fr" in the tests.
                    host.configure("+" + arg);
                    break;
                case "sidebar":
                    // a phone with the side bar and the sensor hub, given before the first start
                    host.addSensorHub();
                    continue;
                case "rotation":
                    host.proposeRotation(Integer.parseInt(arg));
                    break;
                case "cover":
                    // open sends an open cover state, and any other argument sends a closed one.
                    ScoverManager.notifyCoverStateChanged(new ScoverState(arg.equals("open")));
                    break;
                case "lock":
                case "unlock":
                    shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE))
                            .setKeyguardLocked(parts[0].equals("lock"));
                    continue;
                case "wait":
                    // wait runs the host for ARG ms, before the usual 1000 ms that every reported
                    // step adds.
                    host.run(Long.parseLong(arg));
                    break;
                case "sleep":
                    // the phone sleeps: time passes while the CPU is off
                    ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(Long.parseLong(arg)));
                    break;
                case "touch":
                    // a touch as the input system hands it to the installed filter: ACTION,x,y or
                    // ACTION,x,y,stylus
                    String[] touch = arg.split(",");
                    // The action name is resolved by reflection, so touch:DOWN,400,380 uses
                    // MotionEvent.ACTION_DOWN, and an unknown name throws out of run. Only a
                    // literal fourth part, stylus, marks the touch as coming from a stylus.
                    host.display.filter.filterInputEvent(Host.touch(
                            MotionEvent.class.getField("ACTION_" + touch[0]).getInt(null),
                            Float.parseFloat(touch[1]), Float.parseFloat(touch[2]),
                            touch.length > 3 && touch[3].equals("stylus")), 0);
                    break;
                case "landscape":
                case "portrait":
                    host.rotate(parts[0].equals("landscape"));
                    break;
                case "secure":
                case "system":
                    // Split at the first = only, so the value may itself contain =.
                    String[] kv = arg.split("=", 2);
                    if (parts[0].equals("secure")) {
                        Settings.Secure.putString(host.app.getContentResolver(), kv[0], kv[1]);
                    } else {
                        host.putSystem(kv[0], kv[1]);
                    }
                    continue;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // Every step that doesn't end in continue comes here: the host runs 1000 ms, then the
            // report is printed.
            host.run(1000);
            System.out.println("== " + step);
            System.out.println("windows: " + host.windows());
            View contactButton = host.find(R.id.menu_contact);
            View shortcutButton = host.find(R.id.menu_shortcut);
            // Prints the selected tray button, checking contacts before shortcuts. It prints none
            // when neither button exists or neither is selected.
            System.out.println("controller: " + host.find(R.id.menu_exit) + " tray button selected: "
                    + (contactButton != null && contactButton.isSelected() ? "menu_contact"
                    : shortcutButton != null && shortcutButton.isSelected() ? "menu_shortcut" : "none"));
            View minus = host.find(R.id.icon_minus);
            System.out.println("tray: " + host.trayItems()
                    + (minus != null && minus.getVisibility() == View.VISIBLE ? " in edit mode" : ""));
            System.out.println("injected keys: " + host.injected);
            System.out.println("sent on by the filter: " + host.display.sentEvents);
            // Cleared after printing, so the next report lists only what its own step caused.
            host.injected.clear();
            host.display.sentEvents.clear();
            System.out.println("display: scale=" + host.display.scale + " offset=("
                    + host.display.offsetX + "," + host.display.offsetY + ") filter="
                    + (host.display.filter != null ? "installed" : "none"));
            for (String name : new String[] {"any_screen_running", "any_screen_enabled"}) {
                System.out.println(name + "=" + Settings.System.getString(host.app.getContentResolver(), name));
            }
            for (String name : new String[] {"any_screen_running_scale",
                    "any_screen_running_offset_x", "any_screen_running_offset_y"}) {
                System.out.println(name + "=" + Settings.Secure.getString(host.app.getContentResolver(), name));
            }
            for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
                System.out.println("broadcast: " + broadcast.getAction());
            }
            shadowOf(host.app).clearBroadcastIntents();
            // Compares the shown count with the last one seen, so a toast from an earlier step is
            // not printed again.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Only one started activity is taken from the queue per report.
            Intent activity = shadowOf(host.app).getNextStartedActivity();
            if (activity != null) {
                System.out.println("activity started: " + activity);
            }
            System.out.println("service: " + (host.service != null ? "running" : "stopped"));
            // When the service has stopped, the stored window info shows what the mode saved on
            // its way out.
            if (host.service == null) {
                System.out.println("stored: " + host.app.getSharedPreferences(
                        "easyonehandwindowInfo_sharedpreference", 0).getAll());
            }
        }
    }
}
