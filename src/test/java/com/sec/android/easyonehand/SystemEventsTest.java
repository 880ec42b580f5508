/*
 * Starts the left-handed mode and feeds it what the system would send: screen, dream, pen,
 * user-switch, shutdown, alarm and dialog broadcasts, call states, cover changes, conflicting
 * settings, rotations, a locale change and sensor hub rotation proposals. Through Host it then
 * checks whether the service still runs, whether the tray shows, whether edit mode ended and how
 * the display transform changed. host.run gets spans that bracket each delayed check, so the tests
 * also pin when a reaction happens. Settings changed inside a loop are put back before the next
 * pass.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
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

import java.time.Duration;

/** What the system tells the running service, and turns of the phone. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private final Host host = new Host();

    /**
     * Asserts that the service came up, so any later assertNull shows the event itself closed it.
     */
    private void start(int trayButton) {
        host.startLeftHanded(trayButton);
        assertNotNull(host.service);
    }

    private void send(String action, long ms) {
        host.app.sendBroadcast(new Intent(action));
        host.run(ms);
    }

    private void lock() {
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    /**
     * The tray counts as shown while the window list holds the contacts tray window.
     */
    private boolean trayShown() {
        return host.windows().contains("EasyOneHand/Contact");
    }

    @Test
    public void screenOffAndOn() {
        // unlocked: the power key polling keeps the mode
        start(R.id.menu_contact);
        // With the screen off and the phone unlocked, 9000 ms pass and the tray is still up.
        send(Intent.ACTION_SCREEN_OFF, 9000);
        assertTrue(trayShown());

        // locked: the tray hides at once, the mode closes at the next poll, 4 s on
        lock();
        // Within 200 ms the tray window is gone but the service remains. The next 4000 ms reach
        // the poll that ends it.
        send(Intent.ACTION_SCREEN_OFF, 200);
        assertFalse(trayShown());
        assertNotNull(host.service);
        host.run(4000);
        assertNull(host.service);

        // locked with the fingerprint lock: closed at the 100 ms check
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        start(0);
        lock();
        // With the fingerprint autolock on, 200 ms is enough for the mode to close.
        host.lockSettings.put("lock_fingerprint_autolock", true, 0);
        send(Intent.ACTION_SCREEN_OFF, 200);
        assertNull(host.service);
    }

    @Test
    public void screenOnAfterSleepWhileLockedCloses() {
        start(R.id.menu_contact);
        lock();
        send(Intent.ACTION_SCREEN_OFF, 200);
        // on without sleep: still locked, so the tray stays hidden until the user is present
        send(Intent.ACTION_SCREEN_ON, 10);
        assertNotNull(host.service);
        // Once the lock is off, user present brings the tray back within 400 ms.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        send(Intent.ACTION_USER_PRESENT, 400);
        assertTrue(trayShown());

        lock();
        send(Intent.ACTION_SCREEN_OFF, 200);
        // This time five seconds of deep sleep pass between screen off and screen on, and screen
        // on ends the mode within 10 ms.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(5));
        send(Intent.ACTION_SCREEN_ON, 10);
        assertNull(host.service);
    }

    @Test
    public void closingEvents() {
        Intent penOut = new Intent("com.samsung.pen.INSERT").putExtra("penInsert", false);
        // Each event gets its own fresh start and only 100 ms to act. The action name labels a
        // failing assertion.
        for (Intent event : new Intent[] {new Intent(Intent.ACTION_DREAMING_STARTED), penOut,
                new Intent(Intent.ACTION_USER_SWITCHED), new Intent(Intent.ACTION_SHUTDOWN)}) {
            start(0);
            host.app.sendBroadcast(event);
            host.run(100);
            assertNull(event.getAction(), host.service);
        }
        // a pen event that doesn't say it is out, and a USB event (no USB state here), keep the mode
        start(0);
        send("com.samsung.pen.INSERT", 100);
        send("android.hardware.usb.action.USB_STATE", 100);
        assertNotNull(host.service);
    }

    @Test
    public void alarmDialogsAndRingingEndTheTraysEditMode() {
        host.addContact(1, "anna", "Anna", "555-0101", 1, 0);
        start(R.id.menu_contact);
        // Each pass turns edit mode on first, and then one of three events must turn it off.
        // Ringing goes through a call state, the other two through broadcasts.
        for (String event : new String[] {"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT_FROM_ALARM",
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "ringing"}) {
            host.find(R.id.edit_item).performClick();
            host.run(100);
            assertEquals(View.VISIBLE, host.find(R.id.icon_minus).getVisibility());
            if (event.equals("ringing")) {
                host.call(TelephonyManager.CALL_STATE_RINGING);
                host.run(100);
            } else {
                send(event, 100);
            }
            assertEquals(event, View.GONE, host.find(R.id.icon_minus).getVisibility());
        }
    }

    @Test
    public void aClosedCoverCloses() {
        start(0);
        // true is an open cover, matching how the Start step maps "open". It keeps the mode, while
        // false closes it.
        ScoverManager.notifyCoverStateChanged(new ScoverState(true));
        host.run(100);
        assertNotNull(host.service);
        ScoverManager.notifyCoverStateChanged(new ScoverState(false));
        host.run(100);
        assertNull(host.service);
    }

    @Test
    public void aConflictingSettingForceHides() {
        // Each name picks one setting to turn on after a fresh start, and within 1000 ms the
        // service must be gone. The default branch is kids.
        for (String setting : new String[] {"sidesync", "kids", "magnification", "talkback", "hover zoom"}) {
            start(0);
            switch (setting) {
                case "magnification":
                    Settings.Secure.putInt(host.app.getContentResolver(), "accessibility_display_magnification_enabled", 1);
                    break;
                case "talkback":
                    Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                            "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService");
                    Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    break;
                case "hover zoom":
                    // Hover zoom also sets kids_home_mode to 0, so only the magnifier setting is
                    // on.
                    host.putSystem("accessibility_magnifier", "1");
                    host.putSystem("kids_home_mode", "0");
                    break;
                case "sidesync":
                    host.putSystem("sidesync_sink_connect", "1");
                    break;
                default:
                    host.putSystem("kids_home_mode", "1");
            }
            host.run(1000);
            assertNull(setting, host.service);
            // Every setting is put back and any_screen_enabled is set to 1, so the next pass
            // starts with no conflict.
            Settings.Secure.putInt(host.app.getContentResolver(), "accessibility_display_magnification_enabled", 0);
            Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            host.putSystem("accessibility_magnifier", "0");
            host.putSystem("sidesync_sink_connect", "0");
            host.putSystem("kids_home_mode", "0");
            host.putSystem("any_screen_enabled", "1");
        }
    }

    @Test
    public void turnsAndLocale() {
        start(0);
        // In landscape the scale is 1.0 and the controller window is hidden. Back in portrait, the
        // scale returns to 0.71 and the controller reappears within 1000 ms.
        host.rotate(true);
        host.run(100);
        assertEquals(1.0f, host.display.scale, 0f);
        assertFalse(host.windows().contains("EasyOneHand/Controller"));
        host.rotate(false);
        host.run(1000);
        assertEquals(0.71f, host.display.scale, 0.001f);
        assertTrue(host.windows().contains("EasyOneHand/Controller"));

        // a new language rebuilds the controller
        View before = host.find(R.id.menu_exit);
        // +fr adds French to the configuration. find then returns a different menu_exit view.
        host.configure("+fr");
        assertNotSame(before, host.find(R.id.menu_exit));

        // a conflict that came up in landscape stops the mode on the way back
        host.rotate(true);
        // The conflict is set while in landscape. It takes effect only once portrait returns.
        host.putSystem("sidesync_source_connect", "1");
        host.rotate(false);
        host.run(1000);
        assertNull(host.service);

        // a turn during the start animation closes at once
        host.putSystem("sidesync_source_connect", "0");
        // The phone turns right after a start, and 10 ms later the service is gone and the scale
        // is back to 1.0.
        host.start(host.intent());
        host.rotate(true);
        host.run(10);
        assertNull(host.service);
        assertEquals(1.0f, host.display.scale, 0f);
    }

    @Test
    public void rotationProposalsFromTheSensorHubReadjust() {
        host.addSensorHub();
        start(0);
        // moved off the edge by the side bar's width, 40 dp
        host.find(R.id.menu_move_handle).performLongClick();
        for (int[] move : new int[][] {{MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 520},
                {MotionEvent.ACTION_UP, 520}}) {
            host.display.filter.filterInputEvent(Host.touch(move[0], move[1], 380, false), 0);
        }
        host.run(1000);
        EOHWindowInfo info = EOHWindowInfo.getInstance();
        // This drag leaves a side offset of 120, and the display offset moves by the same 120 from
        // its base of 9.
        assertEquals(120, info.getSideOffset());
        assertEquals(9f + 120, host.display.offsetX, 0.5f);
        // Proposals 1 then 2, followed 500 ms later by a repeated 2. 900 ms after that nothing has
        // changed, but 200 ms further on the side offset is back to 0 and the display offset back
        // to 9. So the readjustment lands between 900 and 1100 ms after the last proposal.
        for (int angle : new int[] {1, 2}) {
            host.proposeRotation(angle);
        }
        host.run(500);
        host.proposeRotation(2);
        host.run(900);
        assertEquals(9f + 120, host.display.offsetX, 0.5f);
        host.run(200);
        assertEquals(0, info.getSideOffset());
        assertEquals(9f, host.display.offsetX, 0.5f);
    }
}
