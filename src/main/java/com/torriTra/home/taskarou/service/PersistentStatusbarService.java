/*
 * Keeps a status bar reachable over full-screen apps on devices below API 19 by managing two
 * overlay views through the window manager. A zero-width, full-height probe view is checked on
 * each global layout; when its height equals the display height, the second view becomes a touch
 * strip along the top edge, otherwise it collapses to zero size. A downward swipe on the strip
 * applies params with FLAG_FORCE_NOT_FULLSCREEN, and a timer or an outside touch puts the
 * zero-size params back. A plain tap collapses the strip, replays the tap through a root shell
 * when one runs, and restores the strip after a delay.
 */
package com.torriTra.home.taskarou.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.RootContext;

/**
 * Expose the status bar.
 */
public class PersistentStatusbarService extends Service {

	private WindowManager mWM;
	private WindowManager.LayoutParams mHideLP;
	private WindowManager.LayoutParams mShowLP;
	private WindowManager.LayoutParams mTouchLP;

	private View mView;
	private View mInput;

	/**
	 * Y of the last ACTION_DOWN within the strip; -1 means no press is tracked, so an ACTION_UP
	 * without a matching down is ignored.
	 */
	private int mDownY = -1;
	/**
	 * True while the forced-status-bar params are applied; it stops the layout listener from
	 * collapsing mView and lets an outside touch hide early.
	 */
	private boolean mPost = false;

	/**
	 * Shared by every timer here; each post is preceded by removeCallbacks, so at most one copy of
	 * each runnable is queued.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Raw screen coordinates of the last press, kept so a tap can be replayed at the same spot
	 * once the strip is out of the way.
	 */
	private Float topRawX;
	private Float topRawY;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// not used from KitKat on
		if (Build.VERSION.SDK_INT >= 19) {
			// On API 19 and later no windows are created, which is why onDestroy checks both views
			// for null.
			stopSelf();
		} else {

			mWM = (WindowManager) getSystemService(WINDOW_SERVICE);

			initLP();
			initView();
		}
	}

	@Override
	public void onDestroy() {
		if (mView != null) {
			mWM.removeView(mView);
			mView = null;
		}

		if (mInput != null) {
			mWM.removeView(mInput);
			mInput = null;
		}

		super.onDestroy();
	}

	private void initLP() {
		// used while the status bar is shown
		mShowLP = new WindowManager.LayoutParams();
		// FLAG_WATCH_OUTSIDE_TOUCH sends ACTION_OUTSIDE to the touch listener, which hides early;
		// FLAG_FORCE_NOT_FULLSCREEN forces the status bar while this zero-size window is attached.
		mShowLP.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		mShowLP.gravity = Gravity.TOP;
		mShowLP.format = PixelFormat.TRANSLUCENT;
		mShowLP.height = 0;
		mShowLP.width = 0;
		mShowLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		// used while the touch area is hidden
		mHideLP = new WindowManager.LayoutParams();
		mHideLP.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		mHideLP.gravity = Gravity.TOP;
		mHideLP.format = PixelFormat.TRANSLUCENT;
		mHideLP.height = 0;
		mHideLP.width = 0;
		mHideLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		// touch area at the top edge
		mTouchLP = new WindowManager.LayoutParams();
		mTouchLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mTouchLP.gravity = Gravity.TOP;
		mTouchLP.format = PixelFormat.TRANSLUCENT;
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		int myThickness = myPref.getInt("myThickness",
				ConstantValues.DEFAULT_EDGES_THICKNESS);
		// Clamps the saved thickness to 10..90 pixels: 5 becomes 10, 120 becomes 90, 40 stays 40.
		if (myThickness < 10) {
			mTouchLP.height = 10;
		} else if (myThickness > 90) {
			mTouchLP.height = 90;
		} else {
			mTouchLP.height = myThickness;
		}
		// The strip spans 80% of the screen width, e.g. 864 of 1080 pixels; the layout listener
		// recomputes this.
		mTouchLP.width = (int) (Common.getScreenWidth(getBaseContext()) * 0.8);
		mTouchLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	}

	private void initView() {
		mView = new View(this);
		mView.setOnTouchListener(mTouchListener);
		mView.setOnClickListener(mClickListener);
		mView.setSoundEffectsEnabled(false);
		mWM.addView(mView, mHideLP);

		WindowManager.LayoutParams inputLP = new WindowManager.LayoutParams();
		inputLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		inputLP.gravity = Gravity.LEFT;
		inputLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		inputLP.width = 0;
		// The probe's laid-out height is what onGlobalLayout compares with the display height.
		inputLP.height = WindowManager.LayoutParams.MATCH_PARENT;
		inputLP.format = PixelFormat.TRANSPARENT;
		mInput = new View(this);
		mWM.addView(mInput, inputLP);

		ViewTreeObserver vto = mInput.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(globalLayoutListener);
	}

	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {

			int screenHeight = getResources().getDisplayMetrics().heightPixels;

			// Any pending auto-hide is cancelled first so it cannot collapse the strip just
			// applied.
			if (mInput != null && screenHeight == mInput.getHeight()) {

				mHandler.removeCallbacks(mHideStatusbar);
				mTouchLP.width = (int) (Common.getScreenWidth(getBaseContext()) * 0.8);
				if (mView != null) {
					mWM.updateViewLayout(mView, mTouchLP);
				}

			} else if (!mPost && mView != null) {
				mWM.updateViewLayout(mView, mHideLP);
			}
		}
	};

	private OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			if (MotionEvent.ACTION_DOWN == ev.getAction()) {
				topRawX = ev.getRawX();
				topRawY = ev.getRawY();
				mDownY = (int) ev.getY();
			} else if (MotionEvent.ACTION_UP == ev.getAction() && mDownY != -1) {
				// Positive when the finger moved down; down at 5 and up at 50 gives 45, above the
				// default 30, so the status bar is shown.
				int swipeDistance = (int) (ev.getY() - mDownY);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(view.getContext());
				int setSwipeDistance = prefs.getInt("swipe_distance", 30);

				// Stored thresholds below 30 are raised to 30, so shorter movements still count as
				// taps.
				if (setSwipeDistance < 30) {
					setSwipeDistance = 30;
				}
				if (swipeDistance > setSwipeDistance) {
					showStatusbar();
					mDownY = -1;
					// Consume this release so the click listener does not fire for the swipe.
					return true;
				}

				mDownY = -1;
			} else if (MotionEvent.ACTION_OUTSIDE == ev.getAction() && mPost) {
				mHandler.removeCallbacks(mHideStatusbar);
				mHandler.post(mHideStatusbar);
			}

			// Returning false lets the view handle the event, so a short release still reaches the
			// click listener.
			return false;
		}
	};

	OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mView != null) {
				// Collapsing the strip first lets the replayed tap reach the window beneath.
				mWM.updateViewLayout(mView, mHideLP);
			}
			if (RootContext.isRootShellRunning()) {
				int x = Math.round(topRawX);
				int y = Math.round(topRawY);
				RootContext.tapCommand(view.getContext(), x, y);
				// restore the touch area after the tap
				mHandler.removeCallbacks(edgeRunnable);
				// With root the strip returns after 500 ms; without it, after 3000 ms, leaving
				// time to touch what lies beneath.
				mHandler.postDelayed(edgeRunnable, 500);
			} else {
				// restore the touch area later
				mHandler.removeCallbacks(edgeRunnable);
				mHandler.postDelayed(edgeRunnable, 3000);
			}
		}
	};

	private void showStatusbar() {
		if (mView != null) {
			mWM.updateViewLayout(mView, mShowLP);
		}
		mHandler.removeCallbacks(mHideStatusbar);
		// The forced status bar stays up to 10 seconds unless an outside touch hides it sooner.
		mHandler.postDelayed(mHideStatusbar, 10000);
		mPost = true;
	}

	private Runnable mHideStatusbar = new Runnable() {
		@Override
		public void run() {
			// Clearing mPost before collapsing lets later layout passes resize mView again.
			mPost = false;
			if (mView != null) {
				mWM.updateViewLayout(mView, mHideLP);
			}
		}
	};

	private Runnable edgeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mView != null) {
				// Reapplies the strip with the width last computed.
				mWM.updateViewLayout(mView, mTouchLP);
			}
		}
	};
}
