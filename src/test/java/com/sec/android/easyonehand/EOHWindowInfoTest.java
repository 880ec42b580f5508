package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOHWindowInfoTest {
    @Test
    public void loadsDefaultsOnRightHand() {
        Host host = new Host();
        EOHWindowInfo info = EOHWindowInfo.getInstance();
        info.init(host.app, 2);
        assertEquals(1080, info.getScreenWidth());
        assertEquals(0.71f, info.getWindowScale(), 0.001f);
    }
}
