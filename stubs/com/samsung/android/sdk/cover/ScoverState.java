/*
 * Stand-in for the phone maker's cover SDK (com.samsung.android.sdk.cover), which AOSP lacks:
 * the state of the flip cover. The switch is on while the cover is open.
 */
package com.samsung.android.sdk.cover;

public class ScoverState {
    private final boolean mSwitchState;

    public ScoverState(boolean switchState) {
        mSwitchState = switchState;
    }

    public boolean getSwitchState() {
        return mSwitchState;
    }
}
