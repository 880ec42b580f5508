/*
 * Runs the reduced-screen mode: the shared EOHWindowInfo singleton holds the geometry (scale, side
 * and bottom offsets, hand mode, side window type), and this controller turns it into a display
 * scale through IWindowManager while keeping the main, side and background windows and a resize
 * frame in step. A resize drag moves or adjusts the frame, then updateEasyOneHandWindowLayout
 * reads its bounds and passes them to resizeWindow. resizeWindow derives the scale and offsets,
 * calculateWindowRectInfo recomputes the rects, and updateWindow pushes them to the windows and to
 * magnifyWindow. setInputFilter must be called before updateWindow, magnifyWindow or an
 * orientation change, because those use mInputFilter without a null check. closeWindow either runs
 * the main window's finish animation or calls cleanupWindows, which tears the windows down and
 * stops the service.
 */
package com.sec.android.easyonehand;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.DVFSHelper;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.sec.easyonehand.IWindowManager;
import android.view.Surface;

import dalvik.system.VMRuntime;

import java.lang.reflect.Method;

/**
 * Not thread-safe by design of its fields: every member is plain state with no synchronization,
 * and delayed work is posted through mHandler built on the constructing thread's looper.
 */
final class EOHWindowController {

    private static final String TAG = "EOHWindowController";
    /**
     * True only on "eng" builds; besides gating logs, it makes cleanupWindows let exceptions from
     * cleanupWindowsInternal propagate instead of catching them.
     */
    static private final boolean DEBUG = "eng".equals(Build.TYPE);
    private EasyOneHandService mService;
    private EOHMainWindow mMainWindow;
    private EOHSideWindow mSideWindow;
    private EOHBackgroundWindow mBackgroundWindow;
    private EOHResizeFrameView mResizeFrameView;
    private EOHUtils mEOHUtils;
    private EOHWindowInfo mWinInfo;
    private Context mContext;
    private DisplayMetrics mDM = new DisplayMetrics();
    private EOHInputFilter mInputFilter;
    /**
     * Set in showWindow and cleared at the start of closeWindow, before any finish animation runs,
     * so a second closeWindow during that animation returns at once.
     */
    private boolean isEasyOneHandAttached = false;
    private boolean isResizingWindowShowing = false;
    /**
     * Separate from mWinInfo.isSideWindowShowing(), which reflects the chosen side window type;
     * this flag records whether showSideWindow got as far as showing the window, and gates
     * drag-drop and edit-mode handling.
     */
    private boolean isSideWindowShowing = false;
    /**
     * Written only in onConfigurationChanged when the orientation changes, so it starts at 0 and
     * matches neither landscape check until the first change.
     */
    private int mCurrentWindowOrientation;
    private Configuration mLastConfig;
    /**
     * Frame bounds captured in showResizingFrameView and compared against the final bounds in
     * updateEasyOneHandWindowLayout.
     */
    private Rect mResizeStartRect = new Rect();
    private Handler mHandler;
    private DVFSHelper mDVFSHelperCPU = null;
    private DVFSHelper mDVFSHelperGPU = null;
    private DVFSHelper mDVFSHelperBUS = null;
    private DVFSHelper mDVFSHelperCore = null;
    /**
     * Keeps acquire and release paired, so repeated releaseDVFS calls do nothing.
     */
    private boolean mDVFSLockAcquired = false;
    private int mDVFSCookie = 0;

    /**
     * Initializes the shared window info for the given hand mode and computes the rects before any
     * window is built, because the window constructors read mWinInfo; the side window is created
     * lazily and the input filter arrives later through setInputFilter.
     */
    public EOHWindowController(EasyOneHandService service,Context context,int handMode) {
        mService = service;
        mContext = context;
        mEOHUtils = EOHUtils.getInstance();        
        mWinInfo = EOHWindowInfo.getInstance();
        mWinInfo.init(context,handMode);
        mWinInfo.getMetrics(mDM);
      
        // The helpers are created only for screens at least 1920 pixels tall; elsewhere they stay
        // null, and the acquire and release calls only toggle mDVFSLockAcquired.
        if (mWinInfo.getScreenHeight() >= 1920) {
            prepareDVFS();
            acquireDVFS();
        }
        
        if(DEBUG) {
            Log.d(TAG, "EOHWindowController() mWinInfo=" + mWinInfo);
        }

        // Copied so that onConfigurationChanged compares the new configuration against a snapshot
        // rather than an object the framework might update.
        mLastConfig = new Configuration(mContext.getResources().getConfiguration());
        calculateWindowRectInfo();
        
        // Message 1, sent 50 ms after a redraw in updateEasyOneHandWindowLayout, reshows the
        // windows through WindowHideHandler.
        mHandler = new Handler(new WindowHideHandler());
        
        mMainWindow = new EOHMainWindow(this,mContext,mWinInfo.isLeftHandMode());
        mResizeFrameView = new EOHResizeFrameView(mContext);
        mBackgroundWindow = new EOHBackgroundWindow(this,mContext);
    }

    /**
     * Builds four helpers that share a name, policy option and zero timeout and differ only in
     * their type argument; it then looks up the two VMRuntime methods, leaving the fields null
     * when a lookup throws.
     */
    private void prepareDVFS() {
        if (mContext != null) {
            mDVFSHelperCPU = new DVFSHelper(mContext, "Reduce screen", 12, 0L);
            mDVFSHelperCPU.addExtraOptionsByDefaultPolicy("ActivityManager_resume");
            mDVFSHelperGPU = new DVFSHelper(mContext, "Reduce screen", 16, 0L);
            mDVFSHelperGPU.addExtraOptionsByDefaultPolicy("ActivityManager_resume");
            mDVFSHelperBUS = new DVFSHelper(mContext, "Reduce screen", 19, 0L);
            mDVFSHelperBUS.addExtraOptionsByDefaultPolicy("ActivityManager_resume");
            mDVFSHelperCore = new DVFSHelper(mContext, "Reduce screen", 14, 0L);
            mDVFSHelperCore.addExtraOptionsByDefaultPolicy("ActivityManager_resume");
        }

        Class<VMRuntime> clazz = VMRuntime.class;
        try {
            methodPauseGc = clazz.getDeclaredMethod("pauseGc", new Class[]{String.class});
            methodResumeGc = clazz.getDeclaredMethod("resumeGc", new Class[]{int.class, boolean.class});
        } catch (NoSuchMethodException | IllegalArgumentException e) {
        }
    }

    /**
     * Because releaseDVFS runs first, the flag is always false at the check below, so each call
     * drops any held boost and acquires a fresh one.
     */
    void acquireDVFS() {

        releaseDVFS();

        if (!mDVFSLockAcquired) {

            if(mDVFSHelperCPU != null) {
                mDVFSHelperCPU.acquire();
            }
            if(mDVFSHelperGPU != null) {
                mDVFSHelperGPU.acquire();
            }
            if(mDVFSHelperBUS != null) {
                mDVFSHelperBUS.acquire();
            }
            if(mDVFSHelperCore != null) {
                mDVFSHelperCore.acquire();
            }
            mDVFSLockAcquired = true;
        }
    }
    /**
     * Releases in a different order from acquisition; each helper is null-checked, so this is safe
     * on short screens where none were created.
     */
    void releaseDVFS() {

        if (mDVFSLockAcquired) {

            if(mDVFSHelperCPU != null) {
                mDVFSHelperCPU.release();
            }
            if(mDVFSHelperCore != null) {
                mDVFSHelperCore.release();
            }
            if(mDVFSHelperGPU != null) {
                mDVFSHelperGPU.release();
            }
            if(mDVFSHelperBUS != null) {
                mDVFSHelperBUS.release();
            }
            mDVFSLockAcquired = false;
        }
    }

    /**
     * Refreshes the metrics, then recomputes the rects only in portrait; when the width exceeds
     * the height, mWinInfo keeps the rects from the last portrait calculation.
     */
    private void calculateWindowRectInfo(){

        mWinInfo.getMetrics(mDM);
        if(mWinInfo.getScreenWidth() > mWinInfo.getScreenHeight()) {
            Log.d(TAG, "calculateWindowRectInfo() width > height. orientation=" + mCurrentWindowOrientation);
            return;
        }
        mWinInfo.calculateWindowInfo();
        if(DEBUG) Log.d(TAG, "calculateWindowRectInfo() mWinInfo=" + mWinInfo);
    }
   
    /**
     * If the freshly computed geometry still needs a position adjustment, the side offset is reset
     * to 0 and the rects are recomputed once more before every part of the windows is refreshed.
     */
    public void adjustWindowSizePosition() {

        calculateWindowRectInfo();
        if(mWinInfo.isPositionAdjustNeeded()) {
            mWinInfo.setSideOffset(0);
            calculateWindowRectInfo();            
        }
        updateWindow(true, true, true);
    }

    /**
     * The flags choose what to refresh, but the background's transparent hole is always moved to
     * the magnify rect; nothing happens while the metrics are landscape.
     */
    private void updateWindow(boolean resizeAttribute, boolean resizeScale, boolean updateHandModeBtn) {
   
        if(DEBUG) Log.v(TAG, " updateWindow resizeAttribute = " + resizeAttribute + ", resizeScale = " + resizeScale 
               + ", updateHandModeBtn = " + updateHandModeBtn + ", mWinInfo=" + mWinInfo);

        mWinInfo.getMetrics(mDM);
        if(mWinInfo.getScreenWidth() > mWinInfo.getScreenHeight()) {
            if(DEBUG) Log.d(TAG, "updateWindow() width > height. orientation=" + mCurrentWindowOrientation);
            return;
        }

        // Copied so the background and the scale call both see the rect as it was at this point.
        Rect magnifyWinRect = new Rect(mWinInfo.mMagnifyRect);
        setBackgroundTransparentRect(magnifyWinRect);

        if(resizeAttribute) {
            mMainWindow.setWindowRect();
            if(mSideWindow != null) {
                mSideWindow.setWindowRect();
            }
        }

        if(resizeScale) {
            if(DEBUG) Log.d(TAG, "updateWindow() scale=" + mWinInfo.getWindowScale());
            if(!isAnimationRunning()) {
                // The scale passed is mWinInfo's own, so magnifyWindow always takes its second
                // branch here, which persists settings and updates the input filter.
                magnifyWindow(mWinInfo.getWindowScale(),magnifyWinRect.left,magnifyWinRect.top);
            }
        }

        if(resizeScale || updateHandModeBtn) {
                // Any scale or hand-mode change tells the filter its window geometry is stale.
                mInputFilter.setWindowChanged();
        }
    }

    /**
     * Finishes a resize drag: it hides the frame and ignores tiny width changes. It then snaps the
     * bounds to a screen edge and resizes, switches hand mode when the window has crossed the
     * screen centre, and finally re-lays out, animating when mWinInfo reports that the frame needs
     * a redraw.
     */
    public void updateEasyOneHandWindowLayout() {

        final int screenW = mWinInfo.getScreenWidth();
        Rect curBound = getCurrentResizwWindowBounds();

        if (DEBUG) {
            Log.d(TAG, "updateEasyOneHandWindowLayout() mResizeStartRect="
                    + mResizeStartRect + ", curBound=" + curBound);
        }
        // curBound is null whenever the frame was not showing.
        if(curBound == null || mResizeStartRect == null) {
            return;
        }
        // The frame is hidden before the tiny-resize return, so even an ignored drag removes it.
        hideResizingFrameView();

        // The threshold is screenW/150 in integer division: on a 1080-wide screen it is 7, so
        // width changes of 1 to 6 px are dropped, while pure moves with an unchanged width always
        // pass.
        if (mResizeStartRect.width() != curBound.width() &&
           (Math.abs(mResizeStartRect.width() - curBound.width())) < (screenW / 150)) {

            if (DEBUG) {
                Log.d(TAG, "updateEasyOneHandWindowLayout() too small resize return. mResizeStartRect="
                        + mResizeStartRect + ", curBound=" + curBound);
            }
            return;
        }

        int cocktailBarLeft = 0;
        int cocktailBarRight = 0;
        // The cocktail bar width is reserved on the left edge at ROTATION_180 and on the right
        // edge at ROTATION_0; other rotations reserve nothing.
        if (mWinInfo.isCocktailBarEnabled()) {
            final int dispRotation = mWinInfo.getDisplayRotation();
            cocktailBarLeft = (dispRotation == Surface.ROTATION_180) ? mWinInfo.getCocktailBarWidth() : 0;
            cocktailBarRight = (dispRotation == Surface.ROTATION_0) ? mWinInfo.getCocktailBarWidth() : 0;
        }
        // Snapping keeps the width: with no bar, a fit width of 50 and bounds of left 30 and right
        // 730, right becomes 700 and left becomes 0.
        if (curBound.left < cocktailBarLeft + mWinInfo.getSideFitWidth()) {
            curBound.right -= (curBound.left - cocktailBarLeft);
            curBound.left = cocktailBarLeft;
        } else if (curBound.right > screenW - cocktailBarRight - mWinInfo.getSideFitWidth()) {
            curBound.left = screenW - cocktailBarRight - curBound.width();
            curBound.right = screenW - cocktailBarRight;
        }

        // When a redraw is needed, the windows are hidden now and reshown by message 1 after the
        // layout animation starts.
        boolean redrawNeeded = mWinInfo.isFrameRedrawNeeded(mResizeStartRect, curBound);
        if (redrawNeeded) {
            hideAllWindows();
        }

        // bUpdate is false because adjustWindowSizePosition below performs the update once the
        // hand mode is settled.
        resizeWindow(curBound, false);

        final Rect mainWinRect = new Rect(mWinInfo.mMainRect);
        // sideMargin is half the free width. For screen 1080 and main width 720 it is 180; a left
        // edge of 300 then switches to right-hand mode with side offset 1080-1020=60.
        final int sideMargin = (screenW - (mainWinRect.right - mainWinRect.left)) / 2;
        final boolean bOldMode = mWinInfo.isLeftHandMode();

        if (mWinInfo.isLeftHandMode() == true && mainWinRect.left > sideMargin) {
            mWinInfo.setLeftHandMode(false);
            mWinInfo.setSideOffset(screenW - mainWinRect.right);
        } else if (mWinInfo.isLeftHandMode() == false && mainWinRect.left < sideMargin) {
            mWinInfo.setLeftHandMode(true);
            mWinInfo.setSideOffset(mainWinRect.left);
        }

        if (DEBUG) {
            Log.d(TAG, "updateEasyOneHandWindowLayout() redrawNeeded=" + redrawNeeded +
                    ", OldMode=" + bOldMode +
                    ", mLeftHandMode=" + mWinInfo.isLeftHandMode() +
                    ", SideOffset=" + mWinInfo.getSideOffset());
        }

        // Recomputes the rects using the possibly new hand mode and offset, then refreshes every
        // window.
        adjustWindowSizePosition();

        // Layouts are mirrored only when the hand mode actually flipped.
        if (bOldMode != mWinInfo.isLeftHandMode()) {
            if (mSideWindow != null) {
                mSideWindow.changeViewLayout();
            }
            mMainWindow.changeViewLayout();
        }

        if (redrawNeeded) {
            if(mWinInfo.isSideWindowShowing() && mSideWindow != null) {
                mSideWindow.changeViewLayoutAnimation();
            }
            mMainWindow.changeViewLayoutAnimation();
            mHandler.sendEmptyMessageDelayed(1,50);
        }
    }

    /**
     * Turns a screen rect into scale, side offset and bottom offset. When a side window is shown,
     * its width comes off the side with the larger gap; on a tie it comes off the right in
     * left-hand mode and off the left in right-hand mode.
     */
    public void resizeWindow(Rect r, boolean bUpdate) {

        final int screenW = mWinInfo.getScreenWidth();
        final int screenH = mWinInfo.getScreenHeight();

        final Rect newRect = new Rect(r);
        final int leftGap = newRect.left;
        final int rightGap = screenW - newRect.right;
        final int sideWidth = mWinInfo.getSideWindowWidth();

        if (mWinInfo.isSideWindowShowing()) {

            if (mWinInfo.isLeftHandMode()) {

                if (rightGap < leftGap) {
                    newRect.left += sideWidth;
                } else {
                    newRect.right -= sideWidth;
                }
            } else // right hand mode
            {
                if (leftGap < rightGap) {
                    newRect.right -= sideWidth;
                } else {
                    newRect.left += sideWidth;
                }
            }
        }

        if (DEBUG) Log.d(TAG, "resizeWindow() r=" + r + ", newRect=" + newRect + ", bUpdate=" + bUpdate);
        // The scale is the width without both side margins over the screen width: width 760,
        // margin 20 and screen 1080 give 720/1080, about 0.667.
        float scale = ((float) (newRect.width() - mWinInfo.getSideMargin() * 2)) / mWinInfo.getScreenWidth();
        // The side offset is measured from the left edge in left-hand mode and from the right edge
        // otherwise. The bottom offset is the gap below the rect: top 900 and height 1000 on a
        // 1920 screen give 20.
        int sideOffset = mWinInfo.isLeftHandMode() ? newRect.left : (screenW - (newRect.width() + newRect.left));
        int bottomOffset = screenH - newRect.top - newRect.height();

        mWinInfo.setWindowScale(scale);
        mWinInfo.setSideOffset(sideOffset);
        mWinInfo.setBottomOffset(bottomOffset);

        // Rects must be recomputed from the new values before updateWindow reads them.
        calculateWindowRectInfo();

        if (DEBUG) Log.d(TAG, "resizeWindow mWinInfo=" + mWinInfo);

        if (bUpdate) {
            updateWindow(true, true, true);
        }
    }

    /**
     * Requests scale 0 with no filter change and no filter; remote and state errors are swallowed.
     */
    void stopReduceScreen() {

        if (DEBUG) Log.d(TAG, "stopReduceScreen()");
        try {
            final IWindowManager wm = mWinInfo.getIWindowManager();
            wm.changeDisplayScale(0, 0, 0, false, null);

        } catch (RemoteException | IllegalStateException e) {
        }
    }

    /**
     * A scale that differs from the stored one and is not 1 only asks the window manager to
     * rescale. Otherwise, which covers restoring to 1, the boost is released, the scale and the
     * int-truncated offsets are written to secure settings, and the input filter is registered or
     * unregistered.
     */
    public void magnifyWindow(float scale,float offsetX,float offsetY) {

        if (DEBUG) Log.d(TAG, "magnifyWindow() scale=" + scale + ", offsetX=" + offsetX + ", offsetY=" + offsetY + ", callers=" + Debug.getCallers(10));

        try {
            if (scale != mWinInfo.getWindowScale() && scale != 1.0f) {
                final IWindowManager wm = mWinInfo.getIWindowManager();
                wm.changeDisplayScale(scale, offsetX, offsetY, false, null);

            } else {

                releaseDVFS();
           
                Settings.Secure.putFloat(mContext.getContentResolver(), "any_screen_running_scale", scale);
                Settings.Secure.putInt(mContext.getContentResolver(), "any_screen_running_offset_x", (int) offsetX); 
                Settings.Secure.putInt(mContext.getContentResolver(), "any_screen_running_offset_y", (int) offsetY);

                boolean isRegistered = mInputFilter.isRegistered();
                // changeFilter is true only when registration flips: registered at scale 1.0
                // unregisters, unregistered at scale 0.6 registers, and registered at 0.6 gives
                // false; at scale 1.0 no filter is passed.
                boolean changeFilter = (isRegistered && scale == 1.0f) || (!isRegistered && scale < 1.0f);
                mInputFilter.registerInputFilter(scale < 1.0f);

                final IWindowManager wm = mWinInfo.getIWindowManager();
                wm.changeDisplayScale(scale, offsetX, offsetY, changeFilter, (scale == 1.0f ? null : mInputFilter));
            }
        } catch (RemoteException | IllegalStateException e) {
        }
    }

    /**
     * Must precede updateWindow, magnifyWindow, setDragMode and onConfigurationChanged, which all
     * use mInputFilter without a null check.
     */
    public void setInputFilter(EOHInputFilter filter) {
        mInputFilter = filter;
    }

    /**
     * Starts intercepting only when the resize intercepter is idle, choosing a mode from the hand
     * mode, then pokes user activity and plays a short haptic.
     */
    public void startResizeTouchIntercept() {

        if(!mInputFilter.mResizeInputIntercepter.isInterceptMotionEvt()) {

            final int interceptMode = mWinInfo.isLeftHandMode() ? 106 : 105;
            mEOHUtils.userActivity();
            mInputFilter.mResizeInputIntercepter.startIntercept(interceptMode);
            mEOHUtils.playShortHaptic();
        }
    }

    public boolean isAttached() {
        return isEasyOneHandAttached;
    }

    public boolean isAnimationRunning() {
        return (mMainWindow != null && mMainWindow.isAnimationRunning());
    }

    /**
     * Does nothing when already attached or when the metrics are landscape; the side window layout
     * is created only if that window already exists.
     */
    public void showWindow() {
        if (DEBUG) {
            Log.d(TAG, "showWindow() : " + this);
        }

        if (isEasyOneHandAttached || mWinInfo.getScreenWidth() > mWinInfo.getScreenHeight()) {
            return;
        }

        mMainWindow.createWindowLayout();
        if (mSideWindow != null) {
            mSideWindow.createWindowLayout();
        }
        
        isEasyOneHandAttached = true;
        mService.manageProcessForeground(true);
        
        mMainWindow.startWindow();
    }

    /**
     * Drops every window reference, so showSideWindow, hideSideWindow and updatePackageList become
     * no-ops; the geometry is stored before the service stops itself.
     */
    public void cleanupWindowsInternal() {

                hideBackground();
                mMainWindow.finishWindow();
        if (mSideWindow != null) {
                    mSideWindow.finishWindow();
        }
                mBackgroundWindow.finishWindow();
        mSideWindow = null;
        mBackgroundWindow = null;
        mMainWindow = null;
        mResizeFrameView = null;
        
        mWinInfo.storeWindowInfo();

        mService.stopForeground(true);
        mService.stopSelf();
    }

    /**
     * On non-eng builds any exception from cleanup is caught and the service is still taken out of
     * the foreground and stopped.
     */
    public void cleanupWindows() {

        if (DEBUG) {
            cleanupWindowsInternal();
        } else {
            try {
                cleanupWindowsInternal();
            } catch (Exception e) {
                if (mService != null) {
                    mService.stopForeground(true);
                    mService.stopSelf();
                }
            }
        }
    }


    /**
     * Landscape forces a close without animation. The attached flag is cleared and the frame, side
     * window and pending background messages are dropped before the choice between a boosted
     * finish animation and immediate cleanup.
     */
    public void closeWindow(boolean bAnimation) {
        if (DEBUG) {
            Log.d(TAG, "closeWindow() : bAnimation=" + bAnimation + ", this=" + this + ", callers=" + Debug.getCallers(10));
        }

        if (!isEasyOneHandAttached) {
            return;
        }

        if (mCurrentWindowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            bAnimation = false;
        }

        mService.manageProcessForeground(false);
        mMainWindow.stopAllAnimations(!bAnimation /*immediateStop*/);
        if (mSideWindow != null) {
            mSideWindow.hideWindow();
        }
        isEasyOneHandAttached = false;        
        mBackgroundWindow.cancelAllMessages();
        hideResizingFrameView();

        if (bAnimation) {
            if (mWinInfo.getScreenHeight() >= 1920) {
                acquireDVFS();
            }
            mMainWindow.runFinishAnimation();

        } else {
            cleanupWindows();
        }
    }

    /**
     * The toast shows only when the controller was attached, after an animated close.
     */
    void closeWindowBySPen() {
        if (isEasyOneHandAttached) {
            closeWindow(true);
            mEOHUtils.showToast(R.string.stop_reduce_screen_by_spen);
        }
    }

    public void changeSettingsHanlder() {
    }
    
    /**
     * Reacts only while attached. A locale change refreshes fonts whatever the orientation; the
     * snapshot is replaced before the orientation test, so a change of locale alone updates it and
     * returns.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        
        if(!isAttached()) {
            return;
        }

        if(DEBUG) {
            Log.d(TAG, "newConfig.orientation=" + newConfig.orientation + " mLastOrientation=" + mLastConfig.orientation);
        }

        if(!mLastConfig.locale.equals(newConfig.locale)) {
            mMainWindow.onFontLocaleChanged();
        }
        
        int lastOrientation = mLastConfig.orientation;
        mLastConfig = new Configuration(newConfig);
        if(newConfig.orientation == lastOrientation) {
            return;
        }
        
        // Only a real orientation change reaches here: the display matrix is refreshed, the
        // orientation is recorded and pending touches are cleared before choosing a branch.
        mWinInfo.updateDisplayMatrix();
        
        mCurrentWindowOrientation = newConfig.orientation;
        mInputFilter.clearAllTouchEvents();
        
        if(isAnimationRunning()) {
            // A change during an animation abandons the mode at once instead of relaying out.
            closeWindow(false);
            
        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideResizingFrameView();
            hideBackground();
            mMainWindow.setLandscapeMode();
            if(mSideWindow != null) {
                mSideWindow.setLandscapeMode();
            }
                        
        } else {
            
            mWinInfo.getMetrics(mDM);            
            EOHSettingsObserver observer = mService.getSettingsObserver();
                        
            // Back in portrait, a non-zero running settings state stops the service instead of
            // restoring the windows.
            if (observer != null && observer.getRunningSettingState() != 0) {
                mService.forceStopService();
            } else {
                mMainWindow.setPortraitMode();
                if(mSideWindow != null) {
                    mSideWindow.setPortraitMode();
                }
                // The background is reshown at layer 2255 before the full window refresh.
                showBackground(2255);
                updateWindow(true, true, true);
            }
        }
    }

    /**
     * Adjusting and moving both act only while the frame is showing, then invalidate it so it
     * redraws with the new bounds.
     */
    public void adjustResizingFrameView(int handleMode, int dx, int dy, int downX, int downY) {
        if (isResizingWindowShowing) {
            mResizeFrameView.adjustBound(handleMode, dx, dy, downX, downY);
            mResizeFrameView.invalidate();
        }
    }

    public void moveResizingFrameView(int dx,int dy) {
        if (isResizingWindowShowing) {
            mResizeFrameView.moveBound(dx,dy);
            mResizeFrameView.invalidate();
        }
    }

    /**
     * Returns null unless the frame is showing; updateEasyOneHandWindowLayout relies on this to
     * skip its work.
     */
    public Rect getCurrentResizwWindowBounds() {
        return (isResizingWindowShowing) ? mResizeFrameView.getBounds() : null;
    }

    /**
     * Requires an attached controller and at most one frame at a time; the start bounds are read
     * after the frame is shown so they match what the drag begins from.
     */
    public void showResizingFrameView(int handleMode) {

        if (!isAttached() || isResizingWindowShowing) {
            return;
        }            
        if (DEBUG) {
            Log.w(TAG, "showResizingFrameView() handleMode=" + handleMode);
        }
        isResizingWindowShowing = true;        
        mResizeFrameView.showResizingFrameView(mResizeFrameView, handleMode);
        mResizeStartRect.set(getCurrentResizwWindowBounds());        
    }

    /**
     * The flag guards removeView so the frame is never removed twice.
     */
    public void hideResizingFrameView() {
        if (isResizingWindowShowing) {
            if (DEBUG) {
                Log.w(TAG, "hideResizingFrameView()");
            }
            isResizingWindowShowing = false;
            mWinInfo.getWindowManager().removeView(mResizeFrameView);
        }
    }

    public void hideAllWindows() {
        if (mSideWindow != null) {
            mSideWindow.hideWindow();
        }
        mMainWindow.hideWindow();
    }
    
    /**
     * Windows are reshown only in strict portrait; a square metric shows nothing.
     */
    public void showAllWindows() {
        
        if (mWinInfo.getScreenWidth() < mWinInfo.getScreenHeight()) {
            mMainWindow.showWindow();
            showSideWindow();
        }
    }
    public void hideBackground() {
            if (mBackgroundWindow != null) {
            mBackgroundWindow.hideBackground();
        }
    }
    
    /**
     * Suppressed while the recorded orientation is landscape.
     */
    public void showBackground(int layer) {
        if(mBackgroundWindow != null && mCurrentWindowOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            mBackgroundWindow.showBackground(layer);
        }
    }

    public void setBackgroundTransparentRect(Rect r) {
        if(mBackgroundWindow != null) {
            mBackgroundWindow.setBackgroundTransparentRect(r);
        }
    }

    /**
     * Always refreshes the main window's side-menu icon, then shows the side window only when a
     * side type is selected and the keyguard is not locked. The window is created on first use,
     * and the position is readjusted afterwards because the side width changes the layout.
     */
    public void showSideWindow() {

        if (mMainWindow == null) {
            return;
        }

        if(DEBUG) {
            Log.d(TAG, "showSideWindow() isSideWindowShowing()=" + mWinInfo.isSideWindowShowing() 
                        + ", isKeyguardLocked()=" + mEOHUtils.isKeyguardLocked() + ", callers=" + Debug.getCallers(10));
        }

        mMainWindow.setSideMenuIconState();
        if (!mWinInfo.isSideWindowShowing() || mEOHUtils.isKeyguardLocked()) {
            return;
        }

        if (mSideWindow == null) {
            mSideWindow = new EOHSideWindow(mContext, this, mWinInfo.isLeftHandMode());
            mSideWindow.createWindowLayout();
            mSideWindow.setWindowRect();
        }

        mSideWindow.showWindow();
        isSideWindowShowing = true;
        
        if (mWinInfo.isPositionAdjustNeeded()) {
            adjustWindowSizePosition();
        }
    }

    /**
     * Hides the side window but keeps it for reuse, and does nothing after cleanup has cleared the
     * main window.
     */
    public void hideSideWindow() {
        if (mMainWindow != null) {
            isSideWindowShowing = false;
            if (mSideWindow != null) {
                mSideWindow.hideWindow();
            }
            mMainWindow.setSideMenuIconState();
        }        
    }

    /**
     * Only type 1 (contacts) and type 2 (shortcuts) have edit modes to close.
     */
    public void closeSideWindowEditMode() {
        if (isSideWindowShowing && mSideWindow != null) {
            // 1: contact side window
            if (mWinInfo.getSideWindowType() == 1) {
                mSideWindow.setContactEditMode(false);
            }
            // 2: shortcut side window
            if (mWinInfo.getSideWindowType() == 2) {
                mSideWindow.setShortcutEditMode(false);
                mSideWindow.hideShortcutAddWindow();
            }
        }
    }
    
    /**
     * Ignored while animating. With type 1 current, requesting 1 sets type 0 and hides the window,
     * while requesting 2 switches to type 2 and shows it.
     */
    public void toggleSideWindow(int sideWindowType) {

        if (DEBUG) {
            Log.d(TAG, "toggleSideWindow current=" + mWinInfo.getSideWindowType() + ", new=" + sideWindowType);
        }

        if (isAnimationRunning()) {
            return;
        }

        if (mWinInfo.getSideWindowType() == sideWindowType) {
            mWinInfo.setSideWindowType(0);
            hideSideWindow();
        } else {
            mWinInfo.setSideWindowType(sideWindowType);
            showSideWindow();
        }
    }

    /**
     * Creates the side window on first use, as showSideWindow does, but fills its grid without
     * showing it; type 0 does nothing.
     */
    void fillSideWidnowGridView() {

        if (DEBUG) {
            Log.d(TAG, "fillSideWidnowGridView() mSideWindow=" + mSideWindow + ", sideWindowType=" + mWinInfo.getSideWindowType());
        }

        if (mWinInfo.getSideWindowType() == 0) {
            return;
        }

        if (mSideWindow == null) {
            mSideWindow = new EOHSideWindow(mContext, this, mWinInfo.isLeftHandMode());
            mSideWindow.createWindowLayout();
            mSideWindow.setWindowRect();
        }

        if (mWinInfo.getSideWindowType() == 1) {
            mSideWindow.fillContactGridView();
        } else if (mWinInfo.getSideWindowType() == 2) {
            mSideWindow.fillShortcutGridView();
        }
    }

    /**
     * In ROTATION_0 or ROTATION_180, a side offset equal to the cocktail bar width is reset to 0
     * before the layout is readjusted.
     */
    void checkDeviceRotation() {

        if (isEasyOneHandAttached && !isAnimationRunning()) {

            int rot = mWinInfo.getDisplayRotation();
            if(DEBUG) {
                    Log.d(TAG, "checkDeviceRotation() rotation=" + rot);
            }

            if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) {
                
                if (mWinInfo.getSideOffset() == mWinInfo.getCocktailBarWidth()) {
                    mWinInfo.setSideOffset(0);
                } 
                
                adjustWindowSizePosition();
            }
        }
    }

    public void setDragMode(boolean isDrag) {
        mInputFilter.setDragMode(isDrag);
    }

    /**
     * Drops an event without data or description, or when the side window was not shown.
     * Coordinates are mapped to raw screen positions, and only "lookupUri" on contacts or
     * "componentName" on shortcuts adds an icon; any exception is logged.
     */
    public void notifyDragDropEvent(final String desc, final String data, final float x, final float y) {

        if (DEBUG) {
            Log.d(TAG, "notifyDragDropEvent() x=" + x + ", y=" + y + ", desc=" + desc + ", data=" + data);
        }

        if (data == null || desc == null || !isSideWindowShowing) {
            return;
        }

        try {
            final int px = mWinInfo.getRawX((int) x);
            final int py = mWinInfo.getRawY((int) y);            

            if (DEBUG) {
                Log.d(TAG, "notifyDragDropEvent() isSideWindowShowing=" + isSideWindowShowing + ", sideType=" + mWinInfo.getSideWindowType() + ", pos=(" + (int) x + "," + (int) y + ") raw=(" + px + "," + py + ",) data=" + data);
            }

            if (mWinInfo.getSideWindowType() == 1) {

                if ("lookupUri".equals(desc)) {
                    mSideWindow.addContactIcon(data, px, py);
                }

            } else if (mWinInfo.getSideWindowType() == 2) {

                if ("componentName".equals(desc)) {                    
                    mSideWindow.addShortcutIcon(data, px, py);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "notifyDragDropEvent() failed");
        }
    }

    /**
     * Needs both the main and the side window, so it does nothing before the side window exists or
     * after cleanup.
     */
    void updatePackageList(Intent intent) {
        if (mMainWindow != null && mSideWindow != null) {
            mSideWindow.updatePackageList(intent);
        }
    }

    /**
     * Only message 1 is acted on; returning true for every message means the Handler's own
     * handleMessage is never invoked.
     */
    private class WindowHideHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) { 
            switch (msg.what) {

                case 1:
                    if(mHandler != null) {
                        // Removing queued duplicates keeps several quick redraws from reshowing
                        // the windows more than once.
                        mHandler.removeMessages(1);
                        showAllWindows();
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    }
 
    /**
     * These initializers run before the constructor body, so the values prepareDVFS assigns are
     * not overwritten; they stay null when the lookup fails or the screen is under 1920 pixels
     * tall.
     */
    private Method methodPauseGc = null;
    private Method methodResumeGc = null;

}
