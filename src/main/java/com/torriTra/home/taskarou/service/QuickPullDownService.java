package com.torriTra.home.taskarou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * Overlay service that watches the top of the screen and stops itself
 * after a touch outside its view or after 10 seconds.
 */
public class QuickPullDownService extends Service{

	/**
	 * Handler to stop the service later
	 */
	private Handler mHandler = new Handler();

	/**
	 * View to hold touch events.
	 */
	private View mView;

	/**
	 * Full height view used to detect when the layout spans the whole display
	 */
	private View mInput;

	/**
	 * Window manager
	 */
	private WindowManager mWM;

	/**
	 * Layout params for mView once the input view spans the whole display height
	 */
	private WindowManager.LayoutParams mShowLP;

	/**
	 * Initial layout params for mView
	 */
	private WindowManager.LayoutParams mHideLP;

	/**
	 * One pixel high, full width layout params at the top of the screen.
	 */
	private WindowManager.LayoutParams mTouchLP;

	/**
	 * Binding is not supported
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets up the layout params and the views
	 */
	public void onCreate() {
		super.onCreate();
		// initLP must run first, because initView adds mView with mHideLP.
		initLP();
		initView();
	}

	/**
	 * Creates the layout params for the overlay views.
	 */
	private void initLP() {

		mShowLP = new WindowManager.LayoutParams();
		mShowLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		mShowLP.gravity = Gravity.TOP;
		mShowLP.format = PixelFormat.TRANSLUCENT;
		// A 0x0 window only receives ACTION_OUTSIDE events through FLAG_WATCH_OUTSIDE_TOUCH.
		// Without FLAG_NOT_TOUCH_MODAL, mShowLP keeps outside touches from reaching windows behind
		// it.
		mShowLP.height = 0;
		mShowLP.width = 0;
		mShowLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		//same as mShowLP, but not touch modal
		mHideLP = new WindowManager.LayoutParams();
		mHideLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mHideLP.gravity = Gravity.TOP;
		mHideLP.format = PixelFormat.TRANSLUCENT;
		mHideLP.height = 0;
		mHideLP.width = 0;
		mHideLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		//one pixel high strip across the top
		mTouchLP = new WindowManager.LayoutParams();
		mTouchLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		mTouchLP.gravity = Gravity.TOP;
		mTouchLP.format = PixelFormat.TRANSLUCENT;
		mTouchLP.height = 1;
		mTouchLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
		mTouchLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	}

	/**
	 * Initializes the view we use and takes the input.
	 */
	private void initView() {
		mWM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		mView = new View(this);

		mView.setOnTouchListener(mTouchListener);

		mWM.addView(mView, mHideLP);

		WindowManager.LayoutParams inputLP = new WindowManager.LayoutParams();

		// System overlay windows receive no touches. This one is 1 px wide so its height can be
		// measured without blocking anything.
		inputLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

		inputLP.gravity = Gravity.TOP;
		inputLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		inputLP.width = 1;
		inputLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
		inputLP.format = PixelFormat.TRANSPARENT;

		mInput = new View(this);
		mWM.addView(mInput, inputLP);

		final ViewTreeObserver observer = mInput.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				DisplayMetrics display = getResources().getDisplayMetrics();
				int fullHeight = display.heightPixels;
				int displayHeight = mInput.getHeight();

				//the input view spans the whole display height
				if (fullHeight == displayHeight) {
					mHandler.removeCallbacks(mHideStatusbar);
					mWM.updateViewLayout(mView, mShowLP);

					//stop the service after 10 seconds
					mHandler.postDelayed(mHideStatusbar, 10 * 1000);
				} else { //otherwise only restart the 10 second timeout
					mHandler.removeCallbacks(mHideStatusbar);
					mHandler.postDelayed(mHideStatusbar, 10 * 1000);
				}
			}
		});
	}


	/**
	 * Stops the service.
	 */
	private Runnable mHideStatusbar = new Runnable() {

		@Override
		public void run() {
			stopSelf();
		}
	};


	/**
	 * Stops the service when a touch happens outside the view.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
				// ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. Returning false
				// leaves the touch unconsumed.
				stopSelf();
			}
			return false;
		}
	};


	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mHideStatusbar);
		// mWM is null if initView never ran, so each view is removed only when it was set up.
		if (mWM != null && mView != null) {
			mWM.removeView(mView);
		}
		if (mWM != null && mInput != null)
			mWM.removeView(mInput);
		super.onDestroy();
	}

}
