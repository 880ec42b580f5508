/*
 * Filters input events while content is shown reduced inside mMagnifyRect. Touches inside that
 * rectangle are mapped back to full-screen coordinates by subtracting its top-left corner and
 * dividing by the scale, touches elsewhere inside the main window rectangle pass through unscaled,
 * and all other touches are not passed on. When a gesture moves from one region to another,
 * synthetic cancel, up or down events close it on the old target and open it on the new one. The
 * resize intercepter sees each motion event first while it is intercepting, and a stylus touch
 * closes the reduced window instead of being delivered. setWindowChanged loads scale, offset and
 * rectangles from EOHWindowInfo, and setDragMode makes every touch scaled whatever its position.
 */
package com.sec.android.easyonehand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.ServiceManager;
import android.util.Log;
import android.util.Slog;
import android.sec.easyonehand.IWindowManager;
import android.view.InputEvent;
import android.view.InputFilter;
import android.view.MotionEvent;

// This class intercepts and filters all input events
class EOHInputFilter extends InputFilter {
    private EOHWindowController mWindowController;
    private IWindowManager mWMS;
    private EOHWindowInfo mWinInfo;

    /**
     * True between onInstalled and onUninstalled; while false, every event passes through
     * untouched and sendInputEvent delivers nothing.
     */
    private boolean mInstalled;
    /**
     * Region the current gesture was last routed to, recorded at ACTION_DOWN and updated on moves
     * so that a crossing can be detected.
     */
    private boolean mIsMagnifyRectTouch;
    private boolean mIsMainWindowTouch;
    /**
     * Set through setDragMode and cleared at each ACTION_DOWN; while true, events are always
     * scaled and no crossing events are made.
     */
    private boolean mIsDrag;

    private Rect mMagnifyRect = new Rect();
    private Rect mMainRect = new Rect();

    /**
     * Scale and offsets used for the inverse mapping, copied from EOHWindowInfo by
     * setWindowChanged.
     */
    private float mScale;
    private int mOffsetX;
    private int mOffsetY;
    private int mScreenW;
    private int mScreenH;

    
   /**
    * Set through registerInputFilter; when this filter is uninstalled while the flag is true, the
    * service is sent a ForceHide intent.
    */
   private boolean mRunning = false;
    
    /**
     * Scratch arrays reused by every event builder below; each builder fills them for all pointers
     * before calling obtain.
     */
    private MotionEvent.PointerCoords[] mTempPointerCoords;
    private MotionEvent.PointerProperties[] mTempPointerProperties;

    // this Class intercepts touch events when InputFilter is installed
    EOHWindowResizeInputIntercepter mResizeInputIntercepter;
    

    private final Context mContext;

    static final boolean DEBUG = "eng".equals(Build.TYPE);

    public EOHInputFilter(Context context, EOHWindowController controller) {
        // Filter callbacks run on the looper passed here, the application's main looper.
        super(context.getMainLooper());

        if (DEBUG)	Slog.d("EOHInputFilter","EOHInputFilter() constructor");
        mContext = context;
        mResizeInputIntercepter = new EOHWindowResizeInputIntercepter(controller);
        mWindowController = controller;

        mWMS = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));

        mWinInfo = EOHWindowInfo.getInstance();
      }
    @Override
    public void onInstalled() {

        if (DEBUG) 	Slog.d("EOHInputFilter","EasyOneHand input filter installed.");
        mInstalled = true;
        super.onInstalled();
    }

    @Override
    public void onUninstalled() {

		if (DEBUG) 	Slog.d("EOHInputFilter","EasyOneHand input filter uninstalled.");
        mInstalled = false;

        // Ends any resize interception in progress, so a later install starts with the intercepter
        // idle.
        mResizeInputIntercepter.stopIntercept();

        super.onUninstalled();

        if (mRunning) {
            try {
                if (mContext != null) {
                    ComponentName component = new ComponentName(
                                "com.sec.android.easyonehand",
                                "com.sec.android.easyonehand.EasyOneHandService");
                    Intent serviceIntent =
                            new Intent("com.samsung.action.EASYONEHAND_SERVICE")
                            .setComponent(component)
                            .putExtra("ForceHide", true);
                    mContext.startService(serviceIntent);
                }
            } catch (Exception e) {
                Log.e("EOHInputFilter", "Exception checkSetting: ", e);
            }
            // Cleared so the ForceHide intent goes out at most once per registerInputFilter(true).
            mRunning = false;
        }
    }

	public void registerInputFilter(boolean isRunning)
	{
		mRunning = isRunning;
	}
	boolean isRegistered()
	{

		return mRunning;
	}	
    public void setWindowChanged()
    {
        // Example: a magnified rectangle at left 100, top 600 with scale 0.5 gives offsets (100,
        // 600), so a raw point (300, 800) maps to (400, 400).
        Rect innerR = new Rect(mWinInfo.mMagnifyRect);

		if (DEBUG) Log.d("EOHInputFilter", "setWindowChanged() innerR="+innerR);

        mScale = mWinInfo.getWindowScale();
        mOffsetX = innerR.left;
        mOffsetY = innerR.top;


        mScreenW = mWinInfo.getScreenWidth();
        mScreenH = mWinInfo.getScreenHeight();

        mMagnifyRect.set(mWinInfo.mMagnifyRect);
        // The main rectangle is loaded here and reloaded at every ACTION_DOWN in onInputEvent.
        mWinInfo.getFullWindowRect(mMainRect);

    }


	/**
	 * Grows the array to at least size and never shrinks it. Existing objects are kept and only
	 * new slots are filled: asking for 3 when the length is 2 copies two objects and creates one.
	 */
	private MotionEvent.PointerCoords[] getTempPointerCoordsWithMinSize(int size) {
        int oldSize = (mTempPointerCoords != null) ? mTempPointerCoords.length : 0;
        if (oldSize < size) {
            MotionEvent.PointerCoords[] oldTempPointerCoords = mTempPointerCoords;
            mTempPointerCoords = new MotionEvent.PointerCoords[size];
            if (oldTempPointerCoords != null) {
                System.arraycopy(oldTempPointerCoords, 0, mTempPointerCoords, 0, oldSize);
            }
        }

        for (int i = oldSize; i < size; i++) {
            mTempPointerCoords[i] = new MotionEvent.PointerCoords();
        }
        return mTempPointerCoords;
    }

    private MotionEvent.PointerProperties[] getTempPointerPropertiesWithMinSize(int size) {
        int oldSize = (mTempPointerProperties != null) ? mTempPointerProperties.length : 0;
        if (oldSize < size) {
            MotionEvent.PointerProperties[] oldTempPointerProperties = mTempPointerProperties;
            mTempPointerProperties = new MotionEvent.PointerProperties[size];
            if (oldTempPointerProperties != null) {
                System.arraycopy(oldTempPointerProperties, 0, mTempPointerProperties, 0, oldSize);
            }
        }
        for (int i = oldSize; i < size; i++) {
            mTempPointerProperties[i] = new MotionEvent.PointerProperties();
        }
        return mTempPointerProperties;
    }

    /**
     * Sends one synthetic event per pointer, each carrying all pointers mapped into full-screen
     * space. Starting two pointers sends ACTION_DOWN and then ACTION_POINTER_DOWN with index 1 (5
     * + (1<<8) = 261). Ending two pointers sends ACTION_POINTER_UP for index 0 and then ACTION_UP;
     * a single pointer uses fakeAction unchanged.
     */
    private void makeFakeTouchEvent(MotionEvent rawEvent, int policyFlags, int fakeAction) {

		if (DEBUG)	Log.d("EOHInputFilter","makeFakeTouchEvent() touch Area changed fakeAction="+fakeAction);

        int act = fakeAction;
        int pointerCount = rawEvent.getPointerCount();

        MotionEvent.PointerCoords[] pointerCoords = getTempPointerCoordsWithMinSize(pointerCount);
        MotionEvent.PointerProperties[] pointerProperties = getTempPointerPropertiesWithMinSize(pointerCount);

        for (int i = 0 ; i < pointerCount; i++) {

            rawEvent.getPointerCoords(i, pointerCoords[i]);

            // Inverse of the reduced view. With offset 100 and scale 0.5, a raw x of 400 becomes
            // (400 - 100) / 0.5 = 600.
            pointerCoords[i].x = (pointerCoords[i].x - mOffsetX) / mScale;
            pointerCoords[i].y = (pointerCoords[i].y - mOffsetY) / mScale;

            // Clamps the mapped point into the screen, since a crossing event can come from a
            // point outside the magnified rectangle.
            pointerCoords[i].x = pointerCoords[i].x<0.f?0.0f:pointerCoords[i].x;
            pointerCoords[i].x = pointerCoords[i].x > mScreenW?mScreenW-1:pointerCoords[i].x;

            pointerCoords[i].y = pointerCoords[i].y<0.f?0.0f:pointerCoords[i].y;
            pointerCoords[i].y = pointerCoords[i].y > mScreenH?mScreenH-1:pointerCoords[i].y;

            rawEvent.getPointerProperties(i, pointerProperties[i]);

			if (DEBUG)  Log.d("EOHInputFilter","makeFakeTouchEvent() fakeAction="+fakeAction+", x="+pointerCoords[i].x+", y="+pointerCoords[i].y);
        }

        // All pointers are mapped above, before the first synthetic event is built from them.
        for (int i = 0 ; i < pointerCount; i++) {

            // act is not reset between iterations, so once a later pointer changes it, the new
            // value carries on to the pointers after it.
            if (i > 0 && fakeAction == MotionEvent.ACTION_DOWN) {
                act = MotionEvent.ACTION_POINTER_DOWN + (i<<MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }

            if (pointerCount > 1 && (fakeAction == MotionEvent.ACTION_CANCEL || fakeAction == MotionEvent.ACTION_UP)) {
                if (i == 0) {
                    act =  MotionEvent.ACTION_POINTER_UP;  // clear pointer down @ 0
                } else {
                    act =  MotionEvent.ACTION_UP;
                }
            }

			if (DEBUG) Log.d("EOHInputFilter","makeFakeTouchEvent() act = " +act);

            MotionEvent fakeEvent = MotionEvent.obtain(
                    rawEvent.getDownTime(),
                    rawEvent.getEventTime(),
                    act,
                    pointerCount,
                    pointerProperties,
                    pointerCoords,
                    0,
                    0, 1.0f, 1.0f,
                    rawEvent.getDeviceId(),
                    0,
                    rawEvent.getSource(),
                    rawEvent.getFlags());

			// Each synthetic event goes to the base filter to be sent on, in pointer order.
			super.onInputEvent(fakeEvent, policyFlags);

        }

    }

    /**
     * Rebuilds the event with every pointer left in screen coordinates, changing only the flags.
     */
    private void byPassRawEvent(MotionEvent rawEvent, int policyFlags) {

        int pointerCount = rawEvent.getPointerCount();

        MotionEvent.PointerCoords[] pointerCoords = getTempPointerCoordsWithMinSize(pointerCount);
        MotionEvent.PointerProperties[] pointerProperties = getTempPointerPropertiesWithMinSize(pointerCount);

        for (int i = 0 ; i < pointerCount; i++) {
            rawEvent.getPointerCoords(i, pointerCoords[i]);
            rawEvent.getPointerProperties(i, pointerProperties[i]);
        }

        // mark the event as passed through unscaled
        MotionEvent evt = MotionEvent.obtain(
                rawEvent.getDownTime(),
                rawEvent.getEventTime(),
                rawEvent.getAction(),
                pointerCount,
                pointerProperties,
                pointerCoords,
                0,
                0, 1.0f, 1.0f,
                rawEvent.getDeviceId(),
                0,
                rawEvent.getSource(),
                rawEvent.getFlags()|0x20000000);

        super.onInputEvent(evt, policyFlags);

    }

    @Override
    public void onInputEvent(InputEvent ev, int policyFlags) {
        // Key events, and any event arriving while the filter is not installed, go straight on.
        if ((!mInstalled) || !(ev instanceof MotionEvent)) {
            super.onInputEvent(ev, policyFlags);
            return;
        }

        MotionEvent rawEvent = (MotionEvent)ev;

        int action = rawEvent.getAction();

		// Only pointer 0's tool type is checked; the stylus event itself is not passed on.
		if (rawEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
			
			mWindowController.closeWindowBySPen();
			
		} else {

			int posX = 0;
			int posY = 0;

			// When a cocktail bar is present, the raw coordinates for a scaled window are used for
			// the hit tests; AOSP gives those as getRawX() and getRawY().
			if (mWinInfo.getCocktailBarWidth() > 0) { // handling for dual mode
				posX = (int) rawEvent.getRawX();
				posY = (int) rawEvent.getRawY();
			} else {
				posX = (int) rawEvent.getRawX();
				posY = (int) rawEvent.getRawY();
			}
            if (action == MotionEvent.ACTION_DOWN) {
            	if(DEBUG) Log.d("EOHInputFilter","onInputEvent() Received. posX="+posX+", posY="+posY+", screenW="+mWinInfo.getScreenWidth()
                    +", mIsDrag="+mIsDrag
                    +", event: " + rawEvent
                    + ", policyFlags=0x" + Integer.toHexString(policyFlags));
                    // Each new gesture starts outside drag mode, whatever was left over from the
                    // last gesture.
                    mIsDrag = false;
            }

            // When the intercepter is intercepting and onInterceptEvent returns true, the event is
            // consumed and goes nowhere else.
            if (!mResizeInputIntercepter.isInterceptMotionEvt()
                    || (!mResizeInputIntercepter.onInterceptEvent(rawEvent))) {

                if (action == MotionEvent.ACTION_DOWN) {
           		// refresh the main window area to ignore touches outside of it
                    mWinInfo.getFullWindowRect(mMainRect);
                }

                boolean magnifyRectTouch = mMagnifyRect.contains(posX, posY);

                // The main-window test excludes the magnified rectangle, so at most one of the two
                // flags is true.
                boolean mainWindowTouch  = (!magnifyRectTouch)
                                        && mMainRect.contains(posX, posY);

                if (action == MotionEvent.ACTION_DOWN) {
                    mIsMagnifyRectTouch = magnifyRectTouch;
                    mIsMainWindowTouch = mainWindowTouch;
                }

                if (action == MotionEvent.ACTION_MOVE && !mIsDrag) {

                    // Example: a gesture that starts in the main window and moves into the
                    // magnified rectangle gets a synthetic cancel here. Then, because the
                    // rectangle flag turned from false to true, it gets a synthetic down below,
                    // and the move itself is sent scaled.
                    if (mIsMainWindowTouch && (!mainWindowTouch || magnifyRectTouch)) {
						
						makeFakeTouchEvent(rawEvent, policyFlags, MotionEvent.ACTION_CANCEL);
						
                        mIsMainWindowTouch = false;
                    }


					// Leaving the rectangle ends the scaled gesture with a synthetic up, and
					// entering it starts one with a synthetic down.
					if (magnifyRectTouch != mIsMagnifyRectTouch) {
						
						makeFakeTouchEvent(rawEvent, policyFlags, (magnifyRectTouch)?MotionEvent.ACTION_DOWN:MotionEvent.ACTION_UP);

					}
						
					mIsMagnifyRectTouch = magnifyRectTouch;

                }

                // In drag mode every point is scaled, even one outside the rectangle, so drag
                // coordinates follow the reduced content.
                if (mIsDrag || magnifyRectTouch) {

                    int pointerCount = rawEvent.getPointerCount();

                    MotionEvent.PointerCoords[] pointerCoords = getTempPointerCoordsWithMinSize(pointerCount);
                    MotionEvent.PointerProperties[] pointerProperties = getTempPointerPropertiesWithMinSize(pointerCount);

                    for (int i = 0 ; i < pointerCount; i++) {

                        rawEvent.getPointerCoords(i, pointerCoords[i]);

                        pointerCoords[i].x = (pointerCoords[i].x - mOffsetX) / mScale;
                        pointerCoords[i].y = (pointerCoords[i].y - mOffsetY) / mScale;

						rawEvent.getPointerProperties(i, pointerProperties[i]);
                    }

                    // Only the local variable is replaced; coordinates are not clamped here,
                    // unlike in makeFakeTouchEvent.
                    rawEvent = MotionEvent.obtain(
                            rawEvent.getDownTime(),
                            rawEvent.getEventTime(),
                            rawEvent.getAction(),
                            pointerCount,
                            pointerProperties,
                            pointerCoords,
                            0,
                            0, 1.0f, 1.0f,
                            rawEvent.getDeviceId(),
                            0,
                            rawEvent.getSource(),
                            rawEvent.getFlags());


				if (action == MotionEvent.ACTION_UP)
				{
					if(DEBUG) Log.d("EOHInputFilter","super.onInputEvent() posX="+posX+ ", rawEvent="+rawEvent);
				}
                super.onInputEvent(rawEvent, policyFlags);

                } else if (mainWindowTouch) {
                    // Touches on the main window outside the rectangle keep their screen
                    // coordinates, and touches outside both regions are not passed on.
                    byPassRawEvent(rawEvent, policyFlags);

                }

            }

        }
    }

    @Override
    public void sendInputEvent(InputEvent evt, int flag) {

        // Delivers only while installed; any exception is logged and the event is lost instead of
        // the exception being thrown.
        try {
            if (mInstalled) {
                super.sendInputEvent(evt, flag);
            }
        } catch (Exception e) {
            Log.e("EOHInputFilter", "Exception occured in sendInputEvent. evt="+evt);
        }

    }

	public void clearAllTouchEvents()
	{
        if (DEBUG) Log.d("EOHInputFilter", "clearAllTouchEvents()");
		if(mResizeInputIntercepter!=null) mResizeInputIntercepter.stopIntercept();
	}
    /**
     * Called by the controller from the background window's drag listener, on drag start and end.
     */
    public void setDragMode(boolean isDrag) {
        mIsDrag = isDrag;
    }
}
