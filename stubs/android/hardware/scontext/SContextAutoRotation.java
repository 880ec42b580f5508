/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: the rotation that the sensor hub proposes (0..3, in quarter turns).
 */
package android.hardware.scontext;

public class SContextAutoRotation {
    private final int mAngle;

    public SContextAutoRotation(int angle) {
        mAngle = angle;
    }

    public int getAngle() {
        return mAngle;
    }
}
