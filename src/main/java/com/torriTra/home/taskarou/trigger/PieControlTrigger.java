/*
 * Base for edge and corner touch triggers drawn as system overlay windows. Subclasses create the
 * PieTriggerView strips, place them with getLayoutParameter, and implement the update and destroy
 * methods. The shared fields hold the window manager, preferences, handler, vibrator, and a
 * one-stream sound pool that the constructor loads with the touch sound. Subclasses set gesture
 * state such as scrollAction and stopDetector during a touch, and doWhenUp clears it when the
 * finger lifts. longClickRunnable and colorRunnable are posted on mHandler, either to give
 * feedback and broadcast a minimize request or to reapply the stored edge colour.
 */
package com.torriTra.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torriTra.home.taskarou.RootContext;
import com.lornevia.aiogestures.R;

public abstract class PieControlTrigger {
	protected SoundPool mSoundPool;
	protected int touchSound;
	protected Context mContext;
	protected WindowManager wm;
	protected SharedPreferences prefs;
	protected Handler mHandler;
	protected Vibrator vibrator;
	protected boolean bottom,top,left,right,bottomLeft,topLeft,bottomRight,topRight;
	protected WindowManager.LayoutParams leftLayoutParams, bottomLayoutParams, rightLayoutParams, topLayoutParams;
	protected float x1,y1,enter_x1,enter_y1;
    protected long downTime;
	protected Long hoverTime = 0L;
	protected ActionRunnable actionRunnable;
	protected int sdk = android.os.Build.VERSION.SDK_INT;
    public static final String Corner_EDGES_GRAVITY_PREF = "pieEdgeGravity";

    public static final int DEFAULT_Corner_EDGES_GRAVITY = Gravity.CENTER;
    public static final int DEFAULT_HORIZONTAL_EDGES_GRAVITY = Gravity.CENTER;

    protected WindowManager.LayoutParams mTopLeftParams, mTopRightParams, mBottomLeftParams, mBottomRightParams;
	protected PieTriggerView mTopLeftTriggerView, mTopTriggerView, mTopRightTriggerView, mLeftTriggerView, mRightTriggerView, mDotTriggerView, mBottomTriggerView, mBottomLeftTriggerView, mBottomRightTriggerView;
	protected boolean scrollAction;
	protected boolean stopDetector;
	protected Float tapRawX,tapRawY;
	public static String location;

	public PieControlTrigger(Context context){
		mContext = context;
		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mHandler=new Handler();
		vibrator=(Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		actionRunnable = new ActionRunnable(mContext);
		if(mSoundPool == null){
			// The pool plays at most one sound at a time on the notification audio stream, and it
			// is shared by the long-press fallback and the scroll feedback.
			mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		}
		if(touchSound == 0){
			touchSound = mSoundPool.load(mContext, R.raw.touch_s_hw_touch, 1);
		}
	}

	/**
	 * Detaches a strip from the window manager. A null view is skipped, so subclasses can pass
	 * each strip field whether or not that strip was ever created.
	 */
	protected void destroyView(PieTriggerView triggerView){
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if(triggerView != null){
			wm.removeView(triggerView);
    	}
	}

	/**
	 * The strip's edge colour is just its background, so updateEdgeColor takes a full ARGB value
	 * such as 0xffcccccc.
	 */
	public abstract class PieTriggerView extends LinearLayout{
		PieTriggerView(Context context){
			super(context);
		}

		PieTriggerView(Context context, AttributeSet set){
			super(context, set);
		}

		public void updateEdgeColor(int mEdgeColor) {
			setBackgroundColor(mEdgeColor);
		}
	}

	/**
	 * The overlay never takes focus, so key and keyboard input stay with the app underneath.
	 * Touches outside the strip go on to other windows, and the strip is positioned in full-screen
	 * coordinates at the given gravity.
	 */
	protected WindowManager.LayoutParams getLayoutParameter(int width,int height, int gravity){
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);
        mLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		mLayoutParams.gravity = gravity;
		mLayoutParams.windowAnimations = android.R.style.Animation_Translucent;
		
		return mLayoutParams;
	}

    public abstract void destroyViews();

    protected Runnable longClickRunnable = new Runnable() {

		public void run() {
			// The vibration length in milliseconds comes from vibrate_strength, which defaults to
			// 20. Devices without a vibrator play the touch sound instead.
			if(vibrator.hasVibrator()){
				vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
			}else{
				mSoundPool.play(touchSound, 1, 1, 0, 0, 1);
			}
			mContext.sendBroadcast(new Intent("com.lornevia.aiogestures.MINIMIZE_TRIGGERS"));
		}
	};
	protected Runnable colorRunnable = new Runnable() {			
		public void run() {
			// The default 0xffcccccc is opaque light grey. Whatever value is stored is handed
			// unchanged to the subclass's updateEdgesColor.
			int color = prefs.getInt("myColor",0xffcccccc);
			updateEdgesColor(color);
		}
	};

	/**
	 * Runs on finger lift. If the gesture was flagged as a scroll, the flag is cleared first, so
	 * the feedback, the optional toast and the back-to-top call happen once per gesture. Sound
	 * takes precedence over vibration when both preferences are on.
	 */
	protected void doWhenUp(MotionEvent ev){
		stopDetector = false;
		if(scrollAction){
			scrollAction = false;
			if(prefs.getBoolean("play_sound", false)){
				mSoundPool.play(touchSound, 1, 1, 0, 0, 1);
			}else if(prefs.getBoolean("vibrate_feedback", true)){
				vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
			}
			if(prefs.getBoolean("show_toast", true)){
        		Toast.makeText(mContext, mContext.getString(R.string.scroll_to_top), Toast.LENGTH_SHORT).show();
        	}
			RootContext.backToTop(mContext);
		}
		// A pending long press is removed only while the long_press preference is enabled.
		if (prefs.getBoolean("long_press", false)) {
			mHandler.removeCallbacks(longClickRunnable);
		}

	}

    public abstract void updateViews();

	protected int getDistance(){
		// The preference is read on every call, so a changed swipe distance applies without
		// rebuilding the views; it defaults to 30.
		return prefs.getInt("swipe_distance", 30);
	}

    public abstract void updateEdgesColor(int color);

    public abstract void updateEdgesThickness(int thickness);
}
