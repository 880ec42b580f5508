/*
 * Runs the one-handed reduced-screen mode as a started service. Each start command either opens an
 * EOHWindowController window, or closes it when the start is a forced hide, has a null intent, or
 * repeats while the window is attached. While the window is up, broadcast receivers, a cover
 * listener, a phone-state listener and an optional sensor-hub rotation listener react to screen,
 * keyguard, user, pen, USB, alarm and package events, mostly by closing the window or its side
 * window. Screen-off starts a chain of delayed EOHServiceHandler messages that recheck the
 * keyguard and deep-sleep time every four seconds. State shared by these paths lives in
 * mWindowController, mHandler, mTimeGapWhenLCDOFF and the static mCallState, and onDestroy removes
 * the registrations and publishes the stop broadcast.
 */
package com.sec.android.easyonehand;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextAttribute;
import android.hardware.scontext.SContextAutoRotation;
import android.hardware.scontext.SContextAutoRotationAttribute;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.sec.easyonehand.IWindowManager;
import android.view.WindowManager;

import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;

public class EasyOneHandService extends Service{
    private static String TAG = "EOHService";
    /**
     * True only on eng builds, and it gates the verbose logging throughout the service.
     */
    private static final boolean DEBUG = "eng".equals(Build.TYPE);

    /**
     * Message codes for EOHServiceHandler: screen-off posts the keyguard check, which in turn
     * posts the repeating power-key timer, the rotation code debounces sensor proposals, and the
     * side-window code is posted after unlock.
     */
    private static final int MSG_EOH_POWER_KEY_TIMER = 1;
    private static final int MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER = 2;
    private static final int MSG_ROTATION_POLICY_TIMER = 4;
    private static final int MSG_SHOW_SIDE_WINDOW = 5;

    private EOHWindowInfo mWinInfo;
    private WindowManager mWindowManager;
    private IWindowManager mWMS;
    private EOHWindowController mWindowController;
    private EOHSettingsObserver mSettingObserver;
    private EOHUtils mEOHUtils;
    private Context mContext;
    /**
     * Token passed to setProcessImportant in manageProcessForeground, identifying this service's
     * request to the activity manager.
     */
    private Binder mBinder = new Binder();

    /**
     * Refilled in onStartCommand just before canStartEasyOneHand compares its width and height, so
     * the check sees the current orientation.
     */
    private DisplayMetrics mCurrentDisplayMetrics = new DisplayMetrics();
    private TelephonyManager mPhone = null;
    /**
     * Static and written by EOHPhoneStateListener on every call-state change; the screen-off
     * receiver reads it to tell whether a call is off-hook.
     */
    private static int mCallState = TelephonyManager.CALL_STATE_IDLE;
    private EOHPhoneStateListener mMyPhoneStateListener = null;

    /**
     * Tracks screen power so the window closes if the device slept while locked, and so the
     * keyguard state recorded in mWinInfo stays current.
     */
    private final BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG,"SCREEN_OFF() ");
                // elapsedRealtime counts deep sleep while uptimeMillis does not, so this
                // difference grows only while the device is asleep; its value at screen-off is the
                // baseline for later sleep checks.
                mTimeGapWhenLCDOFF = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
                // During an off-hook call the baseline is zeroed, which disables the
                // slept-too-long test both on screen-on and in the power-key timer.
                if(mCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    mTimeGapWhenLCDOFF = 0;
                }
                if(DEBUG) Log.d(TAG,"mTimeGapWhenLCDOFF="+mTimeGapWhenLCDOFF);

                if (mHandler != null) {
                    mHandler.removeMessages(MSG_EOH_POWER_KEY_TIMER);
                    mHandler.removeMessages(MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER);
                    // Clearing both messages first leaves exactly one pending keyguard check,
                    // which runs 100 ms after screen-off.
                    mHandler.sendEmptyMessageDelayed(MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER, 100);
                }
            } else if (intent != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d(TAG,"SCREEN_ON() ");
                if (mHandler != null) {
                    // Cancelling both timers stops the periodic keyguard polling while the screen
                    // is on.
                    mHandler.removeMessages(MSG_EOH_POWER_KEY_TIMER);
                    mHandler.removeMessages(MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER);
                }
                if(mWinInfo != null && mEOHUtils != null){
                    long gap = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
                    // Example: a gap of 5000 ms at screen-off and 7500 ms now means 2500 ms of
                    // deep sleep, above 1000, so a locked screen whose keyguard is not hidden
                    // closes the window and skips the rest.
                    if(mTimeGapWhenLCDOFF != 0 && gap - mTimeGapWhenLCDOFF > 1000
                        && mWinInfo.isScreenLocked() && !mEOHUtils.isKeyguardHidden()) {
                        closeAllWindowSafe(false);
                        return;
                    }
                    // Otherwise the display matrix and lock state are refreshed; a locked
                    // fingerprint lock screen closes the window, and any other lock only hides the
                    // side window.
                    mWinInfo.updateDisplayMatrix();
                        boolean bKeyguard = mEOHUtils.isKeyguardLocked();
                        mWinInfo.setScreenLocked(bKeyguard);
                        if (bKeyguard) {
                            if (mEOHUtils.isFingerprintLockScreenEnabled()) {
                                closeAllWindowSafe(false);
                                return;
                            } else {
                                if (mWindowController != null && mWindowController.isAttached()) {
                                    mWindowController.hideSideWindow();
                                }
                            }
                        }
                }
                // Clears the baseline on the paths that reach here, so the power-key timer's sleep
                // test stays false until the next screen-off.
                mTimeGapWhenLCDOFF = 0;
            }
        }
    };

    /**
     * Sets up the parts that live for the whole service instance: the utility and window-info
     * singletons, the window manager handles and the settings observer, which onDestroy
     * unregisters.
     */
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate() ");
        mContext = this;

        mEOHUtils = EOHUtils.getInstance();
        mEOHUtils.init(EasyOneHandService.this);
        mWinInfo = EOHWindowInfo.getInstance();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWMS = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        mSettingObserver = new EOHSettingsObserver(mContext);
        mSettingObserver.register();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean bForceHide = false;
        boolean bFromCamera = false;
        int startHandMode = 0;

        if (DEBUG) {
            Log.d(TAG, "onStartCommand() intent=" + intent + ", flags="+ flags+ ", startId=" + startId);
        }
        // A start command arriving mid-animation is dropped, so a window that is opening or
        // closing is never toggled again.
        if (mWindowController != null && mWindowController.isAnimationRunning()) {
            if (DEBUG) {
                Log.d(TAG, "mWindowController animation running");
            }
            return Service.START_NOT_STICKY;
        }

        // Hand mode is 1 when LeftHandMode is set and 2 otherwise; it stays 0 when there are no
        // extras or when ForceHide or FromCamera is set.
        if (intent != null && intent.getExtras() != null) {
            bForceHide =  intent.getExtras().getBoolean("ForceHide");
            bFromCamera =  intent.getExtras().getBoolean("FromCamera");
            if (!bForceHide && !bFromCamera) {
                if (intent.getExtras().getBoolean("LeftHandMode")) {
                    startHandMode = 1;
                } else {
                    startHandMode = 2;
                }
            }
        }

        if (DEBUG) {
            Log.d(TAG, "onStartCommand() bForceHide=" + bForceHide + ", bFromCamera="+ bFromCamera + ", startHandMode="+startHandMode);
        }
        // A camera start returns before anything is measured, opened or closed.
        if (bFromCamera) {
            return Service.START_NOT_STICKY;
        }

        mWindowManager.getDefaultDisplay().getMetrics(mCurrentDisplayMetrics);
        // ForceHide skips the start check so a hide request works even when starting would be
        // refused.
        if (!bForceHide && !canStartEasyOneHand()) {
            Log.d(TAG, "onStartCommand() return 1");
            return Service.START_NOT_STICKY;
        }

        // Acts as a toggle: a forced hide, a null intent or a second start while attached closes
        // the window with true, where the event handlers pass false.
        if (intent == null || bForceHide
                || (mWindowController != null && mWindowController.isAttached())){
            if (DEBUG) {
                Log.d(TAG,"onStartCommand() bForceHide=" + bForceHide +", duplicated start command! or intent is null ");
            }
            if (mWindowController != null) {
                mWindowController.closeWindow(true);
            }
            Log.d(TAG, "onStartCommand() return 2");
            return Service.START_NOT_STICKY;
        }

        Log.d(TAG, "onStartCommand() : handMode="+startHandMode);

        // A new watcher is created and registered with the window manager service on every
        // accepted start, before the window is shown.
        mEOHServiceWatcher = new EOHServiceWatcher();
        registerEasyOneHandWatcher();

        // mHandler exists only from the first accepted start, which is why the receivers and
        // handler cases test it for null.
        mHandler = new EOHServiceHandler();

        // Only dismiss the keyguard when it is not secured
        if (!mEOHUtils.isKeyguardLockedSecure()) {
            EOHUtils.dismissKeyguard();
            mWinInfo.setScreenLocked(false);
        } else {
            mWinInfo.setScreenLocked(mEOHUtils.isKeyguardLocked());
        }

        mWindowController = new EOHWindowController(this, mContext, startHandMode);
        mWindowController.showWindow();
        mSettingObserver.setWindowController(mWindowController);

        super.onStartCommand(intent, flags, startId);

        // One receiver instance is registered under two filters; the single unregisterReceiver
        // call in onDestroy removes both registrations.
        mContext.registerReceiver(mScreenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mContext.registerReceiver(mScreenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        mContext.registerReceiver(mDreamServiceReceiver, new IntentFilter(Intent.ACTION_DREAMING_STARTED));
        mContext.registerReceiver(mPenInsertReceiver, new IntentFilter("com.samsung.pen.INSERT"));
        mContext.registerReceiver(mUsbStateReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        mContext.registerReceiver(mUserSwitchedReceiver, new IntentFilter(Intent.ACTION_USER_SWITCHED));
        mContext.registerReceiver(mShutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        // Registered for all users, so an unlock by any user marks the screen unlocked and reshows
        // the side window.
        mContext.registerReceiverAsUser(mUserPresentReceiver, UserHandle.ALL, new IntentFilter(Intent.ACTION_USER_PRESENT), null, null);
        mContext.registerReceiver(mAlarmStateListener, new IntentFilter("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT_FROM_ALARM"));
        mContext.registerReceiver(mCloseSystemDialogListener, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // The rotation listener is registered only when the cocktail bar is enabled, the sensorhub
        // feature exists and the service reports type 6 available; mIsEnabled records this so
        // onDestroy unregisters only what was registered.
        if (mWinInfo.isCocktailBarEnabled()) {
            if (mContext.getPackageManager().hasSystemFeature("com.sec.feature.sensorhub")) {
                mSContextManager = (SContextManager) mContext.getSystemService("scontext");
                if (mSContextManager != null) {
                    mIsEnabled = mSContextManager.isAvailableService(6);
                }
            }

            if (mIsEnabled) {
                final SContextAttribute phoneAttr = new SContextAutoRotationAttribute(mDeviceType);
                mSContextManager.registerListener(mSContextListener, 6, phoneAttr);
            }
        }

        IntentFilter pkgMngFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        pkgMngFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgMngFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkgMngFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package URI, so without this data scheme the filter would
        // match none of them.
        pkgMngFilter.addDataScheme("package");
        mContext.registerReceiver(mPkgManagerReceiver, pkgMngFilter);

        // Closing the cover closes the window through mCoverStateListener.
        mCoverManager = new ScoverManager(this);
        if (mCoverManager != null) {
            mCoverManager.registerListener(mCoverStateListener);
        }

        initTelephonyEventListener();
        // Publishes the running state as any_screen_running set to 1 plus a MODE_START broadcast;
        // onDestroy writes 0 and sends MODE_STOP.
        Settings.System.putInt(mContext.getContentResolver(), "any_screen_running", 1);
        Intent startIntent = new Intent();
        startIntent.setAction("com.sec.android.easyonehand.MODE_START");
        mContext.sendBroadcastAsUser(startIntent, UserHandle.CURRENT);

        Log.d(TAG, "onStartCommand() successfully");
        return Service.START_NOT_STICKY;
    }

    private ScoverManager mCoverManager = null;
    private ScoverManager.StateListener mCoverStateListener = new ScoverManager.StateListener() {
    @Override
    public void onCoverStateChanged(ScoverState coverstate) {
       if (coverstate != null) {
        // A false switch state is treated as the cover being closed; an open cover changes
        // nothing.
        if (!coverstate.getSwitchState()) {
            if (DEBUG) {
                Log.d(TAG,"mCoverStateListener() cover CLOSE");
            }
            closeAllWindowSafe(false);
        }
      }
    }
    };

    /**
     * Tears down in order: settings observer, window watcher, cover listener, window, rotation
     * listener, receivers, phone listener, published state, reduced screen, then drops references.
     */
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy() ");
        mSettingObserver.unregister();

        unregisterEasyOneHandWatcher();

        if (mCoverManager != null) {
            mCoverManager.unregisterListener(mCoverStateListener);
            mCoverManager = null;
        }

        if (mWindowController != null) {
            // The window is closed before the receivers go away, so no event can reach a
            // half-removed window.
            mWindowController.closeWindow(false);
        }

        if(mIsEnabled && mSContextManager != null) {
            mSContextManager.unregisterListener(mSContextListener, 6);
        }
        // Any exception here aborts every remaining step, including the stop broadcast and
        // clearing the references, and is only logged.
        try {
            unregisterReceiverSafe(mScreenOnOffReceiver);
            unregisterReceiverSafe(mDreamServiceReceiver);
            unregisterReceiverSafe(mPenInsertReceiver);
            unregisterReceiverSafe(mUsbStateReceiver);
            unregisterReceiverSafe(mUserSwitchedReceiver);
            unregisterReceiverSafe(mUserPresentReceiver);
            unregisterReceiverSafe(mShutdownReceiver);
            unregisterReceiverSafe(mAlarmStateListener);
            unregisterReceiverSafe(mCloseSystemDialogListener);

            if(mWinInfo.isCocktailBarEnabled()) {
                unregisterReceiverSafe(mHomePauseResumeReceiver);
            }
            unregisterReceiverSafe(mPkgManagerReceiver);

            // Stopping the listen and disposing the listener keeps late call-state callbacks from
            // reaching this service.
            if (mMyPhoneStateListener != null) {
                mPhone.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mMyPhoneStateListener.dispose();
                mPhone = null;
                mMyPhoneStateListener = null;
            }
            Settings.System.putInt(mContext.getContentResolver(), "any_screen_running", 0);
            Intent stopIntent = new Intent();
            stopIntent.setAction("com.sec.android.easyonehand.MODE_STOP");
            mContext.sendBroadcastAsUser(stopIntent, UserHandle.CURRENT);

            if (mWindowController != null) {
                // Calls magnifyWindow with 1.0f and two zeros, then stopReduceScreen, after the
                // stop broadcast.
                mWindowController.magnifyWindow(1.0f, 0.0f, 0.0f);
                mWindowController.stopReduceScreen();
            }

            // Dropping these references means any callback after destroy fails the null checks
            // instead of acting on the closed controller.
            mWindowController = null;
            mContext = null;
            mEOHUtils = null;
            mWindowManager = null;
            mWMS = null;
            mSettingObserver = null;
        } catch(Exception e) {
            Log.d(TAG,"Exception onDestroy() e=" + e);
        }
    }

    /**
     * Skips null receivers and swallows the exception Android throws for a receiver that was never
     * registered, as when onDestroy follows a refused start.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver)
    {
        if((mContext != null) && (receiver != null )) {
            try {
                mContext.unregisterReceiver(receiver);
            } catch(Exception e) {
                Log.d(TAG,"exception while unregisterReceiverSafe() receiver=" + receiver);
            }
        }
    }

    /**
     * Closes only an attached window that is not animating, so events during an open or close
     * animation are ignored; every caller in this class passes false.
     */
    private void closeAllWindowSafe(boolean bDest) {
        if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
            mWindowController.closeWindow(bDest);
        }
    }

    /**
     * mDeviceType is passed as-is to the auto-rotation attribute; mIsEnabled becomes true only
     * after the sensorhub availability check.
     */
    private int mDeviceType = 0;
    private boolean mIsEnabled = false;
    private SContextManager mSContextManager = null;

    /**
     * Turns sensor rotation proposals into a delayed device-rotation check on the controller while
     * the window is attached.
     */
    private SContextListener mSContextListener = new SContextListener() {
        @Override
        public void onSContextChanged(SContextEvent event) {
            SContext s = event.scontext;
            if (s.getType() == 6) {
                SContextAutoRotation autorotation = event.getAutoRotationContext();
                int rotation = autorotation.getAngle();
                if (DEBUG) {
                    Log.d(TAG, "onProposedRotationChanged() : rotation=" + rotation);
                }

                if (mWindowController != null && mWindowController.isAttached()) {
                    // Removing before posting debounces the proposals: if they arrive at 0 ms and
                    // 600 ms, only the one posted at 600 ms fires, at 1600 ms; any other proposal
                    // only cancels the pending check.
                    mHandler.removeMessages(MSG_ROTATION_POLICY_TIMER);
                    // 0 and 180 degrees
                    if (rotation == 0 || rotation == 2) {
                        mHandler.sendEmptyMessageDelayed(MSG_ROTATION_POLICY_TIMER, 1000);
                    }
                }
            }
        }
    };

    /**
     * The connection state comes from the settings observer, not the intent extras, and only a
     * connected state closes the window.
     */
    private BroadcastReceiver mUsbStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "android.hardware.usb.action.USB_STATE".equals(intent.getAction())) {
                boolean bConnect = mSettingObserver.isUsbConnected();
                if(bConnect) {
                    closeAllWindowSafe(false);
                }
            }
        }
    };

    private BroadcastReceiver mUserSwitchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && Intent.ACTION_USER_SWITCHED.equals(intent.getAction())) {
                // The owner check is only logged; the window closes on every user switch.
                Log.d(TAG, "intent = "+Intent.ACTION_USER_SWITCHED +", isCurrentUserOwner()="+mEOHUtils.isCurrentUserOwner());
                closeAllWindowSafe(false);
            }
        }
    };

    private EOHServiceWatcher mEOHServiceWatcher;
    private final BroadcastReceiver mPenInsertReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent penintent) {
            if (penintent != null && "com.samsung.pen.INSERT".equals(penintent.getAction())) {
                // A missing extra defaults to inserted, so only an explicit false, a pen being
                // removed, closes the window.
                boolean penInsert = penintent.getBooleanExtra("penInsert", true);
                if(!penInsert) {
                    closeAllWindowSafe(false);
                }
            }
        }
    };

    private final BroadcastReceiver mDreamServiceReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Starting a screen saver closes the window.
            if (intent != null && Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
                Log.d(TAG,"DREAM ScreenSaver Started() ");
                closeAllWindowSafe(false);
            }
        }
    };

    /**
     * Deep-sleep baseline from the last screen-off; zero means no sleep test applies.
     */
    private long mTimeGapWhenLCDOFF;
    /**
     * Null until the first accepted start command creates EOHServiceHandler.
     */
    private Handler mHandler;

    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Configuration changes are forwarded only while the window is attached.
     */
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if(DEBUG) Log.d(TAG,"onConfigurationChanged()");
        if (mWindowController != null && mWindowController.isAttached()) {
            mWindowController.onConfigurationChanged(newConfiguration);
        }
    }

    /**
     * Asks the activity manager to mark this process important or not, keyed by mBinder, this
     * process id and TAG; a RemoteException is printed and ignored.
     */
    public void manageProcessForeground(boolean start) {
        IActivityManager am = ActivityManagerNative.getDefault();
        if (am != null) {
            try {
                if (mBinder != null) {
                    am.setProcessImportant(mBinder,
                            android.os.Process.myPid(), start, TAG);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the computed running state is 0 and any_screen_enabled is not 0.
     */
    private boolean canStartEasyOneHand()
    {
        int runningState;
        boolean ret = true;
        if (DEBUG) {
            Log.d(TAG,"canStartEasyOneHand() start");
        }


        // Landscape forces state 1 without consulting the settings observer, which refuses the
        // start but leaves any_screen_enabled untouched.
        if (mCurrentDisplayMetrics.widthPixels > mCurrentDisplayMetrics.heightPixels) {
            runningState = 1;
        } else {
            runningState = mSettingObserver.getRunningSettingState();
        }

        if (runningState > 1) {
            Log.d(TAG,"Could not start EasyOneHand service : reason="+ runningState);
        }

        if (DEBUG) {
            Log.d(TAG,"canStartEasyOneHand() end. runningState="+ runningState);
        }

        // States 2, 3 and 11 also switch any_screen_enabled off, which persists beyond this call
        // and, through the next check, forces state 13 here and on later starts.
        if (runningState == 3
            || runningState == 2
            || runningState == 11) {
            Settings.System.putInt(mContext.getContentResolver(), "any_screen_enabled", 0);
        }
        try {
            // getInt without a default throws when the setting is absent; that case is printed and
            // leaves the state unchanged.
            if (Settings.System.getInt(mContext.getContentResolver(), "any_screen_enabled") == 0) {
                runningState = 13;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: portrait, observer state 0 and any_screen_enabled 1 give true; portrait with
        // state 2 writes 0, becomes 13 and gives false.
        if (runningState == 0) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    public EOHSettingsObserver getSettingsObserver() {
        return mSettingObserver;
    }

    /**
     * Closes the window on any shutdown intent, even during an animation, unlike
     * closeAllWindowSafe.
     */
    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                Log.d(TAG,"mShutdownReceiver="+intent);
                if (mWindowController != null) {
                    mWindowController.closeWindow(false);
                }
            }
        }
    };

    /**
     * Sends a start command to this same component with ForceHide set, which bypasses the start
     * check in onStartCommand and reaches the close branch.
     */
    public void forceStopService() {
        try{
            if(mContext != null) {
                ComponentName comp = new ComponentName("com.sec.android.easyonehand",
                            "com.sec.android.easyonehand.EasyOneHandService");
                Intent intent = new Intent("com.samsung.action.EASYONEHAND_SERVICE")
                                        .setComponent(comp)
                                        .putExtra("ForceHide", true);
                mContext.startService(intent);
            }
        } catch(Exception e) {
            Log.e(TAG, "Exception checkSetting: ", e);
        }
    }

    /**
     * Runs on the thread that created it during onStartCommand, so the timers and the broadcast
     * callbacks work on the same service fields.
     */
    private class EOHServiceHandler extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Repeating check while the screen is on or off after the first keyguard check; it
                // stops once the window closes, detaches or starts animating, or when screen-on
                // cancels it.
                case MSG_EOH_POWER_KEY_TIMER:
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_EOH_POWER_KEY_TIMER);
                        mHandler.removeMessages(MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER);

                        if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                            long gap = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
                            boolean kg = mEOHUtils.isKeyguardLocked();
                            // Example: a baseline of 5000 ms and a gap of 6200 ms now exceed 1000
                            // by 200, so the window closes; with no sleep and an unlocked keyguard
                            // it reschedules instead.
                            if((mTimeGapWhenLCDOFF != 0 && gap - mTimeGapWhenLCDOFF > 1000)
                                || (kg && !mEOHUtils.isKeyguardHidden())) {
                                mWindowController.closeWindow(false);
                                mTimeGapWhenLCDOFF = 0;
                            } else {
                                mWinInfo.setScreenLocked(kg);
                                // Records the current lock state and polls again in four seconds.
                                mHandler.sendEmptyMessageDelayed(MSG_EOH_POWER_KEY_TIMER, 4000);
                            }
                        }
                    }
                    break;
                // First check after screen-off: records the lock state, closes on a locked
                // fingerprint lock screen, hides the side window on any other lock, then starts
                // the power-key timer.
                case MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER:
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_EOH_POWER_KEY_TIMER);
                    mHandler.removeMessages(MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER);

                    if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                        if (DEBUG) {
                            Log.d(TAG,"MSG_EOH_SCREEN_OFF_KEYGUARD_CHECK_TIMER");
                        }
                        boolean bKeyguard = mEOHUtils.isKeyguardLocked();
                        mWinInfo.setScreenLocked(bKeyguard);
                        if (bKeyguard) {
                            if (mEOHUtils.isFingerprintLockScreenEnabled()) {
                                mWindowController.closeWindow(false);
                                // Returning here skips scheduling the power-key timer because the
                                // window is already closing.
                                return;
                            } else {
                                mWindowController.hideSideWindow();
                            }
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_EOH_POWER_KEY_TIMER, 4000);
                    }
                }
                break;
                // Fires after the rotation debounce and asks the still-attached controller to
                // recheck the device rotation.
                case MSG_ROTATION_POLICY_TIMER:
                    if (mWindowController != null && mWindowController.isAttached()) {
                        mWindowController.checkDeviceRotation();
                    }
                    break;
                case MSG_SHOW_SIDE_WINDOW:
                    // Posted twice after unlock; each run shows the side window only if the window
                    // is still attached.
                    if (mWindowController != null && mWindowController.isAttached()) {
                        mWindowController.showSideWindow();
                    }
                    break;
            }
        }
    }

    /**
     * Failures are printed and ignored, so the window still opens without the watcher.
     */
    private void registerEasyOneHandWatcher() {
        try {
            mWMS.registerEasyOneHandWatcher(mEOHServiceWatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterEasyOneHandWatcher() {
        try {
            mWMS.unregisterEasyOneHandWatcher(mEOHServiceWatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An incoming call only closes the side window's edit mode; an animating or detached window is
     * left alone.
     */
    public void onRinging() {
        if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                if (DEBUG) Log.d(TAG,"onRinging()");
                mWindowController.closeSideWindowEditMode();
        }
    }

    public void onOffHook() {
        if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                if (DEBUG) Log.d(TAG,"onOffHook()");
        }
    }

    public void onIdle() {
        if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                if (DEBUG) Log.d(TAG,"onIdle()");
        }
    }

    /**
     * Creates the listener once per service; without READ_PHONE_STATE the listen call throws
     * SecurityException, which is logged, and mCallState keeps its idle default.
     */
    private void initTelephonyEventListener() {
        if(mMyPhoneStateListener == null) {
            mPhone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            try {
                mMyPhoneStateListener = new EOHPhoneStateListener(this);
                mPhone.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                Log.i(TAG, "initTelephonyEventListener : Doesn't have the permission READ_PHONE_STATE.");
            }
        }
    }

    /**
     * Static so it holds the service only through mService, which dispose clears.
     */
    private static class EOHPhoneStateListener extends PhoneStateListener {
        private EasyOneHandService mService = null;

        private EOHPhoneStateListener(EasyOneHandService service) {
            mService = service;
        }

        private void dispose() {
            mService = null;
        }
        public void onCallStateChanged(int state, String incomingNumber) {
            // The static state is updated before the service check, so it still tracks calls after
            // dispose.
            mCallState = state;
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mService != null) {
                    mService.onRinging();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mService != null) {
                    mService.onOffHook();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (mService != null) {
                    mService.onIdle();
                }
            }
        }
    }

    private final BroadcastReceiver mAlarmStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
           // Only the alarm-alert action closes the side window's edit mode, and only when the
           // window is attached and not animating.
           if ("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT_FROM_ALARM".equals(action)) {
               if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                   if (DEBUG) Log.d(TAG,"ALARM !!!");
                   mWindowController.closeSideWindowEditMode();
               }
           }
        }
    };

    private final BroadcastReceiver mCloseSystemDialogListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
               // No action check is needed because this receiver is registered only for the
               // close-system-dialogs action.
               if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                   if (DEBUG) Log.d(TAG,"System Dialog OPEN");
                   mWindowController.closeSideWindowEditMode();
               }
        }
    };

    private BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Unlock marks the screen unlocked whether or not the window is attached.
                mWinInfo.setScreenLocked(false);
                if (mWindowController != null && mWindowController.isAttached() && !mWindowController.isAnimationRunning()) {
                    mHandler.removeMessages(MSG_SHOW_SIDE_WINDOW);
                    // Clears any pending show, then posts it at 100 ms and again at 300 ms, so the
                    // side window is shown twice after unlock.
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_SIDE_WINDOW, 100);
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_SIDE_WINDOW, 300);
                }
            }
        }
    };

    private final BroadcastReceiver mHomePauseResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent homeintent) {
            if (DEBUG) {
                Log.i(TAG, "mHomePauseResumeReceiver : onReceive");
            }
            if (mWindowController != null && mWindowController.isAttached()) {
                // Passes the controller a new Rect copied from mMagnifyRect rather than the shared
                // instance in mWinInfo.
                Rect rt = new Rect(mWinInfo.mMagnifyRect);
                mWindowController.setBackgroundTransparentRect(rt);
            }
        }
    };

    private final BroadcastReceiver mPkgManagerReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
          if (DEBUG) Log.d(TAG,"PackageManagerReceiver() intent="+intent);
          if (mWindowController != null && mWindowController.isAttached()) {
              // Each added, removed, changed or replaced package intent is handed unchanged to the
              // controller while the window is attached.
              mWindowController.updatePackageList(intent);
          }
        }
    };

}
