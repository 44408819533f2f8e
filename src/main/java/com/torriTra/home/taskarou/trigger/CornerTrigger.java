/*
 * Keeps up to four small overlay windows in the screen corners that start configured actions when
 * touched, clicked or hovered by a stylus. updateViews reads which corners are enabled from
 * preferences and remaps them for a rotation of 90 or 270. It then creates or removes each window
 * through updateView, which binds listeners through assignCorner. Touch and hover events go
 * through manageReturn to a per-corner handler that sets the shared location key, remapped the
 * same way. The down, move and hover helpers then decide when postAction fires; postAction looks
 * up location + "_intent" in preferences and either flags scrolling or posts actionRunnable.
 */
package com.torriTra.home.taskarou.trigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torriTra.home.taskarou.ConstantValues;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.menu.actions.BitmapUtils;
import com.torriTra.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

public class CornerTrigger extends PieControlTrigger {
	/**
	 * Restores every existing corner window to the "myCorner" thickness after onClick shrank one
	 * to 1×1. onClick removes any pending copy before posting, so only the latest delay counts.
	 */
	private Runnable edgeRunnable = new Runnable() {
		public void run() {
			int width = prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS);
			updateEdgesThickness(width);
			
		}
	};

	public CornerTrigger(Context context) {
		super(context);
	}

	/**
	 * Removes each existing window from the WindowManager and nulls its field, so a later
	 * updateView creates a new window instead of reusing a detached one; null fields are skipped.
	 */
	public void destroyViews() {
		if(mTopLeftTriggerView != null)
			wm.removeView(mTopLeftTriggerView);
		mTopLeftTriggerView = null;
		if(mBottomRightTriggerView != null)
			wm.removeView(mBottomRightTriggerView);
		mBottomRightTriggerView = null;
		if(mTopRightTriggerView != null)
			wm.removeView(mTopRightTriggerView);
		mTopRightTriggerView = null;
		if(mBottomLeftTriggerView != null)
			wm.removeView(mBottomLeftTriggerView);
		mBottomLeftTriggerView = null;
	}
	public void updateViews() {

		// Map the enabled corners onto the current screen rotation
		                      autoRotation();
		             // The old values must be captured first because the swaps below read fields
		             // they also overwrite; assigning in place would copy already-rotated values.
		             // At 0 or 180 degrees the flags are left as read.
		             Boolean oldTopRight  = topRight;
		             Boolean oldBottomLeft = bottomLeft;
		              Boolean oldBottomRight = bottomRight;
		              Boolean oldTopLeft  = topLeft;
		             // At 90 degrees the window pinned to the top-left gravity is enabled by the
		             // stored top-right flag, and so on around the screen; the per-corner handlers
		             // remap location with the same table, so the action key matches the flag that
		             // enabled the window.
		             if(TaskarouService.checkOrientation()==90){
		        topLeft = oldTopRight;
		        bottomRight = oldBottomLeft;
		        topRight = oldBottomRight;
		        bottomLeft = oldTopLeft;
		             }
		             else if(TaskarouService.checkOrientation()==270){
		        topLeft = oldBottomLeft;
		        bottomRight = oldTopRight;
		        topRight = oldTopLeft;
		        bottomLeft = oldBottomRight;
		             }
		
		             // Each corner is reconciled on its own, so a corner whose flag did not change
		             // keeps its window and only has its listeners rebound.
		             updateView(CornerTriggerEdge.BOTTOMLEFT, bottomLeft);
		             updateView(CornerTriggerEdge.TOPLEFT, topLeft);
		             updateView(CornerTriggerEdge.BOTTOMRIGHT, bottomRight);
		             updateView(CornerTriggerEdge.TOPRIGHT, topRight);
	}
	

  /**
   * Reads the four enabled flags fresh on each call, defaulting to false, so the rotation swap in
   * updateViews always starts from stored preferences rather than from an earlier rotated state.
   */
  private void autoRotation() {
  	topLeft = prefs.getBoolean("mouse_first_topleft", false);
        bottomRight = prefs.getBoolean("mouse_first_bottomright", false);
          topRight = prefs.getBoolean("mouse_first_topright", false);
        bottomLeft = prefs.getBoolean("mouse_first_bottomleft", false);

  }
	
	public void updateView(CornerTriggerEdge location, boolean myBool) { // Creates or removes the corner view as needed, then binds its listeners if it exists.
		switch(location) {
		case BOTTOMRIGHT:
			// Three outcomes per corner: enabled with no window creates one, disabled with a
			// window removes it and clears the field, and anything else keeps the current state;
			// listeners are then reattached to whatever window remains.
			if(myBool && mBottomRightTriggerView == null)
				mBottomRightTriggerView = setupView(CornerTriggerEdge.BOTTOMRIGHT);
			else if(!myBool && mBottomRightTriggerView != null) {
				if(mBottomRightTriggerView != null)
					wm.removeView(mBottomRightTriggerView);
				mBottomRightTriggerView = null;
			}
			if(mBottomRightTriggerView != null)
				assignCorner(mBottomRightTriggerView, CornerTriggerEdge.BOTTOMRIGHT, mBottomRightParams);
			break;
		case TOPLEFT:
			if(myBool && mTopLeftTriggerView == null)
				mTopLeftTriggerView = setupView(CornerTriggerEdge.TOPLEFT);
			else if(!myBool && mTopLeftTriggerView != null) {
				if(mTopLeftTriggerView != null)
					wm.removeView(mTopLeftTriggerView);
				mTopLeftTriggerView = null;
			}
			if(mTopLeftTriggerView != null)
				assignCorner(mTopLeftTriggerView, CornerTriggerEdge.TOPLEFT, mTopLeftParams);
			break;
		case TOPRIGHT:
			if(myBool && mTopRightTriggerView == null)
				mTopRightTriggerView = setupView(CornerTriggerEdge.TOPRIGHT);
			else if(!myBool && mTopRightTriggerView != null) {
				if(mTopRightTriggerView != null)
					wm.removeView(mTopRightTriggerView);
				mTopRightTriggerView = null;
			}
			if(mTopRightTriggerView != null)
				assignCorner(mTopRightTriggerView, CornerTriggerEdge.TOPRIGHT, mTopRightParams);
			break;
		case BOTTOMLEFT:
			if(myBool && mBottomLeftTriggerView == null)
				mBottomLeftTriggerView = setupView(CornerTriggerEdge.BOTTOMLEFT);
			else if(!myBool && mBottomLeftTriggerView != null) {
				if(mBottomLeftTriggerView != null)
					wm.removeView(mBottomLeftTriggerView);
				mBottomLeftTriggerView = null;
			}
			if(mBottomLeftTriggerView != null)
				assignCorner(mBottomLeftTriggerView, CornerTriggerEdge.BOTTOMLEFT, mBottomLeftParams);
			break;
		default:
			break;
		}
	}

	/**
	 * Each call replaces the view's listeners, so rebinding on every updateViews does not stack
	 * handlers. The corner handlers all return false, so touch events are never consumed here and
	 * the view still runs its own click and long-click detection.
	 */
	private void assignCorner(final PieTriggerView trigger, final CornerTriggerEdge location, final WindowManager.LayoutParams params) {

		trigger.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (prefs.getBoolean("touch_startPref", false))
					return manageReturn(location, event);
				else
					return false;
			}
		});

		// Stylus hover is a separate path, gated by its own preference, and runs through the same
		// per-corner handlers as touch.
		trigger.setOnHoverListener(new View.OnHoverListener() {
			public boolean onHover(View view, MotionEvent event) {
				if (prefs.getBoolean("stylus_startPref", false))
					return manageReturn(location, event);
				else
					return false;
			}
		});

		// A click matters only when a movement threshold is set; with a zero distance the action
		// already fired on touch down. The window is shrunk to 1×1 so the tap can reach whatever
		// lies beneath it. With a root shell the tap is replayed at the raw position saved on
		// ACTION_DOWN and the size is restored after 500 ms. Otherwise the device vibrates and the
		// size is restored after 2000 ms.
		trigger.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(getDistance() != 0) {
					params.height = 1;
					params.width = 1;
					wm.updateViewLayout(trigger, params);
					if(RootContext.isRootShellRunning()) {
						if(tapRawX != null && tapRawY != null) {
							RootContext.performTap(mContext, tapRawX, tapRawY);
						}
						mHandler.removeCallbacks(edgeRunnable);
						mHandler.postDelayed(edgeRunnable, 500);
					}

					else {
						if(prefs.getBoolean("vibrate_feedback", true)) {
							vibrator.vibrate(prefs
									.getInt("vibrate_strength", 20));
						}
						mHandler.removeCallbacks(edgeRunnable);
						mHandler.postDelayed(edgeRunnable, 2000);
					}
				}
			}
		});

		// The long-click listener is registered only when no root shell is running. Returning true
		// consumes the long press, so Android does not also deliver a click afterwards.
		if (!RootContext.isRootShellRunning())
			trigger.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (prefs.getBoolean("long_press", false)) {
						mHandler.postDelayed(longClickRunnable, 250);
					}
					return true;
				}
			});

		// System click sound and haptics are turned off, so the only feedback comes from the
		// explicit vibration in onClick.
		trigger.setSoundEffectsEnabled(false);
		trigger.setHapticFeedbackEnabled(false);
	}

	/**
	 * Any edge other than top-left, top-right or bottom-left falls through to the bottom-right
	 * handler.
	 */
	private boolean manageReturn(CornerTriggerEdge location, MotionEvent event) {
		return (location == CornerTriggerEdge.TOPLEFT ? onTopLeft(event) : (location == CornerTriggerEdge.TOPRIGHT ? onTopRight(event) : (location == CornerTriggerEdge.BOTTOMLEFT ? onBottomLeft(event) : onBottomRight(event))));
	}

	/**
	 * The "myCorner" width is used for both dimensions, so every corner window is square. Only the
	 * top corners get TYPE_SYSTEM_ERROR. Each params object is kept in its corner field so onClick
	 * and updateEdgesPreferences can later resize the window in place.
	 */
	private PieTriggerView setupView(CornerTriggerEdge triggerEdge) {

		int width = prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS);

		WindowManager.LayoutParams layoutParams;
		PieTriggerView tCanvas = new CornerTriggerView(mContext);

		if (triggerEdge == CornerTriggerEdge.TOPLEFT) {
			layoutParams = getLayoutParameter(width, width, triggerEdge.getCornerGravity());
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mTopLeftParams = layoutParams;
		} else if (triggerEdge == CornerTriggerEdge.TOPRIGHT) {
			layoutParams = getLayoutParameter(width, width, triggerEdge.getCornerGravity());
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mTopRightParams = layoutParams;
		} else if (triggerEdge == CornerTriggerEdge.BOTTOMRIGHT) {
			layoutParams = getLayoutParameter(width, width, triggerEdge.getCornerGravity());
			mBottomRightParams = layoutParams;
		} else {
			layoutParams = getLayoutParameter(width, width, triggerEdge.getCornerGravity());
			mBottomLeftParams = layoutParams;
		}

		wm.addView(tCanvas, layoutParams);

		int color = prefs.getInt("myColor", -3355444);
		
		// Colour is reapplied to all existing windows, not just the new one, and colorRunnable is
		// rescheduled 500 ms later after any pending copy is removed.
		updateEdgesColor(color);

		mHandler.removeCallbacks(colorRunnable);
		mHandler.postDelayed(colorRunnable, 500);

		return tCanvas;

	}

	/**
	 * location is set only on hover enter and ACTION_DOWN; move and up events rely on the value
	 * left by the preceding down. Like the other three handlers, this returns false.
	 */
	private boolean onTopLeft(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    if(TaskarouService.checkOrientation()==90){
               location = "MOUSE_FIRST_TOPRIGHT";
                    }
                    else if(TaskarouService.checkOrientation()==270)
                            location = "MOUSE_FIRST_BOTTOMLEFT";
                    else        	
			location = "MOUSE_FIRST_TOPLEFT";

			manageHover();
		} else if (action == MotionEvent.ACTION_DOWN) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_TOPRIGHT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_BOTTOMLEFT";
                                 else        	
                        location = "MOUSE_FIRST_TOPLEFT";
			manageTouchDown(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			manageTouchMove(event);
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp(event);
		}

		return false;
	}

	/**
	 * Fires at most once per gesture, once the finger has moved at least getDistance() from the
	 * down point on either axis. For example, with a distance of 30 and a down at (5,5), a move to
	 * (40,10) gives xDiff 35 ≥ 30 and fires; stopDetector then blocks repeats until the next down.
	 */
	private void manageTouchMove(MotionEvent event) {
		final float xDiff = Math.abs(event.getX() - x1);
		final float yDiff = Math.abs(event.getY() - y1);

		if (prefs.getBoolean("touch_startPref", false) && getDistance() != 0 && !stopDetector
				&& (!(xDiff < getDistance()) || !(yDiff < getDistance()))) {
			stopDetector = true;
			postAction(false);
		}

	}

	/**
	 * Raw screen coordinates are saved for tap replay in onClick, while view-local coordinates
	 * feed the move threshold. Resetting stopDetector here allows one new trigger per gesture.
	 */
	private void manageTouchDown(MotionEvent event) {
		tapRawX = event.getRawX();
		tapRawY = event.getRawY();

		stopDetector = false;
		x1 = event.getX();
		y1 = event.getY();

		if (getDistance() == 0 && prefs.getBoolean("touch_startPref", false)) {
			postAction(false);
		}
	}

	/**
	 * Debounces hover entries: an action fires only when more than 500 ms have passed since the
	 * previous entry. The timestamp updates on every entry, so entries at 1000, 1300 and 2000 ms
	 * fire, skip (300 ms gap) and fire (700 ms gap).
	 */
	private void manageHover() {
		if (SystemClock.uptimeMillis() - hoverTime > 500)
			postAction(true);

		hoverTime = SystemClock.uptimeMillis();

	}

	// // BR
	private boolean onBottomRight(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_BOTTOMLEFT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_TOPRIGHT";
                                 else        	
                        location = "MOUSE_FIRST_BOTTOMRIGHT";
			manageHover();
		} else if (action == MotionEvent.ACTION_DOWN) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_BOTTOMLEFT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_TOPRIGHT";
                                 else        	
                        location = "MOUSE_FIRST_BOTTOMRIGHT";
			manageTouchDown(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			manageTouchMove(event);
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp(event);
		}
		return false;
	}

	// //TR
	private boolean onTopRight(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_BOTTOMRIGHT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_TOPLEFT";
                                 else        	
                        location = "MOUSE_FIRST_TOPRIGHT";

			manageHover();
		} else if (action == MotionEvent.ACTION_DOWN) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_BOTTOMRIGHT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_TOPLEFT";
                                 else        	
                        location = "MOUSE_FIRST_TOPRIGHT";
			manageTouchDown(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			manageTouchMove(event);
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp(event);
		}
		return false;
	}

	// //// BL
	private boolean onBottomLeft(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_TOPLEFT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_BOTTOMRIGHT";
                                 else        	
                        location = "MOUSE_FIRST_BOTTOMLEFT";

			manageHover();
		} else if (action == MotionEvent.ACTION_DOWN) {
                    if(TaskarouService.checkOrientation()==90){
                            location = "MOUSE_FIRST_TOPLEFT";
                                 }
                                 else if(TaskarouService.checkOrientation()==270)
                                         location = "MOUSE_FIRST_BOTTOMRIGHT";
                                 else        	
                        location = "MOUSE_FIRST_BOTTOMLEFT";
			manageTouchDown(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			manageTouchMove(event);
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp(event);
		}
		return false;
	}

	
    public void updateEdgesThickness(int width){
    	// Gravity.CENTER is OR'd into each corner gravity by updateEdgesPreferences.
    	final int gravity = Gravity.CENTER;
    	final int height = prefs.getInt("myHeight", 25);
    	updateEdgesPreferences(width,height,gravity);
    }
    
	/**
	 * Builds new params for each window that exists and stores them in the corner fields, so
	 * onClick's later shrink edits the params currently in use. Top corners are given
	 * TYPE_SYSTEM_ERROR again because getLayoutParameter returns fresh objects; null windows are
	 * skipped.
	 */
	protected void updateEdgesPreferences(int width, int height, int edgelocation) {

		if (mTopLeftTriggerView != null) {
			mTopLeftParams = getLayoutParameter(width, width, CornerTriggerEdge.TOPLEFT.getCornerGravity() | edgelocation);

			mTopLeftParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			wm.updateViewLayout(mTopLeftTriggerView, mTopLeftParams);
		}

		if (mBottomRightTriggerView != null) {
			mBottomRightParams = getLayoutParameter(width, width, CornerTriggerEdge.BOTTOMRIGHT.getCornerGravity() | edgelocation);

			wm.updateViewLayout(mBottomRightTriggerView, mBottomRightParams);
		}

		if (mTopRightTriggerView != null) {
			mTopRightParams = getLayoutParameter(width, width, CornerTriggerEdge.TOPRIGHT.getCornerGravity() | edgelocation);

			mTopRightParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			wm.updateViewLayout(mTopRightTriggerView, mTopRightParams);
		}

		if (mBottomLeftTriggerView != null) {
			mBottomLeftParams = getLayoutParameter(width, width, CornerTriggerEdge.BOTTOMLEFT.getCornerGravity() | edgelocation);

			wm.updateViewLayout(mBottomLeftTriggerView, mBottomLeftParams);
		}
	}
    
	/**
	 * Each corner uses its own drawable shape, tinted with the same colour; setAttribute ignores
	 * corners whose window does not exist.
	 */
	public void updateEdgesColor(int color){
		Drawable top_left = mContext.getResources().getDrawable(R.drawable.top_left);
		Drawable top_right = mContext.getResources().getDrawable(R.drawable.top_right);
		Drawable bottom_left = mContext.getResources().getDrawable(R.drawable.bottom_left);
		Drawable bottom_right = mContext.getResources().getDrawable(R.drawable.bottom_right);

		setAttribute(mTopLeftTriggerView,top_left, color);
		setAttribute(mBottomRightTriggerView,bottom_right, color);
		setAttribute(mTopRightTriggerView,top_right, color);
		setAttribute(mBottomLeftTriggerView,bottom_left, color);
	}
	
	@SuppressLint("NewApi")
	private void setAttribute(PieTriggerView triggerView, Drawable mDrawable, int color) {
		// The unsigned shift takes the top byte as 0–255 even when color is negative; for example,
		// 0x80FF0000 gives an alpha of 128.
		Drawable drawable = BitmapUtils.colorize(mContext.getResources(), color, mDrawable);

		// Alpha byte of the ARGB color
		int myOpacity = color >>> 24;

		if (triggerView != null) {
			drawable.setAlpha(myOpacity);
			// setBackground exists from API 16; older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
				triggerView.setBackground(drawable);
			else
				triggerView.setBackgroundDrawable(drawable);


		}
	}
	
	/**
	 * The preference key is built from the current location. For example, "MOUSE_FIRST_TOPLEFT"
	 * reads "MOUSE_FIRST_TOPLEFT_intent", and a missing entry does nothing. A scroll intent
	 * triggered by touch only sets scrollAction; from hover it is posted like any other intent,
	 * running later on mHandler rather than inside the listener.
	 */
	protected void postAction(boolean isHover) {
		String intent = prefs.getString(location + "_intent", null);

		if (intent == null) {
			return;
		}

		if (intent.equals("isApp_SCROLL") && !isHover) {
			scrollAction = true;
		} else {
			actionRunnable.setData(location, 1);
			mHandler.post(actionRunnable);
		}
	}
	
	public class CornerPieTriggerView extends PieTriggerView {

		CornerPieTriggerView(Context context) {
			super(context);
		}

		CornerPieTriggerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

	}
	
	/**
	 * The window type that setupView instantiates. As a non-static inner class, each instance
	 * holds a reference to its enclosing CornerTrigger.
	 */
	public class CornerTriggerView extends PieTriggerView {
		CornerTriggerView(Context context) {
			super(context);
		}

		CornerTriggerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

	}


   /**
    * Each value carries the gravity that pins its window to that corner; setupView and
    * updateEdgesPreferences read it through getCornerGravity.
    */
   public enum CornerTriggerEdge {
		BOTTOMRIGHT(Gravity.BOTTOM | Gravity.RIGHT), 
		TOPLEFT(Gravity.TOP | Gravity.LEFT), 
		TOPRIGHT(Gravity.TOP | Gravity.RIGHT), 
		BOTTOMLEFT(Gravity.BOTTOM | Gravity.LEFT);
		
		private int CornerGravity;

		private CornerTriggerEdge(int gravity) {
			CornerGravity = gravity;
		}

		public int getCornerGravity() {
			return CornerGravity;
		}
	}
	
}
