/*
 * Stand-in for the phone maker's sensor-hub framework (android.hardware.scontext), which AOSP
 * lacks: what a registered listener is told.
 */
package android.hardware.scontext;

public interface SContextListener {
    void onSContextChanged(SContextEvent event);
}
