/*
 * Keeps the geometry of a shrunken copy of the screen in one shared instance. init reads display
 * size, density and the cocktail-bar feature, then loadWindowInfo restores scale, offsets, hand
 * mode and side-window type from shared preferences. calculateWindowInfo then places the inner
 * magnified rect in the bottom corner on the hand's side, grows it by resize margins into the main
 * rect, and puts a side-window strip beside it. Setters only store or clamp values, so callers
 * must call calculateWindowInfo again to move the rects and storeWindowInfo to persist them. init
 * must run first because every later step uses the context, window manager and density it sets.
 */
package com.sec.android.easyonehand;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.sec.easyonehand.IWindowManager;
import android.view.Surface;
import android.view.WindowManager;

final class EOHWindowInfo {

	final static boolean DEBUG = "eng".equals(Build.TYPE);

	private static EOHWindowInfo mSingleton = new EOHWindowInfo();

	private boolean mLeftHandMode;
	/**
	 * Fraction of the real screen size that the inner window takes. setWindowScale and
	 * loadWindowInfo clamp it to mScaleMin..mScaleMax, which init sets to 0.65..0.85.
	 */
	private float mScale; // 0.0~1.0
	private float mScaleDefault;
	private float mScaleMin;
	private float mScaleMax;
	/**
	 * Pixel gap between the main rect's bottom and the display-metrics height. calculateWindowInfo
	 * rewrites it when the window has to be pinned to the top margin.
	 */
	private int mBottomOffset = 0;
	private int mBottomOffsetDefault;

	/**
	 * Pixel gap between the window and the screen edge on the hand's side.
	 */
	private int mSideOffset = 0;

	/**
	 * 0 means no side window. Any other value adds the side-window width to the sizes and rects,
	 * but only while the screen is unlocked.
	 */
	private int mSideWindowType = 0;

	/**
	 * Inner scaled content rect. mMainRect is the same rect grown by the resize margins, and
	 * mSideWindowRect is the strip beside mMainRect.
	 */
	Rect mMagnifyRect = new Rect();
	Rect mMainRect = new Rect();
    Rect mSideWindowRect = new Rect();

    private Point mRealSize = new Point();

    private int mMaxWidth;
    private int mMaxHeight;
    private int mMinWidth;
    private int mMinHeight;

    /**
     * Density divided by 160. For example, density 480 gives 3.0, so a 35 dp margin is 105 px.
     */
    private float mPixelPerOneDp = 3.f; // It will be calculated at init().

    private DisplayMetrics mDM = new DisplayMetrics();

    private boolean mScreenLocked;
    private SharedPreferences mSharedPreference = null;

	private SharedPreferences.Editor mSharedPreferenceEditor = null;

	private Context mContext = null;

	private boolean mIsCocktailBarEnabled;
    private int mCocktailBarWidth;

    private WindowManager mWM;
    private IWindowManager mWMS;
    private int mDisplaytRotation;

	private EOHWindowInfo() {
	}

	public static EOHWindowInfo getInstance() {
		return mSingleton;
	}

	/**
	 * The order matters: getMetrics needs mWM, the margins need mPixelPerOneDp before the min/max
	 * sizes are computed, and loadWindowInfo comes last because it places the window. For
	 * startHandMode, 0 uses the stored hand mode, 1 forces left, and any other value forces right.
	 */
	public void init(Context context, int startHandMode) {
		mContext = context;
		mSharedPreference = mContext.getSharedPreferences(
				"easyonehandwindowInfo_sharedpreference",
				Context.MODE_PRIVATE);
		mSharedPreferenceEditor = mSharedPreference.edit();
		mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mWMS = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));

		getMetrics(mDM);
		mWM.getDefaultDisplay().getRealSize(mRealSize);
		mIsCocktailBarEnabled = mContext.getPackageManager().
                hasSystemFeature("com.sec.feature.cocktailbar");
		if (mIsCocktailBarEnabled)
			mCocktailBarWidth = mContext.getResources().
	                getDimensionPixelSize(R.dimen.SIDEWINDOW_WIDTH);

		// If the property is missing, the fallback is DENSITY_DEFAULT (160), which gives 1.0 px
		// per dp. physicalInch is the diagonal in inches and is only logged.
		int deviceDensity = SystemProperties.getInt("ro.sf.lcd_density", DisplayMetrics.DENSITY_DEFAULT);
		float physicalInch = FloatMath.sqrt((getScreenWidth() / mDM.xdpi)
				* (getScreenWidth() / mDM.xdpi) + (getScreenHeight() / mDM.ydpi)
				* (getScreenHeight() / mDM.ydpi));
		mPixelPerOneDp = (float) deviceDensity / DisplayMetrics.DENSITY_DEFAULT;

		mScaleDefault = .710f;
		mScaleMax = .850f;
		mScaleMin = .650f;

		mBottomOffsetDefault = 0;

		// Example: a 1080 px wide screen at 3.0 px/dp gives 1080*0.65 + 9*2 = 720.
		mMinWidth = (int) (getScreenWidth() * mScaleMin + getSideMargin() * 2);
		mMinHeight = (int) (getScreenHeight() * mScaleMin + getTopMargin() + getBottomMargin());
		mMaxWidth = (int) (getScreenWidth() * mScaleMax + getSideMargin() * 2);
		mMaxHeight = (int) (getScreenHeight() * mScaleMax + getTopMargin() + getBottomMargin());

		loadWindowInfo(startHandMode);

		if (DEBUG)
			Log.d("EOHWindowInfo",
					"init() mLeftHandMode=" + mLeftHandMode
							+ ", mPixelPerOneDp=" + mPixelPerOneDp
							+ ", deviceDensity=" + deviceDensity
							+ ", physicalInch=" + physicalInch +", DM=" + mDM);
	}

	/**
	 * When a side window is set and the screen is unlocked, the rect covers the main rect plus the
	 * strip. In left-hand mode the strip is on the right, so left stays put. Otherwise the rect
	 * extends left by the strip width. Unlike isSideWindowShowing, it does not check orientation.
	 */
	public void getFullWindowRect(Rect r) {
	    if(mSideWindowType != 0 && !mScreenLocked) {
    	    int left, top, right, bottom;
    	    if(isLeftHandMode()) {
                left = mMainRect.left;
            }else {
                left = mMainRect.left - getSideWindowWidth();
            }
    	    top = mMainRect.top;
    	    right = left + mMainRect.width() + getSideWindowWidth();
    	    bottom = mMainRect.bottom;
    	    r.set(left, top, right, bottom);
	    }else {
	        r.set(mMainRect);
	    }
	}

	public int getScreenWidth() {
		return mRealSize.x;
	}

	public int getScreenHeight() {
		return mRealSize.y;
	}

	public float getWindowScale() {
		return mScale;
	}

	/**
	 * Clamps to the scale limits but leaves the rects unchanged until calculateWindowInfo runs.
	 */
	public void setWindowScale(float scale) {
		if (DEBUG) Log.d("EOHWindowInfo", "setWindowScale() scale=" + scale);
		if (scale < mScaleMin)
			mScale = mScaleMin;
		else if (scale > mScaleMax)
			mScale = mScaleMax;
		else
			mScale = scale;
	}

	public boolean isLeftHandMode() {
		return mLeftHandMode;
	}

	public void setLeftHandMode(boolean isLeftMode) {
		mLeftHandMode = isLeftMode;
	}
	
	int getDisplayRotation() {
	    return mDisplaytRotation;
	}

	public boolean isScreenLocked() {
		return mScreenLocked;
	}

	public void setScreenLocked(boolean isLocked) {
		mScreenLocked = isLocked;
	}

	/**
	 * Goes through getMetrics, which also refreshes the real size and rotation. It is skipped when
	 * there is no window manager or default display.
	 */
	public void updateDisplayMatrix() {
		if (mWM != null && mWM.getDefaultDisplay() != null) {
			getMetrics(mDM);
		}
	}
	
	boolean isCocktailBarEnabled() {
	    return mIsCocktailBarEnabled;
	}
	
	int getCocktailBarWidth() {
	    return mCocktailBarWidth;
	}

	public boolean isSideWindowShowing() {
		// Landscape means the real width exceeds the height. In landscape the result is false
		// whatever the side-window type.
		if (getScreenWidth() > getScreenHeight()) // LandScape mode
			return false;
		else {
			return mSideWindowType != 0 && !mScreenLocked;
		}
	}

	public void setBottomOffset(int offset) {
		mBottomOffset = offset;
		if (mBottomOffset < 0)
			mBottomOffset = 0;
	}

	public int getSideOffset() {
		return mSideOffset;
	}

	public void setSideOffset(int offset) {
		mSideOffset = offset;
		if (mSideOffset < 0)
			mSideOffset = 0;
	}

	public int getSideWindowType() {
		return mSideWindowType;
	}

	public void setSideWindowType(int type) {
		// Values outside 0..2 are ignored and the previous type is kept.
		if (type >= 0 && type <= 2)
			mSideWindowType = type;
	}

	/**
	 * True when the window at the current scale, plus the offset, two side margins and the strip,
	 * is wider than the screen. Example at 3.0 px/dp on a 1080 px screen with scale 0.85:
	 * 918+18+144 = 1080, so offset 0 gives false and offset 1 gives true. The callers are logged
	 * even when DEBUG is false.
	 */
	public boolean isPositionAdjustNeeded() {
	    int width = (int)(getScreenWidth() * mScale);
		boolean needed = (getSideWindowType() != 0)
		        && !mScreenLocked
				&& (mSideOffset + width
						+ getSideMargin() * 2 + getSideWindowWidth()) > getScreenWidth();
		if (needed)
		    Log.d("EOHWindowInfo", "isPositionAdjustNeeded() returned true. callers=" + Debug.getCallers(10));
		return needed;
	}

	/**
	 * A width change always needs a redraw. Otherwise, in left-hand mode it redraws when the left
	 * gap exceeds the right gap (screen width minus right, less the right bar width). In
	 * right-hand mode it redraws when the left gap is below the screen width minus right, less the
	 * left bar width. The bar counts on the right at ROTATION_0 and on the left at ROTATION_180.
	 */
	public boolean isFrameRedrawNeeded(Rect oldRect, Rect newRect) {
		boolean ret = false;
		if (oldRect.width() != newRect.width())
			ret = true;
		else {
		    int cocktailRight = 0, cocktailLeft = 0;
	        if(isCocktailBarEnabled()) {
	            int dispRotation = getDisplayRotation();
	            cocktailLeft = dispRotation == Surface.ROTATION_180 ? mCocktailBarWidth : 0;
	            cocktailRight = dispRotation == Surface.ROTATION_0 ? mCocktailBarWidth : 0;
	        }
			if (mLeftHandMode) {
				if (newRect.left > getScreenWidth() - cocktailRight - newRect.right) {
					ret = true;
				}
			} else {
				if (newRect.left < getScreenWidth()	- cocktailLeft - newRect.right) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public int getInnerX() {
		return mMagnifyRect.left;
	}

	public int getInnerY() {
		return mMagnifyRect.top;
	}

	/**
	 * Each dp size is multiplied by mPixelPerOneDp and truncated to whole pixels.
	 */
	public int getTopMargin() { // for resize. 35 dp
		return (int) (35.f * mPixelPerOneDp);
	}

	public int getBottomMargin() { // for resize. 35 dp
		return (int) (35.f * mPixelPerOneDp);
	}

	public int getSideMargin() { // for resize. 3 dp
		return (int) (3.f * mPixelPerOneDp);
	}

	public int getSideWindowWidth() { // 48 dp
		return (int) (48.f * mPixelPerOneDp);
	}

	// for resizing handle view

	public int getResizeLineThickness() { // line thickness
		return (int) (1.f * mPixelPerOneDp);
	}

	public int getResizeHandlerSize() { // 20 dp
		return (int) (20.f * mPixelPerOneDp);
	}

	public int getDragViewOffset() {
		return (int) (20.f  * mPixelPerOneDp);
	}

	public int getMinimumWidth() {
		// The side-window width is added only when a side-window type is set and the screen is
		// unlocked.
		if (mSideWindowType != 0 && !mScreenLocked)
			return mMinWidth + getSideWindowWidth();
		else
			return mMinWidth;
	}

	public int getMinimumHeight() {
		return mMinHeight;
	}

	public int getMaximumWidth() {
		if (mSideWindowType != 0 && !mScreenLocked)
			return mMaxWidth + getSideWindowWidth();
		else
			return mMaxWidth;
	}

	public int getMaximumHeight() {
		return mMaxHeight;
	}

	int getSideFitWidth() {
		return (int) (10.f * mPixelPerOneDp);
	}

	/**
	 * Maps a full-screen x to its spot inside the shrunken window. Example: scale 0.71, left 300,
	 * x 100 gives 71+300 = 371.
	 */
	public int getRawX(int x) {
		int px = (int) (x * mScale + mMagnifyRect.left);
		if (DEBUG)
			Log.d("EOHWindowInfo",
					"getRawX() x=" + x + ", px=" + px
							+ ", mMagnifyRect.left=" + mMagnifyRect.left
							+ ", mScale=" + mScale);
		return px;
	}

	public int getRawY(int y) {
		int py = (int) (y * mScale + mMagnifyRect.top);
		if (DEBUG)
			Log.d("EOHWindowInfo",
					"getRawY() y=" + y + ", py=" + py
							+ ", mMagnifyRect.top=" + mMagnifyRect.top
							+ ", mScale=" + mScale);
		return py;
	}

	/*
	** @mMainRect : Main Window Rect (inner rect plus margins)
	** @mMagnifyRect : Inner Magnify Window Rect
	** @param r : Inner Magnify Window Rect
	*/ 
	private void setInnerWindowRect(Rect r) {
		mMagnifyRect.set(r);
		mMainRect.set(r.left - getSideMargin(), r.top - getTopMargin(), r.right
				+ getSideMargin(), r.bottom + getBottomMargin());
		
		if (DEBUG)
			Log.d("EOHWindowInfo", 
			        "setInnerWindowRect() "
					+ "mMagnifyRect=" + mMagnifyRect
					+ ", mMainRect=" + mMainRect
					+ ", mSideOffset=" + mSideOffset);
	}

	/**
	 * The strip has the main rect's height and the side-window width. It sits right of the main
	 * rect in left-hand mode and left of it otherwise, and it is computed even when the type is 0.
	 */
	private void setSideWindowRect() {
		int left, top, right, bottom;

		if (isLeftHandMode()) {
		    left = mMainRect.right;
		} else {
			left = mMainRect.left - getSideWindowWidth();
		}

		top = mMainRect.top;
		right = left + getSideWindowWidth();
		bottom = mMainRect.bottom;
		mSideWindowRect.set(left, top, right, bottom);
	}

	/**
	 * Widths are truncated from the real size times mScale. x is anchored to the left or right
	 * edge by hand mode and offset, then pushed out of the cocktail bar. y is measured up from the
	 * display-metrics height.
	 */
	public void calculateWindowInfo() {
		int x, y;
		if (DEBUG)
			Log.d("EOHWindowInfo",
					"calculateWindowInfo()"
							+" mLeftHandMode=" + mLeftHandMode
							+ ", mSideOffset=" + mSideOffset
							+ ", mBottomOffset="+ mBottomOffset
							+ ", mDM=" + mDM
							+ ", info=" + this
							+ ", callers=" + Debug.getCallers(5));

		int width = (int) (getScreenWidth() * mScale);
		int height = (int) (getScreenHeight() * mScale);
		if (mLeftHandMode) {
		    x = mSideOffset + getSideMargin();
		} else {
		    x = getScreenWidth() - width - getSideMargin() - mSideOffset;
		}
		
		if(mIsCocktailBarEnabled) {
		    int dispRotation = getDisplayRotation(); 
		    int cocktailLeft = dispRotation == Surface.ROTATION_180 ? mCocktailBarWidth : 0;
            int cocktailRight = dispRotation == Surface.ROTATION_0 ? mCocktailBarWidth : 0;
            // If the window overlaps the left bar, it is pinned just past the bar. The right-side
            // correction also subtracts mSideOffset.
            if (x - getSideMargin() < cocktailLeft) {
                x = cocktailLeft + getSideMargin();
            }
            else if (x + width + getSideMargin() > getScreenWidth() - cocktailRight) {
                x = getScreenWidth() - cocktailRight - width - getSideMargin() - mSideOffset;
            }
		}
		
		// Example: heightPixels 1920, scale 0.71 of a 1920 px real height gives 1363, margin 105
		// and offset 0, so y = 1920-1363-0-105 = 452.
		y = mDM.heightPixels - height - mBottomOffset - getBottomMargin();

		// When the window would rise above the top margin it is pinned there, and mBottomOffset is
		// recomputed so that it matches the real position.
		if (y < getTopMargin()) {
			y = getTopMargin();
			mBottomOffset = mDM.heightPixels - (y + height + getBottomMargin());
		} else if ((y + height + mBottomOffset + getBottomMargin()) > mDM.heightPixels) {
			mBottomOffset = 0;
			y = mDM.heightPixels - height - mBottomOffset - getBottomMargin();
		}
		// The inner rect must be set first because setSideWindowRect reads mMainRect.
		setInnerWindowRect(new Rect(x, y, x + width, y + height));
		setSideWindowRect();
	}

	/**
	 * A stored bottom offset of -1 means none was saved, so the default is used. A missing hand
	 * mode defaults to left. Reopening the preferences needs mContext from init.
	 */
	public void loadWindowInfo(int startHandMode) {
		if (mSharedPreference == null) {
			mSharedPreference = mContext.getSharedPreferences(
					"easyonehandwindowInfo_sharedpreference",
					Context.MODE_PRIVATE);
		}
		mBottomOffset = mSharedPreference.getInt("bottom_offset", -1);
		mSideOffset = mSharedPreference.getInt("side_offset", 0);
		mScale = mSharedPreference.getFloat("scale",
		        mScaleDefault);
		mSideWindowType = mSharedPreference.getInt(
				"side_window_type", 0);
		// 0 : use the stored hand mode, 1 : left hand mode
		if (startHandMode == 0) {
		    mLeftHandMode = mSharedPreference.getInt(
                    "left_hand_mode", 1) == 1;
		}
		else {
		    mLeftHandMode = startHandMode == 1;
		}

		/* Boundary check */
		if (mScale < mScaleMin)
			mScale = mScaleMin;
		else if (mScale > mScaleMax)
			mScale = mScaleMax;

		// With a cocktail-bar width present, any saved side offset is discarded.
		if(mCocktailBarWidth > 0) {
			mSideOffset = 0;
		}

		mBottomOffset = mBottomOffset < 0 ? mBottomOffsetDefault : mBottomOffset;
		mScale = (mScale > mScaleMax || mScale < mScaleMin) ? mScaleDefault : mScale;
		// Rebuilds all rects from the freshly loaded values.
		calculateWindowInfo();
		if (DEBUG)
			Log.d("EOHWindowInfo", "loadWindowInfo() info=" + this);
	}

	/**
	 * Does nothing before init because the editor is still null. A side offset equal to the bar
	 * width is reset to 0, both in memory and in the stored value. commit writes synchronously.
	 */
	public void storeWindowInfo() {
		if (mSharedPreferenceEditor != null) {
			if (DEBUG) Log.d("EOHWindowInfo", "storeWindowInfo() mSideOffset=" + mSideOffset);
			
			if (mIsCocktailBarEnabled && mSideOffset == mCocktailBarWidth) {
	            mSideOffset = 0;
	        }

			mSharedPreferenceEditor.putFloat(
					"scale", mScale);
			mSharedPreferenceEditor.putInt(
					"bottom_offset", mBottomOffset);
			mSharedPreferenceEditor.putInt(
					"side_offset", mSideOffset);
			mSharedPreferenceEditor.putInt(
					"side_window_type", mSideWindowType);
			mSharedPreferenceEditor.putInt(
					"left_hand_mode", mLeftHandMode ? 1 : 0);
			mSharedPreferenceEditor.commit();
		}
	}

	public WindowManager getWindowManager() {
	    return mWM;
	}
	
    public IWindowManager getIWindowManager() {
        return mWMS;
    }
	
    /**
     * Fills both the caller's metrics and mDM, which is the same object when init passes mDM. It
     * also refreshes the real size and the rotation that the cocktail-bar logic reads.
     */
    public void getMetrics(DisplayMetrics dm) {
        mWM.getDefaultDisplay().getMetrics(dm);
        mWM.getDefaultDisplay().getMetrics(mDM);
        mWM.getDefaultDisplay().getRealSize(mRealSize);
        mDisplaytRotation=mWM.getDefaultDisplay().getRotation();
    }
    
	@Override
	public String toString() {
		return "EOHWindowInfo ["
				+ "mLeftHandMode=" + mLeftHandMode + ", mScale=" + mScale
				+ ", mBottomOffset=" + mBottomOffset + ", mSideOffset="
				+ mSideOffset + ", mMagnifyRect=" + mMagnifyRect
				+ ", mMainRect=" + mMainRect 
                + ", screenWidth=" + mRealSize.x + ", screenHeight=" + mRealSize.y + "]";
	}
}
