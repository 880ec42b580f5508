/*
 * Feeds touch events to the window controller while the one-hand window is being resized or moved.
 * startIntercept stores the handle mode and shows the resizing frame. While the frame is showing,
 * MOVE events either shift the frame by the change between successive raw positions (MOVE_FRAME)
 * or send the current and touch-down positions to the controller for resizing. UP or CANCEL
 * updates the layout, hides the frame and clears the recorded positions.
 */
package com.sec.android.easyonehand;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

public class EOHWindowResizeInputIntercepter {

    private static String TAG = EOHWindowResizeInputIntercepter.class.getSimpleName();
    final static boolean DEBUG = "eng".equals(Build.TYPE);
    /**
     * Static, so it is shared by all instances, and each constructor call resets it.
     */
    private static boolean mResizingViewShowing = false;

    // handle mode meaning no resizing/moving is in progress
    private static final int RESIZE_NONE = 100;
    // handle mode for moving the whole frame
    static final int MOVE_FRAME = 107;
    // marker for "no touch position recorded"
    private static final int NO_TOUCH = -5000;

    private int mResizingModeHandle = RESIZE_NONE;

    /**
     * NO_TOUCH means no position is recorded. A MOVE that arrives with nothing recorded seeds the
     * position from itself.
     */
    private int mTouchDownX = NO_TOUCH;
    private int mTouchDownY = NO_TOUCH;
    private int mPrevTouchX = NO_TOUCH;
    private int mPrevTouchY = NO_TOUCH;

    EOHWindowController mEOHWindowController;

    EOHWindowResizeInputIntercepter(EOHWindowController controller) {
        mEOHWindowController = controller;
        mResizingViewShowing = false;

    }

    public boolean onInterceptEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // DOWN and MOVE below both read raw screen coordinates.
                mTouchDownX = mPrevTouchX = (int)event.getRawX();
                mTouchDownY = mPrevTouchY = (int)event.getRawY();
        if(DEBUG) {
            Log.d(TAG, "ACTION_DOWN : ("+mTouchDownX+","+ mPrevTouchY +") mResizingViewShowing = "+ mResizingViewShowing);
        }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The layout is updated from the frame before it is hidden, and the positions are
                // cleared so the next gesture starts fresh.
                mEOHWindowController.updateEasyOneHandWindowLayout();
                stopIntercept();
                mPrevTouchY = mPrevTouchX = mTouchDownY = mTouchDownX = NO_TOUCH;
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getRawX();
                final float y = event.getRawY();
                if (mResizingViewShowing) {
                    if (mResizingModeHandle == MOVE_FRAME) {
                        // Seeding here makes the first delta 0 instead of a jump from NO_TOUCH.
                        if (mPrevTouchX == NO_TOUCH) {
                            mTouchDownX = mPrevTouchX = (int)x;
                            mTouchDownY = mPrevTouchY = (int)y;
                        }
                        // Example: previous position (500,800) and a move to (512,790) give dx 12
                        // and dy -10.
                        int dx = (int) (x - mPrevTouchX);
                        int dy = (int) (y - mPrevTouchY);
                        mEOHWindowController.moveResizingFrameView(dx, dy);
                        mPrevTouchX = (int) x;
                        mPrevTouchY = (int) y;
                    } else {
                        // Resizing uses the total displacement from the touch-down point, not
                        // per-event deltas.
                        if (mTouchDownX == NO_TOUCH) {
                            mTouchDownX = (int)x;
                            mTouchDownY = (int)y;
                        }
                        adjustResizingFrameView((int)x, (int)y, mTouchDownX, mTouchDownY);
                    }
                }

                break;

            default:
                break;

        }
        // True whenever the stored handle mode is not RESIZE_NONE, even if the frame is not
        // showing.
        return (mResizingModeHandle != RESIZE_NONE);
    }

    private void adjustResizingFrameView(int currentX, int currentY, int intrinsX, int intrinsY) {
        if (mResizingModeHandle != RESIZE_NONE) {
            mEOHWindowController.adjustResizingFrameView(mResizingModeHandle,currentX, currentY, intrinsX, intrinsY);
        }
    }

    public void startIntercept(int resizeHandleMode) {
        if (DEBUG) Log.d(TAG, " startIntercept ");
        mResizingViewShowing = true;
        // The mode must be stored before the frame is shown, because MOVE handling reads it.
        mResizingModeHandle = resizeHandleMode;
        mEOHWindowController.showResizingFrameView(resizeHandleMode);
    }

    public void stopIntercept() {
        if (DEBUG) Log.d(TAG, " stopIntercept ");
        mResizingViewShowing = false;
        mEOHWindowController.hideResizingFrameView();
    }

    public boolean isInterceptMotionEvt() {
        return mResizingViewShowing;
    }

}
