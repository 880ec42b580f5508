/*
 * Runs the service the way the system would, through Host.start and Host.run, and checks the
 * visible windows, the display's scale and offsets, the input filter, and the settings and
 * broadcasts the app publishes. Intent extras are booleans: LeftHandMode picks the side, and
 * ForceHide stops a running mode. A refused start has to leave everything untouched, and every way
 * of stopping has to undo the start.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Start, refused start and stop, through the service as the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class EasyOneHandServiceTest {
    private final Host host = new Host();

    /**
     * The action of every broadcast the app has sent since the list was last cleared.
     */
    private List<String> broadcasts() {
        return shadowOf(host.app).getBroadcastIntents().stream().map(Intent::getAction).toList();
    }

    private String setting(String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    @Test
    public void startShrinksTheDisplayOnTheGivenSide() {
        host.start(host.intent("LeftHandMode", "true"));
        // while the display shrinks, the default background stands behind the small window
        host.run(100);
        assertTrue(host.windows().contains("EasyOneHand/DefaultBackground"));
        // The remaining 900 ms let the animation finish, after which the default background has
        // been replaced.
        host.run(900);

        assertEquals(Arrays.asList("EasyOneHand/Controller", "EasyOneHand/Background"), host.windows());
        assertEquals(0.71f, host.display.scale, 0.001f);
        // left hand: 3 dp from the left edge; bottom: 35 dp above the screen's foot
        assertEquals(9f, host.display.offsetX, 0.5f);
        // 1363 is 1920 times 0.71, truncated, so offsetY is 452.
        assertEquals(1920 - 105 - 1363, host.display.offsetY, 0.5f);
        assertNotNull(host.display.filter);
        assertEquals("1", setting("any_screen_running"));
        // The running scale and x offset are also published as strings in the secure table.
        assertEquals("0.71", Settings.Secure.getString(host.app.getContentResolver(), "any_screen_running_scale"));
        assertEquals("9", Settings.Secure.getString(host.app.getContentResolver(), "any_screen_running_offset_x"));
        assertTrue(broadcasts().contains("com.sec.android.easyonehand.MODE_START"));
    }

    @Test
    public void conflictsRefuseTheStart() {
        // Magnification gestures being on is enough to refuse the start, with its toast.
        Settings.Secure.putInt(host.app.getContentResolver(), "accessibility_display_magnification_enabled", 1);
        host.start(host.intent("LeftHandMode", "false"));
        host.run(1000);

        assertEquals(Arrays.asList(), host.windows());
        assertEquals(1.0f, host.display.scale, 0f);
        assertEquals("One-handed operation can't be used while Magnification gestures is on.",
                ShadowToast.getTextOfLatestToast());
        // A refused start also switches the feature off in Settings.
        assertEquals("0", setting("any_screen_enabled"));

        // with the feature switched off, nothing starts even once the conflict is gone
        Settings.Secure.putInt(host.app.getContentResolver(), "accessibility_display_magnification_enabled", 0);
        // No extras, just a plain start.
        host.start(host.intent());
        host.run(1000);
        assertEquals(Arrays.asList(), host.windows());

        // landscape refuses without a toast, and leaves the feature on
        host.putSystem("any_screen_enabled", "1");
        // The feature is switched back on, so only the orientation can refuse the start below.
        host.rotate(true);
        ShadowToast.reset();
        host.start(host.intent());
        host.run(1000);
        assertEquals(Arrays.asList(), host.windows());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("1", setting("any_screen_enabled"));
    }

    @Test
    public void secondStartForceHideAndExitEachStopTheMode() {
        // Each round starts the mode right handed, stops it one of three ways, and checks that all
        // of the start was undone; the next round can start afresh because run destroyed and
        // cleared the stopped service.
        for (String stop : new String[] {"second start", "ForceHide", "exit"}) {
            host.start(host.intent("LeftHandMode", "false"));
            host.run(1000);
            assertNotNull(host.service);
            shadowOf(host.app).clearBroadcastIntents();

            if (stop.equals("exit")) {
                host.controller().findViewById(R.id.menu_exit).performClick();
            } else {
                // A second start while the mode runs stops it, with or without ForceHide.
                host.start(stop.equals("ForceHide") ? host.intent("ForceHide", "true") : host.intent());
            }
            host.run(1000);

            assertEquals(stop, Arrays.asList(), host.windows());
            assertNull(stop, host.service);
            assertEquals(1.0f, host.display.scale, 0f);
            assertNull(host.display.filter);
            assertEquals("0", setting("any_screen_running"));
            assertTrue(broadcasts().contains("com.sec.android.easyonehand.MODE_STOP"));
            // The right hand is stored as 0 in left_hand_mode when the mode stops.
            assertEquals(0, host.app.getSharedPreferences("easyonehandwindowInfo_sharedpreference", 0)
                    .getInt("left_hand_mode", -1));
        }
    }
}
