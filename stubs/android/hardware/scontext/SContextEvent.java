/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: one event, its context and, for auto-rotation, the proposed angle.
 */
package android.hardware.scontext;

public class SContextEvent {
    public SContext scontext;
    private final SContextAutoRotation mAutoRotation;

    public SContextEvent(SContext context, SContextAutoRotation autoRotation) {
        scontext = context;
        mAutoRotation = autoRotation;
    }

    public SContextAutoRotation getAutoRotationContext() {
        return mAutoRotation;
    }
}
