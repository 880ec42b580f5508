/*
 * Keeps two full-screen background views, added and removed as separate windows: one at the
 * wallpaper layer and one at window type 2255. After a switch, only one of them stays shown.
 * showBackground adds the requested window at once and posts a delayed message, and
 * WindowHideHandler then removes the other window 200 ms later; hideBackground removes both at
 * once. Both views paint mBackgroundImg stretched to mScreenRect when it is set and plain black
 * otherwise, and the magnify view also cuts a transparent hole given through
 * setBackgroundTransparentRect. The magnify view forwards drag state and dropped text to the
 * window controller.
 */
package com.sec.android.easyonehand;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class EOHBackgroundWindow{

	private EOHWindowController mWindowController;
	private Context mContext;

	private DefaultBackgroundView mBgViewDefault;
	private MagnifyBackgroundView mBgViewMagnify;

	private Handler mHandler;
	private EOHWindowInfo mWinInfo;

	private Rect mScreenRect;
	/**
	 * Window type last shown through showBackground, with 0 for none; it lets a repeated request
	 * for the same type return early.
	 */
	private int mCurrentBgLayer = 0;
	private BitmapDrawable mBackgroundImg;
	static final boolean DEBUG = "eng".equals(Build.TYPE);

	public EOHBackgroundWindow(EOHWindowController windowController,
			Context context) {

		mWindowController = windowController;
		mContext = context;

		if(DEBUG) Log.d("EOHBackgroundWindow", "EOHBackgroundWindow() start");

		mBgViewDefault = new DefaultBackgroundView(mContext);
		mBgViewMagnify = new MagnifyBackgroundView(mContext);

		// Handler(Callback) binds to the constructing thread's Looper, so that thread must have
		// one; WindowHideHandler receives the delayed hide messages 1 and 2 posted here.
		mHandler = new Handler(new WindowHideHandler());

		mWinInfo = EOHWindowInfo.getInstance();

		// Taken once here and used by both onDraw methods to stretch the background image over the
		// whole screen.
		mScreenRect = new Rect(0, 0, mWinInfo.getScreenWidth(), mWinInfo
				.getScreenHeight());

	if(DEBUG) Log.d("EOHBackgroundWindow", "EOHBackgroundWindow() end. mScreenRect="+mWinInfo);

        // For drag & drop - start
        setDragEventHandler();
        // For drag & drop - end
	}

    // For drag & drop - start
    private void setDragEventHandler()
    {
        // Only the magnify view takes drag events, so a drop is reported only while that window is
        // added.
        mBgViewMagnify.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {

                if(DEBUG) Log.w("EOHBackgroundWindow", "EOHBackgroundWindow.onDrag() event="+event+", callers="+Debug.getCallers(15));

                int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                    {
                        if(DEBUG) Log.d("EOHBackgroundWindow", "ACTION_DRAG_STARTED");
                        mWindowController.setDragMode(true);
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED:
                    {
                        if(DEBUG) Log.d("EOHBackgroundWindow", "ACTION_DRAG_ENTERED");
                        // do nothing
                        break;
                    }
                    case DragEvent.ACTION_DRAG_LOCATION:
                    {
                        if(DEBUG) Log.d("EOHBackgroundWindow", "ACTION_DRAG_LOCATION");
                        // do nothing
                        break;
                    }
                    case DragEvent.ACTION_DRAG_EXITED:
                    {
                        if(DEBUG) Log.d("EOHBackgroundWindow", "ACTION_DRAG_EXITED");
                        // do nothing
                        break;
                    }
                    case DragEvent.ACTION_DROP:
                    {
                        if(DEBUG) Log.d("EOHBackgroundWindow", "ACTION_DROP");
                        try{
                            ClipData cld = event.getClipData();
                            if(cld!=null)
                            {
                                // The clip description's label is passed on as the mime type, and
                                // only the first item's text is used; a clip with no items or no
                                // text throws, and the catch below just logs it.
                                String mimeType = (String) cld.getDescription().getLabel();
                                String item = cld.getItemAt(0).getText().toString();
                                // The window is laid out at (0,0) with the screen's size, so these
                                // view-local drop coordinates line up with screen coordinates.
                                mWindowController.notifyDragDropEvent(mimeType, item, event.getX(), event.getY());
                            }
                        }catch(Exception e)
                        {
                            Log.d("EOHBackgroundWindow","exception while drop ");
                        }

                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENDED:
                    {
                        if(DEBUG) Log.d("EOHBackgroundWindow", "ACTION_DRAG_ENDED");

                        // ENDED reaches every view that accepted STARTED, whether or not a drop
                        // happened, so drag mode is always switched back off.
                        mWindowController.setDragMode(false);
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
                // True, above all for DRAG_STARTED: a view that turns a drag down hears nothing
                // more of it, the drop included.
                return true;
            }
        });
    }
        // For drag & drop - end

	public void hideBackground() {
		if(DEBUG) Log.w("EOHBackgroundWindow", "hideBackground() ");
		hideDefaultBg();
		hideMagnifyBg();
		mCurrentBgLayer = 0;
	}

	public void showBackground(int winType) {
		if(DEBUG) Log.w("EOHBackgroundWindow", "showBackground() layer ="+ winType+", current =  " + mCurrentBgLayer);

		// An early return for the type already shown keeps the window from being re-added and
		// keeps a pending hide message from being cancelled.
		if(winType==mCurrentBgLayer) return;

		switch(winType) {
		case WindowManager.LayoutParams.TYPE_WALLPAPER:

			showDefaultBg();

			// Clearing both messages first stops a hide left over from an earlier switch from
			// removing the window just shown. For example, switching to 2255 and back to wallpaper
			// within 200 ms cancels the pending message 1 before message 2 is queued.
			cancelAllMessages();

			// hide the magnify background shortly after
			mHandler.sendEmptyMessageDelayed(2,200);
			// Types other than these two fall through the switch, so the window state and
			// mCurrentBgLayer stay unchanged.
			mCurrentBgLayer = winType;

			break;

		case 2255:

			showMagnifyBg();

			cancelAllMessages();

			// hide the default background shortly after
			mHandler.sendEmptyMessageDelayed(1,200);
			mCurrentBgLayer = winType;

			break;

		}
	}

	/**
	 * Removes both kinds of pending hide; the null check covers calls after finishWindow.
	 */
	public void cancelAllMessages() {
		if(mHandler!=null)	{
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
		}
	}

	/**
	 * The rectangle is copied into the view's own Rect, and invalidate redraws the hole on the
	 * next frame.
	 */
	public void setBackgroundTransparentRect(Rect r) {
	if(DEBUG) Log.w("EOHBackgroundWindow", "setBackgroundTransparentRect() rect="+r + ", callers="+ Debug.getCallers(5));
		if(mBgViewMagnify!=null){
		mBgViewMagnify.setTransparentArea(r);

		mBgViewMagnify.invalidate();

		}
	}

    // For drag & drop - start
	public void finishWindow() {
		// Detaches the drag listener and drops the references. With mHandler null,
		// WindowHideHandler skips any hide message still queued.
		if(DEBUG) Log.d("EOHBackgroundWindow", "finishWindow() callers="+Debug.getCallers(5));
            if(mBgViewMagnify!=null)
            {
                mBgViewMagnify.setOnDragListener(null);
            }
            mBgViewMagnify = null;
		mBackgroundImg = null;
		mWindowController = null;
		mWinInfo = null;
		mContext = null;
		mHandler = null;
	}
    // For drag & drop - end

	private WindowManager.LayoutParams getLayoutParam(int type, String name) {

	// These windows never take focus or touches, and TRANSLUCENT lets their cleared pixels show
	// what lies beneath.
	WindowManager.LayoutParams params = new WindowManager.LayoutParams(
		type,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
		| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
		PixelFormat.TRANSLUCENT
		);

        // For drag & drop - start
		params.width = mWinInfo.getScreenWidth();
		params.height = mWinInfo.getScreenHeight();
		params.x = 0;
		params.y = 0;
        // For drag & drop - end

		params.gravity = Gravity.LEFT | Gravity.TOP;

		// Keeps the soft keyboard hidden when a background window appears.
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
                // For drag & drop - start
                params.privateFlags = params.privateFlags | WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS;
                // For drag & drop - end

		params.setTitle(name);

		return params;
	}

	private void addWindow(View view, WindowManager.LayoutParams params) {

		mWinInfo.getWindowManager().addView(view, params);

	}

	private void removeWindow(View view) {

		// removeViewImmediate removes the window synchronously, before this call returns.
		mWinInfo.getWindowManager().removeViewImmediate(view);

	}

	private void showDefaultBg() {
		// The mwindowAdded flag guards against adding a view that is already attached, and the
		// hide methods check the same flag before removing.
		if (!mBgViewDefault.isWindowAdded()) {

			WindowManager.LayoutParams lp = getLayoutParam(WindowManager.LayoutParams.TYPE_WALLPAPER, "EasyOneHand/DefaultBackground");

			addWindow(mBgViewDefault, lp);

			mBgViewDefault.setWindowAdded(true);
		}
	}

	private void hideDefaultBg() {
		if (mBgViewDefault.isWindowAdded()) {
			removeWindow(mBgViewDefault);
			mBgViewDefault.setWindowAdded(false);
		}
	}

	private void showMagnifyBg() {
		if (!mBgViewMagnify.isWindowAdded()) {

			WindowManager.LayoutParams lp = getLayoutParam(2255, "EasyOneHand/Background");

			addWindow(mBgViewMagnify, lp);

			mBgViewMagnify.setWindowAdded(true);
		}
	}

	private void hideMagnifyBg() {
		if (mBgViewMagnify.isWindowAdded()) {
			removeWindow(mBgViewMagnify);
			mBgViewMagnify.setWindowAdded(false);
		}
	}

	private final class DefaultBackgroundView extends View {

		/**
		 * Tracks whether this view is currently attached through addWindow; only showDefaultBg and
		 * hideDefaultBg change it.
		 */
		private boolean mwindowAdded = false;

		public DefaultBackgroundView(Context context) {
			super(context);

		}

		private boolean isWindowAdded() {
			return mwindowAdded;
		}

		private void setWindowAdded(boolean a) {
			mwindowAdded = a;
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (mBackgroundImg != null) {
				// CLEAR wipes the canvas to full transparency so the image is drawn over nothing
				// left from an earlier frame.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mBackgroundImg.setBounds(mScreenRect);
				mBackgroundImg.draw(canvas);
			} else {
				canvas.drawColor(Color.BLACK);
			}
		}

	}

	private final class MagnifyBackgroundView extends View {

		private boolean mwindowAdded = false;
		/**
		 * Starts empty, so no hole is cut until setTransparentArea supplies a rectangle.
		 */
		Rect mTransParentRect = new Rect();
		Paint mPaint = new Paint();

		public MagnifyBackgroundView(Context context) {
			super(context);

			// SRC mode with a transparent colour replaces pixels instead of blending with them, so
			// drawRect punches a see-through hole.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			mPaint.setColor(Color.TRANSPARENT);
			mPaint.setAntiAlias(true);

		}

		public void setTransparentArea(Rect r) {
			mTransParentRect.set(r);
		}

		private boolean isWindowAdded() {
			return mwindowAdded;
		}

		private void setWindowAdded(boolean a) {
			mwindowAdded = a;
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (mBackgroundImg != null) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mBackgroundImg.setBounds(mScreenRect);
				mBackgroundImg.draw(canvas);
			} else {
				canvas.drawColor(Color.BLACK);
			}

			// Drawn after the background so the hole always wins over the image or the black fill.
			canvas.drawRect(mTransParentRect, mPaint);
		}
	}

	private class WindowHideHandler implements Handler.Callback {

		/**
		 * Removing any other queued message with the same code prevents a duplicate hide.
		 * Returning true marks the message as handled.
		 */
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // hide default background
				if (mHandler != null) {
					mHandler.removeMessages(1);
					hideDefaultBg();
				}
				break;
			case 2: // hide magnify background
				if (mHandler != null) {
					mHandler.removeMessages(2);
					hideMagnifyBg();
				}
				break;
			}
			return true;
		}
	}

}
