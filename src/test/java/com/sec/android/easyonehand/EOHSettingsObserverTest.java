/*
 * Checks getRunningSettingState, which returns a code for the first setting that clashes with the
 * mode, or 0, and shows a toast for some of them. Host supplies the dream service, the lock
 * settings and the keyguard, and each test calls EOHUtils.init before it builds the observer.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EOHSettingsObserverTest {
    private final Host host = new Host();
    private final ContentResolver resolver = host.app.getContentResolver();

    /**
     * Resets the toast record first, so the check sees only a toast shown by this one call; null
     * means no toast was shown.
     */
    private int stateWithToast(EOHSettingsObserver observer, String toast) {
        ShadowToast.reset();
        int state = observer.getRunningSettingState();
        assertEquals(toast, ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast());
        return state;
    }

    /** Each conflict is switched on in turn, from the last checked to the first: the first wins. */
    @Test
    public void theFirstConflictInOrderGivesItsCode() {
        EOHUtils.getInstance().init(host.app);
        EOHSettingsObserver observer = new EOHSettingsObserver(host.app);
        // With nothing in conflict the code is 0 and no toast is shown.
        assertEquals(0, stateWithToast(observer, null));

        host.dreams.dreaming = true;
        assertEquals(6, stateWithToast(observer, null));

        host.putSystem("kids_home_mode", "1");
        assertEquals(10, stateWithToast(observer, null));

        // The fingerprint lock counts only with the keyguard locked and the autolock flag set for
        // user 0.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        host.lockSettings.put("lock_fingerprint_autolock", true, 0);
        assertEquals(9, stateWithToast(observer,
                "One-handed operation can't be used while the fingerprint lock is on."));
        // another password type than the fingerprint one is no fingerprint lock
        host.lockSettings.put("lockscreen.password_type", 65536L, 0);
        // With the other password type the fingerprint check fails, so kids home mode, code 10,
        // wins again.
        assertEquals(10, stateWithToast(observer, null));

        host.putSystem("sidesync_source_connect", "1");
        assertEquals(5, stateWithToast(observer, "One-handed operation can't be used while SideSync is running."));

        host.putSystem("accessibility_magnifier", "1");
        assertEquals(11, stateWithToast(observer, "One-handed operation can't be used while Hover zoom is on."));

        // TalkBack needs both parts: accessibility switched on and the TalkBack component in the
        // enabled list.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService");
        assertEquals(3, stateWithToast(observer, "One-handed operation can't be used while TalkBack is on."));

        host.putSystem("FmMagnifier", "1");
        assertEquals(12, stateWithToast(observer, "One-handed operation can't be used while Magnifier is running."));

        // Code 2 comes first in the order, so it beats every conflict set above.
        Settings.Secure.putInt(resolver, "accessibility_display_magnification_enabled", 1);
        assertEquals(2, stateWithToast(observer,
                "One-handed operation can't be used while Magnification gestures is on."));
    }

    @Test
    public void talkBackCountsOnlyWhenListedLastAndAccessibilityIsOn() {
        // First the service is listed with accessibility off; then accessibility is on but
        // TalkBack is followed by another service. Both give 0.
        EOHUtils.getInstance().init(host.app);
        EOHSettingsObserver observer = new EOHSettingsObserver(host.app);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService");
        assertEquals(0, observer.getRunningSettingState());
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.google.android.marvin.talkback/.TalkBackService:com.example/.Other");
        assertEquals(0, observer.getRunningSettingState());
    }
}
