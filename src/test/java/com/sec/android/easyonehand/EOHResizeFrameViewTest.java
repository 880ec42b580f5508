/*
 * Tests the resize frame's bounds arithmetic directly, without the service. frame builds the
 * window info singleton for a hand, then a frame that reads it; each test then calls adjustBound
 * or moveBound and compares getBounds with exact rectangles.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame's limits while resizing and moving, on a 1080 x 1920 screen at 3 px a dp. */
@RunWith(RobolectricTestRunner.class)
public class EOHResizeFrameViewTest {
    private final Host host = new Host();

    /**
     * Hand 1 starts the frame at the left edge and hand 2 at the right, as the starting bounds in
     * the tests show.
     */
    private EOHResizeFrameView frame(int hand) {
        EOHWindowInfo.getInstance().init(host.app, hand);
        EOHResizeFrameView frame = new EOHResizeFrameView(host.app);
        frame.setWindowInfo();
        return frame;
    }

    @Test
    public void cornerResizeKeepsTheRatioWithinTheLimits() {
        EOHResizeFrameView frame = frame(1);
        // The starting frame is 784 x 1573, the small window plus its margins.
        assertEquals(new Rect(0, 347, 784, 1920), frame.getBounds());

        // top right corner, 300 px in: too small, so grown back to the minimum 720 x 1458
        frame.adjustBound(106, 400, 0, 700, 0);
        assertEquals(new Rect(0, 462, 720, 1920), frame.getBounds());
        // each call starts again from the original frame: 300 px out is past the maximum 936 x 1842
        frame.adjustBound(106, 1000, 0, 700, 0);
        assertEquals(new Rect(0, 78, 936, 1920), frame.getBounds());

        // right hand: the top left corner, 60 px out grows left and up by the screen's ratio
        frame = frame(2);
        assertEquals(new Rect(296, 347, 1080, 1920), frame.getBounds());
        // 60 px out widens the frame to 844, and the height grows by the same amount times 1920 /
        // 1080, about 106.
        frame.adjustBound(105, 240, 0, 300, 0);
        assertEquals(new Rect(236, 347 - 106, 1080, 1920), frame.getBounds());
    }

    @Test
    public void moveKeepsTheFrameOnScreen() {
        EOHResizeFrameView frame = frame(1);
        // Moving past the top and left pins the frame at (0,0) and keeps its 784 x 1573 size.
        frame.moveBound(-50, -400);
        assertEquals(new Rect(0, 0, 784, 1573), frame.getBounds());
        // 500 px right and down overshoots the screen, so the frame ends pinned to the right and
        // bottom edges at the same size.
        frame.moveBound(500, 500);
        assertEquals(new Rect(296, 347, 1080, 1920), frame.getBounds());
    }
}
