/*
 * Builds and drives the one-hand controller window, a Dialog holding a left- or right-hand layout
 * with navigation, volume and side-menu buttons. Clicks map each button view to a key code and
 * then inject that key, toggle a side window or close through the window controller. A long press
 * on a volume button sends a held key-down through the input filter, and the touch listener
 * releases it on up or cancel. The start-up and finish sequences run scale animators whose updates
 * call the controller's magnifyWindow. The isCloseWithoutAnimation flag, set by stopAllAnimations,
 * stops each animator's end callback from chaining to the next step.
 */
package com.sec.android.easyonehand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerPolicyConstants;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;

final class EOHMainWindow {

	/**
	 * True only on "eng" builds; gates the verbose logging, including the caller stacks printed by
	 * hide, show and finish.
	 */
	static final boolean	DEBUG = "eng".equals(Build.TYPE);

	/**
	 * Shared window state, read for the window scale, inner offsets, main rect, hand mode and
	 * side-window status.
	 */
	private EOHWindowInfo			mWinInfo;

	private EOHUtils				mEOHUtils;
	private EOHWindowController		mWindowController;
	private EOHInputFilter			mInputFilter;

	private Context					mContext;
	private Dialog					mMainDialog;
	private View					mMainView;
	private Window					mMainDialogWindow;
	private WindowManager.LayoutParams mMainDialogWindowAttr;

	private ValueAnimator		startUpAlphaAnimation;
	private ValueAnimator		startupScaleAnimation;
	private ValueAnimator		finishScaleAnimation;
	private ValueAnimator 		finishAlphaAnimation;
	private ValueAnimator		changeViewAnimation;

	/**
	 * Set at the start of the start-up, finish and layout-change animations; the resize and move
	 * handles ignore gestures while it is true.
	 */
	private boolean				isAnimationRunning	 = false;
	/**
	 * Set by stopAllAnimations. When true, each onAnimationEnd skips its follow-up step, so an
	 * animator ended by cancel() does not start the next stage. It stays set until
	 * stopAllAnimations is called again with false.
	 */
	private boolean				isCloseWithoutAnimation = false;
	/**
	 * Key code held down by a volume long press, or 0 when none is held; only a matching release
	 * sends the key-up.
	 */
	private int					mCurrentPressedKey = 0;

	/**
	 * A close code calls closeWindow, the shortcut code (1003) toggles side window type 2, the
	 * contact code (1004) toggles type 1, and any other code is injected as a key with system
	 * haptic feedback.
	 */
	private View.OnClickListener		mClickListener	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int keyCode = getKeyCodeByView(v);
			// 1000, 1003 and 1004 are the app's own side menu codes, not real key codes
			if (keyCode == 1000) {
				mWindowController.closeWindow(true);
			}
			else if (keyCode == 1003) {
				mEOHUtils.playShortHaptic();
				mWindowController.toggleSideWindow(2);
			}
			else if (keyCode == 1004) {
				mEOHUtils.playShortHaptic();
				mWindowController.toggleSideWindow(1);
			}
			else {
				mEOHUtils.playSystemHaptic();
				EOHUtils.injectKeyEvent(keyCode);
			}
		}
	};

	/**
	 * Returning true consumes the long press, so Android does not also deliver onClick for the
	 * same gesture.
	 */
	private View.OnLongClickListener	mLongClickListener	= new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			Log.d("EOHMainWindow", "onLongClick()");

			int keyCode = getKeyCodeByView(v);

			// Volume keys are held down until the finger lifts, so the system sees a continuous
			// press; other keys get a single long-key event from EOHUtils.
			if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
				mEOHUtils.injectLongKeyEvent(keyCode);
			} else {
				processMakeTouchToKeyDown(keyCode);
			}

			return true;
		}
	};

	/**
	 * Attached only to the two volume buttons. It returns false so the click and long-click
	 * listeners still receive the gesture; KeyCode is recomputed on every event.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		int KeyCode = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			KeyCode = getKeyCodeByView(view);

			if (DEBUG) Log.d("EOHMainWindow", "onTouch() event=" + event);

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Clears any stale pressed key, so a release after a plain tap finds 0 and
					// sends no key-up.
					mCurrentPressedKey = 0;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					processClearTouchToKeyUp(KeyCode);
					break;
				default:
					break;
			}

			return false;
		}
	};

	/**
	 * On touch-down of the resize handle, starts the controller's resize intercept unless an
	 * animation is running. Returning false leaves the touch to the view.
	 */
	View.OnTouchListener mResizeHandleEventListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			if (DEBUG) Log.d("EOHMainWindow", "onTouch() event=" + event);

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (isAnimationRunning() == false) {
						mWindowController.startResizeTouchIntercept();
					}
					break;

				default:
					break;
			}
			return false;
		}
	};

	/**
	 * A long press on the move handle pokes user activity and starts the input filter's MOVE_FRAME
	 * intercept, with haptic feedback, unless an animation is running.
	 */
	View.OnLongClickListener mMoveHandleEventListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {

			if (isAnimationRunning() == false) {

				mEOHUtils.userActivity();
				mInputFilter.mResizeInputIntercepter.startIntercept(EOHWindowResizeInputIntercepter.MOVE_FRAME);
				mEOHUtils.playShortHaptic();
			}

			return false;
		}
	};

	/**
	 * Inflates the layout for the chosen hand, wraps it in an untitled Dialog with a transparent
	 * background, creates the input filter and registers it with the controller, then wires the
	 * buttons.
	 */
	public EOHMainWindow(EOHWindowController controller, Context context, boolean isLefthand) {

		mContext		= context;
		mWindowController		= controller;
		mWinInfo 		= EOHWindowInfo.getInstance();


		mMainView	= View.inflate(mContext,isLefthand? R.layout.main_left:R.layout.main_right, null);
		mMainDialog = new Dialog(mContext);
		mMainDialogWindow = mMainDialog.getWindow();
		// Window.requestFeature must come before setContentView; calling it after the content is
		// set throws.
		mMainDialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mMainDialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		mMainDialog.setContentView(mMainView);
		// Zero elevation keeps the decor view from casting a shadow around the transparent dialog.
		mMainDialogWindow.getDecorView().setElevation(0);

		mEOHUtils		= EOHUtils.getInstance();

		mInputFilter = new EOHInputFilter(context, mWindowController);
		mWindowController.setInputFilter(mInputFilter);

		setButtonEventHandler();

	}

	/**
	 * Gives haptic and key-tone feedback, then runs the start-up animation, which shows the dialog
	 * once scaling ends.
	 */
	public void startWindow() {

		mEOHUtils.playShortHaptic();
		mEOHUtils.playSimpleKeyTone(true);

		runStartUpAniMation();
	}

	public void hideWindow() {
		if (EOHMainWindow.DEBUG) Log.d("EOHMainWindow", "hideWindow() callers=" + Debug.getCallers(5));

		mMainDialog.hide();
	}

	public void showWindow() {
		if (EOHMainWindow.DEBUG) Log.d("EOHMainWindow", "showWindow() callers=" + Debug.getCallers(5));

		// Shows only in portrait: a 1080x2340 screen shows the dialog, while a 2340x1080 screen
		// leaves it hidden.
		if(mWinInfo.getScreenWidth() < mWinInfo.getScreenHeight())
		{
			mMainDialog.show();
		}
	}

	/**
	 * Detaches the handle and volume listeners and drops the animator references. It then hides
	 * and dismisses the dialog and unbinds the view tree, leaving mMainDialog, mMainDialogWindow
	 * and mMainView null.
	 */
	public void finishWindow() {

		if (DEBUG) Log.d("EOHMainWindow", "finishWindow() callers=" + Debug.getCallers(5));

		mMainView.findViewById(R.id.recent).setOnTouchListener(null);
		mMainView.findViewById(R.id.home).setOnTouchListener(null);
		mMainView.findViewById(R.id.back).setOnTouchListener(null);
		mMainView.findViewById(R.id.volume_down).setOnTouchListener(null);
		mMainView.findViewById(R.id.volume_up).setOnTouchListener(null);
		mMainView.findViewById(R.id.menu_exit).setOnTouchListener(null);
		mMainView.findViewById(R.id.menu_contact).setOnTouchListener(null);
		mMainView.findViewById(R.id.menu_shortcut).setOnTouchListener(null);
		mMainView.findViewById(R.id.menu_resize_handle).setOnTouchListener(null);
		mMainView.findViewById(R.id.menu_move_handle).setOnLongClickListener(null);

		startUpAlphaAnimation = null;
		startupScaleAnimation = null;
		finishScaleAnimation = null;
		finishAlphaAnimation = null;
		changeViewAnimation = null;

		mMainDialog.hide();
		mMainDialog.dismiss();
		mMainDialog = null;
		mMainDialogWindow = null;

		EOHViewUnbindHelper.unbindReferences(mMainView);
		mMainView = null;
	}

	/**
	 * Must run after every inflate, because a fresh view tree has no listeners; changeViewLayout
	 * calls it again for that reason. Only the volume buttons get the touch listener, which the
	 * long-press key-down relies on.
	 */
	private void setButtonEventHandler() {
		mMainView.findViewById(R.id.recent).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.recent).setOnLongClickListener(mLongClickListener);

		mMainView.findViewById(R.id.home).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.home).setOnLongClickListener(mLongClickListener);

		mMainView.findViewById(R.id.back).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.back).setOnLongClickListener(mLongClickListener);

		mMainView.findViewById(R.id.volume_down).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.volume_down).setOnLongClickListener(mLongClickListener);
		mMainView.findViewById(R.id.volume_down).setOnTouchListener(mTouchListener);

		mMainView.findViewById(R.id.volume_up).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.volume_up).setOnLongClickListener(mLongClickListener);
		mMainView.findViewById(R.id.volume_up).setOnTouchListener(mTouchListener);

		mMainView.findViewById(R.id.menu_exit).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.menu_contact).setOnClickListener(mClickListener);
		mMainView.findViewById(R.id.menu_shortcut).setOnClickListener(mClickListener);

		mMainView.findViewById(R.id.menu_resize_handle).setOnTouchListener(mResizeHandleEventListener);
		mMainView.findViewById(R.id.menu_move_handle).setOnLongClickListener(mMoveHandleEventListener);

		mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.recent), true);
		mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.home), true);
		mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.back), true);
		mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.volume_down), true);
		mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.volume_up), true);
		mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.menu_exit), true);

		// When the recent key acts as a menu key, swap its icon to match the KEYCODE_MENU mapping
		// in getKeyCodeByView.
		if (mEOHUtils.useRectkeyAsMenu()) {
			View imageButton = mMainView.findViewById(R.id.recent_image);
			imageButton.setBackground(mContext.getResources().getDrawable(R.drawable.one_hand_btm_menu));
		}
	}

	/**
	 * Compares the view by identity with the buttons found in the current mMainView. For example,
	 * volume_up gives KEYCODE_VOLUME_UP and menu_exit gives 1000; any unmatched view gives 0.
	 */
	private int getKeyCodeByView(View view) {

		int KeyCode = 0;

		if (view == mMainView.findViewById(R.id.recent)) {
			KeyCode = KeyEvent.KEYCODE_APP_SWITCH;
			if (mEOHUtils.useRectkeyAsMenu()) {
				KeyCode = KeyEvent.KEYCODE_MENU;
			}
		}
		else if(view == mMainView.findViewById(R.id.home)) {
			KeyCode = KeyEvent.KEYCODE_HOME;
		}
		else if(view == mMainView.findViewById(R.id.back)) {
			KeyCode = KeyEvent.KEYCODE_BACK;
		}
		else if(view == mMainView.findViewById(R.id.volume_down)) {
			KeyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
		}
		else if(view == mMainView.findViewById(R.id.volume_up)) {
			KeyCode = KeyEvent.KEYCODE_VOLUME_UP;
		}
		else if(view == mMainView.findViewById(R.id.menu_exit)) {
			KeyCode = 1000;
		}
		else if(view == mMainView.findViewById(R.id.menu_shortcut)) {
			KeyCode = 1003;
		}
		else if(view == mMainView.findViewById(R.id.menu_contact)) {
			KeyCode = 1004;
		}

		return KeyCode;
	}

	/**
	 * Records the key, then sends a key-down through the input filter with FLAG_PASS_TO_USER; down
	 * time and event time are both now, with repeat and meta state 0. It always returns true.
	 */
	private boolean processMakeTouchToKeyDown(int keyCode) {

		if(DEBUG)  Log.d("EOHMainWindow", "processMakeTouchToKeyDown() keyCode=" + keyCode);

		mCurrentPressedKey = keyCode;
		final long now = SystemClock.uptimeMillis();
		mInputFilter.sendInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0), WindowManagerPolicyConstants.FLAG_PASS_TO_USER);

		mEOHUtils.playSystemHaptic();

		return true;
	}

	/**
	 * For example, a volume-down long press sets mCurrentPressedKey to KEYCODE_VOLUME_DOWN, and
	 * the later ACTION_UP on that button sends the key-up and resets it to 0. Always returns true.
	 */
	public boolean processClearTouchToKeyUp(int keyCode) {

		if (DEBUG) Log.d("EOHMainWindow", "processMakeTouchToKeyUp() keyCode=" + keyCode);

		// only release the key that was pressed by the long click
		if (mCurrentPressedKey == keyCode) {
			final long now = SystemClock.uptimeMillis();
			mInputFilter.sendInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, 0), WindowManagerPolicyConstants.FLAG_PASS_TO_USER);
			mCurrentPressedKey = 0;
		}

		return true;
	}

	/**
	 * A null mMainView, as after finishWindow, makes this a no-op.
	 */
	public void setSideMenuIconState() {

		if (mMainView != null) {

			ImageButton btnContact 	  = (ImageButton) mMainView.findViewById(R.id.menu_contact);
			ImageButton btnShortcut   = (ImageButton) mMainView.findViewById(R.id.menu_shortcut);
			ImageButton btnResizeImage = (ImageButton) mMainView.findViewById(R.id.menu_resize_image);
			ImageButton btnResizeHandle = (ImageButton)mMainView.findViewById(R.id.menu_resize_handle);
			ImageButton imgBorder = (ImageButton)mMainView.findViewById(R.id.menu_top_btn_area);
			ImageButton imgContact = (ImageButton)mMainView.findViewById(R.id.menu_contact_image);
			ImageButton imgShortcut = (ImageButton)mMainView.findViewById(R.id.menu_shortcut_image);

			// While a side window shows, the resize handle is removed from layout (GONE), but its
			// image only turns INVISIBLE so it keeps its space.
			if (!mWinInfo.isSideWindowShowing()) {
				btnResizeHandle.setVisibility(View.VISIBLE);
				btnResizeImage.setVisibility(View.VISIBLE);
			}
			else {
				btnResizeHandle.setVisibility(View.GONE);
				btnResizeImage.setVisibility(View.INVISIBLE);
			}

			// Side-menu buttons are hidden and disabled when side windows are unsupported, the
			// keyguard is locked or the cocktail bar is enabled.
			if (!mEOHUtils.isSupportSideWindow() || mEOHUtils.isKeyguardLocked() || mWinInfo.isCocktailBarEnabled()) {
				btnContact.setVisibility(View.INVISIBLE);
				btnShortcut.setVisibility(View.INVISIBLE);
				imgBorder.setVisibility(View.INVISIBLE);
				imgContact.setVisibility(View.INVISIBLE);
				imgShortcut.setVisibility(View.INVISIBLE);
				btnContact.setEnabled(false);
				btnShortcut.setEnabled(false);
			}
			else {
				btnContact.setVisibility(View.VISIBLE);
				btnShortcut.setVisibility(View.VISIBLE);
				imgBorder.setVisibility(View.VISIBLE);
				imgContact.setVisibility(View.VISIBLE);
				imgShortcut.setVisibility(View.VISIBLE);
				btnContact.setEnabled(true);
				btnShortcut.setEnabled(true);

				// The selected state mirrors the side window type, matching the click mapping:
				// contact for type 1, shortcut for type 2.
				btnContact.setSelected(mWinInfo.getSideWindowType() == 1);
				btnShortcut.setSelected(mWinInfo.getSideWindowType() == 2);
			}
		}
	}

	/**
	 * The flag is set before any cancel() so that the end callbacks fired by cancel already see
	 * it. With isForce false, cancelled animators still run their follow-up steps.
	 */
	public void stopAllAnimations(boolean isForce) {

		isCloseWithoutAnimation = isForce;

		if (DEBUG) Log.d("EOHMainWindow", "stopAllAnimations()");

		if (startUpAlphaAnimation != null && startUpAlphaAnimation.isRunning()) {
			startUpAlphaAnimation.cancel();
		}
		if (startupScaleAnimation != null && startupScaleAnimation.isRunning()) {
			startupScaleAnimation.cancel();
		}
		if (finishScaleAnimation != null && finishScaleAnimation.isRunning()) {
			finishScaleAnimation.cancel();
		}
		if (finishAlphaAnimation != null && finishAlphaAnimation.isRunning()) {
			finishAlphaAnimation.cancel();
		}
		if (changeViewAnimation != null && changeViewAnimation.isRunning()) {
			changeViewAnimation.cancel();
		}
	}

	/**
	 * Marks the animation running, adjusts the window size and position, and switches the
	 * background to TYPE_WALLPAPER. It then starts a 300 ms scale animator, and the side-window
	 * grid is filled while that animator plays.
	 */
	private void runStartUpAniMation() {

		float currentScale = mWinInfo.getWindowScale();

		isAnimationRunning = true;

		mWindowController.adjustWindowSizePosition();

		if(DEBUG) Log.d("EOHMainWindow", "runStartUpAniMation() winInfo="+mWinInfo);

		mWindowController.showBackground(WindowManager.LayoutParams.TYPE_WALLPAPER);

		// Runs from 1 to 1, so it changes nothing visible; it serves as a 10 ms step whose end
		// passes 2255 to showBackground and clears the running flag.
		startUpAlphaAnimation = ObjectAnimator.ofFloat(mMainView, "alpha", 1, 1);
		startUpAlphaAnimation.setDuration(10);
		startUpAlphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		startUpAlphaAnimation.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!isCloseWithoutAnimation) {
					mWindowController.showBackground(2255);
					isAnimationRunning = false;
				}
			}
		});

		// Animates toward 1 - scale. With a window scale of 0.7, the final value 0.3 makes
		// scaleAnimationStart call magnifyWindow(0.7, innerX, innerY), the configured scale and
		// offset.
		startupScaleAnimation = ObjectAnimator.ofFloat(mMainView, "scale", 1.0f - currentScale);
		startupScaleAnimation.setDuration(300);
		startupScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		startupScaleAnimation.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {

				if (!isCloseWithoutAnimation) {

					if (DEBUG) Log.d("EOHMainWindow", "onAnimationEnd mMainDialog = "	+ mMainDialog);

					// The dialog appears only after scaling ends, followed by the side window and
					// the alpha step.
					mMainDialog.show();
					mWindowController.showSideWindow();
					startUpAlphaAnimation.start();
				}
			}

		});

		startupScaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float curValue = (Float)animation.getAnimatedValue();
				scaleAnimationStart(curValue);
			}
		});
		startupScaleAnimation.start();

		mWindowController.fillSideWidnowGridView();
	}

	/**
	 * Starts a 10 ms fade from 1 to 0, and its end starts the 300 ms scale animator, whose end
	 * cleans up the windows. The scale listeners can be added after the fade starts because the
	 * fade's end callback arrives on a later animation frame.
	 */
	public void runFinishAnimation() {

		float currentScale = mWinInfo.getWindowScale();

		isAnimationRunning 	= true;

		mWindowController.showBackground(WindowManager.LayoutParams.TYPE_WALLPAPER);

		// Animates toward 1 - scale; each update goes through scaleAnimationEnd, which maps the
		// value back toward full size.
		finishScaleAnimation 	= ObjectAnimator.ofFloat(mMainView, "scale", 1.0f - currentScale);
		finishAlphaAnimation 	= ObjectAnimator.ofFloat(mMainView, "alpha", 1, 0);

		finishAlphaAnimation.setDuration(10);
		finishAlphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		finishAlphaAnimation.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!isCloseWithoutAnimation) {
					finishScaleAnimation.start();
				}
			}
		});
		finishAlphaAnimation.start();
		mEOHUtils.playShortHaptic();

		finishScaleAnimation.setDuration(300);
		finishScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		finishScaleAnimation.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!isCloseWithoutAnimation) {
					mWindowController.cleanupWindows();
				}
			}
		});

		finishScaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float curValue = (Float)animation.getAnimatedValue();
				scaleAnimationEnd(curValue);
			}
		});
	}

	/**
	 * Maps value v to scale s + v, with offsets shrinking linearly. For s = 0.7, v = 0.1 gives
	 * scale 0.8 and x = innerX * 0.2 / 0.3, two thirds of innerX; v = 0.3 gives scale 1.0 and
	 * offset 0. Non-positive values are skipped.
	 */
	private void scaleAnimationEnd(float value) {

		if(value<=0) 	return;

		float x =  mWinInfo.getInnerX()*(1.0f-mWinInfo.getWindowScale()-value)/(1.0f-mWinInfo.getWindowScale());
		float y =  mWinInfo.getInnerY()*(1.0f-mWinInfo.getWindowScale()-value)/(1.0f-mWinInfo.getWindowScale());

		magnifyWindow(mWinInfo.getWindowScale()+value, x, y);
	}

	/**
	 * Offsets grow in proportion to v and the scale is 1 - v. For s = 0.7, v = 0.15 gives scale
	 * 0.85 and x = innerX / 2. Only positive values are applied.
	 */
	private void scaleAnimationStart(float value) {

		float x = mWinInfo.getInnerX()*value/(1.0f-mWinInfo.getWindowScale());
		float y = mWinInfo.getInnerY()*value/(1.0f-mWinInfo.getWindowScale());

		if(value>0)
		{
			magnifyWindow(1-value, x, y);
		}
	}

	/**
	 * Builds the layout params and stores them in mMainDialogWindowAttr without applying them.
	 * setWindowRect applies them, so this must run first.
	 */
	public void createWindowLayout() {

		final int windowType = 2250;
		// Not focusable, so key input stays with the window underneath; FLAG_TOUCHABLE_WHEN_WAKING
		// and FLAG_LAYOUT_IN_SCREEN are also set.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
			windowType,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
			PixelFormat.TRANSLUCENT);

		// Copies the main rect so the stored geometry is not modified; with LEFT|TOP gravity, x
		// and y are absolute screen offsets.
		Rect r = new Rect(mWinInfo.mMainRect);

		lp.x = r.left;
		lp.y = r.top;
		lp.width = r.right - r.left;
		lp.height = r.bottom - r.top;

		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		lp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION;
		lp.privateFlags |= WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS;
		lp.setTitle("EasyOneHand/Controller");

		if(DEBUG) Log.d("EOHMainWindow", "createEasyOneHandWindowLayoutParams lp="+lp);

		mMainDialogWindowAttr = lp;
	}

	/**
	 * Rewrites the stored params from the current main rect and applies them to the dialog window.
	 * For example, a rect (0,600,756,2340) gives x 0, y 600, width 756 and height 1740.
	 */
	public void setWindowRect() {
		Rect r = new Rect(mWinInfo.mMainRect);
		mMainDialogWindowAttr.x = r.left;
		mMainDialogWindowAttr.y = r.top;
		mMainDialogWindowAttr.width = r.right - r.left;
		mMainDialogWindowAttr.height = r.bottom - r.top;
		mMainDialogWindow.setAttributes(mMainDialogWindowAttr);
	}

	/**
	 * Inflates a fresh view for the current hand mode, rewires its buttons and refreshes the side
	 * menu before swapping it into the dialog. It also clears the running flag, since a layout
	 * change ends any animation state.
	 */
	public void changeViewLayout() {
		mMainView = View.inflate(mContext, mWinInfo.isLeftHandMode() ? R.layout.main_left:R.layout.main_right, null);
		setButtonEventHandler();
		setSideMenuIconState();
		mMainDialog.setContentView(mMainView);
		isAnimationRunning = false;
	}

	/**
	 * Fades whatever mMainView is at call time from 0 to 1 over 300 ms, so calling it after
	 * changeViewLayout fades in the new layout.
	 */
	public void changeViewLayoutAnimation() {
		changeViewAnimation = ObjectAnimator.ofFloat(mMainView, "alpha", 0, 1);
		changeViewAnimation.setDuration(300);
		changeViewAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		isAnimationRunning = true;
		changeViewAnimation.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!isCloseWithoutAnimation) {
					isAnimationRunning = false;
				}
			}
		});
		changeViewAnimation.start();
	}

	public boolean isAnimationRunning() {
		return isAnimationRunning;
	}

	/**
	 * Re-inflating reloads the layout's resources under the new font or locale; the null checks
	 * skip it after finishWindow.
	 */
	public void onFontLocaleChanged() {
		if (mMainDialog != null && mMainView != null) {
			changeViewLayout();
			setSideMenuIconState();
		}
	}

	/**
	 * Hides the dialog and resets magnification to full scale with zero offset. setPortraitMode
	 * shows the dialog without the width check in showWindow.
	 */
	public void setLandscapeMode() {
		mMainDialog.hide();
		magnifyWindow(1, 0, 0);
	}

	public void setPortraitMode() {
		mMainDialog.show();
	}

	/**
	 * Delegates to the window controller, which applies the scale and offsets.
	 */
	public void magnifyWindow(float scale, float offsetX, float offsetY) {
		mWindowController.magnifyWindow(scale, offsetX, offsetY);
	}
}
