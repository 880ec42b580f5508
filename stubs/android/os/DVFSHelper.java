/*
 * Stand-in for the phone maker's performance booster (android.os.DVFSHelper), which AOSP lacks.
 * A boost of one kind (CPU, GPU, bus, cores) is held from acquire() to release(); this device has
 * no clocks to raise, so holding it is all it does.
 */
package android.os;

import android.content.Context;

public class DVFSHelper {
    private boolean mHeld;

    public DVFSHelper(Context context, String name, int type, long value) {
    }

    public void addExtraOptionsByDefaultPolicy(String policy) {
    }

    public void acquire() {
        mHeld = true;
    }

    public void release() {
        mHeld = false;
    }
}
