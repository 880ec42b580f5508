/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: the options a listener registers with.
 */
package android.hardware.scontext;

public class SContextAttribute {
}
