/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: the kind of context that an event carries.
 */
package android.hardware.scontext;

public class SContext {
    private final int mType;

    public SContext(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
