/*
 * Drives the controller window and the input filter of a running left-handed mode through Host,
 * then checks the results as strings. Button clicks become injected key events, and raw touches
 * fed to the filter become the events the display sends on. keys and motion turn those event lists
 * into short strings so a whole sequence is compared in one assertion, and filter clears the sent
 * list before each touch. The resize and move tests let the animation run, then read the display's
 * scale and offsets and the window info singleton.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** The controller's keys, the touch mapping, resize and move. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * JUnit makes a new instance for each test, so each test boots its own Host.
     */
    private final Host host = new Host();

    /**
     * Passing 0 opens no tray; the controller is looked up among the windows once the start
     * animation has run.
     */
    private View startLeftHanded() {
        host.startLeftHanded(0);
        return host.controller();
    }

    /**
     * Renders each key event as v for down or ^ for up, then its key code, then * if it carries
     * the long-press flag; a home click gives "v3 ^3". Every event must be a KeyEvent, or the cast
     * throws.
     */
    private static String keys(List<InputEvent> events) {
        return events.stream().map(e -> {
            KeyEvent k = (KeyEvent) e;
            return (k.getAction() == KeyEvent.ACTION_DOWN ? "v" : "^")
                    + k.getKeyCode()
                    + ((k.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0 ? "*" : "");
        }).collect(Collectors.joining(" "));
    }

    @Test
    public void keysAreInjected() {
        View controller = startLeftHanded();
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);

        controller.findViewById(R.id.recent).performClick();
        controller.findViewById(R.id.home).performClick();
        controller.findViewById(R.id.back).performClick();
        controller.findViewById(R.id.volume_down).performClick();
        controller.findViewById(R.id.volume_up).performClick();
        // Each click injects a down and then an up, in the order the buttons were clicked.
        assertEquals(String.format("v%1$d ^%1$d v%2$d ^%2$d v%3$d ^%3$d v%4$d ^%4$d v%5$d ^%5$d",
                KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP), keys(host.injected));
        assertTrue(shadowOf(vibrator).isVibrating());

        host.injected.clear();
        controller.findViewById(R.id.home).performLongClick();
        // A long click on home (key code 3) gives one down, eight more downs flagged as long
        // press, and one up.
        assertEquals("v3 v3* v3* v3* v3* v3* v3* v3* v3* ^3", keys(host.injected));

        // a held volume key goes down through the input filter and up when the finger lifts
        View volume = controller.findViewById(R.id.volume_up);
        // The held key's down shows only after looper time passes, and it is read from
        // display.sentEvents, not from injected.
        volume.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        host.run(1000);
        assertEquals("v24", keys(host.display.sentEvents));
        volume.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals("v24 ^24", keys(host.display.sentEvents));

        // no touch feedback while power saving turns it off
        host.putSystem("psm_switch", "1");
        host.putSystem("powersaving_switch", "1");
        host.putSystem("psm_haptic_feedback", "1");
        // The three power-saving settings are written first; run(100) gives the app time to see
        // them before the next click.
        host.run(100);
        controller.findViewById(R.id.back).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    private static MotionEvent touch(int action, float x, float y) {
        return Host.touch(action, x, y, false);
    }

    /** What the input system does with a touch while the filter is installed. */
    private List<InputEvent> filter(int action, float x, float y) {
        host.display.sentEvents.clear();
        host.display.filter.filterInputEvent(touch(action, x, y), 0);
        // Idling the main looper lets any work the filter posted finish, so the list is complete;
        // it is the display's own list, so the next call clears it.
        shadowOf(Looper.getMainLooper()).idle();
        return host.display.sentEvents;
    }

    /**
     * Prints each event's action without the ACTION_ prefix (a pointer action keeps its index, as
     * in POINTER_UP(0)), its first pointer rounded to whole pixels, and "controller" where flag
     * 0x20000000 is set.
     */
    private static String motion(List<InputEvent> events) {
        return events.stream().map(e -> {
            MotionEvent m = (MotionEvent) e;
            return MotionEvent.actionToString(m.getAction()).replace("ACTION_", "")
                    + "(" + Math.round(m.getX()) + "," + Math.round(m.getY()) + ")"
                    + ((m.getFlags() & 0x20000000) != 0 ? "controller" : "");
        }).collect(Collectors.joining(" "));
    }

    @Test
    public void touchesAreMappedToTheFullScreen() {
        // A touch inside the small window maps to ((x - 9) / 0.71, (y - 452) / 0.71): (100,600)
        // gives (128.2,208.5), which prints as (128,208).
        startLeftHanded();
        // the small window is (9,452)-(775,1815) at 0.71; the controller is (0,347)-(784,1920)
        assertEquals("DOWN(128,208)", motion(filter(MotionEvent.ACTION_DOWN, 100, 600)));
        // leaving the small window lifts the finger there; the move goes to the controller
        assertEquals("UP(128,0) MOVE(100,400)controller", motion(filter(MotionEvent.ACTION_MOVE, 100, 400)));
        // Once the finger belongs to the controller, its events keep their screen coordinates and
        // carry the controller flag.
        assertEquals("UP(100,400)controller", motion(filter(MotionEvent.ACTION_UP, 100, 400)));

        // from the controller into the small window: cancelled there, put down here
        assertEquals("DOWN(400,380)controller", motion(filter(MotionEvent.ACTION_DOWN, 400, 380)));
        // (400,600) maps to ((400 - 9) / 0.71, (600 - 452) / 0.71), about (551,208); the window
        // sees a CANCEL, then a new DOWN, then the MOVE.
        assertEquals("CANCEL(551,208) DOWN(551,208) MOVE(551,208)",
                motion(filter(MotionEvent.ACTION_MOVE, 400, 600)));

        // outside both, a touch is dropped, unless a drag maps everything
        assertEquals("", motion(filter(MotionEvent.ACTION_DOWN, 900, 600)));
        // A finger goes down inside the window first, so drag mode has a gesture to follow; idling
        // flushes that DOWN's output before the mode is set.
        host.display.filter.filterInputEvent(touch(MotionEvent.ACTION_DOWN, 100, 600), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EOHInputFilter) host.display.filter).setDragMode(true);
        // (900 - 9) / 0.71 is about 1255: in drag mode the point is mapped even though it lies
        // past the window's right edge at 775 and past the 1080 px screen.
        assertEquals("MOVE(1255,208)", motion(filter(MotionEvent.ACTION_MOVE, 900, 600)));
    }

    @Test
    public void twoFingersCrossingIntoTheWindowAreEachPutDown() {
        startLeftHanded();
        // The first finger goes down on the controller at (400,380), above the window's top at y
        // 452.
        filter(MotionEvent.ACTION_DOWN, 400, 380);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Finger 0 at (400,600) and finger 1 at (471,671) are both inside the window; finger 1
        // maps to (462 / 0.71, 219 / 0.71), about (651,308).
        at[0].x = 400;
        at[0].y = 600;
        at[1].x = 471;
        at[1].y = 671;
        long now = SystemClock.uptimeMillis();
        host.display.sentEvents.clear();
        // One two-pointer MOVE from the touchscreen, so the filter sees both fingers cross into
        // the window in the same event.
        host.display.filter.filterInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2,
                fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the controller's gesture ends finger by finger, then each finger goes down in the window
        assertEquals("POINTER_UP(0)(551,208) UP(551,208) DOWN(551,208) POINTER_DOWN(1)(551,208)"
                + " MOVE(551,208)", motion(host.display.sentEvents));
        // each event carries the second finger, mapped too
        for (InputEvent event : host.display.sentEvents) {
            assertEquals(651, Math.round(((MotionEvent) event).getX(1)));
            assertEquals(308, Math.round(((MotionEvent) event).getY(1)));
        }
    }

    @Test
    public void aStylusClosesTheMode() {
        startLeftHanded();
        // A stylus DOWN inside the small window; after the run the service has stopped itself, and
        // Host has destroyed it and cleared its field.
        host.display.filter.filterInputEvent(Host.touch(MotionEvent.ACTION_DOWN, 100, 600, true), 0);
        host.run(1000);
        assertEquals("One-handed operation was closed because the S Pen was used.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.service);
        assertEquals(1.0f, host.display.scale, 0f);
    }

    @Test
    public void theResizeHandleResizesTheWindow() {
        View controller = startLeftHanded();
        // left hand: the handle is the top right corner; the finger goes 100 px right
        controller.findViewById(R.id.menu_resize_handle).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        // Touching the handle at its own (5,5) starts the resize and opens the handle's window;
        // the later moves go through the filter in screen coordinates.
        assertTrue(host.windows().contains("EasyOneHand/ResizeHandle"));
        // The two moves are 100 px apart horizontally, which is the growth the asserts below
        // expect.
        filter(MotionEvent.ACTION_MOVE, 770, 360);
        filter(MotionEvent.ACTION_MOVE, 870, 360);
        // The UP sends nothing on, because the gesture belongs to the resize, not to the small
        // window.
        assertEquals("", motion(filter(MotionEvent.ACTION_UP, 870, 360)));
        host.run(1000);

        assertFalse(host.windows().contains("EasyOneHand/ResizeHandle"));
        // 884 px wide less the margins, over the screen's 1080; kept at the left edge
        assertEquals((884 - 18) / 1080f, host.display.scale, 0.001f);
        assertEquals(9f, host.display.offsetX, 0.5f);
        // The 784 px frame grown by 100 px is 884, so the scale is 866 / 1080, about 0.8019; 1920
        // times that truncates to 1539, putting offsetY near 276 and keeping the foot 105 px above
        // the screen's edge.
        assertEquals(1920 - 105 - (int) (1920 * host.display.scale), host.display.offsetY, 1f);
    }

    @Test
    public void aResizeWithTheTrayLeavesTheTraysWidthOut() {
        View controller = startLeftHanded();
        // The contact button opens the side tray; run(300) lets it show before its handle is
        // touched.
        controller.findViewById(R.id.menu_contact).performClick();
        host.run(300);
        // the frame spans the window and the 144 px tray; the tray's resize corner is its top right
        host.tray().findViewById(R.id.resize_handle).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        filter(MotionEvent.ACTION_MOVE, 900, 360);
        filter(MotionEvent.ACTION_MOVE, 1000, 360);
        filter(MotionEvent.ACTION_UP, 1000, 360);
        host.run(1000);

        // The frame starts at 784 + 144 = 928 px, and 100 px more makes 1028; taking out the tray
        // and the 18 px of margins leaves 866 px, so the scale is again about 0.802.
        assertEquals((1028 - 144 - 18) / 1080f, host.display.scale, 0.001f);
        // The tray is still open after the resize.
        assertTrue(host.windows().contains("EasyOneHand/Contact"));
    }

    @Test
    public void theMoveHandleMovesTheWindowAndSwitchesTheHand() {
        View controller = startLeftHanded();
        // A long click on the move handle starts the move; the two moves then carry the frame 200
        // px to the right.
        controller.findViewById(R.id.menu_move_handle).performLongClick();
        filter(MotionEvent.ACTION_MOVE, 400, 380);
        filter(MotionEvent.ACTION_MOVE, 600, 380);
        filter(MotionEvent.ACTION_UP, 600, 380);
        host.run(1000);

        // moved 200 px right, past the middle: now right handed, 96 px from the right edge
        assertFalse(EOHWindowInfo.getInstance().isLeftHandMode());
        // The frame that spanned 0 to 784 now spans 200 to 984, leaving 1080 - 984 = 96 px on its
        // right, which becomes the side offset.
        assertEquals(96, EOHWindowInfo.getInstance().getSideOffset());
        // On the right, offsetX places the window's right edge the 96 px offset plus the 9 px
        // margin from the screen's edge.
        assertEquals(1080 - 96 - 9 - (int) (1080 * host.display.scale), host.display.offsetX, 0.5f);
        assertTrue(host.windows().contains("EasyOneHand/Controller"));
    }

    @Test
    public void aMoveEndingNearTheLeftEdgeSnapsToItAtTheSameSize() {
        View controller = startLeftHanded();
        // The scale is read before the move, so the assert can show that the snap keeps the size.
        float scale = host.display.scale;
        controller.findViewById(R.id.menu_move_handle).performLongClick();
        filter(MotionEvent.ACTION_MOVE, 400, 380);
        filter(MotionEvent.ACTION_MOVE, 420, 380);
        filter(MotionEvent.ACTION_UP, 420, 380);
        host.run(1000);

        // 20 px from the edge is within the 30 px snap width: back at the edge, not wider
        assertEquals(scale, host.display.scale, 0.001f);
        // Snapped to the left edge, the window sits at the 9 px margin again and stays left
        // handed.
        assertEquals(9f, host.display.offsetX, 0.5f);
        assertTrue(EOHWindowInfo.getInstance().isLeftHandMode());
    }
}
