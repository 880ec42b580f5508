/*
 * Checks the window info singleton against its shared preferences file: values written to the file
 * before init seed the load, and the file is read back after storeWindowInfo. init's second
 * argument picks the hand: with 0 the stored hand, or left by default, is used, 1 forces left and
 * 2 forces right.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOHWindowInfoTest {
    private final Host host = new Host();
    private final EOHWindowInfo info = EOHWindowInfo.getInstance();
    private final SharedPreferences prefs =
            host.app.getSharedPreferences("easyonehandwindowInfo_sharedpreference", 0);

    @Test
    public void loadsDefaultsAndTheStoredHand() {
        info.init(host.app, 0);
        assertTrue(info.isLeftHandMode());
        assertEquals(0.71f, info.getWindowScale(), 0.001f);
        // 1080 x 1920 at 3 px a dp: 0.71 of the screen, 3 dp from the left, 35 dp above the foot
        assertEquals(new Rect(9, 452, 9 + 766, 452 + 1363), info.mMagnifyRect);
        // 766 and 1363 are 1080 and 1920 times 0.71, truncated. The main rect adds the 9 px margin
        // on both sides and 105 px above and below: 452 - 105 = 347 and 452 + 1363 + 105 = 1920.
        assertEquals(new Rect(0, 347, 9 + 766 + 9, 452 + 1363 + 105), info.mMainRect);

        prefs.edit().putInt("left_hand_mode", 0).commit();
        info.init(host.app, 0);
        assertFalse(info.isLeftHandMode());
        // the intent's hand wins over the stored one
        info.init(host.app, 1);
        assertTrue(info.isLeftHandMode());
    }

    @Test
    public void limitsHoldOnLoadAndSet() {
        // A scale of 0.3 is below the 0.65 floor, and a bottom offset of 5000 would push the
        // window off the top.
        prefs.edit().putFloat("scale", 0.3f).putInt("bottom_offset", 5000).commit();
        info.init(host.app, 2);
        assertEquals(0.65f, info.getWindowScale(), 0.001f);
        // a window pushed above the top margin is pinned there, and the offset follows
        assertEquals(105, info.mMagnifyRect.top);
        assertEquals(0, info.mMainRect.top);

        // 0.9 is clamped to the 0.85 ceiling, and a negative side offset is clamped to 0.
        info.setWindowScale(0.9f);
        assertEquals(0.85f, info.getWindowScale(), 0.001f);
        info.setSideOffset(-4);
        assertEquals(0, info.getSideOffset());
        // 3 is out of range and is ignored, so the 1 set just before stays; the minimum width is
        // then 702 + 18 + 144.
        info.setSideWindowType(1);
        info.setSideWindowType(3);
        assertEquals(1, info.getSideWindowType());
        // the side tray's width counts against the minimum
        assertEquals((int) (1080 * 0.65f) + 18 + 144, info.getMinimumWidth());
    }

    @Test
    public void storesTheGeometry() {
        info.init(host.app, 2);
        info.setWindowScale(0.8f);
        info.setSideOffset(40);
        info.setBottomOffset(200);
        info.setSideWindowType(2);
        info.storeWindowInfo();

        assertEquals(0.8f, prefs.getFloat("scale", 0), 0.001f);
        assertEquals(40, prefs.getInt("side_offset", -1));
        assertEquals(200, prefs.getInt("bottom_offset", -1));
        assertEquals(2, prefs.getInt("side_window_type", -1));
        // Hand 2 is stored as 0 in left_hand_mode.
        assertEquals(0, prefs.getInt("left_hand_mode", -1));
    }
}
