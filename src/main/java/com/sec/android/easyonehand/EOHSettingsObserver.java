/*
 * Watches the current user's accessibility, magnification, side-sync and kids-home settings and
 * decides whether one-hand mode may run. register subscribes this observer to six setting URIs.
 * Each change calls checkSetting, which notifies the window controller if one is set and, when a
 * conflicting feature is on, starts EasyOneHandService with a ForceHide extra.
 * getRunningSettingState makes a longer ordered check, shows an error toast through EOHUtils for
 * most conflicts, and returns the first conflict's code, or 0 when none applies.
 */
package com.sec.android.easyonehand;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.dreams.IDreamManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class EOHSettingsObserver extends ContentObserver {
    static final boolean DEBUG = "eng".equals(Build.TYPE);
    /**
     * Stops repeated register or unregister calls from subscribing twice or unsubscribing when not
     * subscribed.
     */
    private boolean mRegistered = false;
    private final Context mContext;
    private final ContentResolver mResolver;
    private EOHUtils mEOHUtils;
    /**
     * Set later through setWindowController and may still be null, so checkSetting tests it first.
     */
    private EOHWindowController mWindowController;

    public EOHSettingsObserver(Context context) {
        // new Handler() binds to the constructing thread's Looper, so the observer must be built
        // on a Looper thread, and onChange runs there.
        super(new Handler());
        mContext = context;
        mResolver = mContext.getContentResolver();
        mEOHUtils = EOHUtils.getInstance();
    }

    /**
     * Each URI is watched exactly (no descendants) and for the current user only.
     */
    public void register() {
        if (!mRegistered) {
            if (DEBUG) Log.d("EOHSettingsObserver", "SettingsObserver register() " );
            mRegistered = true;
            mResolver.registerContentObserver(
                    Settings.Secure.getUriFor("accessibility_display_magnification_enabled"),
                    false, this, UserHandle.USER_CURRENT);
            mResolver.registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED),
                    false, this, UserHandle.USER_CURRENT);
            mResolver.registerContentObserver(
                    Settings.System.getUriFor("sidesync_sink_connect"),
                    false, this, UserHandle.USER_CURRENT);
            mResolver.registerContentObserver(
                    Settings.System.getUriFor("sidesync_source_connect"),
                    false, this, UserHandle.USER_CURRENT);
            mResolver.registerContentObserver(
                    Settings.System.getUriFor("kids_home_mode"),
                    false, this, UserHandle.USER_CURRENT);
            mResolver.registerContentObserver(
                    Settings.System.getUriFor("accessibility_magnifier"),
                    false, this, UserHandle.USER_CURRENT);
       }                     
    }

    public void setWindowController(EOHWindowController windowController){
        mWindowController = windowController;
    }

    @Override
    public void onChange(boolean selfChange) {
        checkSetting();
    }

    /**
     * A single unregisterContentObserver call removes all six registrations.
     */
    public void unregister() {
        if (mRegistered) {
            if (DEBUG) Log.d("EOHSettingsObserver", "SettingsObserver ununun register() " );
            mRegistered = false;
            mResolver.unregisterContentObserver(this);
        }
    }

    void checkSetting() {
        if(mWindowController != null)
            mWindowController.changeSettingsHanlder();

        // Conditions are short-circuited in this order. FmMagnifier, USB, camera and the
        // owner-only checks are not part of this test.
        if (getSecureSettingValue("accessibility_display_magnification_enabled") != 0
                    || isTalkBackEnabled() 
                    || isHoverZommEnabled() 
                    || isSideSyncRunning() 
                    || isKidsHomeMode()) {
            try {
                if (mContext != null) {
                    ComponentName componentName = new ComponentName("com.sec.android.easyonehand", "com.sec.android.easyonehand.EasyOneHandService");
                    // An explicit component plus ForceHide set to true; startService errors are
                    // caught so the observer callback does not throw.
                    Intent launchServiceInt = new Intent("com.samsung.action.EASYONEHAND_SERVICE").setComponent(componentName).putExtra("ForceHide", true);
                    mContext.startService(launchServiceInt);
                }
            } catch (Exception e) {
                Log.e("EOHSettingsObserver", "Exception checkSetting: ", e);
            }
        }
    }

    /**
     * Returns 0 when the setting is missing, which counts as off.
     */
    private int getSecureSettingValue(String settings) {
        return Settings.Secure.getIntForUser(mResolver, settings, 0, UserHandle.USER_CURRENT);
    }

    /**
     * Any non-zero value means on; read errors are logged and treated as off.
     */
    public boolean isKidsHomeMode() {
        boolean isEnableKidsHome = false;

        try {
            int kidsHomeMode = Settings.System.getIntForUser(mContext.getContentResolver(),
                    "kids_home_mode", 0,
                    UserHandle.USER_CURRENT);

            if (kidsHomeMode != 0) {
                isEnableKidsHome = true;
                return isEnableKidsHome;
            }
        } catch (Exception e) {
            Log.d("EOHSettingsObserver", "Exception occured on isKidsHomeMode() e=" + e);
        }
        return isEnableKidsHome;
    }

    private boolean isTalkBackEnabled() {
        boolean isEnableTalkback = false;

        try {
            // Requires the accessibility switch to be exactly 1 and the enabled-services string to
            // match case-insensitively. matches() checks the whole string, so it is true only when
            // the list ends with the TalkBack service. A null services string throws and is
            // caught, giving false.
            if (Settings.Secure.getInt(mResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
                    && Settings.Secure
                    .getString(mResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                    .matches("(?i).*marvin.talkback.TalkBackService")) {
                isEnableTalkback = true;
                return isEnableTalkback;
            }
        } catch (Exception e) {
            Log.d("EOHSettingsObserver", "Exception occured on isTalkBackEnabled() e=" + e);
        }
        return isEnableTalkback;
    }

    /**
     * Hover zoom counts as on when the system setting accessibility_magnifier is non-zero; errors
     * give false.
     */
    private boolean isHoverZommEnabled() {
        boolean isEnableHoverZoom = false;

        try {
            int hoverMagnifierState = Settings.System.getIntForUser(mContext.getContentResolver(),
                    "accessibility_magnifier", 0, UserHandle.USER_CURRENT);

            if (hoverMagnifierState != 0) {
                isEnableHoverZoom = true;
                return isEnableHoverZoom;
            }
        } catch (Exception e) {
            Log.d("EOHSettingsObserver", "Exception occured on isHoverZommEnabled() e=" + e);
        }
        return isEnableHoverZoom;
    }

    /**
     * True if either the sink or the source flag is non-zero. Unlike the other checks, these use
     * getInt without a user argument.
     */
    private boolean isSideSyncRunning() {
        if (Settings.System.getInt(mResolver, "sidesync_sink_connect", 0) != 0
                    || Settings.System.getInt(mResolver, "sidesync_source_connect", 0) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Reads the FmMagnifier system setting. It is not among the registered URIs, so a change to it
     * does not trigger onChange; only getRunningSettingState reads it.
     */
    private boolean isMagnifierRunning() {
        boolean isEnableFmMagnifier = false;

        try {
            int magnifierRunning = Settings.System.getIntForUser(mContext.getContentResolver(),
                                                    "FmMagnifier", 0, UserHandle.USER_CURRENT);

            if (magnifierRunning != 0) {
                isEnableFmMagnifier = true;

                return isEnableFmMagnifier;
            }
        } catch (Exception e) {
            Log.d("EOHSettingsObserver", "Exception occured on isHoverZommEnabled() e=" + e);
        }
        return isEnableFmMagnifier;
    }

    /**
     * Reads the first line of the sysfs USB state file. Any failure leaves "Unknown", and a null
     * line fails the comparison, so only an exact "CONFIGURED" counts as connected.
     */
    public boolean isUsbConnected() {
        boolean isConnect = false;
        BufferedReader usbReader = null;
        String usb_status = "Unknown";

        try {
            usbReader = new BufferedReader(
                                    new FileReader("/sys/class/android_usb/android0/state"));
            usb_status = usbReader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (usbReader != null) {
                try {
                    usbReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if ("CONFIGURED".equals(usb_status)) {
            isConnect = true;
        }

        return isConnect;
    }

    private boolean isCameraRunning() {
        return false;
    }

    /**
     * Asks the dream manager service whether a dream is active; a RemoteException is treated as
     * not dreaming.
     */
    private boolean isDayDreamRunning() {
        IDreamManager dreamManager = IDreamManager.Stub.asInterface(ServiceManager.getService(Context.DREAM_SERVICE));
        try {
            if (dreamManager.isDreaming()) {
                Log.d("EOHSettingsObserver", "Daydream isDreaming");
                return true;
            } else {
                return false;
            }
        } catch (RemoteException e) {}
        return false;
    }

    /**
     * Compares the exact class names of all running services with the list. The third name is
     * added only when the sales-code property is "DCM". The log shows the name from its last dot
     * onward.
     */
    private boolean isConflictProcessRunning() {
        ArrayList<String> conflictListByClassName = new ArrayList<String>();
        conflictListByClassName.add("com.sec.android.sidesync.kms.sink.service.SideSyncServerService");
        conflictListByClassName.add("com.sec.android.sidesync.kms.source.service.SideSyncService");
        if ("DCM".equals(SystemProperties.get("ro.csc.sales_code")))
            conflictListByClassName.add("com.rsupport.rs.service.SupportService");

        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for(ActivityManager.RunningServiceInfo service : services) {
                if(conflictListByClassName.contains(service.service.getClassName() )) {
                     String conflictClassName = service.service.getClassName();
                     Log.e("EOHSettingsObserver", "Can't start EasyOneHand due to "+conflictClassName.substring(conflictClassName.lastIndexOf("."), conflictClassName.length()));
                     return true;
                }
            }
        } catch(Exception e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Kiosk mode is on only when the query returns more than one row and the column named by the
     * URI string holds "true". A null cursor or any error gives false, and the cursor is closed in
     * finally.
     */
    private boolean isKioskModeRunning() {
        String KIOSK_MODE_URI = "content://com.sec.knox.provider2/KioskMode";
        Uri uri = Uri.parse(KIOSK_MODE_URI);
        boolean IsKioskMode = false;
        Cursor cr = mContext.getContentResolver().query (
                uri, null, KIOSK_MODE_URI, null, null);
        if (cr != null) {
            try {
                if (cr.getCount() > 1) {
                    cr.moveToFirst(); 
                    if (cr.getString(cr.getColumnIndex(KIOSK_MODE_URI)).equals("true")) {
                        IsKioskMode = true;
                    }
                }
            } catch (Exception e) { e.printStackTrace();
            } finally { cr.close(); }
        }
        return IsKioskMode;
    }

    /**
     * Any non-empty value of sys.shutdown.requested counts as a shutdown in progress.
     */
    private boolean isShutdown() {
        String shutdown = SystemProperties.get("sys.shutdown.requested");
        if (!"".equals(shutdown))
            return true;

        return false;
    }

    /**
     * The first match wins, so the order sets which conflict is reported. For example, with
     * TalkBack and SideSync both on it returns 3 and shows only toast 3. Codes 6 and 10 return
     * without a toast. The initial 2 is only a placeholder, because every path returns its own
     * value or 0.
     */
    int getRunningSettingState() {

        int currentRunningSetting = 2; 

        if (getSecureSettingValue("accessibility_display_magnification_enabled") != 0) {
            mEOHUtils.showErrorToast(2);
            currentRunningSetting = 2;
            return currentRunningSetting;
        }

        if (isMagnifierRunning()) {
            mEOHUtils.showErrorToast(12);
            currentRunningSetting = 12;
            return currentRunningSetting;
        }

        if (isTalkBackEnabled()) {
            mEOHUtils.showErrorToast(3);
            currentRunningSetting = 3;
            return currentRunningSetting;
        }

        if (isHoverZommEnabled()) {
            mEOHUtils.showErrorToast(11);
            currentRunningSetting = 11;
            return currentRunningSetting;
        }

        if (isSideSyncRunning()) {
            mEOHUtils.showErrorToast(5);
            currentRunningSetting = 5;
            return currentRunningSetting;
        }

        if (isCameraRunning()) {
            mEOHUtils.showErrorToast(8);
            currentRunningSetting = 8;
            return currentRunningSetting;
        }
    
        if (isConflictProcessRunning()) {
            currentRunningSetting = 6;
            return currentRunningSetting;
        }

        // The USB check is skipped on eng builds so those devices can run with a cable attached.
        if (!DEBUG && isUsbConnected()) {
            mEOHUtils.showErrorToast(4);
            currentRunningSetting = 4;
            return currentRunningSetting;
        }

        // The fingerprint keyguard, kids home, daydream, shutdown and kiosk checks run only when
        // the current user is the owner.
        if(mEOHUtils.isCurrentUserOwner()) {
            if(mEOHUtils.isKeyguardLocked() && mEOHUtils.isFingerprintLockScreenEnabled()) {
                mEOHUtils.showErrorToast(9);
                currentRunningSetting = 9;
                return currentRunningSetting;
            }

            if (isKidsHomeMode()){
                currentRunningSetting = 10;
                return currentRunningSetting;
            }

            if (isDayDreamRunning()) {
                currentRunningSetting = 6;
                return currentRunningSetting;
            }

            if (isShutdown()) {
                currentRunningSetting = 6;
                return currentRunningSetting;
            }

            if (isKioskModeRunning()) {
                currentRunningSetting = 6;
                return currentRunningSetting;
            }
        }

        return 0;
    }
}
