/*
 * Centralizes device-level helpers for the one-hand mode service: key injection, haptics and key
 * tones, keyguard and fingerprint-lock checks, toasts, and icon loading with an optional shadow or
 * theme background. A single eagerly created instance is returned by getInstance. init must run
 * before most instance methods, since they read the Context, system services and toasts it stores.
 * Device, resource and feature lookups that cannot change at runtime are cached in tri-state int
 * fields: -1 means not yet checked, 0 false, 1 true. Lock settings are read through a lazily bound
 * lock_settings binder, and any RemoteException falls back to the caller's default.
 */
package com.sec.android.easyonehand;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.sec.easyonehand.IWindowManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.android.internal.widget.ILockSettings;
import com.samsung.android.feature.FloatingFeature;
import com.sec.android.app.CscFeature;

public class EOHUtils {
	private static String TAG = "EOHUtils";
	/**
	 * True only on eng builds; it gates the extra debug logging below.
	 */
	static final boolean DEBUG = "eng".equals(Build.TYPE);
	private static EOHUtils mSingleton = new EOHUtils();
	private AudioManager mAudioManager;
	private Vibrator mVibrator;
	private PowerManager mPowerManager;
	private Context mContext;
	private StatusBarManager mStatusBarMgr;
	private Toast mToast;
	private Toast mToastLong;

	public static EOHUtils getInstance() {
		return mSingleton;
	}

	private EOHUtils() {
	}
	
	/**
	 * Must be called once before any instance method that touches mContext, the services or the
	 * toasts; those fields stay null until then. Both toasts are created here and reused by every
	 * later call, and themeType defaults to "none" when the feature is absent.
	 */
	public void init(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mStatusBarMgr = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
		mContext = context;

		mContext.setTheme(android.R.style.Theme_DeviceDefault_Light);

		mToast = Toast.makeText(mContext, R.string.app_name, Toast.LENGTH_SHORT);
		mToastLong = Toast.makeText(mContext, R.string.app_name, Toast.LENGTH_LONG);
		themeType = FloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_CHANGEABLE_UI","none");
	}

	/**
	 * Sends a complete press: a down and an up with the same timestamp, no repeat and no meta
	 * state. Negative key codes are silently ignored.
	 */
	public static void injectKeyEvent(int keyCode) {
		if (keyCode >= 0) {
			long when = SystemClock.uptimeMillis();
			injectKeyEvent(new KeyEvent(when, when, KeyEvent.ACTION_DOWN, keyCode, 0, 0, -1, 0, 0,
					InputDevice.SOURCE_KEYBOARD));
			injectKeyEvent(new KeyEvent(when, when, KeyEvent.ACTION_UP, keyCode, 0, 0, -1, 0, 0,
					InputDevice.SOURCE_KEYBOARD));
		}
	}

	/**
	 * Simulates a held key: one plain down, then eight repeated downs flagged FLAG_LONG_PRESS with
	 * repeat counts 0 to 7 and event times 0 to 700 ms after the press, then an up at +800 ms. All
	 * events are sent at once in async mode, so the times are synthetic rather than real delays.
	 */
	void injectLongKeyEvent(int keyCode) {
		if (keyCode >= 0) {
			long when = SystemClock.uptimeMillis();
			injectKeyEvent(new KeyEvent(when, when, KeyEvent.ACTION_DOWN, keyCode, 0, 0, -1, 0, 0,
					InputDevice.SOURCE_KEYBOARD));
			for (int i = 0; i < 8; i++) {
				injectKeyEvent(new KeyEvent(when, when + i * 100, KeyEvent.ACTION_DOWN, keyCode, i, 0, -1,
						0, KeyEvent.FLAG_LONG_PRESS, InputDevice.SOURCE_KEYBOARD));
			}
			injectKeyEvent(new KeyEvent(when, (when + 800), KeyEvent.ACTION_UP, keyCode, 0, 0, -1, 0, 0,
					InputDevice.SOURCE_KEYBOARD));
		}
	}

	/**
	 * Async mode returns without waiting for the input system to dispatch the event.
	 */
	public static void injectKeyEvent(KeyEvent event) {
		Log.i(TAG, "injectKeyEvent: " + event);
		InputManager.getInstance().injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
	}

	/**
	 * Reports user activity to the power manager, which resets the screen-off timeout.
	 */
	public void userActivity() {
		mPowerManager.userActivity(SystemClock.uptimeMillis(), false);
	}

	public void hideStatusBar() {
		if (mStatusBarMgr == null) {
			Log.e(TAG, "Can't get a instance of StatusBarManager");
		} else {
			mStatusBarMgr.collapsePanels();
		}
	}

	void playLongHaptic() { // about 35ms
		mVibrator.vibrate(DEFAULT_HAPTIC);
	}

	void playShortHaptic() { // about 12ms
		mVibrator.vibrate(12L);
	}

	/**
	 * Suppressed while the keyguard is locked; otherwise it goes through the settings checks in
	 * performHapticFeedbackLw.
	 */
	public void playSystemHaptic() {
		if (!isKeyguardLocked()) {
			performHapticFeedbackLw(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}

	public void playSimpleKeyTone() {
		playSimpleKeyTone(false);
	}

	/**
	 * bforce plays the tone even on the locked keyguard; the no-argument overload passes false.
	 */
	public void playSimpleKeyTone(boolean bforce) {
		if (bforce || !isKeyguardLocked()) {
			mAudioManager.playSoundEffect(102);
		}
	}

	/**
	 * Tri-state cache for isSupportSideWindow.
	 */
	private int mSupportSideWindow = -1;

	/**
	 * A device-name prefix match returns true and caches 1. A non-null name with no match caches
	 * 0, but the product-name check can still override it with 1. When the device name is null and
	 * the product name doesn't match, nothing is cached, so the properties are read again on the
	 * next call.
	 */
	boolean isSupportSideWindow() {
		if (mSupportSideWindow >= 0) {
			return (mSupportSideWindow == 1);
		}
		String deviceName = SystemProperties.get("ro.product.device");
		String opName = SystemProperties.get("ro.product.name");
		if (deviceName != null) {
			if (deviceName.startsWith("mega2") || deviceName.startsWith("vasta") || deviceName.startsWith("lentis")
					|| deviceName.startsWith("k3g") || deviceName.startsWith("klte") || deviceName.startsWith("kwifi")
					|| deviceName.startsWith("kqlte") || deviceName.startsWith("kvolte")
					|| deviceName.startsWith("kactivelte") || deviceName.startsWith("kcat6")
					|| deviceName.startsWith("kccat6")) {
				mSupportSideWindow = 1;
				return true;
			} else
				mSupportSideWindow = 0;
		}
		if ((opName != null) && (opName.equals("SCL23") || opName.equals("SC-04F") || opName.equals("SC-02G"))) {
			mSupportSideWindow = 1;
			return true;
		}
		return false;
	}

	/**
	 * Tri-state cache for useRectkeyAsMenu.
	 */
	private int mRectkeyAsMenu = -1;

	/**
	 * Returns true only when the framework boolean is false. A missing resource caches 0, but a
	 * null mContext leaves the cache at -1, so the check is retried after init.
	 */
	boolean useRectkeyAsMenu() {
		if (mRectkeyAsMenu >= 0) {
			return (mRectkeyAsMenu == 1);
		}
		if (mContext != null) {
			// framework boolean config resource; a framework without it keeps the recents key
			try {
				if (mContext.getResources().getBoolean(17957068) == false) {
					mRectkeyAsMenu = 1;
					return true;
				} else {
					mRectkeyAsMenu = 0;
				}
			} catch (Resources.NotFoundException e) {
				mRectkeyAsMenu = 0;
			}
		}
		return false;
	}

	/**
	 * Returns false before init, or when the keyguard service is unavailable.
	 */
	public boolean isKeyguardLocked() {
		if (mContext != null) {
			KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
			if (km != null) {
				return km.isKeyguardLocked();
			}
		}
		return false;
	}

	public boolean isKeyguardHidden() {
		return false;
	}

	private ILockSettings mLockSettingsService;

	/**
	 * Binds the binder interface on first use and reuses it afterwards.
	 */
	private ILockSettings getLockSettings() {
		if (mLockSettingsService == null) {
			mLockSettingsService = ILockSettings.Stub.asInterface(ServiceManager.getService("lock_settings"));
		}

		return mLockSettingsService;
	}

	/**
	 * Only RemoteException is mapped to the default; other exceptions reach the caller.
	 */
	private boolean getBoolean(String secureSettingKey, boolean defaultValue, int userId) {
		try {
			return getLockSettings().getBoolean(secureSettingKey, defaultValue, userId);
		} catch (RemoteException e) {
			return defaultValue;
		}
	}

	private long getLong(String secureSettingKey, long defaultValue, int userId) {
		try {
			return getLockSettings().getLong(secureSettingKey, defaultValue, userId);
		} catch (RemoteException e) {
			return defaultValue;
		}
	}

	/**
	 * Requires both conditions. Because the password type defaults to the same value it is
	 * compared with, a user with the autolock flag set but no stored password type counts as
	 * enabled.
	 */
	public boolean isLockFingerprintEnabled(int currentUser) {
		// Device Security Fingerprint setting
		if (getBoolean("lock_fingerprint_autolock", false, currentUser) == false) {
			return false;
		}
		final long quality = getLong("lockscreen.password_type", 397312L, currentUser);
		return quality == 397312L;
	}

	/**
	 * Always checks user 0, and any exception from the lock-settings path, not just
	 * RemoteException, yields false.
	 */
	public boolean isFingerprintLockScreenEnabled() {
		boolean isFingerLocked = false;
		try {
			isFingerLocked = isLockFingerprintEnabled(0);
			if (DEBUG)
				Log.d(TAG, "FingerPrint lock =" + isFingerLocked);
		} catch (Exception e) {
			Log.e(TAG, "Exception e=" + e);
		}
		return isFingerLocked;
	}

	/**
	 * Despite the name, this reports whether a secure lock is set up, via isKeyguardSecure, not
	 * whether the device is currently locked.
	 */
	public boolean isKeyguardLockedSecure() {
		if (mContext != null) {
			KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
			if (km != null) {
				return km.isKeyguardSecure();
			}
		}
		return false;
	}

	/**
	 * Static and independent of init; it asks the window service directly through the binder
	 * interface, and a RemoteException is only printed.
	 */
	public static void dismissKeyguard() {
		IWindowManager wms = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		try {
			wms.dismissKeyguard();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes that name a blocking app format that app's name into a generic template, while the USB
	 * and fingerprint codes use a full message. The text goes into the one short toast created in
	 * init.
	 */
	public void showErrorToast(int errIdd) {
		String ToastStr = null;

		if (errIdd == 2) { // cannot_start_magnification
			String msg1 = mContext.getString(R.string.cannot_start_by_accessibility_app);

			String msg2 = mContext.getString(R.string.string_name_magnification_abb);

			ToastStr = String.format(msg1, msg2);
		} else if (errIdd == 12) { // cannot_start_magnifer
			String msg1 = mContext.getString(R.string.cannot_start_by_other_app_new);
			String msg2 = mContext.getString(R.string.string_name_magnifer);

			ToastStr = String.format(msg1, msg2);
		} else if (errIdd == 8) { // cannot_start_camera
			String msg1 = mContext.getString(R.string.cannot_start_by_other_app_new);

			String msg2 = mContext.getString(R.string.string_name_camera);

			ToastStr = String.format(msg1, msg2);
		} else if (errIdd == 3) { // cannot_start_talkback
			String msg1 = mContext.getString(R.string.cannot_start_by_accessibility_app);

			String msg2 = mContext.getString(R.string.string_name_talkback);

			ToastStr = String.format(msg1, msg2);
		} else if (errIdd == 11) { // cannot_start_hover_zoom
			String msg1 = mContext.getString(R.string.cannot_start_by_accessibility_app);

			String msg2 = mContext.getString(R.string.string_name_hover_zoom);

			ToastStr = String.format(msg1, msg2);
		} else if (errIdd == 5) {
			String msg1 = mContext.getString(R.string.cannot_start_by_other_app_new);
			String msg2 = mContext.getString(R.string.string_name_sidesync);
			ToastStr = String.format(msg1, msg2);
		} else if (errIdd == 4) { // cannot_start_usb
			ToastStr = mContext.getString(R.string.cannot_start_by_usb_new);
		} else if (errIdd == 9) { // cannot_start_finger_print
			ToastStr = mContext.getString(R.string.cannot_start_finger_print_lock_new);
		}

		mToast.setText(ToastStr);
		mToast.show();
	}

	/**
	 * The two drag-help messages use the long toast. The two max-reached messages are formatted
	 * with the limit 8, and anything else is shown as the plain resource in the short toast.
	 */
	public void showToast(int resId) {
		String ToastStr = null;

		if (resId == R.string.contact_drag_help_message || resId == R.string.shortcut_drag_help) {
			mToastLong.setText(resId);
			mToastLong.show();
		} else {
			if (resId == R.string.contact_item_max_reached || resId == R.string.shortcut_item_max_reached) {
				String ToastFmt = mContext.getString(resId);
				ToastStr = String.format(ToastFmt, 8);
			}

			if (ToastStr == null) {
				mToast.setText(resId);
			} else {
				mToast.setText(ToastStr);
			}
			mToast.show();
		}
	}

	/**
	 * Defaults to true, so a failure querying the current user is treated as the owner.
	 */
	public boolean isCurrentUserOwner() {
		boolean isOwner = true;
		try {
			if (ActivityManager.getCurrentUser() != UserHandle.USER_OWNER) {
				isOwner = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception e=" + e);
		}
		return isOwner;
	}

	/**
	 * The drawable must be a BitmapDrawable; any other type throws ClassCastException from the
	 * cast.
	 */
	public Bitmap createShadowIcon(Drawable icon, int width, int height) {
		if (icon == null) {
			return null;
		}
		Bitmap source = ((BitmapDrawable) icon).getBitmap();
		return createShadowIcon(source, width, height);
	}

	/**
	 * The shadow height is integer-scaled from density: at 480 dpi it is 480/160*4 = 12 px, and at
	 * 420 dpi it is 2*4 = 8 px, so the result is height + shadowSize tall. Out-of-memory returns
	 * null; other exceptions are logged and whatever target was already created is returned.
	 */
	public Bitmap createShadowIcon(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		Bitmap target = null;
		try {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int dpi = dm.densityDpi;

			int shadowSize = dpi / DisplayMetrics.DENSITY_DEFAULT * 4;
			target = Bitmap.createBitmap(width, height + shadowSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(target);
			Paint paint = new Paint();
			Matrix matrix = new Matrix();
			// The shadow is 95% as wide and centered: with width 100 it shifts right by 2.5 px,
			// and it moves down by shadowSize.
			matrix.postScale(0.95f, 1.000000f);
			matrix.postTranslate((width - (width * 0.95f)) / 2.0f, shadowSize);
			// Multiplying and adding zero turns every pixel black, and alpha 0x33 makes the
			// silhouette faint; the icon itself is drawn on top at the origin afterwards.
			paint.setColorFilter(new LightingColorFilter(0, 0));
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			paint.setAlpha(0x33);
			canvas.drawBitmap(source, matrix, paint);
			canvas.drawBitmap(source, 0, 0, null);
		} catch (OutOfMemoryError error) {
			System.gc();
			target = null;
		} catch (Exception e) {
			Log.e(TAG, "createShadowIcon() Exception e=" + e);
		}
		return target;
	}

	/**
	 * Milliseconds, passed to Vibrator.vibrate by playLongHaptic.
	 */
	static final int DEFAULT_HAPTIC = 35;

	/**
	 * Read from the floating feature in init; loadIconForResolve only takes the themed path when
	 * it contains "theme".
	 */
	private String themeType;
	private Bitmap themeBackground = null;
	/**
	 * While true, loadIconForResolve uses the normal icon path regardless of themeType.
	 */
	private boolean mIsUseDefaultTheme = true;

	/**
	 * The view's background must be a RippleDrawable or the cast throws. For a round button with a
	 * 100x100 icon, the center is (50,50) and the radius is 37, giving hotspot bounds 13..87 on
	 * both axes.
	 */
	void setRippleButtonBackgroundColor(View v, boolean isRoundButton) {
		if (v != null) {
			Resources res = mContext.getResources();

			RippleDrawable d = (RippleDrawable) v.getBackground();
			if (d != null) {
				d.setColor(ColorStateList.valueOf(res.getColor(R.color.button_ripple_background)));
				if (isRoundButton) {
					int w = res.getDimensionPixelSize(R.dimen.button_icon_width);
					int h = res.getDimensionPixelSize(R.dimen.button_icon_height);
					int centerX = w / 2;
					int centerY = h / 2;
					int radius = (int) (h * 0.37);
					// Only the area of circle inscribed in button will be
					// marked as the hotspot area.
					d.setHotspotBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
				}
			}
		}
	}

	/**
	 * Tri-state cache: a non-empty CSC contact replacement package string sets 1, and an empty or
	 * missing one sets 0.
	 */
	private int isDocomoPhonebook = -1;

	public boolean isDocomoPhonebook() {

		if (isDocomoPhonebook == -1) {
			String cDir = CscFeature.getInstance().getString("CscFeature_Contact_ReplacePackageAs");
			if (TextUtils.isEmpty(cDir)) {
				isDocomoPhonebook = 0;
			} else {
				isDocomoPhonebook = 1;
			}
		}
		return (isDocomoPhonebook == 1);
	}

	/**
	 * Only screens whose smallest width is at least 600 dp step up one density bucket; phones get
	 * their own density back. Unlisted densities are scaled by 1.5 and rounded: 420 dpi becomes
	 * (int)(630 + 0.5) = 630.
	 */
	int getLauncherLargeIconDensity() {
		final Resources res = mContext.getResources();
		final int density = res.getDisplayMetrics().densityDpi;
		final int sw = res.getConfiguration().smallestScreenWidthDp;
		if (sw >= 600) {
			switch (density) {
			case DisplayMetrics.DENSITY_LOW: // 120
				return DisplayMetrics.DENSITY_MEDIUM;
			case DisplayMetrics.DENSITY_MEDIUM: // 160
				return DisplayMetrics.DENSITY_HIGH;
			case DisplayMetrics.DENSITY_HIGH: // 240
				return DisplayMetrics.DENSITY_XHIGH;
			case DisplayMetrics.DENSITY_XHIGH: // 320
				return DisplayMetrics.DENSITY_XXHIGH;
			case DisplayMetrics.DENSITY_TV: // 213
				return DisplayMetrics.DENSITY_XHIGH;
			case DisplayMetrics.DENSITY_XXHIGH: // 480
				return DisplayMetrics.DENSITY_XXXHIGH;
			case DisplayMetrics.DENSITY_XXXHIGH: // 640
			default:
				return (int) (density * 1.5f + 0.5f);
			}
		}

		// Fall back
		return density;
	}

	/**
	 * Returns null instead of throwing when the resource is absent at that density.
	 */
	Drawable getFullResIcon(Resources resources, int iconId, int iconDpi) {
		Drawable d = null;

		try {
			d = resources.getDrawableForDensity(iconId, iconDpi);
		} catch (Resources.NotFoundException e) {
		}

		return d;
	}

	/**
	 * Returns null unless both the activity's icon and themeBackground are available. Otherwise
	 * the icon is stretched to the background size and drawn at 75% scale around its center; on a
	 * 200x200 background, the icon covers 25..175 on both axes. The icon must be a BitmapDrawable.
	 */
	Drawable loadIconForResolveTheme(ResolveInfo resolveInfo) {
		final int iconDpi = getLauncherLargeIconDensity();
		ComponentInfo cinfo = (resolveInfo.activityInfo != null) ? resolveInfo.activityInfo : resolveInfo.serviceInfo;
		final PackageManager pm = mContext.getPackageManager();
		Resources resources = null;
		try {
			resources = pm.getResourcesForApplication(cinfo.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
		}

		Drawable icon = null;
		Drawable d = null;

		if (resolveInfo.activityInfo != null) {
			int iconId = resolveInfo.activityInfo.getIconResource();
			if (iconId != 0 && resources != null) {
				icon = getFullResIcon(resources, iconId, iconDpi);
			}
		}
		
		if (icon != null) {
			if (themeBackground == null || themeBackground.isRecycled()) {
				Drawable _bg = null;
				if (_bg != null) {
					try {
						this.themeBackground = ((BitmapDrawable) _bg).getBitmap();
					} catch (Resources.NotFoundException e) {
						Log.e(TAG, "3rd_party_icon_menu  failed! " + e);
					}
				}
				
			}
			if (themeBackground != null) {
				final int width = themeBackground.getWidth();
				final int height = themeBackground.getHeight();
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(false);
				Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Bitmap in_bit = ((BitmapDrawable) icon).getBitmap();

				Canvas canvas = new Canvas(bg);
				canvas.drawBitmap(themeBackground, 0.0F, 0.0F, paint);

				canvas.save();
				canvas.translate(width / 2f, height / 2f);
				canvas.scale(0.75f, 0.75f);
				canvas.drawBitmap(Bitmap.createScaledBitmap(in_bit, width, height, true), -width / 2f, -height / 2f, paint);
				canvas.restore();

				d = new BitmapDrawable(mContext.getResources(), bg);
			}
		} 
		Log.d(TAG, "loadIconForResolveTheme() themeBackground=" + themeBackground + ", d=" + d + ", icon=" + icon);
		return d;
	}

	/**
	 * Resolves an icon in fallback order: themed or standard activity icon, then the raw icon
	 * resource at the launcher's large density, and finally the system default app icon at that
	 * density. Service-only entries skip straight to the system default, and themeType must
	 * already be set by init.
	 */
	Drawable loadIconForResolve(ResolveInfo resolveInfo) {
		final int iconDpi = getLauncherLargeIconDensity();
		ComponentInfo cinfo = (resolveInfo.activityInfo != null) ? resolveInfo.activityInfo : resolveInfo.serviceInfo;
		final PackageManager pm = mContext.getPackageManager();
		Resources resources = null;
		try {
			resources = pm.getResourcesForApplication(cinfo.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
		}

		Drawable d = null;

		if (resources != null && resolveInfo.activityInfo != null) {
			if (themeType.length() > 0 && themeType.contains("theme") && !mIsUseDefaultTheme) {
				d = loadIconForResolveTheme(resolveInfo);
			} else {
				// The activity's own icon, or its app's when the activity declares none.
				d = resolveInfo.activityInfo.loadIcon(pm);
			}

			if (d == null) {
				int iconId = resolveInfo.activityInfo.getIconResource();
				if (iconId != 0) {
					d = getFullResIcon(resources, iconId, iconDpi);
				}
			}
		}

		if (d == null) {
			d = getFullResIcon(Resources.getSystem(), android.R.drawable.sym_def_app_icon, iconDpi);
		}

		return d;
	}

	/**
	 * Returns false when there is no vibrator or haptics are disabled. An unset haptic-feedback
	 * setting reads as 0 and counts as disabled. Power saving suppresses haptics only when both
	 * power-saving switches and the power-saving haptic option are all 1.
	 */
	public boolean performHapticFeedbackLw(int effectId) {
		if (!mVibrator.hasVibrator()) {
			return false;
		}
		if (DEBUG)
			Log.d(TAG, "performHapticFeedbackLw()");

		final boolean hapticsDisabled = Settings.System.getIntForUser(mContext.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 0, UserHandle.USER_CURRENT) == 0;
		final boolean PowerSavingModeEnabled = Settings.System.getIntForUser(mContext.getContentResolver(),
				"psm_switch", 0, UserHandle.USER_CURRENT) == 1
				&& Settings.System.getIntForUser(mContext.getContentResolver(), "powersaving_switch", 0,
						UserHandle.USER_CURRENT) == 1;
		final boolean TurnOffHapticFeedbackEnabled = Settings.System.getIntForUser(mContext.getContentResolver(),
				"psm_haptic_feedback", 0, UserHandle.USER_CURRENT) == 1;

		if ((PowerSavingModeEnabled && TurnOffHapticFeedbackEnabled) || hapticsDisabled) {
			if (DEBUG)
				Log.d(TAG, "haptic disabled by policy : hapticsDisabled = " + hapticsDisabled
						+ " PowerSavingModeEnabled = " + PowerSavingModeEnabled + " TurnOffHapticFeedbackEnabled = "
						+ TurnOffHapticFeedbackEnabled);
			return false;
		}

		// Vibrators with amplitude control get the click effect. Others get the 12 ms pulse.
		if (mVibrator.hasAmplitudeControl())
			mVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
		else {
			playShortHaptic();
		}

		return true;
	}
}
