/*
 * Builds and runs a side tray that sits beside the one-handed main window area and shows either a
 * grid of favourite contacts (side window type 1) or a grid of app shortcuts (type 2), only while
 * the screen is portrait. The constructor inflates the view into a title-less Dialog.
 * createWindowLayout computes the window's layout params from mWinInfo.mMainRect, and
 * setWindowRect applies them. showWindow fills the chosen grid once, lazily. Each list is read
 * from and written back to its own SharedPreferences file as a SIZE count plus index-keyed
 * strings, and both are saved again before finishWindow releases everything. One mIsEditMode flag
 * is shared by both trays.
 */
package com.sec.android.easyonehand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class EOHSideWindow {
    /**
     * True only on builds whose Build.TYPE is "eng"; it gates the verbose logging, including the
     * caller chains from Debug.getCallers.
     */
    static final boolean DEBUG = "eng".equals(Build.TYPE);

    private View mMainView;
    private Dialog mMainDialog;
    private Window mMainDialogWindow;
    private WindowManager.LayoutParams mMainDialogWindowAttr;

    private GridView mShortcutGridView;
    private GridView mContactGridView;
    private ShortcutAdapter mShortcutAdapter;
    private ContactAdpater mContactAdapter;

    /**
     * Lookup key of the contact tapped last. ContactAdpater.getView sets it before calling
     * closeQuickContact, and startQuickContact reads it about 50 ms later, so it must be assigned
     * first.
     */
    private String mContactLookup;

    private Context mContext;
    private EOHWindowController mWindowController;
    private EOHUtils mEOHUtils;
    private EOHWindowInfo mWinInfo;

    /**
     * Single edit flag shared by the contact and shortcut trays: setContactEditMode and
     * setShortcutEditMode both write it, which is why showWindow resets the other tray's mode
     * before showing one. Both adapters read it in getView to show or hide the minus badge and to
     * decide what a tap does.
     */
    private boolean mIsEditMode;
    /**
     * Fade-in created by changeViewLayoutAnimation; hideWindow and finishWindow cancel it if it is
     * still running.
     */
    private ValueAnimator changeViewAnimation;
    private boolean isAnimationRunning = false;

    /**
     * Created lazily by createShortcutAddWindow on the first shortcut edit tap; finishWindow
     * releases it and sets it back to null.
     */
    private EOHShortcutAddWindow mShortcutAddWindow;

    /**
     * Contacts and shortcuts use separate preference files, so each list keeps its own SIZE key
     * and its own "0", "1", ... index keys without clashing.
     */
    private SharedPreferences mContactMenuPrefs;
    private String mContactMenuPrefName = "EasyOneHandSideContactItem";

    private SharedPreferences mShortcutMenuPrefs;
    private String mShortcutMenuPrefsName = "EasyOneHandSideShortcutItem";


    /**
     * The bLeft flag picks the frame drawable and which of the two resize images is visible;
     * changeViewLayout later makes the same choice from mWinInfo.isLeftHandMode(), so the two
     * mappings must stay in step. No layout params are built here, so createWindowLayout has to
     * run before setWindowRect, addContactIcon or addShortcutIcon use mMainDialogWindowAttr.
     */
    public EOHSideWindow(Context context, EOHWindowController windowController, boolean bLeft) {
        mContext = context;
        mWindowController = windowController;
        mWinInfo = EOHWindowInfo.getInstance();

        mMainView = View.inflate(mContext, R.layout.side_window, null);
        int border = bLeft ? R.drawable.one_hand_frame_right_01 :
            R.drawable.one_hand_frame_left_01;

        mMainView.findViewById(R.id.side_window).setBackgroundResource(border);
        mMainView.findViewById(R.id.resize_image_right).setVisibility(bLeft ?
                ImageView.VISIBLE : ImageView.GONE);
        mMainView.findViewById(R.id.resize_image_left).setVisibility((!bLeft) ?
                ImageView.VISIBLE : ImageView.GONE);

        mMainDialog = new Dialog(mContext);
        mMainDialogWindow = mMainDialog.getWindow();
        // requestFeature must come before setContentView or the platform throws; the transparent
        // background and zero elevation leave only the inflated frame drawable visible.
        mMainDialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mMainDialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        mMainDialog.setContentView(mMainView);
        mMainDialogWindow.getDecorView().setElevation(0);

        // Runs after setContentView so that findViewById on mMainView finds the edit button and
        // the resize handle.
        setButtonEventHandler();

        mEOHUtils = EOHUtils.getInstance();

        // preferences holding the saved contact and shortcut lists
        mContactMenuPrefs = context.getSharedPreferences(mContactMenuPrefName,
                Context.MODE_PRIVATE);

        mShortcutMenuPrefs = context.getSharedPreferences(mShortcutMenuPrefsName,
                Context.MODE_PRIVATE);

        if (DEBUG) Log.d("EOHSideWindow", "EOHSideWindow() mMainDialog=" + mMainDialog
                + ", mMainView=" + mMainView + ", callers="
                + Debug.getCallers(10));
    }

    /**
     * Builds the params but does not apply them; setWindowRect applies them to the dialog window.
     * FLAG_NOT_FOCUSABLE keeps key focus and the soft keyboard with the windows underneath the
     * tray.
     */
    public void createWindowLayout() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                2250,           // window type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // init new window Rectangle position and size
        Rect outer = new Rect(mWinInfo.mMainRect);

        // The tray is as tall as the main rect and sits against it. In left-hand mode its left
        // edge is the main rect's right edge; otherwise its right edge is the main rect's left
        // edge. Example: main rect left 300, right 1080 and side width 200 in right-hand mode give
        // x = 100; in left-hand mode with right 780 they give x = 780.
        lp.width = mWinInfo.getSideWindowWidth();
        lp.height = outer.bottom - outer.top;
        lp.x = mWinInfo.isLeftHandMode() ? outer.right :
                    outer.left - lp.width;
        lp.y = outer.top;
        // TOP|LEFT gravity makes x and y absolute offsets from the screen's top-left corner.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        lp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION;
        lp.privateFlags |= WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS;
        lp.setTitle("EasyOneHand/Contact");
        if (DEBUG) Log.d("EOHSideWindow", "createEasyOneHandWindowLayoutParams lp=" + lp);

        mMainDialogWindowAttr = lp;
    }

    /**
     * Wires the edit/done button and the resize handle. Each tap on the edit button first reports
     * user activity and plays a short haptic, then toggles the current tray's edit mode.
     */
    private void setButtonEventHandler() {
        mMainView.findViewById(R.id.edit_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mEOHUtils.userActivity();
                mEOHUtils.playShortHaptic();
                // side window type 1 is the contact tray
                if(mWinInfo.getSideWindowType() == 1) {
                    // Contact tray: the first tap opens the Contacts add screen and switches to
                    // edit mode, which shows the done icon. The second tap leaves edit mode and
                    // injects BACK so that the Contacts screen opened by startContact closes.
                    if (!mIsEditMode) {
                        // edit mode
                        startContact();
                        setContactEditMode(true);
                    } else {
                        // done button
                        setContactEditMode(false);
                        // for close contact window
                        EOHUtils.injectKeyEvent(KeyEvent.KEYCODE_BACK);
                    }
                } else {
                    // Shortcut tray: the first tap creates the add window if needed, shows it and
                    // enters edit mode; the next tap leaves edit mode and hides it.
                    // createShortcutAddWindow runs before showWindow because the field starts out
                    // null.
                    if (!mIsEditMode) {
                        //edit mode
                        createShortcutAddWindow();
                        mShortcutAddWindow.showWindow();
                        setShortcutEditMode(true);
                    } else {
                        //hide
                        setShortcutEditMode(false);
                        mShortcutAddWindow.hideWindow();
                    }
                }
            }
        });


        mMainView.findViewById(R.id.resize_handle).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (DEBUG) Log.d("EOHSideWindow", "onTouch() event=" + event);
                // Only ACTION_DOWN is acted on: the controller takes over the resize gesture from
                // there. Returning false leaves the event unconsumed, so the view's own touch
                // handling still runs.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mWindowController.startResizeTouchIntercept();
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Keeps a single add window for the life of this tray. It receives this tray so that it can
     * call back into it.
     */
    private void createShortcutAddWindow() {
    	if (mShortcutAddWindow == null) {
    	    mShortcutAddWindow = new EOHShortcutAddWindow(this, mContext);
    	}
    }

    /**
     * Hides the status bar, launches the Contacts activity in its add-contact state as a new task,
     * then shows the drag help toast. A failed launch is only logged, and the toast still appears.
     */
    private void startContact() {
        mEOHUtils.hideStatusBar();

        // open Contacts in its one hand mode add-contact state
        final Intent intent = new Intent("com.sec.android.contacts.action.ONE_HAND_MODE_ADD_CONTACT");
        // The phonebook check in EOHUtils decides which of two packages hosts the same activity
        // class.
        if (mEOHUtils.isDocomoPhonebook()) {
            intent.setComponent(new ComponentName(
                    "com.samsung.contacts",
                    "com.android.contacts.activities.PeopleActivity"));
        } else {
            intent.setComponent(new ComponentName(
                    "com.android.contacts",
                    "com.android.contacts.activities.PeopleActivity"));
        }
        // NEW_TASK is required when an activity is started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.d("EOHSideWindow", "EOH Exception e=" + e);
        }

        if (DEBUG) Log.d("EOHSideWindow", "startContact() com.sec.android.contacts.action.ONE_HAND_MODE_ADD_CONTACT");

        mEOHUtils.showToast(R.string.contact_drag_help_message);
    }

    /**
     * Recomputes the same geometry as createWindowLayout from the current mWinInfo and pushes it
     * to the dialog window. It updates the params object that createWindowLayout created, so that
     * method must have run first.
     */
    public void setWindowRect() {
        // set window position and size as share mWinInfo
        Rect outer = new Rect(mWinInfo.mMainRect);

        mMainDialogWindowAttr.width = mWinInfo.getSideWindowWidth();
        mMainDialogWindowAttr.height = outer.bottom - outer.top;
        mMainDialogWindowAttr.x = mWinInfo.isLeftHandMode() ? outer.right :
                    outer.left - mMainDialogWindowAttr.width;
        mMainDialogWindowAttr.y = outer.top;

        mMainDialogWindow.setAttributes(mMainDialogWindowAttr);
    }

    public void showWindow() {
        if (DEBUG) Log.d("EOHSideWindow", "showWindow() callers=" + Debug.getCallers(5));
        // Nothing is shown in landscape, that is when width is not less than height;
        // setPortraitMode calls back here after rotation. Side window types other than 1 and 2
        // also show nothing.
        if(mWinInfo.getScreenWidth() < mWinInfo.getScreenHeight()) {
            // side window type 1: contacts
            if(mWinInfo.getSideWindowType() == 1) {
                // Switching to the contact tray first leaves shortcut edit mode and hides the add
                // window, because the edit flag is shared between the trays.
                setShortcutEditMode(false);
                if(mShortcutAddWindow != null) {
                    mShortcutAddWindow.hideWindow();
                }

                mMainView.findViewById(R.id.contact_window).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.shortcut_window).setVisibility(View.INVISIBLE);
                // The dialog is shown before the grid is filled, so a fill failure, which is only
                // logged, still leaves the tray on screen, empty.
                mMainDialog.show();
                try {
                    fillContactGridView();
                } catch (Exception e) {
                    Log.d("EOHSideWindow", "Failed to fill Contact Grid");
                }
            }

            // side window type 2: shortcuts
            if(mWinInfo.getSideWindowType() == 2) {
                // Resets the shared edit flag, along with the contact adapter and the edit icon,
                // before the shortcut tray appears.
                setContactEditMode(false);
                mMainView.findViewById(R.id.contact_window).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.shortcut_window).setVisibility(View.VISIBLE);

                mMainDialog.show();

                try {
                    fillShortcutGridView();
                } catch (Exception e) {
                    Log.d("EOHSideWindow", "Failed to fill Shortcut Grid");
                }
            }
        }
    }

    /**
     * Hides without destroying anything: the dialog, adapters and lists stay in place for the next
     * showWindow. The two edit-mode calls set the same flag to false, and each one also refreshes
     * its own adapter and the edit icon.
     */
    public void hideWindow() {
        if (DEBUG) Log.d("EOHSideWindow", "hideWindow() callers=" + Debug.getCallers(5));

        if (changeViewAnimation != null && changeViewAnimation.isRunning()) {
            changeViewAnimation.cancel();
        }

    	if (mShortcutAddWindow != null) {
    	    mShortcutAddWindow.hideWindow();
    	}

        setContactEditMode(false);
        setShortcutEditMode(false);
        mMainDialog.hide();
    }

    /**
     * Both lists are saved before the cleanup calls, because those calls null the adapters and the
     * write methods do nothing once their adapter is null. Afterwards the object cannot be reused,
     * since most methods dereference the fields cleared here.
     */
    public void finishWindow() {
        if (DEBUG) Log.d("EOHSideWindow", "finishWindow() callers=" + Debug.getCallers(5));

        if (changeViewAnimation != null && changeViewAnimation.isRunning()) {
            changeViewAnimation.cancel();
        }
        if (mShortcutAddWindow != null) {
            mShortcutAddWindow.finishWindow();
            mShortcutAddWindow = null;
        }

        writeContactMenu();
        writeShortcutMenu();
        // clean up memory
        cleanUpContactMemory();
        cleanUpShortcutMemory();

        mMainDialog.hide();
        mMainDialog.dismiss();
        mMainDialog = null;
        mMainDialogWindow = null;
        // Unbinds the view tree before the last reference to it is dropped.
        EOHViewUnbindHelper.unbindReferences(mMainView);
        mMainView = null;
        mEOHUtils = null;
        mWinInfo = null;
        mMainDialogWindowAttr = null;
        mContext = null;
    }

    /**
     * Runs only if the contact grid was ever filled. N is the adapter's item count, but getChildAt
     * returns only attached child views, so indexes past the visible children give null and are
     * skipped. Each child loses its click listener and its images before the adapter recycles the
     * item bitmaps.
     */
    private void cleanUpContactMemory() {
        if (mContactGridView != null && mContactAdapter != null) {
            // clean up all icon images
            int N = mContactGridView.getCount();
            for (int i = 0; i < N; i++) {
                View convertView = mContactGridView.getChildAt(i);
                if(convertView != null) {
                    ImageButton iconImage = (ImageButton) convertView.findViewById(R.id.contacts_icon);
                    if(iconImage != null) {
                        iconImage.setOnClickListener(null);
                    }
                    ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_image_view);
                    if (iconView != null) {
                        iconView.setImageDrawable(null);
                        iconView.setImageBitmap(null);
                        if(iconView.getBackground() != null) {
                            iconView.setBackground(null);
                        }
                        if(iconView.getDrawable() != null) {
                            iconView.getDrawable().setCallback(null);
                        }
                    }
                }
            }

            mContactGridView.destroyDrawingCache();
            mContactGridView = null;

            mContactAdapter.cleanUpMemory();
            mContactAdapter = null;
        }
    }

    /**
     * Re-applies the frame and resize-image choice from the current hand mode. It uses the same
     * mapping as the constructor: left-hand mode gives the right frame and shows the right resize
     * image.
     */
    public void changeViewLayout() {
        int border = mWinInfo.isLeftHandMode() ? R.drawable.one_hand_frame_right_01 :
                R.drawable.one_hand_frame_left_01;
        mMainView.findViewById(R.id.side_window).setBackgroundResource(border);

        mMainView.findViewById(R.id.resize_image_right).setVisibility(mWinInfo.isLeftHandMode() ?
                ImageView.VISIBLE : ImageView.GONE);
        mMainView.findViewById(R.id.resize_image_left).setVisibility(!(mWinInfo.isLeftHandMode()) ?
                ImageView.VISIBLE : ImageView.GONE);
    }

    /**
     * Fades the whole tray from transparent to opaque over 300 ms. onAnimationEnd also fires after
     * a cancel, so isAnimationRunning drops back to false when hideWindow or finishWindow stops
     * the fade.
     */
    public void changeViewLayoutAnimation() {
        changeViewAnimation = ObjectAnimator.ofFloat(mMainView, "alpha", 0.f, 1.f);
        changeViewAnimation.setDuration(300);
        changeViewAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        isAnimationRunning = true;
        changeViewAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimationRunning = false;
            }
        });
        changeViewAnimation.start();
    }

    public void setLandscapeMode() {
        hideWindow();
    }

    /**
     * Re-shows the tray only if mWinInfo still records it as showing; showWindow then applies its
     * own portrait check.
     */
    public void setPortraitMode() {
        if(mWinInfo.isSideWindowShowing()) {
            showWindow();
        }
    }

    /**
     * notifyDataSetChanged makes the grid call getView again, so each item's minus badge follows
     * the new flag. The view update is skipped once mMainView has been cleared.
     */
    public void setContactEditMode(boolean active) {
        if (DEBUG) Log.d("EOHSideWindow", "setContactEditMode isEditMode=" + active + ", mIsEditMode=" + mIsEditMode);
        mIsEditMode = active;
        if (mContactAdapter != null)mContactAdapter.notifyDataSetChanged();

        if (mMainView != null) {
            int resId = active ? R.drawable.one_hand_tray_icon_done :
                    R.drawable.one_hand_tray_icon_edit;
            mMainView.findViewById(R.id.edit_item_image).setBackgroundResource(resId);
            mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.edit_item), true);
        }
    }

    /**
     * Builds the contact adapter only once; later calls keep the existing list. The adapter is
     * assigned to mContactAdapter before readContactMenu and the default fillers run, because
     * ContactAdpater.addContactItem inserts into mContactAdapter.mItems and writeContactMenu reads
     * it.
     */
    void fillContactGridView() {
        if (DEBUG) Log.d("EOHSideWindow", "fillContactGridView()");

        if (mContactAdapter == null) {
            mContactAdapter = new ContactAdpater(mContext, R.layout.contacts_item);
            mContactGridView = (GridView) mMainView.findViewById(R.id.list_contacts_grid);

            // readContactMenu returns -1 only when no SIZE key was ever written. A saved empty
            // list, or a lookup query that finds nothing, returns 0 and leaves the tray empty
            // instead of adding defaults.
            int itemSize = readContactMenu();
            if (itemSize == -1) { // no saved list yet
                // add default contacts: starred first, frequent otherwise
                if (!addDefaultStarredContact()) {
                    addDefaultFrequentContact();
                }
            }

            mContactGridView.setAdapter(mContactAdapter);
        }
    }

    /**
     * Adds up to four starred contacts that have a phone entry, in the provider's order. The phone
     * table can return one row per number, so addedLookup keeps one item per lookup key. Example:
     * rows A, A, B with successful adds give A at 0 and B at 1. The result is true whenever the
     * cursor has a row, even if nothing was added; a null or empty cursor returns false and
     * triggers the frequent-contact fallback.
     */
    boolean addDefaultStarredContact() {
        boolean result = false;
        int idx = 0;

        final List<String> addedLookup = new ArrayList<String>();
		final String[] fields = {
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
		};

		final String selection = ContactsContract.CommonDataKinds.Phone.STARRED + "=1";
		Cursor cursor = mContext.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						fields, selection, null, null);
        if (cursor == null) {
            return result;
        }

        if (cursor.moveToFirst()) {
            try {
                if (DEBUG) Log.d("EOHSideWindow", "addDefaultStarredContact() Starred count =" + cursor.getCount());

                do {
                    final String id = cursor.getString(0);
                    final String number = cursor.getString(1);
                    final String name = cursor.getString(2);
                    final String lookup = cursor.getString(3);
                    if (!addedLookup.contains(lookup)) {
                        final boolean success = mContactAdapter.addContactItem(id, lookup,
                                name, number, idx);
                        if (success) {
                            idx ++;
                            addedLookup.add(lookup);
                        }
                        // The limit check sits inside the not-yet-added branch, so duplicate rows
                        // never end the loop early; it stops at four items or at the last row.
                        if (idx >= 4) {
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            } finally {
                result = true;
            }
            cursor.close();
            addedLookup.clear();
            //update contact list preferences
            writeContactMenu();
        } else {
            // closing cursor as cursor is empty
            cursor.close();
        }
        return result;
    }

    /**
     * Adds up to four frequently contacted entries by lookup key only. The lookup-based
     * addContactItem re-queries the phone table, so a contact with no phone row returns false, i
     * does not advance, and the next row is tried. Nothing is saved here; the list is written on
     * the next add, remove or finishWindow.
     */
    void addDefaultFrequentContact() {
        final Uri uri = Contacts.CONTENT_FREQUENT_URI;
        final String[] data =  new String[] {Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME };

        final Cursor cursor = mContext.getContentResolver().query(uri, data, null, null, null);
        if (cursor == null) {
            return;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        try {
            int i = 0;
            do {
                final String lookup = cursor.getString(0);
                if (mContactAdapter.addContactItem(lookup, i)) {
                    i ++;
                }
                if (DEBUG) Log.d("EOHSideWindow", "addDefaultContact() lookup=" + lookup);
            } while (i < 4 && cursor.moveToNext());
        } finally {
            cursor.close();
        }
    }

    /**
     * Handles a contact dropped at screen point x,y. A point outside the tray's current window
     * rectangle is ignored. Otherwise the drop's y is turned into an insert index against the
     * grid's bounds, the eight-item limit is checked, and the add result is turned into a toast.
     */
    void addContactIcon(String data, int x, int y) {

        if(data == null) {
            return;
        }

        final Rect sideRect = new Rect(mMainDialogWindowAttr.x,
                mMainDialogWindowAttr.y, mMainDialogWindowAttr.x+mMainDialogWindowAttr.width,
                mMainDialogWindowAttr.y+mMainDialogWindowAttr.height);
        if (DEBUG) Log.d("EOHSideWindow", "addContactIcon() ("  + x + "," + y
                + ") sideRect=" + sideRect);
        if(!(sideRect.contains(x,y))) {
            return;
        }

        final int BASE = mWinInfo.mMagnifyRect.top;
        final int TOP = mContactGridView.getTop();
        final int BOTTOM = mContactGridView.getBottom();

        final int count = mContactAdapter.getCount();
        int ITEM_HEIGHT = 0;
        if (count > 0) {
            ITEM_HEIGHT = (BOTTOM-TOP)/count;
        }

        // posY is the drop's y measured from mWinInfo.mMagnifyRect.top, and it is compared with
        // the grid's own top and bottom.
        final int posY = y - BASE;

        if (DEBUG) Log.d("EOHSideWindow",
                "addContactIcon count=" + count + "x=" + x + ", y=" + y + ", BASE=" + BASE
                + ", posY=" + posY + ", TOP=" + TOP + ", BOTTOM=" + BOTTOM
                + ", ITEM_HEIGHT=" + ITEM_HEIGHT
                + ", data=" + data);

        // Example: TOP 40, BOTTOM 440 and four items give ITEM_HEIGHT 100. posY 190 gives
        // (190-40)/100+1 = 2, so the new item goes after the first two. posY 500 appends at 4, and
        // posY 30, or an empty list, inserts at 0.
        int addPosition = 0;
        if(count != 0 && posY >= TOP) {
            if(posY > BOTTOM) {
                addPosition = mContactAdapter.getCount();
            } else {
                addPosition = (posY-TOP)/ITEM_HEIGHT + 1;
            }
        }

        int ret = 0;

        // The tray holds at most eight contacts; at eight, a drop only shows the limit toast.
        if(mContactAdapter.getCount() >= 8) {
            mEOHUtils.showToast(R.string.contact_item_max_reached);
        } else {
            ret = addContactListItem(data, addPosition);
            // 1 means added and shows no toast. -1 is a lookup already in the tray, -2 a lookup
            // that could not be read from the phone table or inserted, and -4 the profile entry.
            switch (ret) {
                case -1:
                    mEOHUtils.showToast(R.string.item_duplicated);
                    break;

                case -2:
                    mEOHUtils.showToast(R.string.could_not_add_no_name_number);
                    break;

                case -4:
                    mEOHUtils.showToast(R.string.could_not_add_my_profile);
                    break;
            }
        }
    }

    /**
     * Rewrites the whole file from the adapter: it clears the file, then writes SIZE and one
     * lookup key per index. Three items give SIZE=3 and keys "0", "1", "2". commit writes
     * synchronously. Nothing happens while the adapter is null.
     */
    public void writeContactMenu() {
        if(mContactAdapter != null) {
            final Editor ed = mContactMenuPrefs.edit();
            ed.clear();
            ed.putInt("SIZE", mContactAdapter.getCount());
            for (int i = 0; i < mContactAdapter.getCount(); i++) {
                ed.putString("" + i, mContactAdapter.getItem(i).getContactLookup());
            }
            ed.commit();
        }
    }

    /**
     * Rebuilds the saved contacts. It returns the stored SIZE, or -1 if none was stored, or 0 when
     * the query finds nothing. Keys that no longer exist in the provider are skipped, and the
     * writeContactMenu call at the end drops them from the file.
     */
    public int readContactMenu() {
        final String selection;
        final String[] selectionArgs;

        int idx = 0;
        int SIZE = mContactMenuPrefs.getInt("SIZE", -1);
        final List<String> addedLookup = new ArrayList<String>();
        final String[] fields = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
        };

        if (SIZE > 0) {
            selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?";
            selectionArgs = new String[SIZE];

            // With SIZE 3 the selection becomes the LOOKUP_KEY test three times joined by OR, with
            // the three saved keys as arguments, so one query returns every phone row for all of
            // them.
            String query = "";
            for (int i =0; i<SIZE; i++)	{
                query = query + selection;
                if (i < SIZE-1) {
                    query = query + " OR ";
                }
                selectionArgs[i] = mContactMenuPrefs.getString("" + i, "");
            }

            Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                fields, query, selectionArgs, null);

            if (cursor == null) {
                return 0;
            }

            if (!cursor.moveToFirst()) {
                cursor.close();
                return 0;
            }

            String prefs;

            // add items in the saved order
            for (int i =0; i<SIZE; i++)	{
                prefs = mContactMenuPrefs.getString("" + i, "");
                if (prefs != null) {
                    // Each saved key rescans the cursor from the first row, so the items follow
                    // the saved order rather than the query order.
                    cursor.moveToFirst();
                    do {
                        String id = cursor.getString(0);
                        String number = cursor.getString(1);
                        String name = cursor.getString(2);
                        String lookup = cursor.getString(3);

                        // addedLookup stops a contact with several numbers from being added once
                        // per number; only its first matching row is used.
                        if (prefs.equals(lookup) && !addedLookup.contains(lookup)) {
                            final boolean success = mContactAdapter.addContactItem(id, lookup,
                                    name, number, idx);
                            if (success) {
                                idx++;
                                addedLookup.add(lookup);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            addedLookup.clear();
            //update contact list preferences
            writeContactMenu();
        }
        return SIZE;
    }

    /**
     * Returns -4 for the literal "profile" and -1 when the lookup is already in the tray. It
     * returns -2 when the lookup-based insert fails (no phone row, a null cursor, or an
     * exception), and 1 after inserting, refreshing the grid and saving.
     */
    public int addContactListItem(String item, int position) {
        int rval = 0;

        if("profile".equals(item)) {
            // could not add my profile
            return -4;
        }

        //Check if already exist
        if (mContactAdapter.isItemExist(item)) {
            return -1;
        } else {
            boolean success = mContactAdapter.addContactItem(item, position);
            if (success) {
                mContactAdapter.notifyDataSetChanged();
                writeContactMenu();
                rval = 1;
            } else {
                rval = -2;
            }
        }

        return rval;
    }

    /**
     * Removes the item at idx and saves. Removing one key is followed by writeContactMenu, which
     * clears and rewrites every key, so later items move down: removing index 1 of A, B, C saves
     * SIZE=2 with "0"=A and "1"=C. An index out of range throws inside the try and is only logged.
     */
    public void removeContactMenu(final int idx) {
        if (DEBUG) Log.d("EOHSideWindow", "removeContactMenu() position = " + idx);
        try {
            final Editor ed = mContactMenuPrefs.edit();
            mContactAdapter.removeItem(idx);
            mContactAdapter.notifyDataSetChanged();
            ed.remove("" + idx);
            ed.commit();
            writeContactMenu();
        } catch (Exception e) {
            Log.e("EOHSideWindow", "Exception e=" + e);
        }
    }

    // for contact item adapter
    static class ContatsItem {
        /**
         * Numeric contact id, used for the photo URI and to choose the default avatar colour.
         */
        private long contactId;
        private String name;
        private String lookup;
        private String num;
        /**
         * Holds either a rounded photo or, once getView has run, a shared default avatar;
         * cleanUpMemory recycles it.
         */
        private Bitmap bitmap;

        /**
         * Long.parseLong throws on a null or non-numeric id. Both addContactItem overloads build
         * items inside a try, so such a row makes the add return false.
         */
        public ContatsItem(String id, String lookup, String name, String num,
                Bitmap bitmap) {
            this.contactId = Long.parseLong(id);
            this.lookup = lookup;
            this.num = num;
            this.name = name;
            this.bitmap = bitmap;
        }

        public String getContactLookup() {
            return lookup;
        }
    }

    /**
     * Holds the ordered contact items shown in the grid, builds their rounded photos or default
     * avatars, and launches Quick Contact when an item is tapped outside edit mode.
     */
    class ContactAdpater extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<ContatsItem> mItems;
        private int mLayout;
        /**
         * Cache of rounded default avatars keyed 0, 1 or 2 by getDefaultAvatar. Every contact that
         * maps to the same key shares one bitmap.
         */
        HashMap<Long,Bitmap> mAvartarMap = new HashMap<Long,Bitmap>();
        /**
         * Carries the delayed message 1001 that opens Quick Contact. It is bound to the Looper of
         * the thread that builds the adapter.
         */
        private Handler mHandler;

        public ContactAdpater(Context context, int layout) {
            mContext = context;
            mLayout = layout;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<ContatsItem>();
            mHandler = new Handler(new WindowHideHandler());
        }

        /**
         * Opens the contact's photo stream by numeric id and crops it to a circle. It returns null
         * when id is null or the contact has no photo. A stream that fails to decode gives a null
         * bitmap, which getRoundedBitmap dereferences; both callers run this inside their try.
         */
        public Bitmap getPhoto(String id) {
            Bitmap bitmap = null;
            if(id != null) {
                final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(id));
                final InputStream data = ContactsContract.Contacts.
                        openContactPhotoInputStream(mContext.getContentResolver(), uri);
                if(data != null) {
                    // -1: no background fill
                    bitmap = getRoundedBitmap(BitmapFactory.decodeStream(data), -1);
                }
            }
            return bitmap;
        }

        /**
         * Inserts a row already read from a cursor at position, without a new query. It adds to
         * the outer mContactAdapter.mItems, which fillContactGridView has pointed at this adapter
         * before any caller gets here. An out-of-range position throws in add and is caught, so
         * the method returns false.
         */
        public boolean addContactItem(String id, String lookup, String name, String number, int position) {
            if (DEBUG) Log.d("EOHSideWindow", "addContactItem() id=" + id + ", lookup=" + lookup
                    + ", name=" + name + ", number=" + number + ", position=" + position);

           boolean retValue = false;

            try {
                Bitmap bitmap = getPhoto(id);
                mContactAdapter.mItems.add(position,
                        new ContatsItem(id, lookup, name, number, bitmap));
                retValue = true;
            } catch (Exception e) {
                Log.d("EOHSideWindow", "Error while add contact item. position="
                        + position + ", lookup=" + lookup);
            }

            return retValue;
        }

        /**
         * Queries the phone table by lookup key and inserts the first row returned, so a contact
         * with several numbers shows whichever number the provider returns first. It returns false
         * on a null cursor, on zero rows, or on any exception from the photo, the id parse or the
         * insert.
         */
        public boolean addContactItem(String item, int position) {
            if (DEBUG) Log.d("EOHSideWindow", "addContactItem() lookup=" + item
                    + ", position=" + position);

            boolean retValue = false;

            final String[] fields = {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };
            final String query = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?";

            final Cursor cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    fields, query, new String[] {item}, null);
            if (cursor == null) {
                return retValue;
            }

            try {
                int cursorCount = cursor.getCount();
                if (DEBUG) Log.d("EOHSideWindow", "addContactItem() cursorCount=" + cursorCount);

                if(cursorCount >= 1) {
                    cursor.moveToFirst();
                    String id = cursor.getString(0);
                    String number = cursor.getString(1);
                    String name = cursor.getString(2);

                    Bitmap bitmap = getPhoto(id);
                    mContactAdapter.mItems.add(position,
                            new ContatsItem(id, item, name, number, bitmap));

                    if (DEBUG) Log.d("EOHSideWindow",
                            "addContactItem() id=" + id
                            + ", name=" + name
                            + ", number=" + number
                            + ", lookup=" + item);
                    retValue = true;
                }
            } catch(Exception e) {
                Log.d("EOHSideWindow", "Error while add contact item. position="
                    + position + ", lookup=" + item);
            }

            cursor.close();
            return retValue;
        }

        /**
         * Has no bounds check, so a bad idx throws into removeContactMenu's catch.
         */
        public void removeItem(int idx) {
            mItems.remove(idx);
        }

        /**
         * Compares lookup keys by equals on item, so item must be non-null; addContactIcon returns
         * early on null data.
         */
        public boolean isItemExist(String item) {
           boolean result = false;

           int N = mItems.size();
           for (int i =0; i<N; i++) {
               if (item.equals(mItems.get(i).lookup)) {
                   result = true;
                   break;
               }
           }

           return result;
        }

        /**
         * Recycles each item's bitmap (a photo or a cached default avatar), then clears the list
         * and the cache. It also removes any pending 1001 message, so a delayed Quick Contact
         * launch cannot fire after cleanup.
         */
        public void cleanUpMemory() {
            // clear all contacts item
            int N = mItems.size();
            for (int i = 0; i < N; i++) {
                if (mItems.get(i).bitmap != null) {
                    mItems.get(i).bitmap.recycle();
                    mItems.get(i).bitmap = null;
                }
            }

            mItems.clear();

            mInflater = null;
            mAvartarMap.clear();
            mAvartarMap = null;
            if(mHandler != null) {
                mHandler.removeMessages(1001);
                mHandler = null;
            }
        }
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ContatsItem getItem(int idx) {
            return mItems.get(idx);
        }

        /**
         * Ids are positions, so they change whenever items are inserted or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Broadcasts to the current user a request to close any open Quick Contact, flagged with
         * is_oneHand_mode, then posts message 1001 after 50 ms; WindowHideHandler then calls
         * startQuickContact. Each tap within the delay posts its own message, but the first one
         * handled removes the rest, so only one launch follows and it uses the latest
         * mContactLookup.
         */
        void closeQuickContact() {
            Intent intentQuick = new Intent();
            intentQuick.setAction("com.android.contacts.action.QUICK_CONTACT_DESTROY");
            if (mEOHUtils.isDocomoPhonebook()) {
                intentQuick.setPackage("com.samsung.contacts");
            }
            intentQuick.putExtra("is_oneHand_mode", true);

            try {
                mContext.sendBroadcastAsUser(intentQuick, UserHandle.CURRENT);
            } catch (Exception e) {
                Log.d("EOHSideWindow", "EOH Exception e=" + e);
            }
            // open the new quick contact once the old one has closed
            mHandler.sendEmptyMessageDelayed(1001, 50);
        }

        /**
         * Opens Quick Contact for mContactLookup through a contacts/lookup content URI with
         * skip_display_name_lookup=true. NEW_TASK is needed from a non-Activity context, and
         * CLEAR_TOP finishes activities above an existing instance in its task. Launch failures
         * are only logged.
         */
        void startQuickContact() {
            mEOHUtils.hideStatusBar();

            final String lookup = EOHSideWindow.this.mContactLookup;
            final Uri uri = Uri.parse("content://com.android.contacts/contacts/lookup/"+lookup+"?skip_display_name_lookup=true");
            final Intent intentQuick = new Intent("com.android.contacts.action.QUICK_CONTACT");

            if (mEOHUtils.isDocomoPhonebook()) {
                intentQuick.setPackage("com.samsung.contacts");
            }

            intentQuick.setData(uri);
            intentQuick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentQuick.putExtra("mode", 3);
            intentQuick.putExtra("exclude_mimes", (String[] ) null);

            try {
                mContext.startActivity(intentQuick);
            } catch (Exception e) {
                Log.d("EOHSideWindow", "EOH Exception e=" + e);
            }

            if (DEBUG) Log.d("EOHSideWindow", "startQuickContact() lookup=" + lookup
                            + ", uri=" + uri
                            + ", intent=" + intentQuick);
        }

        /**
         * Maps contactId % 4 onto three colours: remainders 0 and 3 give colour 1, 1 gives colour
         * 2, and 2 gives colour 3. Ids below 1 also get colour 1. Example: id 6 gives remainder 2
         * and colour 3, and id 7 gives remainder 3 and colour 1.
         */
        private int getDefaultPhotoBackgroundColor(long contactId) {
            int id = R.color.default_caller_id_bg_color_1;

            if(contactId < 1) { // unknown
                return id;
            }

            final int value = (int)(contactId % 4);

            switch (value) {
                case 0:
                    id = R.color.default_caller_id_bg_color_1;
                    break;

                case 1:
                    id = R.color.default_caller_id_bg_color_2;
                    break;

                case 2:
                    id = R.color.default_caller_id_bg_color_3;
                    break;

                case 3:
                    id = R.color.default_caller_id_bg_color_1;
                    break;
            }

            return id;
        }

        /**
         * Draws an oval filling the bitmap's bounds, then draws the source with SRC_ATOP, which
         * keeps source pixels only where the oval was drawn. The corners stay transparent, so a
         * square input comes out as a circle. With bgColor -1 the oval uses the Paint's default
         * colour; any other value fills the oval, which then shows through transparent parts of
         * the source. Returns a new ARGB_8888 bitmap of the same size.
         */
        private Bitmap getRoundedBitmap(Bitmap bitmap, int bgColor) {
            final Bitmap output = Bitmap.createBitmap(
                    bitmap.getWidth(),bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);

            if(bgColor != -1) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(bgColor);
            }
            canvas.drawOval(rectF, paint);

            Paint paint2 = new Paint();
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(bitmap, null, rect, paint2);

            return output;
        }

        /**
         * Turns the colour rule into a cache key: contactId % 4 with 3 folded to 0, and ids below
         * 1 mapped to 0, so keys 0, 1 and 2 line up with colours 1, 2 and 3. Example: ids 4 and 7
         * both get key 0 and the same cached bitmap. Only the first request per key decodes and
         * rounds the default image.
         */
        private Bitmap getDefaultAvatar(long contactId) {
            Bitmap round = null;
            final int colorId = getDefaultPhotoBackgroundColor(contactId);
            final Resources res = mContext.getResources();
            final int color = res.getColor(colorId);

            long avatarIndex = contactId < 1 ? 0 : contactId % 4;
            if(avatarIndex == 3) { avatarIndex = 0; }

            round = mAvartarMap.get(avatarIndex);

            if(round == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(
                                    mContext.getResources(), R.drawable.contacts_default_caller_id_list);
                round = getRoundedBitmap(bitmap, color);

                mAvartarMap.put(avatarIndex, round);
            }
            return round;
        }

        /**
         * Recycled rows are reused, so every view in the row is set again here. A missing photo is
         * replaced by the shared default avatar and stored back on the item, so later calls skip
         * the cache lookup. The click handler reads mIsEditMode at tap time: in edit mode it
         * removes this position; otherwise it records the lookup and starts the close-then-open
         * Quick Contact sequence.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
            }

            ImageButton iconImage = (ImageButton) convertView.findViewById(R.id.contacts_icon);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_image_view);
            ImageView minusImage = (ImageView) convertView.findViewById(R.id.icon_minus);
            TextView text = (TextView) convertView.findViewById(R.id.contacts_item_name);

            mEOHUtils.setRippleButtonBackgroundColor(iconImage, false);

            minusImage.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);

            text.setText(mItems.get(position).name);
            if(mItems.get(position).bitmap == null) {
                final Bitmap bmp = getDefaultAvatar(mItems.get(position).contactId);
                mItems.get(position).bitmap = bmp;
                iconView.setImageBitmap(bmp);
            } else {
                iconView.setImageBitmap(mItems.get(position).bitmap);
            }
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mEOHUtils.playShortHaptic();
                    if (mIsEditMode) {
                        removeContactMenu(position);
                    } else {
                        mContactLookup = mItems.get(position).lookup;
                        closeQuickContact();
                    }
                }
            });

            return convertView;
        }

        /**
         * The null check covers a message that arrives after cleanUpMemory cleared mHandler, and
         * removeMessages drops the extra 1001 messages posted by rapid taps. Returning true marks
         * the message handled.
         */
        private class WindowHideHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        if (mHandler != null) {
                            mHandler.removeMessages(1001);
                            startQuickContact();
                        }
                        break;
                }
                return true;
            }
        }
    }

    /**
     * Works like setContactEditMode but refreshes the shortcut adapter; both methods write the
     * shared mIsEditMode.
     */
    public void setShortcutEditMode(boolean active) {
        if (DEBUG) Log.d("EOHSideWindow", "setShortcutEditMode isEditMode=" + active + ", mIsEditMode=" + mIsEditMode);
        mIsEditMode = active;
        if (mShortcutAdapter != null) mShortcutAdapter.notifyDataSetChanged();

        if (mMainView != null) {
            int resId = active ? R.drawable.one_hand_tray_icon_done :
                    R.drawable.one_hand_tray_icon_edit;
            mMainView.findViewById(R.id.edit_item_image).setBackgroundResource(resId);
            mEOHUtils.setRippleButtonBackgroundColor(mMainView.findViewById(R.id.edit_item), true);
        }
    }

    /**
     * Hides the add window, if one was ever created, without changing the edit flag.
     */
    public void hideShortcutAddWindow() {
        if (mShortcutAddWindow != null) {
            mShortcutAddWindow.hideWindow();
        }
    }

    /**
     * Builds the shortcut adapter once from every activity that answers MAIN with the LAUNCHER
     * category. The same list is later used to check saved entries, drops and icons, so an app
     * installed after this point fails addShortcutListItem's installed check. Defaults are added
     * only when readShortcutMenu finds no saved SIZE.
     */
    void fillShortcutGridView() {
        if (DEBUG) Log.d("EOHSideWindow", "fillShortcutGridView()");

        if (mShortcutAdapter == null) {
            final PackageManager pm = mContext.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> packages = pm.queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_META_DATA);

            mShortcutAdapter = new ShortcutAdapter(mContext, R.layout.apps_item, packages);
            mShortcutGridView = (GridView) mMainView.findViewById(R.id.list_shortcuts_grid);

            if (!readShortcutMenu(packages)) {
                addDefaultShorcuts(packages);
            }

            mShortcutGridView.setAdapter(mShortcutAdapter);
        }
    }

    /**
     * Mirrors cleanUpContactMemory for the shortcut grid. Only attached children are visited; each
     * loses its click listener, its background callback and its images, and then the adapter drops
     * its lists.
     */
    private void cleanUpShortcutMemory() {
        if (mShortcutGridView != null && mShortcutAdapter != null) {
            if (DEBUG) Log.d("EOHSideWindow", "cleanUpShortcutMemory()");

            // clean up all icon images
            final int N = mShortcutGridView.getCount();
            for (int i = 0; i < N; i++) {
                final View convertView = mShortcutGridView.getChildAt(i);
                if (convertView != null) {
                    final ImageButton iconImage = (ImageButton) convertView.findViewById(R.id.shortcut_icon);
                    if (iconImage != null) {
                        iconImage.setOnClickListener(null);
                    }
                    final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_image);
                    if (iconView != null) {
                        try {
                            ((BitmapDrawable) iconView.getBackground()).getBitmap();
                        } catch (Exception e) {
                            Log.e("EOHSideWindow", "cleanUpShortcutMemory() Exception e=" + e);
                        }
                        if (iconView.getBackground() != null) {
                            iconView.getBackground().setCallback(null);
                        }
                        iconView.setBackground(null);
                        iconView.setImageDrawable(null);
                        iconView.setImageBitmap(null);
                    }
                }
            }

            mShortcutGridView.destroyDrawingCache();
            mShortcutGridView = null;

            mShortcutAdapter.cleanUpMemory();
            mShortcutAdapter = null;
        }
    }

    /**
     * Offers four fixed launcher components, in the listed order. Each is added only if an
     * activity with the same flattened package/class name is among the launcher activities passed
     * in, so the tray may start with fewer than four. Nothing is saved here.
     */
    void addDefaultShorcuts(List<ResolveInfo> list) {
        final List<ComponentName> DefaultComponentName = new ArrayList<ComponentName>();
        final ComponentName componentName1 = new ComponentName(
                "com.android.contacts", "com.android.dialer.DialtactsActivity");
        DefaultComponentName.add(componentName1);
        final ComponentName componentName2 = new ComponentName(
                "com.android.mms", "com.android.mms.ui.ConversationComposer");
        DefaultComponentName.add(componentName2);
        final ComponentName componentName3 = new ComponentName(
                "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
        DefaultComponentName.add(componentName3);
        final ComponentName componentName4 = new ComponentName(
                "com.android.settings", "com.android.settings.GridSettings");
        DefaultComponentName.add(componentName4);

        final int N = DefaultComponentName.size();
        for (int i = 0; i < N; i++) {
            String className = DefaultComponentName.get(i).flattenToString();

            final int pkgCnt = list.size();
            for (int j = 0; j < pkgCnt; j++) {
                final ComponentName cn = new ComponentName(list.get(j).activityInfo.packageName,
                                            list.get(j).activityInfo.name);

                if (className.equals(cn.flattenToString())) {
                    mShortcutAdapter.mComponentName.add(DefaultComponentName.get(i));
                    if (DEBUG) Log.d("EOHSideWindow", "addDefaultShorcuts className=" + className);
                }
            }
        }
    }

    /**
     * Handles a shortcut dropped at screen point x,y, with the same rectangle test, insert-index
     * rule and eight-item limit as addContactIcon. data must be "package/class" and is split at
     * the first '/': "a.b/a.b.Main" gives package "a.b" and class "a.b.Main". A string without '/'
     * makes substring throw.
     */
    void addShortcutIcon(String data, int x, int y) {

        if(data == null) {
            return;
        }

        final Rect sideRect = new Rect(mMainDialogWindowAttr.x, mMainDialogWindowAttr.y,
                  mMainDialogWindowAttr.x + mMainDialogWindowAttr.width,
                  mMainDialogWindowAttr.y + mMainDialogWindowAttr.height);
        if (DEBUG) Log.d("EOHSideWindow", "addShortcutIcon() ("  + x + "," + y
                + ") sideRect=" + sideRect);
        if(!(sideRect.contains(x, y))) {
            return;
        }

        final int BASE = mWinInfo.mMagnifyRect.top;
        final int TOP = mShortcutGridView.getTop();
        final int BOTTOM = mShortcutGridView.getBottom();

        final int count = mShortcutAdapter.getCount();
        int ITEM_HEIGHT = 0;
        if (count > 0) {
            ITEM_HEIGHT = (BOTTOM-TOP)/count;
        }

        final int posY = y - BASE;

        if (DEBUG) Log.d("EOHSideWindow",
                "addShortcutIcon count=" + count + "x=" + x + ", y=" + y + ", BASE=" + BASE
                + ", posY=" + posY + ", TOP=" + TOP + ", BOTTOM=" + BOTTOM
                + ", ITEM_HEIGHT=" + ITEM_HEIGHT
                + ", data=" + data);

        int addPosition = 0;
        if(count != 0 && posY >= TOP) {
            if(posY > BOTTOM) {
                addPosition = mShortcutAdapter.getCount();
            } else {
                addPosition = (posY-TOP)/ITEM_HEIGHT + 1;
            }
        }

        String pkg = data.substring(0, data.indexOf("/"));
        String cls = data.substring(data.indexOf("/")+1);


        final ComponentName componentName = new ComponentName(pkg, cls);

        if(mShortcutAdapter.getCount() >= 8) {
            mEOHUtils.showToast(R.string.shortcut_item_max_reached);
        } else {
            int ret = addShortcutListItem(componentName, addPosition);
            // Only a duplicate gets a toast; -3, a component that is not an installed launcher
            // activity, is just logged.
            if (ret != 1) Log.d("EOHSideWindow", "addShortcutIcon() failed. ret=" + ret );
            if (ret == -1) {
                mEOHUtils.showToast(R.string.item_duplicated);
            }
        }
    }

    /**
     * Saves the shortcuts as flattenToString values of the form package/class under keys "0" to
     * "SIZE-1", after clearing the file; readShortcutMenu compares against the same form.
     */
    public void writeShortcutMenu() {
        if(mShortcutAdapter != null) {
            final Editor ed = mShortcutMenuPrefs.edit();

            ed.clear();
            ed.putInt("SIZE", mShortcutAdapter.getCount());
            for (int i = 0; i < mShortcutAdapter.getCount(); i++) {
                ed.putString("" + i, mShortcutAdapter.getItem(i).flattenToString());
            }
            ed.commit();
        }
    }

    /**
     * Returns false only when no SIZE was ever saved, which makes fillShortcutGridView add
     * defaults. A saved SIZE of 0, or entries that no longer match any launcher activity, still
     * return true and leave the tray empty. Each saved name is compared with every launcher
     * activity, so the matches keep the saved order.
     */
    public boolean readShortcutMenu(List<ResolveInfo> packages) {
        boolean result = false;
        final int SIZE = mShortcutMenuPrefs.getInt("SIZE", -1);

        if (SIZE < 0) {
            return result;
        }

        for (int i =0; i<SIZE; i++) {
            String className = mShortcutMenuPrefs.getString("" + i, "");

            final int pkgCnt = packages.size();
            for (int j = 0; j < pkgCnt; j++) {
                final ComponentName cn = new ComponentName(packages.get(j).activityInfo.packageName,
                                            packages.get(j).activityInfo.name);

                if (className.equals(cn.flattenToString())) {
                    mShortcutAdapter.mComponentName.add(cn);
                    if (DEBUG) Log.d("EOHSideWindow",
                            "readShortcutMenu className=" + className
                            + ", componentName=" + cn);
                }
            }
        }

        //remove invalid shortcut
        writeShortcutMenu();
        result = true;

        return result;
    }


    /**
     * Returns -3 for null or for a component not in the launcher list built by
     * fillShortcutGridView, and -1 for one already in the tray. It returns 1 after inserting at
     * position, refreshing the grid and saving. The installed check comes first, so a component
     * that is both uninstalled and a duplicate reports -3.
     */
    public int addShortcutListItem(ComponentName item, int position) {
        int rval = -3;

        if(item == null) return rval;

        //check if exist
        if (!mShortcutAdapter.isExistPackage(item)) {
            Log.d("EOHSideWindow", "addShortcutListItem() not exist package. item=" + item);
            rval = -3;
        } else if (mShortcutAdapter.isItemExist(item)) {  //check if already exist
            rval = -1;
        } else {
            mShortcutAdapter.mComponentName.add(position, item);
            mShortcutAdapter.notifyDataSetChanged();
            writeShortcutMenu();
            rval = 1;
        }

        return rval;
    }

    /**
     * As with contacts, writeShortcutMenu then rewrites every key, so later entries move down one
     * index. removeItem ignores out-of-range indexes, so a bad idx just saves the unchanged list
     * again.
     */
    public void removeShortcutMenu(final int idx) {
        if (DEBUG) Log.d("EOHSideWindow", "removeShortcutMenu() idx = " + idx);
        try {
            final Editor ed = mShortcutMenuPrefs.edit();
            mShortcutAdapter.removeItem(idx);
            mShortcutAdapter.notifyDataSetChanged();
            ed.remove("" + idx);
            ed.commit();
            writeShortcutMenu();
        } catch (Exception e) {
            Log.e("EOHSideWindow", "Exception e=" + e);
        }
    }

    /**
     * Handles package broadcasts. The package name is the scheme-specific part of the data URI, so
     * "package:com.example.app" gives "com.example.app". Nothing happens before the shortcut grid
     * is built. Only the first shortcut from that package is removed per call.
     */
    void updatePackageList(Intent data) {
        if (DEBUG) Log.d("EOHSideWindow", "updatePackageList() intent=" + data);

        if (data == null || data.getData() == null || mShortcutAdapter == null) return;

        boolean bRemovePackage = false;
        String pkgName = data.getData().getSchemeSpecificPart();
        if (pkgName == null) return;

        if (Intent.ACTION_PACKAGE_REMOVED.equals(data.getAction())) {
            bRemovePackage = true;
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(data.getAction())) {
            PackageManager manager = mContext.getPackageManager();
            int setting = manager.getApplicationEnabledSetting(pkgName);
            // The disabled, disabled-by-user and disabled-until-used states all compare at or
            // above COMPONENT_ENABLED_STATE_DISABLED, while default and enabled are below it.
            // Actions other than removed or changed leave bRemovePackage false.
            if (setting >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                bRemovePackage = true;
            } else {
                bRemovePackage = false;
            }
        }
        Log.d("EOHSideWindow", "pkgName=" + pkgName + ", bRemovePackage=" + bRemovePackage);
        if (!bRemovePackage) return;

        final int N = mShortcutAdapter.getCount();
        for (int i= 0; i < N; i++) {
            final ComponentName cn = mShortcutAdapter.getItem(i);
            String name = cn.getPackageName();
            if (pkgName.equals(name)) {
                Log.d("EOHSideWindow", "package removed. idx=" + i + ", name=" + pkgName);
                removeShortcutMenu(i);
                break;
            }
        }
    }

    /**
     * Keeps the components shown in the tray, in order, in mComponentName. mResolveInfo is the
     * launcher activity list used for checks and icons, and mIconInfo holds one lazily built
     * shadow icon per entry of mResolveInfo.
     */
    class ShortcutAdapter extends BaseAdapter {
        private Context mContext;
        private PackageManager mPackageManger;
        private LayoutInflater mInflater;
        private List<ComponentName> mComponentName;
        /**
         * Same length and order as mResolveInfo; entry i stays null until getView first builds the
         * icon for activity i.
         */
        private List<BitmapDrawable> mIconInfo;
        private List<ResolveInfo> mResolveInfo;
        private int mLayout;

        ShortcutAdapter(Context context, int layout, List<ResolveInfo> list) {
            mContext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPackageManger = context.getPackageManager();
            mLayout = layout;
            mComponentName = new ArrayList<ComponentName>();
            mIconInfo = new ArrayList<BitmapDrawable>();
            mResolveInfo = list;

            // icons are created lazily in getView()
            final int N = mResolveInfo.size();
            for (int i =0; i < N; i++) {
                mIconInfo.add(null);
            }
        }

        /**
         * Empties and drops all lists, including mResolveInfo, the list handed in by
         * fillShortcutGridView. The adapter cannot be used afterwards.
         */
        public void cleanUpMemory() {
            // clear all shortcut item
            final int N = mIconInfo.size();
            for (int i = 0; i < N; i++) {
                if (mIconInfo.get(i) != null) {
                    mIconInfo.get(i).getBitmap();
                }
            }

            mIconInfo.clear();
            mIconInfo = null;

            mComponentName.clear();
            mComponentName = null;
            mResolveInfo.clear();
            mResolveInfo = null;

            mPackageManger = null;
            mInflater = null;
            mContext = null;
        }

        public void removeItem(int idx) {
            if(idx >= 0 && idx < mComponentName.size()) {
                mComponentName.remove(idx);
            }
        }

        @Override
        public int getCount() {
            return mComponentName.size();
        }

        @Override
        public ComponentName getItem(int idx) {
            return mComponentName.get(idx);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Linear search of the launcher list by flattened package/class name.
         */
        public boolean isExistPackage(ComponentName item) {
            final int N = mResolveInfo.size();
            for (int i =0; i < N; i++) {
                final ComponentName cn = new ComponentName(mResolveInfo.get(i).activityInfo.packageName,
                        mResolveInfo.get(i).activityInfo.name);

                if (item.flattenToString().equals(cn.flattenToString())) {
                    return true;
                }
            }

            return false;
        }

        public boolean isItemExist(ComponentName item) {
            final int N = mComponentName.size();
            for (int i =0; i < N; i++) {
                if (item.flattenToString().equals(mComponentName.get(i).flattenToString())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Refreshes the grid, then launches the shortcut at position. The item is removed only
         * when startShorcutActivity throws, and the removal is not written to preferences here.
         */
        public void runListViewItem(int position) {
            final ComponentName item = getItem(position);
            notifyDataSetChanged();
            try {
                startShorcutActivity(item);
            } catch(Exception e) {
                Log.e("EOHSideWindow", "Failed to startActivity position=" + position
                        + ", item=" + item);
                removeItem(position);
            }
        }

        /**
         * Starts the component with MAIN/LAUNCHER and an explicit component. NEW_TASK allows a
         * start from a non-Activity context, and RESET_TASK_IF_NEEDED applies the task reset rules
         * when an existing task is brought forward. Launch failures are only logged.
         */
        public void startShorcutActivity(ComponentName item) {
            mEOHUtils.hideStatusBar();

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(item.getPackageName(),
                    item.getClassName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.d("EOHSideWindow", "Exception e=" + e);
            }
        }

        /**
         * Searches the launcher list for this position's component and stops at the first match.
         * Its shadow icon is built once: a LayerDrawable is reduced to its first layer, passed to
         * createShadowIcon at its intrinsic size, and cached at the same index in mIconInfo. If
         * building throws, null is cached, the view gets no background, and the next getView tries
         * again.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
            }

            final ImageButton iconImage = (ImageButton) convertView.findViewById(R.id.shortcut_icon);
            final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_image);

            mEOHUtils.setRippleButtonBackgroundColor(iconImage, false);

            // check load icons
            final int N = mResolveInfo.size();
            for (int i =0; i < N; i++) {
                if (mComponentName.get(position).getPackageName().equals(
                         mResolveInfo.get(i).activityInfo.packageName) &&
                        mComponentName.get(position).getClassName().equals(
                        mResolveInfo.get(i).activityInfo.name)) {
                    BitmapDrawable shadow = mIconInfo.get(i);
                    if (shadow == null) {

                        if (DEBUG) Log.d("EOHSideWindow", "shadow = null. create shadow. i=" + i
                                + ", component=" + mComponentName.get(position));

                        try {
                            Drawable orig = mEOHUtils.loadIconForResolve(mResolveInfo.get(i));
                            if (orig instanceof LayerDrawable) {
                                LayerDrawable l = (LayerDrawable) orig;
                                orig = l.getDrawable(0);
                            }

                            shadow = new BitmapDrawable(mContext.getResources(),
                                mEOHUtils.createShadowIcon(orig,
                                        orig.getIntrinsicWidth(), orig.getIntrinsicHeight()));
                        } catch (Exception e){
                            Log.d("EOHSideWindow", "Error to get icon image e=" + e);
                        }

                        mIconInfo.set(i, shadow);
                    }


                    iconView.setBackground(shadow);

                    final ImageView minusImage = (ImageView) convertView.findViewById(R.id.icon_minus);

                        minusImage.setVisibility(mIsEditMode ? ImageView.VISIBLE : ImageView.GONE);

                        // The listener reads mIsEditMode at tap time: it removes the item in edit
                        // mode and launches it otherwise.
                        iconImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                mEOHUtils.playShortHaptic();

                                if (mIsEditMode) {
                                    removeShortcutMenu(position);
                                } else {
                                    runListViewItem(position);
                                }
                            }
                        });
                        break;
                }
            }

            return convertView;
        }
    }
}
