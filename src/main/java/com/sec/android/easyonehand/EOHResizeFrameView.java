/*
 * Draws a translucent full-screen overlay with a resize frame and a corner handle around a
 * rectangle, and keeps that rectangle on screen while it is dragged or resized.
 * showResizingFrameView first calls setWindowInfo, which copies the screen size and the full
 * window rectangle from the shared EOHWindowInfo singleton into mBounds and the mOriginalBound
 * snapshot, and then adds the given view to the window manager. adjustBound rebuilds mBounds from
 * that snapshot for a corner drag, keeping the screen's aspect ratio, while moveBound shifts the
 * current mBounds. Both clamp the result to the display, leaving out the cocktail bar width at
 * rotation 0 or 180. onDraw picks the left- or right-hand frame image and paints it around
 * mBounds.
 */
package com.sec.android.easyonehand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

final class EOHResizeFrameView extends View {
    /**
     * True only on eng builds; it gates every debug log in this class.
     */
    static final boolean DEBUG = "eng".equals(Build.TYPE);
    /**
     * Cached by setWindowInfo and reserved at one screen edge when the cocktail bar is enabled.
     */
    private int mCocktailBarWidth;
    /**
     * Set at the start of each onDraw, before drawResizeFrame reads it.
     */
    private Drawable mResizeImg;
    private Drawable mResizeImgLeft;
    private Drawable mResizeHandleLeft;
    private Drawable mResizeImgRight;
    private Drawable mResizeHandleRight;
    /**
     * Current frame rectangle in screen pixels; getBounds hands out copies of it.
     */
    private Rect mBounds = new Rect();
    /**
     * Cached by setWindowInfo and used by adjustBoundToScreen, whereas moveBound reads the screen
     * size fresh from mWinInfo.
     */
    private int mDisplayHeightPixel;
    private int mDisplaywidthPixel;
    private EOHWindowInfo mWinInfo = null;
    /**
     * Snapshot taken in setWindowInfo; every adjustBound starts from it, so the drag offset is
     * measured from the gesture start rather than piling up across calls.
     */
    private Rect mOriginalBound = new Rect();
    private Rect mTempBound = new Rect();
    /**
     * Screen height divided by width, used to turn a horizontal change into a vertical one. For a
     * 1440x2560 screen it is about 1.78, so xDiff 90 gives yDiff 160.
     */
    private float mScreenRatioPivotX = 0;
    /**
     * Handle mode of the latest resize; only 105 and 106 change the rectangle.
     */
    private int mHandleMode;
    private Rect rt;

    public EOHResizeFrameView(Context context) {
        super(context);
        mResizeImgLeft = context.getResources().getDrawable(R.drawable.one_hand_frame_left_press);
        mResizeHandleLeft = context.getResources().getDrawable(R.drawable.one_hand_frame_handler_resize_left);
        mResizeImgRight = context.getResources().getDrawable(R.drawable.one_hand_frame_press);
        mResizeHandleRight = context.getResources().getDrawable(R.drawable.one_hand_frame_handler_resize);
        mWinInfo = EOHWindowInfo.getInstance();
        rt = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Chosen again on every draw, so a change of hand mode shows up on the next draw.
        mResizeImg = (mWinInfo.isLeftHandMode() == true)? mResizeImgLeft : mResizeImgRight;
        // Clears the translucent window to transparent so the previous frame does not stay
        // visible.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawResizeFrame(canvas);
        mResizeImg.copyBounds(rt);
    }

    /**
     * The frame image is grown by the line thickness on every side, so its stroke sits just
     * outside mBounds. The handle is a square of handler size inside the top-right corner in
     * left-hand mode and the top-left corner otherwise.
     */
    private void drawResizeFrame(Canvas canvas) {
        int resizeLineMargin = mWinInfo.getResizeLineThickness();
        int resizeHandleWidth = mWinInfo.getResizeHandlerSize();
        if (mWinInfo.isLeftHandMode()) {
            mResizeImg.setBounds(mBounds.left - resizeLineMargin,
                                          mBounds.top - resizeLineMargin,
                                          mBounds.right + resizeLineMargin,
                                          mBounds.bottom + resizeLineMargin);
            mResizeHandleLeft.setBounds(mBounds.right - resizeHandleWidth,
                                                   mBounds.top,
                                                   mBounds.right,
                                                   mBounds.top + resizeHandleWidth);
            mResizeImg.draw(canvas);
            mResizeHandleLeft.draw(canvas);
        } else {
            mResizeImg.setBounds(mBounds.left - resizeLineMargin, 
                                          mBounds.top - resizeLineMargin,
                                          mBounds.right + resizeLineMargin,
                                          mBounds.bottom + resizeLineMargin);
            mResizeHandleRight.setBounds(mBounds.left,
                                                   mBounds.top,
                                                   mBounds.left + resizeHandleWidth,
                                                   mBounds.top + resizeHandleWidth);
            mResizeImg.draw(canvas);
            mResizeHandleRight.draw(canvas);
        }
    }

    public Rect getBounds() {
        if (DEBUG) Log.d("EOHResizeFrameView", "getBounds() " + "mBounds="+mBounds);
        // Returns a copy so callers cannot change mBounds directly.
        return new Rect(mBounds);
    }

    /**
     * Resets mBounds to the full window rectangle and takes a new snapshot; this must run before
     * adjustBound for the ratio and snapshot to be valid.
     */
    void setWindowInfo() {
        if (DEBUG) Log.d("EOHResizeFrameView", "setWindowInfo() " + "mWinInfo="+mWinInfo+", callers="+Debug.getCallers(10));
        int displayHeightPixel = mWinInfo.getScreenHeight();
        int displaywidthPixel = mWinInfo.getScreenWidth();
        Rect tmpMinimumBound = new Rect();
        mWinInfo.getFullWindowRect(tmpMinimumBound);
        mBounds.set(tmpMinimumBound);
        // The float cast avoids integer division, which would drop the fraction (2560 / 1440 would
        // become 1).
        mScreenRatioPivotX = (float)displayHeightPixel / displaywidthPixel;
        mOriginalBound.set(mBounds);
        mDisplayHeightPixel = displayHeightPixel;
        mDisplaywidthPixel = displaywidthPixel;
        mCocktailBarWidth = mWinInfo.getCocktailBarWidth();
        if (DEBUG) Log.w("EOHResizeFrameView", "setWindowInfo " + "mBounds=" + mBounds);
    }

    /**
     * dx is used as the current x position and compared with downX; dy and downY are only logged.
     * The result always comes from mOriginalBound, so repeated calls during one drag do not
     * compound.
     */
    void adjustBound(int resizeHandleMode, int dx, int dy, int downX, int downY) {
        mHandleMode = resizeHandleMode;
        if (DEBUG) Log.d("EOHResizeFrameView", "adjustBound() " + "mHandleMode=" + mHandleMode
                          + ", dx=" + dx + ", dy=" + dy + ", downX=" + downX + ", downY=" + downY
                          + ", mOriginalBound=" + mOriginalBound);
        int xDiff = 0, yDiff = 0;
        mTempBound.set(mOriginalBound);
        switch(mHandleMode) {
            // top-right corner handle
            case 106:
                // Moving right grows the right edge and raises the top. With downX 500, dx 560 and
                // a ratio of 2.0, xDiff is 60 and yDiff 120, so right gains 60 and top drops by
                // 120.
                xDiff = dx - downX;
                yDiff = (int)(xDiff * mScreenRatioPivotX);
                mTempBound.right += xDiff;
                mTempBound.top -= yDiff;
                break;
            // top-left corner handle
            case 105:
                // The sign is flipped so that moving left grows the frame. With downX 500 and dx
                // 440, xDiff is 60, so left moves out by 60 and top by 60 times the ratio.
                xDiff = downX - dx; 
                yDiff = (int)(xDiff * mScreenRatioPivotX);
                mTempBound.top -= yDiff;
                mTempBound.left -= xDiff;
                break;
            // Any other mode leaves the snapshot unchanged, and it is only clamped to the screen.
            default :
                break;
        }
        // Size limits apply only from 105 upward, and setLimitRectForCornerResize acts only on 105
        // and 106.
        if (mHandleMode >= 105) {
            setLimitRectForCornerResize(mTempBound);
        }
        // Runs after the size limits so that a rectangle they pushed off screen is moved back.
        adjustBoundToScreen(mTempBound);

        if (DEBUG) Log.d("EOHResizeFrameView", "adjustBound() " + "mOriginalBound=" + mOriginalBound + ", mTempBound=" + mTempBound);
        // mBounds is written once, at the end, so onDraw never sees a half-adjusted rectangle.
        mBounds.set(mTempBound);
    }

    /**
     * Translates the current rectangle without changing its size, then shifts it back inside the
     * display.
     */
    void moveBound(int deltaX, int deltaY) {
        int displayHeightPixel = mWinInfo.getScreenHeight();
        int displaywidthPixel = mWinInfo.getScreenWidth();

        Rect tmpBound = new Rect();

        tmpBound.set(mBounds);
        tmpBound.offset(deltaX, deltaY);

        int exception_left = 0;
        int exception_right = 0;

        if(mWinInfo.isCocktailBarEnabled()){
            int displayRotation = mWinInfo.getDisplayRotation();

            // The cocktail bar width is reserved at the left edge at rotation 180 and at the right
            // edge at rotation 0; other rotations reserve nothing.
            exception_left = (Surface.ROTATION_180 == displayRotation) ? mCocktailBarWidth : 0;
            exception_right = (Surface.ROTATION_0 == displayRotation) ? mCocktailBarWidth : 0;
        }

        // Offsetting keeps the size. The left limit is tested before the right one, so only one
        // side is corrected. Example: left at -30 with no reserve gives an offset of +30.
        if (tmpBound.left < (exception_left)) {
            tmpBound.offset((tmpBound.left - (exception_left))*-1, 0);
        } else if ((tmpBound.right) > displaywidthPixel-(exception_right)) {
            tmpBound.offset((displaywidthPixel-(exception_right)) - tmpBound.right, 0);
        }

        // Same rule vertically: a top above 0 is pushed down, otherwise a bottom past the screen
        // height is pulled up.
        if (tmpBound.top < 0) {
            tmpBound.offset(0, tmpBound.top*-1);
        } else if (tmpBound.bottom > displayHeightPixel) {
            tmpBound.offset(0, displayHeightPixel - tmpBound.bottom);
        }

        if (DEBUG) Log.d("EOHResizeFrameView", "moveBound() " + "mBounds=" + mBounds + ", mTempBound=" + tmpBound);
        mBounds.set(tmpBound);
    }

    /**
     * Keeps the corner opposite the handle fixed. Mode 105 moves only top and left, and mode 106
     * moves only top and right. The width is corrected only when the height test fires. Example:
     * with a minimum height of 800 and a current height of 700, top moves up by 100 and the side
     * edge grows by the width shortfall.
     */
    private void setLimitRectForCornerResize(Rect tmpBound) {
        if (mHandleMode == 105) {
            if (tmpBound.height() < mWinInfo.getMinimumHeight()) {
                tmpBound.top -= mWinInfo.getMinimumHeight() - tmpBound.height();
                tmpBound.left -= mWinInfo.getMinimumWidth() - tmpBound.width();
            }
    
            if (tmpBound.height() > mWinInfo.getMaximumHeight()) {
                tmpBound.top += tmpBound.height() - mWinInfo.getMaximumHeight();
                tmpBound.left += tmpBound.width() - mWinInfo.getMaximumWidth();
            }
        } else if (mHandleMode == 106) {
            if (tmpBound.height() < mWinInfo.getMinimumHeight()) {
                tmpBound.top -= mWinInfo.getMinimumHeight() - tmpBound.height();
                tmpBound.right += mWinInfo.getMinimumWidth() - tmpBound.width();
            }
    
            if (tmpBound.height() > mWinInfo.getMaximumHeight()) {
                tmpBound.top += tmpBound.height() - mWinInfo.getMaximumHeight();
                tmpBound.right -= tmpBound.width() - mWinInfo.getMaximumWidth();
            }
        }
    }

    /**
     * Moves the rectangle back on screen edge by edge: top, then bottom, then left, then right.
     * Each fix shifts both opposite edges, so the size is kept. Example: with top -40 and bottom
     * 1000, the rectangle becomes top 0 and bottom 1040. When the rectangle is larger than the
     * area, the later bottom or right check decides where it ends.
     */
    private void adjustBoundToScreen(Rect checkBound) {
        if (DEBUG) Log.d("EOHResizeFrameView", "adjustBoundToScreen() " + "checkBound=" + checkBound);
        if (checkBound.top < 0) {
            checkBound.bottom += (0 - checkBound.top);
            checkBound.top = 0;
        }

        if (checkBound.bottom > mDisplayHeightPixel) {
            checkBound.top -= (checkBound.bottom - mDisplayHeightPixel);
            checkBound.bottom = mDisplayHeightPixel;
        }

        int exception_left = 0;
        int exception_right = 0;

        if(mWinInfo.isCocktailBarEnabled()){
            int displayRotation = mWinInfo.getDisplayRotation();

            exception_left = (Surface.ROTATION_180 == displayRotation) ? mCocktailBarWidth : 0;
            exception_right = (Surface.ROTATION_0 == displayRotation) ? mCocktailBarWidth : 0;
        }

        // The left and right limits use the same cocktail bar reserve as moveBound.
        if (checkBound.left < exception_left) {
            checkBound.right += (exception_left - checkBound.left);
            checkBound.left = exception_left;
        }

        if (checkBound.right > (mDisplaywidthPixel - exception_right)) {
            checkBound.left -= (checkBound.right - mDisplaywidthPixel + exception_right);
            checkBound.right = mDisplaywidthPixel - exception_right;
        }
        if (DEBUG) Log.d("EOHResizeFrameView", "adjustBoundToScreen() " + "checkBound=" + checkBound);
    }

    /**
     * Refreshes the snapshot, then adds the given view as a screen-sized window at the top-left.
     * It takes no focus and no touches, so input reaches the windows below while the frame is
     * shown.
     */
    public void showResizingFrameView(EOHResizeFrameView resizeFrameView, int resizeHandleMode) {
        setWindowInfo();
        mHandleMode = resizeHandleMode;
        int windowType = 2250;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(windowType, 
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
                | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING 
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN), PixelFormat.TRANSLUCENT);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = mWinInfo.getScreenWidth();
        layoutParams.height = mWinInfo.getScreenHeight();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        // Makes the overlay visible whichever user is current.
        layoutParams.privateFlags |= WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS;
        layoutParams.setTitle("EasyOneHand/ResizeHandle");
        mWinInfo.getWindowManager().addView(resizeFrameView, layoutParams);
    }
}
