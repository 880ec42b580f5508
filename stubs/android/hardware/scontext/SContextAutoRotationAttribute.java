/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: the auto-rotation options, for one kind of device.
 */
package android.hardware.scontext;

public class SContextAutoRotationAttribute extends SContextAttribute {
    private final int mDeviceType;

    public SContextAutoRotationAttribute(int deviceType) {
        mDeviceType = deviceType;
    }
}
