/*
 * Shows a full-screen dialog with a grid of every launchable app, so the user can long-press one
 * and drag it out as a shortcut. The constructor inflates the layout, sets up the dialog window,
 * shows it, then starts a background task that queries and sorts launcher activities and builds a
 * ShortcutAdapter. When the task completes, it attaches that adapter to the grid on the UI thread.
 * A long press starts a drag whose clip data carries the item's flattened component name.
 * hideWindow only hides the dialog, while finishWindow cancels loading, releases grid and adapter
 * state and nulls the fields, so methods reading those fields cannot run after it.
 */
package com.sec.android.easyonehand;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class EOHShortcutAddWindow {

	/**
	 * True only when Build.TYPE is "eng"; it gates logging and nothing else.
	 */
	static final boolean DEBUG = "eng".equals(Build.TYPE);
	
	private Dialog mMainDialog;
	private View mMainView;
	private GridView mGridView;
	private ShortcutAdapter mGridAdapter;
	private Window mMainDialogWindow;
	private WindowManager.LayoutParams mMainDialogWindowAttr;
	private EOHSideWindow mSideWindow;
	private EOHUtils mEOHUtils;
	private EOHWindowInfo mWinInfo;
	private ProgressBar mProgressCircle;
	private ProgressTask mProgressTask;
	private Context mContext;
	// The app list's load may still run when finishWindow clears mContext, so it keeps its own.
	private final Context mLoadContext;

	public EOHShortcutAddWindow(EOHSideWindow sideWindow, Context context) {
		mContext = context;
		mLoadContext = context;
		mSideWindow = sideWindow;
		mWinInfo = EOHWindowInfo.getInstance();
		mMainView = View.inflate(mContext, R.layout.shortcut_add_window, null);
		mMainDialog = new Dialog(mContext);
		mMainDialogWindow = mMainDialog.getWindow();
		// requestFeature has to run before setContentView on the next lines, because a window
		// feature cannot be requested once content has been added.
		mMainDialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mMainDialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		mMainDialog.setContentView(mMainView);		
		// The window attributes are applied here, before showWindow, so the dialog first appears
		// already full screen.
		createWindowLayout();
		
		mEOHUtils = EOHUtils.getInstance();
		mMainDialog.setOnKeyListener(mAppListEditKeyListener);
		// The loading task below starts whether or not showWindow actually displayed the dialog.
		showWindow();
		
		// The progress bar is looked up before execute because onPreExecute runs at once on this
		// thread and makes it visible.
		mProgressCircle = (ProgressBar) mMainView.findViewById(R.id.progressBar);
		mProgressTask = new ProgressTask();
		mProgressTask.execute();
		if(DEBUG) Log.d("EOHShortcutAddWindow", "EOHShortcutAddWindow() mMainDialog="+mMainDialog+", mMainView="+mMainView);
	}
	
	/**
	 * Builds full-screen layout params sized from EOHWindowInfo's screen dimensions and anchored
	 * at the top-left origin. The keyboard is kept hidden, the move animation is suppressed and
	 * the window is shown for all users. The params are stored in mMainDialogWindowAttr and
	 * applied to the dialog's window.
	 */
	public void createWindowLayout() {
		int nWindowType;
		// Platform-specific window type
		nWindowType = 2252;
		final int flags =	WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				nWindowType,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED|flags,
				PixelFormat.TRANSLUCENT);

		lp.x = 0;
		lp.y = 0;
		lp.width = mWinInfo.getScreenWidth();
		lp.height = mWinInfo.getScreenHeight();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		lp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION;
		lp.privateFlags |= WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS;
		lp.setTitle("EasyOneHand/ShortCutEdit");
		if (DEBUG) Log.d("EOHShortcutAddWindow", "createEasyOneHandWindowLayoutParams lp="+lp);
		mMainDialogWindowAttr = lp;
		mMainDialogWindow.setAttributes(mMainDialogWindowAttr);
	}
	
	public void showWindow() {
		if(DEBUG) Log.d("EOHShortcutAddWindow", "showWindow() callers="+Debug.getCallers(5));
		// The dialog is shown only in portrait. For example, 1080x1920 shows it with the drag help
		// toast, while 1920x1080 does nothing.
		if( mWinInfo.getScreenWidth() < mWinInfo.getScreenHeight() ) {
			mMainDialog.show();
			mEOHUtils.showToast(R.string.shortcut_drag_help);
		}
	}
	
	public void hideWindow() {
		if(DEBUG) Log.d("EOHShortcutAddWindow", "hideWindow() callers="+Debug.getCallers(5));
		// Hiding keeps the dialog and the loaded grid alive; only the side window leaves shortcut
		// edit mode.
		mMainDialog.hide();
		mSideWindow.setShortcutEditMode(false);
	}
	
	public void finishWindow() {
		if(DEBUG) Log.d("EOHShortcutAddWindow", "finishWindow() callers="+Debug.getCallers(5));
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the grid is not
		// bound to views that are about to be released.
		mProgressTask.cancel(true);
		
		// Runs while the dialog still holds the grid, so its child views can still be reached.
		cleanUpMemory();
		
		mMainDialog.setOnKeyListener(null);
		mMainDialog.hide();
		mMainDialog.dismiss();
		mMainDialog = null;
		mMainDialogWindow = null;
		
		// Runs before mMainView is nulled, since it needs the view tree to walk.
		EOHViewUnbindHelper.unbindReferences(mMainView);
		
		mMainView = null;
		mSideWindow = null;
		mEOHUtils = null;
		mWinInfo = null;
		mMainDialogWindow = null;
		mMainDialogWindowAttr = null;
		mContext = null;
		mProgressTask = null;
		System.gc();
	}
	
	/**
	 * Does work only once loading has finished and onPostExecute has attached the adapter, so that
	 * both the grid and the adapter are set.
	 */
	private void cleanUpMemory() {
		if((mGridView != null) && (mGridAdapter != null)) {
			// getCount is the adapter's item count, but getChildAt returns only visible children.
			// Indexes beyond them yield null and are skipped by the check below.
			int count = mGridView.getCount();
			for(int i=0; i<count; i++) {
				View convertView = mGridView.getChildAt(i);
		        if( convertView == null ) continue;
				ImageButton iconImage = (ImageButton) convertView.findViewById(R.id.app_icon);
				TextView iconLabel = (TextView) convertView.findViewById(R.id.app_label);
				
				if( iconImage != null ) {
					// Any exception from the cast or the read is only logged, so the cleanup steps
					// after it still run for this child.
					try{
					    BitmapDrawable btmpDrawable = (BitmapDrawable)iconImage.getBackground();
					    btmpDrawable.getBitmap();
					}catch(Exception e) {
						Log.e("EOHShortcutAddWindow", "Exception e="+e);
					}
					
					// Clearing the callback stops the shared icon drawable from keeping a
					// reference to this button.
					if (iconImage.getBackground() != null) {
						iconImage.getBackground().setCallback(null);
					}
			        iconImage.setBackground(null);
			        iconImage.setImageDrawable(null);
			        iconImage.setImageBitmap(null);
			        iconImage.setOnLongClickListener(null);
				}
				if( iconLabel != null ) {
					iconLabel.setOnLongClickListener(null);
				}
			}
			mGridView.destroyDrawingCache();
			mGridView = null;
			mGridAdapter.cleanUpMemory();
			mGridAdapter = null;
		}
	}
	
	/**
	 * Both the down and up events of BACK are consumed, so the dialog's default back handling
	 * never dismisses it. Only the up event hides the window, so one press hides it once. Other
	 * keys return false and keep their default handling.
	 */
	DialogInterface.OnKeyListener mAppListEditKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean bReturnValue = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					hideWindow();
				}
				bReturnValue = true;
			}
			return bReturnValue;
		}
	};
	
	/**
	 * Orders apps by display label with a Collator for the default locale. Labels are reloaded
	 * through the package manager on every comparison, and appending "" turns the CharSequence
	 * into a String.
	 */
	private final Comparator<ResolveInfo> alphabeticCompare = new Comparator<ResolveInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ResolveInfo object1, ResolveInfo object2) {
            String label1 = object1.loadLabel(mLoadContext.getPackageManager()) + "";
            String label2 = object2.loadLabel(mLoadContext.getPackageManager()) + "";
            return collator.compare(label1, label2);
        }
    };
	
	/**
	 * Runs on the background thread of ProgressTask, which is why it uses mLoadContext and never
	 * touches the grid view. It collects all MAIN/LAUNCHER activities, sorts them by label and
	 * builds the adapter with every icon and label loaded up front. The grid is attached later in
	 * onPostExecute.
	 */
	void fillGridView() {
		if(DEBUG) Log.d("EOHShortcutAddWindow", "fillGridView() start");
		PackageManager pm = mLoadContext.getPackageManager();
		List<ResolveInfo> orderedItemList = new ArrayList<ResolveInfo>();
		
		// Launch Activity List
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);		
		List<ResolveInfo> launcherlist = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA | 
																		  PackageManager.GET_RESOLVED_FILTER);
		int N = launcherlist.size();
		for(int j=0; j<N; j++) {
			orderedItemList.add(launcherlist.get(j));
		}
		Collections.sort(orderedItemList, alphabeticCompare);
		
		mGridAdapter = new ShortcutAdapter(mLoadContext, R.layout.shortcut_add_grid, orderedItemList);
		mGridAdapter.addAllItem();
		if(DEBUG) Log.d("EOHShortcutAddWindow", "fillGridView() end");
	}
	
	/**
	 * Keeps parallel lists indexed by adapter position: component names, icons and labels are
	 * filled in the same order as the sorted resolve list. The item count comes from the component
	 * name list.
	 */
	class ShortcutAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<ComponentName> mComponentName;
		private List<Drawable> mIconInfo;
		private List<String> mIconLabelInfo;
		private List<ResolveInfo> mResolveInfo;
		private LayoutInflater mInflater;
		private PackageManager mPackageManger;
		private int mLayout;
		
		ShortcutAdapter(Context context, int layout, List<ResolveInfo> resolveInfo) {
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPackageManger = context.getPackageManager();
			mLayout = layout;
			mComponentName = new ArrayList<ComponentName>();
			mIconInfo = new ArrayList<Drawable>();
			mIconLabelInfo = new ArrayList<String>();
			mResolveInfo = resolveInfo;
		}
		
		public void cleanUpMemory(){
			int N = mIconInfo.size();
			for(int i=0; i<N; i++) {
				Drawable drawable = mIconInfo.get(i);
				String s = mIconLabelInfo.get(i);
			}
			mIconInfo.clear();
			mIconInfo = null;
			mIconLabelInfo.clear();
			mIconLabelInfo = null;
			mComponentName.clear();
			mComponentName = null;
			mResolveInfo.clear();
			mResolveInfo = null;
			mInflater = null;
			mContext = null;
			mPackageManger = null;
			mProgressCircle = null;
		}
		
		/**
		 * Each resolve entry adds one component name and then exactly one icon and one label. A
		 * LayerDrawable icon is reduced to its first layer.
		 */
		public void addAllItem() {
			int N = mResolveInfo.size();
			for( int i=0; i<N; i++ ) {
				mComponentName.add(new ComponentName(
						mResolveInfo.get(i).activityInfo.packageName,
						mResolveInfo.get(i).activityInfo.name));
				if(DEBUG) Log.d("EOHShortcutAddWindow", "addAllItem i=" + i
																				+ ", name=" +  
																				mResolveInfo.get(i).activityInfo.name
																				+ ", dispName="
																				+ mResolveInfo.get(i).loadLabel(mContext.getPackageManager()));
				try{
					Drawable orig = mEOHUtils.loadIconForResolve(mResolveInfo.get(i));
					if(orig instanceof LayerDrawable) {
						LayerDrawable l = (LayerDrawable )orig;
						orig = l.getDrawable(0);
					}
					mIconInfo.add(orig);
					String label = mResolveInfo.get(i).loadLabel(mPackageManger).toString();
					mIconLabelInfo.add(label);
				}catch(Exception e) {
					// Null placeholders keep the icon and label lists the same length as the
					// component names, so positions stay aligned. getView then shows a null
					// background and text for that item.
					mIconInfo.add(null);
					mIconLabelInfo.add(null);
					Log.d("EOHShortcutAddWindow", "Exception while add icon. e="+e);
				}
			}			
		}
		
		@Override
		public int getCount() {
			return mComponentName.size();
		}

		@Override
		public ComponentName getItem(int position) {
			return mComponentName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
				
		/**
		 * Returns the index among the grid's currently visible children, not the adapter position.
		 * It matches by identity against each child's icon or label view and returns -1 when none
		 * match.
		 */
		public int getItemIndex(View view) {
			int cnt = mGridView.getCount();
			LinearLayout tmpView;
			
			for(int i=0; i<cnt; i++) {
				tmpView = (LinearLayout)mGridView.getChildAt(i);
				if(tmpView != null) {					
					if (view == tmpView.findViewById(R.id.app_icon)) {
						if(DEBUG) Log.d("EOHShortcutAddWindow", "i=" + i + ", count=" + cnt + ", view=" + view);
						return i;
					}
					
					if (view == tmpView.findViewById(R.id.app_label)) {
						return i;
					}
				}
			}
			return -1;
		}
		
		/**
		 * index is a visible-child index, and the result is null when no child exists at that
		 * index.
		 */
		public ImageView getImageViewByIndex(int index){
			LinearLayout tmpView =(LinearLayout)mGridView.getChildAt(index);
			if(tmpView != null) {					
				return (ImageView)tmpView.findViewById(R.id.app_icon);
			}
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			if( convertView == null ) {
				convertView = mInflater.inflate(mLayout, parent, false);
			}
			if(DEBUG) Log.d("EOHShortcutAddWindow", "getView() position=" + position + ", name=" + mComponentName.get(position));
			ImageButton iconImage = (ImageButton) convertView.findViewById(R.id.app_icon);
			// A recycled view that already shows this position's drawable, compared by identity,
			// is left as it is. Otherwise its label, background and long-click listeners are
			// rebound.
			if( iconImage.getBackground() != mIconInfo.get(position) ) {
				TextView iconLabel = (TextView) convertView.findViewById(R.id.app_label);
				
				iconLabel.setText(mIconLabelInfo.get(position));
				iconImage.setBackground(mIconInfo.get(position));
				iconImage.setOnLongClickListener(mLongClickListener);
				iconLabel.setOnLongClickListener(mLongClickListener);
			}
			return convertView;
		}
		
		View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				mEOHUtils.playLongHaptic();
				mEOHUtils.playSimpleKeyTone();

				// Touched item index among visible children; add first visible position for the adapter position
				int index = getItemIndex(view);
				// Example: if the first visible position is 12 and the long-pressed icon is the
				// third visible child (index 2), the adapter position is 14.
				int position = mGridView.getFirstVisiblePosition() + index;
				final ImageView dragView =getImageViewByIndex(index);
				ClipData dragData = ClipData.newPlainText("componentName", mComponentName.get(position).flattenToString());	
				if (DEBUG) Log.i("EOHShortcutAddWindow", "onLongClick drag position=" + position + ", Index=" + index
																			+ " componentName=" + mComponentName.get(position).flattenToString());

				 // Drawing the drag shadow with DragShadowBuilder class.
				if (dragData != null) {
					View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(view) {
						@Override
						public void onProvideShadowMetrics(Point size, Point touch) {
							int ShadowWidth = dragView.getWidth();
							int ShadowHeight = dragView.getHeight();
							size.set(ShadowWidth, ShadowHeight);
							// The touch point is the shadow's centre, pushed down by the drag view
							// offset. For example, a 100x120 icon with an offset of 30 gives a
							// touch point of (50, 90).
							touch.set(ShadowWidth / 2, (ShadowHeight / 2) + mWinInfo.getDragViewOffset());
						}

						@Override
						public void onDrawShadow(Canvas canvas) {
							dragView.draw(canvas);
						}
					};

					// Starting the drag with DragData and DragShadowBuilder.
					view.startDrag(dragData, dragShadow, null, 0);
				}
				// Returning false reports the long click as not consumed, even after the drag has
				// started.
				return false;
			}
		};		
	}
	
	/**
	 * Shows the spinner on the UI thread, loads and sorts the app list in the background, then
	 * binds the grid and hides the spinner back on the UI thread.
	 */
	private class ProgressTask extends AsyncTask <Void, Void, Void> {
		@Override
		protected void onPreExecute() {		
			mProgressCircle.setVisibility(View.VISIBLE);
		}
			
		@Override
		protected Void doInBackground(Void... params) {
			fillGridView();
			return null;
		}
			
		@Override		
		protected void onPostExecute(final Void unused) {
			// The grid is looked up only here, so mGridView stays null until loading completes,
			// and cleanUpMemory skips its work before then.
			mGridView = (GridView) mMainView.findViewById(R.id.shortcut_apps_grid);
			mGridView.setAdapter(mGridAdapter);
			mProgressCircle.setVisibility(View.GONE);
		}
	}
}
