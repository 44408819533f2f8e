/*
 * Places up to four thin overlay windows along the screen edges and turns taps, hovers and swipes
 * on them into actions stored in preferences. updateViews reads which edges are enabled, remaps
 * them for the current orientation, and passes each one to updateView, which creates or removes
 * the window with setupView and attaches listeners in assignLocation. Touch and hover events go
 * through manageReturn to one handler per edge. That handler picks a section string, and
 * postAction remaps the string for orientation and posts the intent saved under it.
 * updateEdgesColor repaints the windows and updateEdgesPreferences re-lays them out; the layout
 * params they store are the ones the click handler shrinks and edgeRunnable restores.
 */
package com.home.taskarou.trigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

public class HorizontalTrigger extends PieControlTrigger {
	private static final String TAG = "HorizontalTrigger";

	/**
	 * Physical edge a trigger window sits on; each constant carries the Gravity value handed to
	 * getLayoutParameter when that window's layout params are built.
	 */
	public enum HorizontalTriggerEdge {
		RIGHT(Gravity.END), LEFT(Gravity.START), TOP(Gravity.TOP), BOTTOM(
				Gravity.BOTTOM);

		private int horizontalGravity;

		private HorizontalTriggerEdge(int horizontalGravity) {
			this.horizontalGravity = horizontalGravity;
		}

		public int getHorizontalGravity() {
			return horizontalGravity;
		}
	}

	/**
	 * Concrete trigger view that setupView instantiates for every edge; it adds nothing to
	 * PieTriggerView.
	 */
	private class HorizontalPieTriggerView extends PieTriggerView {
		HorizontalPieTriggerView(Context context) {
			super(context);
		}
	}

	// ui
	private Drawable drag_handle_left = ContextCompat.getDrawable(mContext, R.drawable.drag_handle_left);
	/**
	 * Field initializers like these run after super(context) returns, so they rely on mContext
	 * already being set by then.
	 */
	private Drawable drag_handle_right = ContextCompat.getDrawable(mContext, R.drawable.drag_handle_right);
	private Drawable drag_handle_top = ContextCompat.getDrawable(mContext, R.drawable.drag_handle_top);
	private Drawable drag_handle_bottom = ContextCompat.getDrawable(mContext, R.drawable.drag_handle_bottom);

	/**
	 * One reusable shape per edge. Each colour update only swaps the paint shader on these same
	 * instances rather than allocating new drawables.
	 */
	private ShapeDrawable mLeftDrawable = new ShapeDrawable(new RectShape());
	private ShapeDrawable mRightDrawable = new ShapeDrawable(new RectShape());
	private ShapeDrawable mTopDrawable = new ShapeDrawable(new RectShape());
	private ShapeDrawable mBottomDrawable = new ShapeDrawable(new RectShape());

	/**
	 * Restores full trigger sizes after a tap has shrunk a window to 1 px, because
	 * updateEdgesHeight rebuilds all four layout params from preferences.
	 */
	private Runnable edgeRunnable = new Runnable() {

		@Override
		public void run() {
			updateEdgesHeight();
		}
	};
	/**
	 * Uptime of the last single tap taken while a root shell was running; a second click within
	 * 1000 ms of it counts as a double tap.
	 */
	private long firstTappedTime;

	public HorizontalTrigger(Context context) {
		super(context);
	}

	/**
	 * Remove all trigger views from the window
	 */
	@Override
	public void destroyViews() {
		// Each field is nulled after its window is removed, so a later updateView(edge, true) sees
		// null and creates a new window, and updateEdgesColor skips edges that are gone.
		destroyView(mLeftTriggerView);
		mLeftTriggerView = null;

		destroyView(mRightTriggerView);
		mRightTriggerView = null;

		destroyView(mTopTriggerView);
		mTopTriggerView = null;

		destroyView(mBottomTriggerView);
		mBottomTriggerView = null;
	}

	/**
	 * Tells whether the middle section is enabled for the preference edge that appears on the
	 * physical bottom in the current orientation. When checkOrientation returns 90, for example,
	 * the bottom shows the preference "left" edge. The result decides between a three-part and a
	 * two-part split in touch handling and in the separator drawing.
	 */
	private boolean isBottom() {
		if (TaskarouService.checkOrientation() == 90) {
			return prefs.getBoolean("left_section_2", false);
		} else if (TaskarouService.checkOrientation() == 270) {
			return prefs.getBoolean("right_section_2", false);
		} else {
			return prefs.getBoolean("bottom_section_2", false);
		}
	}

	/**
	 * Same mapping as isBottom for the physical left edge: with orientation 90 it reads the "top"
	 * preference, with 270 the "bottom" one.
	 */
	private boolean isLeft() {
		if (TaskarouService.checkOrientation() == 90) {
			return prefs.getBoolean("top_section_2", false);
		} else if (TaskarouService.checkOrientation() == 270) {
			return prefs.getBoolean("bottom_section_2", false);
		} else {
			return prefs.getBoolean("left_section_2", false);
		}
	}

	/**
	 * Physical right edge: with orientation 90 it reads the "bottom" preference, with 270 the
	 * "top" one.
	 */
	private boolean isRight() {
		if (TaskarouService.checkOrientation() == 90) {
			return prefs.getBoolean("bottom_section_2", false);
		} else if (TaskarouService.checkOrientation() == 270) {
			return prefs.getBoolean("top_section_2", false);
		} else {
			return prefs.getBoolean("right_section_2", false);
		}
	}

	/**
	 * Physical top edge: with orientation 90 it reads the "right" preference, with 270 the "left"
	 * one.
	 */
	private boolean isTop() {
		if (TaskarouService.checkOrientation() == 90) {
			return prefs.getBoolean("right_section_2", false);
		} else if (TaskarouService.checkOrientation() == 270) {
			return prefs.getBoolean("left_section_2", false);
		} else {
			return prefs.getBoolean("top_section_2", false);
		}
	}

	/**
	 * update if a trigger should be left visible
	 */
	@Override
	public void updateViews() {
		autoRotation();

		// The four fields are about to be overwritten one after another, so the values read by
		// autoRotation are copied first. Without the copies, a later assignment would read a field
		// that has already been rotated.
		Boolean mytop = top;
		Boolean myleft = left;
		Boolean myright = right;
		Boolean mybottom = bottom;

		// Rotates the enabled edges onto physical edges. With orientation 90, for example, the
		// physical left window exists when the preference "top" edge is on. Any other orientation
		// keeps the preference edges as they are.
		if (TaskarouService.checkOrientation() == 90) {
			left = mytop;
			top = myright;
			right = mybottom;
			bottom = myleft;
		} else if (TaskarouService.checkOrientation() == 270) {
			left = mybottom;
			top = myleft;
			right = mytop;
			bottom = myright;
		}

		updateView(HorizontalTriggerEdge.LEFT, left);
		updateView(HorizontalTriggerEdge.TOP, top);
		updateView(HorizontalTriggerEdge.RIGHT, right);
		updateView(HorizontalTriggerEdge.BOTTOM, bottom);
	}

	/**
	 * Despite the name, this only loads the four edge flags from preferences. In basic_ui mode
	 * each edge has a single flag; otherwise an edge is on when any of its three sections is
	 * enabled.
	 */
	private void autoRotation() {
		if (prefs.getBoolean("basic_ui", true)) {
			left = prefs.getBoolean("mouse_first_left", false);
			right = prefs.getBoolean("mouse_first_right", false);
			top = prefs.getBoolean("mouse_first_top", false);
			bottom = prefs.getBoolean("mouse_first_bottom", false);
		} else {
			left = prefs.getBoolean("left_section_1", false)
					|| prefs.getBoolean("left_section_2", false)
					|| prefs.getBoolean("left_section_3", false);

			right = prefs.getBoolean("right_section_1", false)
					|| prefs.getBoolean("right_section_2", false)
					|| prefs.getBoolean("right_section_3", false);

			top = prefs.getBoolean("top_section_1", false)
					|| prefs.getBoolean("top_section_2", false)
					|| prefs.getBoolean("top_section_3", false);

			bottom = prefs.getBoolean("bottom_section_1", false)
					|| prefs.getBoolean("bottom_section_2", false)
					|| prefs.getBoolean("bottom_section_3", false);
		}
	}

	/**
	 * Create or update trigger for one edge
	 * 
	 * @param triggerEdge
	 * @param create
	 */
	public void updateView(HorizontalTriggerEdge triggerEdge, boolean create) {
		// Each case follows the same pattern: create the window only when it is wanted and
		// missing, and destroy it only when it is unwanted and present. Calling this twice with
		// true therefore never adds a second window. Listeners are then re-attached to any window
		// that exists, using the layout params last stored for that edge.
		switch (triggerEdge) {
		case LEFT:
			// create left trigger
			if (create && (mLeftTriggerView == null)) {
				mLeftTriggerView = setupView(triggerEdge);
			}
			// destroy left trigger
			else if (!create && mLeftTriggerView != null) {
				destroyView(mLeftTriggerView);
				mLeftTriggerView = null;
			}
			if (mLeftTriggerView != null) {
				assignLocation(mLeftTriggerView,
						HorizontalTriggerEdge.LEFT, leftLayoutParams);
			}

			break;
		case BOTTOM:
			// create bottom trigger
			if (create && (mBottomTriggerView == null)) {
				mBottomTriggerView = setupView(triggerEdge);
			}
			// destroy bottom trigger
			else if (!create && (mBottomTriggerView != null)) {
				destroyView(mBottomTriggerView);
				mBottomTriggerView = null;
			}
			if (mBottomTriggerView != null) {
				assignLocation(mBottomTriggerView,
						HorizontalTriggerEdge.BOTTOM, bottomLayoutParams);
			}

			break;
		case RIGHT:
			// create right trigger
			if (create && (mRightTriggerView == null)) {
				mRightTriggerView = setupView(triggerEdge);
			}
			// destroy right trigger
			else if (!create && mRightTriggerView != null) {
				destroyView(mRightTriggerView);
				mRightTriggerView = null;
			}
			if (mRightTriggerView != null) {
				assignLocation(mRightTriggerView,
						HorizontalTriggerEdge.RIGHT, rightLayoutParams);
			}

			break;
		case TOP:
			// create top trigger
			if (create && (mTopTriggerView == null)) {
				mTopTriggerView = setupView(triggerEdge);
			}
			// destroy top trigger
			else if (!create && mTopTriggerView != null) {
				destroyView(mTopTriggerView);
				mTopTriggerView = null;
			}
			if (mTopTriggerView != null) {
				assignLocation(mTopTriggerView,
						HorizontalTriggerEdge.TOP, topLayoutParams);
			}

			break;
		}
	}

	/**
	 * The listeners capture localLayoutParams, the same object last applied to this window, so the
	 * click handler can shrink it and push it back with updateViewLayout.
	 */
	private void assignLocation(final PieTriggerView trigger,
			final HorizontalTriggerEdge location,
			final WindowManager.LayoutParams localLayoutParams) {
		trigger.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touch handling only runs when touch start is enabled. The edge handlers always
				// return false, so the event is never consumed and the view still gets its normal
				// click and long-click processing below.
				if (prefs.getBoolean("touch_startPref", false))
					return manageReturn(location, event);
				else
					return false;
			}
		});

		trigger.setOnHoverListener(new View.OnHoverListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onHover(View v, MotionEvent event) {
				// Hover input takes the same route as touch, gated by its own preference;
				// manageHover inside the handlers also returns false.
				if (prefs.getBoolean("stylus_startPref", false)) {
					return manageReturn(location, event);
				} else
					return false;
			}
		});

		trigger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks only matter when a swipe distance is set. With a distance of 0 the action
				// already fires on ACTION_DOWN in the edge handler.
				if (getDistance() != 0) {
					// A second click within 1000 ms of a recorded single tap, with a root shell
					// running, reposts tapRunnable and the size restore without shrinking the
					// window again.
					if ((SystemClock.uptimeMillis() - firstTappedTime) < 1000
							&& RootContext.isRootShellRunning()) {
						// double tap
						mHandler.removeCallbacks(tapRunnable);
						// Each removeCallbacks before postDelayed leaves at most one pending copy
						// of a runnable, so rapid taps restart the delay instead of queuing extra
						// runs.
						mHandler.postDelayed(tapRunnable, 100);

						mHandler.removeCallbacks(edgeRunnable);
						mHandler.postDelayed(edgeRunnable, 500);
					} else {
						// Side windows shrink in width and top/bottom windows in height, reducing
						// the trigger to a 1 px strip until edgeRunnable restores it.
						if (location == HorizontalTriggerEdge.RIGHT
								|| location == HorizontalTriggerEdge.LEFT) {
							localLayoutParams.width = 1;
						} else
							localLayoutParams.height = 1;
						wm.updateViewLayout(trigger, localLayoutParams);

						// With a root shell the tap time is recorded for double-tap detection and
						// the size comes back after 500 ms. Without one the device optionally
						// vibrates and the strip stays shrunk for 1000 ms.
						if (RootContext.isRootShellRunning()) {
							firstTappedTime = SystemClock.uptimeMillis();

							// single tap
							mHandler.removeCallbacks(tapRunnable);
							mHandler.postDelayed(tapRunnable, 100);

							mHandler.removeCallbacks(edgeRunnable);
							mHandler.postDelayed(edgeRunnable, 500);
						} else {
							if (prefs.getBoolean("vibrate_feedback", true))
								vibrator.vibrate(prefs.getInt("vibrate_strength", 20));

							mHandler.removeCallbacks(edgeRunnable);
							mHandler.postDelayed(edgeRunnable, 1000);
						}
					}
				}
			}
		});

		trigger.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The hide delay is the long-press preference minus 500 ms, but never under 100
				// ms. With the default of 400 that gives max(-100, 100) = 100; with 900 it gives
				// 400.
				int hideTime = Math.max(prefs.getInt(
						"long_press_for_button", 400) - 500, 100);

				if (prefs.getBoolean("long_press_to_hide", false)
						&& !RootContext.isRootShellRunning()) {

					mHandler.postDelayed(longClickRunnable, hideTime);
				}
				// Returning true consumes the long press, so Android does not also deliver onClick
				// for the same press.
				return true;
			}
		});
		trigger.setSoundEffectsEnabled(false);
		trigger.setHapticFeedbackEnabled(false);
	}

	/**
	 * Routes an event to the handler of the physical edge the window was created for. Any value
	 * other than TOP, LEFT or RIGHT goes to onBottom.
	 */
	private boolean manageReturn(HorizontalTriggerEdge location,
			MotionEvent event) {
		if (location == HorizontalTriggerEdge.TOP)
			return onTop(event);
		else if (location == HorizontalTriggerEdge.LEFT)
			return onLeft(event);
		else if (location == HorizontalTriggerEdge.RIGHT)
			return onRight(event);
		else
			return onBottom(event);
	}

	private PieTriggerView setupView(HorizontalTriggerEdge triggerEdge) {
		// Geometry inputs: thickness in px, trigger length as a percentage, and two offsets where
		// 50 means centred.
		int myThickness = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
		int myHeight = prefs.getInt("myHeight", 25);
		int myVerticalOffset = prefs.getInt("myVerticalOffset", 50);
		int myHorizontalOffset = prefs.getInt("myHorizontalOffset", 50);

		int x = Common.getScreenWidth(mContext);
		int y = Common.getScreenHeight(mContext);

		// the longer side is replaced by the mean of both sides
		if (x > y) {
			y = (x + y) / 2;
		} else {
			x = (x + y) / 2;
		}

		// Continuing the example with myHeight 25: top and bottom windows get a length of 25 *
		// 1500 / 100 = 375 px and side windows 25 * 1920 / 100 = 480 px. Neither exceeds the real
		// screen side, so neither is capped.
		int myYTriggerSize = myHeight * x / 100;
		int myXTriggerSize = myHeight * y / 100;
		if (myXTriggerSize > Common
				.getScreenHeight(mContext))
			myXTriggerSize = Common.getScreenHeight(mContext);
		else if (myYTriggerSize > Common
				.getScreenWidth(mContext))
			myYTriggerSize = Common.getScreenWidth(mContext);

		PieTriggerView triggerView = new HorizontalPieTriggerView(mContext);
		WindowManager.LayoutParams localLayoutParams;
		if (triggerEdge == HorizontalTriggerEdge.LEFT) {
			localLayoutParams = getLayoutParameter(myThickness, myXTriggerSize,
					triggerEdge.getHorizontalGravity());
			
			// The offset maps 0..100 onto -y/2..+y/2 around the centre. With y = 1920 and an
			// offset of 75, myY = 960 * 25 / 50 = 480; with 50 it is 0. When auto rotation is off,
			// rotated orientations use the other offset, negated for 90.
			int myY = (y / 2) * (myVerticalOffset - 50) / 50;
			int myY1 = (y / 2) * (myHorizontalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				localLayoutParams.y = myY;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					localLayoutParams.y = -myY1;
				} else if (TaskarouService.checkOrientation() == 270) {
					localLayoutParams.y = myY1;
				} else
					localLayoutParams.y = myY;
			}

			// The params are kept in the edge field because updateView passes them to
			// assignLocation and later re-layouts replace them there.
			leftLayoutParams = localLayoutParams;
		} else if (triggerEdge == HorizontalTriggerEdge.RIGHT) {
			localLayoutParams = getLayoutParameter(myThickness, myXTriggerSize,
					triggerEdge.getHorizontalGravity());
			int myY = (y / 2) * (myVerticalOffset - 50) / 50;
			int myY1 = (y / 2) * (myHorizontalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				localLayoutParams.y = myY;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					localLayoutParams.y = -myY1;
				} else if (TaskarouService.checkOrientation() == 270) {
					localLayoutParams.y = myY1;
				} else
					localLayoutParams.y = myY;
			}

			rightLayoutParams = localLayoutParams;
		} else if (triggerEdge == HorizontalTriggerEdge.TOP) {
			localLayoutParams = getLayoutParameter(myYTriggerSize, myThickness,
					triggerEdge.getHorizontalGravity());
			// Top windows are shifted along x. Normally myX comes from the horizontal offset
			// scaled by half the width; with auto rotation off and a rotated orientation, the
			// vertical offset scaled by half of y is used, negated for 270.
			int myX = (x / 2) * (myHorizontalOffset - 50) / 50;
			int myX1 = (y / 2) * (myVerticalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				localLayoutParams.x = myX;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					localLayoutParams.x = myX1;
				} else if (TaskarouService.checkOrientation() == 270) {
					localLayoutParams.x = -myX1;
				} else
					localLayoutParams.x = myX;
			}

			localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			topLayoutParams = localLayoutParams;
		} else if (triggerEdge == HorizontalTriggerEdge.BOTTOM) {
			localLayoutParams = getLayoutParameter(myYTriggerSize, myThickness,
					triggerEdge.getHorizontalGravity());
			int myX = (x / 2) * (myHorizontalOffset - 50) / 50;
			int myX1 = (y / 2) * (myVerticalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				localLayoutParams.x = myX;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					localLayoutParams.x = myX1;
				} else if (TaskarouService.checkOrientation() == 270) {
					localLayoutParams.x = -myX1;
				} else
					localLayoutParams.x = myX;
			}
			bottomLayoutParams = localLayoutParams;
		} else {
			localLayoutParams = getLayoutParameter(-1,
					Common.getStatusBarHeight(mContext),
					triggerEdge.getHorizontalGravity());
			localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}

		// The window is added before colouring, so updateEdgesColor finds this view in its field
		// only after the caller stores the return value. Sizes read from a window that has not
		// been laid out yet come back as 0, and colorRunnable is rescheduled 500 ms later.
		wm.addView(triggerView, localLayoutParams);

		int initColor = prefs.getInt("myColor", Color.GRAY);
		updateEdgesColor(initColor);

		mHandler.removeCallbacks(colorRunnable);
		mHandler.postDelayed(colorRunnable, 500);

		return triggerView;
	}

	/**
	 * Change the background colour of the trigger
	 * 
	 * @param color
	 */
	@Override
	public void updateEdgesColor(int color) {
		// Half the configured thickness is used as padding on the inner side of each window in
		// complexDrawable.
		int thickness = prefs.getInt("myThickness",
				ConstantValues.DEFAULT_EDGES_THICKNESS) / 2;

		int leftH = 0, leftW = 0, rightH = 0, rightW = 0, topH = 0, topW = 0, bottomH = 0, bottomW = 0;

		// Lengths are read from the live windows; an edge without a window keeps 0 for both
		// values.
		if (mLeftTriggerView != null) {
			leftH = mLeftTriggerView.getWidth();
			leftW = mLeftTriggerView.getHeight();
		}
		if (mRightTriggerView != null) {
			rightH = mRightTriggerView.getWidth();
			rightW = mRightTriggerView.getHeight();
		}
		if (mTopTriggerView != null) {
			topH = mTopTriggerView.getHeight();
			topW = mTopTriggerView.getWidth();
		}
		if (mBottomTriggerView != null) {
			bottomH = mBottomTriggerView.getHeight();
			bottomW = mBottomTriggerView.getWidth();
		}

		// The separator keeps the alpha of the chosen colour but uses a fixed 0x222222 RGB. For
		// 0x80FF0000 the hex string is "80ff0000", the first two digits give "80222222", and the
		// separator is 0x80222222. A colour of 0 gives a fully transparent separator.
		String sepratorString;
		if (color == 0) {
			sepratorString = "00000000";
		} else {
			sepratorString = String.format("%08x", color).substring(0, 2)
					+ "222222";
		}
		// Parsed as a long and then cast because values from 0x80000000 upward overflow
		// Integer.parseInt; the cast keeps the same 32 bits.
		int sepratorColor = (int) Long.parseLong(sepratorString, 16);

		// basic_ui, or touch start combined with diagonal swipes, uses the plain fade with drag
		// handles. Every other combination draws the sectioned strip with separator bands.
		if (prefs.getBoolean("basic_ui", true)) {
			simpleDrawable(color, leftH, rightH, topH, bottomH, mLeftDrawable,
					mRightDrawable, mTopDrawable, mBottomDrawable);
		} else if (prefs.getBoolean("touch_startPref", false)) {
			if (prefs.getBoolean("diagonal_swipe", false))
				simpleDrawable(color, leftH, rightH, topH, bottomH,
						mLeftDrawable, mRightDrawable, mTopDrawable,
						mBottomDrawable);
			else
				complexDrawable(color, thickness, leftW, rightW, topW, bottomW,
						sepratorColor, mLeftDrawable, mRightDrawable,
						mTopDrawable, mBottomDrawable);
		} else
			complexDrawable(color, thickness, leftW, rightW, topW, bottomW,
					sepratorColor, mLeftDrawable, mRightDrawable, mTopDrawable,
					mBottomDrawable);
	}

	@SuppressLint("NewApi") private void complexDrawable(int color, int thickness,
			int leftW, int rightW, int topW, int bottomW, int sepratorColor,
			ShapeDrawable mLeftDrawable, ShapeDrawable mRightDrawable,
			ShapeDrawable mTopDrawable, ShapeDrawable mBottomDrawable) {

			// The gradient runs along the window's length. When the middle section is on, two thin
			// separator bands sit near 1/3 (0.328 to 0.338) and 2/3 (0.661 to 0.671), matching the
			// three-way split in the touch handlers. Otherwise one band from 0.490 to 0.510 marks
			// the halfway split.
			if (isTop()) {
				Shader topShader = new LinearGradient(topW, 0, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .327f,
						.328f, .338f, .339f, 0.660f, 0.661f, 0.671f, 0.672f, 1.0f }, Shader.TileMode.CLAMP);
				mTopDrawable.getPaint().setShader(topShader);
			} else {
				Shader topShader1 = new LinearGradient(topW, 0, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .489f,
						.490f, .510f, .511f, 1.0f }, Shader.TileMode.CLAMP);
				mTopDrawable.getPaint().setShader(topShader1);
			}

			if (isLeft()) {
				Shader leftShader = new LinearGradient(0, leftW, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .327f,
						.328f, .338f, .339f, .660f, 0.661f, 0.671f, 0.672f, 1.0f }, Shader.TileMode.CLAMP);
				mLeftDrawable.getPaint().setShader(leftShader);
			} else {
				Shader leftShader1 = new LinearGradient(0, leftW, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .489f,
						.490f, .510f, .511f, 1.0f }, Shader.TileMode.CLAMP);
				mLeftDrawable.getPaint().setShader(leftShader1);
			}

			if (isRight()) {
				Shader rightShader = new LinearGradient(0, rightW, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .327f,
						.328f, .338f, .339f, 0.660f, 0.661f, 0.671f, 0.672f, 1.0f }, Shader.TileMode.CLAMP);
				mRightDrawable.getPaint().setShader(rightShader);
			} else {
				Shader rightShader1 = new LinearGradient(0, rightW, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .489f,
						.490f, .510f, .511f, 1.0f }, Shader.TileMode.CLAMP);
				mRightDrawable.getPaint().setShader(rightShader1);
			}

			if (isBottom()) {
				Shader bottomShader = new LinearGradient(bottomW, 0, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .327f,
						.328f, .338f, .339f, 0.660f, 0.661f, 0.671f, 0.672f, 1.0f }, Shader.TileMode.CLAMP);
				mBottomDrawable.getPaint().setShader(bottomShader);
			} else {
				Shader bottomShader1 = new LinearGradient(bottomW, 0, 0, 0, new int[] { color, color,
						sepratorColor, sepratorColor, color, color }, new float[] { 0, .489f,
						.490f, .510f, .511f, 1.0f }, Shader.TileMode.CLAMP);
				mBottomDrawable.getPaint().setShader(bottomShader1);
			}

		// Old children are removed first, so repeated colour updates do not stack child views. The
		// padding on the inner side leaves the coloured child covering only the part of the window
		// toward the screen edge.
		if (mTopTriggerView != null) {
			mTopTriggerView.removeAllViews();
			mTopTriggerView.setPadding(0, 0, 0, thickness);
			View view = new View(mContext);
			view.setBackground(mTopDrawable);
			mTopTriggerView.addView(view);
		}

		if (mLeftTriggerView != null) {
			mLeftTriggerView.removeAllViews();
			mLeftTriggerView.setPadding(0, 0, thickness, 0);
			View view = new View(mContext);
			view.setBackground(mLeftDrawable);
			mLeftTriggerView.addView(view);
		}

		if (mRightTriggerView != null) {
			mRightTriggerView.removeAllViews();
			mRightTriggerView.setPadding(thickness, 0, 0, 0);
			View view = new View(mContext);
			view.setBackground(mRightDrawable);
			mRightTriggerView.addView(view);
		}

		if (mBottomTriggerView != null) {
			mBottomTriggerView.removeAllViews();
			mBottomTriggerView.setPadding(0, thickness, 0, 0);
			View view = new View(mContext);
			view.setBackground(mBottomDrawable);
			mBottomTriggerView.addView(view);
		}
	}

	private void simpleDrawable(int color, int leftH, int rightH, int topH,
			int bottomH, ShapeDrawable mLeftDrawable,
			ShapeDrawable mRightDrawable, ShapeDrawable mTopDrawable,
			ShapeDrawable mBottomDrawable) {
		// Each shader starts at the outer screen edge and runs across the window's thickness. It
		// keeps solid colour up to 50%, fades to transparent by 60%, and stays transparent after
		// that. Right and bottom start at the far coordinate so that their solid part also lies
		// against the edge.
		Shader leftShader = new LinearGradient(0, 0, leftH, 0, new int[] {
				color, color, 0, 0 }, new float[] { 0, .5f, .6f, 1.0f },
				Shader.TileMode.CLAMP);
		mLeftDrawable.getPaint().setShader(leftShader);

		Shader rightShader = new LinearGradient(rightH, 0, 0, 0, new int[] {
				color, color, 0, 0 }, new float[] { 0, .5f, .6f, 1.0f },
				Shader.TileMode.CLAMP);
		mRightDrawable.getPaint().setShader(rightShader);

		Shader topShader = new LinearGradient(0, 0, 0, topH, new int[] { color,
				color, 0, 0 }, new float[] { 0, .5f, .6f, 1.0f },
				Shader.TileMode.CLAMP);
		mTopDrawable.getPaint().setShader(topShader);

		Shader bottomShader = new LinearGradient(0, bottomH, 0, 0, new int[] {
				color, color, 0, 0 }, new float[] { 0, .5f, .6f, 1.0f },
				Shader.TileMode.CLAMP);
		mBottomDrawable.getPaint().setShader(bottomShader);

		// The handle fields are replaced by the colourised result and then used as the window
		// backgrounds below.
		drag_handle_left = BitmapUtils.colorize(mContext.getResources(), color,
				drag_handle_left);
		drag_handle_right = BitmapUtils.colorize(
				mContext.getResources(), color, drag_handle_right);
		drag_handle_top = BitmapUtils.colorize(mContext.getResources(),
				color, drag_handle_top);
		drag_handle_bottom = BitmapUtils.colorize(
				mContext.getResources(), color, drag_handle_bottom);

		// The handles take the alpha of the chosen colour, so a colour of 0 leaves them fully
		// transparent.
		int myOpacity = 0;
		if (Integer.toHexString(color).length() >= 2) {
			myOpacity = Color.alpha(color);
		}

		drag_handle_left.setAlpha(myOpacity);
		drag_handle_right.setAlpha(myOpacity);
		drag_handle_top.setAlpha(myOpacity);
		drag_handle_bottom.setAlpha(myOpacity);

		setAttribute(mTopTriggerView, drag_handle_top);
		setAttribute(mLeftTriggerView, drag_handle_left);
		setAttribute(mRightTriggerView, drag_handle_right);
		setAttribute(mBottomTriggerView, drag_handle_bottom);
	}

	@SuppressLint("NewApi")
	private void setAttribute(PieTriggerView mTriggerView, Drawable mDrawable) {
		if (mTriggerView != null) {
			mTriggerView.setBackground(mDrawable);
		}
	}

	/**
	 * Change the thickness of the trigger
	 * 
	 * @param px
	 */
	@Override
	public void updateEdgesThickness(int px) {
		// Only the thickness changes; the length percentage is re-read from preferences, and all
		// existing windows are re-laid out.
		int myHeight = prefs.getInt("myHeight", 25);
		updateEdgesPreferences(px, myHeight);
	}

	/**
	 * Update zone of the edges
	 */
	public void updateEdgesHeight() {
		// Re-applies the saved thickness and length to every existing window. edgeRunnable calls
		// it to undo the 1 px shrink from a tap.
		int myThickness = prefs.getInt("myThickness",
				ConstantValues.DEFAULT_EDGES_THICKNESS);
		int myHeight = prefs.getInt("myHeight", 25);
		updateEdgesPreferences(myThickness, myHeight);
	}

	/**
	 * Uses the same size and offset arithmetic as setupView, but updates the windows that already
	 * exist instead of adding new ones. Edges without a window are skipped.
	 */
	private void updateEdgesPreferences(int myThickness, int myHeight) {
		int x = Common.getScreenWidth(mContext);
		int y = Common.getScreenHeight(mContext);

		// the longer side is replaced by the mean of both sides
		if (x > y) {
			y = (x + y) / 2;
		} else {
			x = (x + y) / 2;
		}

		int myYTriggerSize = myHeight * x / 100;
		int myXTriggerSize = myHeight * y / 100;
		if (myXTriggerSize > Common
				.getScreenHeight(mContext))
			myXTriggerSize = Common.getScreenHeight(mContext);
		else if (myYTriggerSize > Common
				.getScreenWidth(mContext))
			myYTriggerSize = Common.getScreenWidth(mContext);

		int myVerticalOffset = prefs.getInt("myVerticalOffset", 50);
		int myHorizontalOffset = prefs.getInt("myHorizontalOffset", 50);

		if (mLeftTriggerView != null) {
			WindowManager.LayoutParams layoutParams = getLayoutParameter(myThickness,
					myXTriggerSize,
					HorizontalTriggerEdge.LEFT.getHorizontalGravity());
			int myY = (y / 2) * (myVerticalOffset - 50) / 50;
			int myY1 = (y / 2) * (myHorizontalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				layoutParams.y = myY;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					layoutParams.y = -myY1;
				} else if (TaskarouService.checkOrientation() == 270) {
					layoutParams.y = myY1;
				} else
					layoutParams.y = myY;
			}
			wm.updateViewLayout(mLeftTriggerView, layoutParams);

			// Storing the new params lets the next updateView hand these, not stale ones, to
			// assignLocation.
			leftLayoutParams = layoutParams;
		}

		if (mRightTriggerView != null) {
			WindowManager.LayoutParams layoutParams = getLayoutParameter(myThickness,
					myXTriggerSize,
					HorizontalTriggerEdge.RIGHT.getHorizontalGravity());
			int myY = (y / 2) * (myVerticalOffset - 50) / 50;
			int myY1 = (y / 2) * (myHorizontalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				layoutParams.y = myY;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					layoutParams.y = -myY1;
				} else if (TaskarouService.checkOrientation() == 270) {
					layoutParams.y = myY1;
				} else
					layoutParams.y = myY;
			}
			wm.updateViewLayout(mRightTriggerView, layoutParams);

			rightLayoutParams = layoutParams;
		}

		if (mTopTriggerView != null) {
			WindowManager.LayoutParams layoutParams = getLayoutParameter(myYTriggerSize,
					myThickness,
					HorizontalTriggerEdge.TOP.getHorizontalGravity());
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			int myX = (x / 2) * (myHorizontalOffset - 50) / 50;
			int myX1 = (y / 2) * (myVerticalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				layoutParams.x = myX;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					layoutParams.x = myX1;
				} else if (TaskarouService.checkOrientation() == 270) {
					layoutParams.x = -myX1;
				} else
					layoutParams.x = myX;
			}
			wm.updateViewLayout(mTopTriggerView, layoutParams);

			topLayoutParams = layoutParams;
		}

		if (mBottomTriggerView != null) {
			WindowManager.LayoutParams layoutParams = getLayoutParameter(myYTriggerSize,
					myThickness,
					HorizontalTriggerEdge.BOTTOM.getHorizontalGravity());
			int myX = (x / 2) * (myHorizontalOffset - 50) / 50;
			int myX1 = (y / 2) * (myVerticalOffset - 50) / 50;
			if (prefs.getBoolean("auto_rotation", true))
				layoutParams.x = myX;
			else {
				if (TaskarouService.checkOrientation() == 90) {
					layoutParams.x = myX1;
				} else if (TaskarouService.checkOrientation() == 270) {
					layoutParams.x = -myX1;
				} else
					layoutParams.x = myX;
			}
			wm.updateViewLayout(mBottomTriggerView, layoutParams);

			bottomLayoutParams = layoutParams;
		}
	}

	/*****************************************************************
	 * Touch Handling
	 *****************************************************************/

	private boolean onLeft(MotionEvent event) {
		// isHover is only assigned from manageHover, which returns false, so this handler always
		// reports the event as not consumed.
		boolean isHover = false;

		int action = event.getActionMasked();
		// A hover entry picks the section from the vertical position. With the middle section on
		// and a 480 px window: y = 100 gives section 1, y = 200 gives section 2, and y = 400 (over
		// 320) gives section 3. Without it the window is split at 240.
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_LEFT";
			} else {
				y1 = event.getY();
				int mCurrentHeight = mLeftTriggerView.getHeight();
				if (isLeft()) {
					if (y1 < mCurrentHeight / 3) {
						location = "LEFT_SECTION_1";
					} else if (y1 > (2 * mCurrentHeight / 3)) {
						location = "LEFT_SECTION_3";
					} else {
						location = "LEFT_SECTION_2";
					}
				} else {
					if (y1 < mCurrentHeight / 2) {
						location = "LEFT_SECTION_1";
					} else {
						location = "LEFT_SECTION_3";
					}
				}
			}
			isHover = manageHover(event);
		} else if (action == MotionEvent.ACTION_DOWN) {
			// A new press re-arms the detector so that one swipe in this gesture can fire.
			stopDetector = false;

			tapRawX = event.getRawX();
			tapRawY = event.getRawY();

			enter_x1 = event.getX();
			enter_y1 = event.getY();

			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_LEFT";
			} else {
				int mCurrentHeight = mLeftTriggerView.getHeight();
				if (isLeft()) {
					if (enter_y1 < mCurrentHeight / 3) {
						location = "LEFT_SECTION_1";
					} else if (enter_y1 > (2 * mCurrentHeight / 3)) {
						location = "LEFT_SECTION_3";
					} else {
						location = "LEFT_SECTION_2";
					}
				} else {
					if (enter_y1 < mCurrentHeight / 2) {
						location = "LEFT_SECTION_1";
					} else {
						location = "LEFT_SECTION_3";
					}
				}
			}

			// With a swipe distance of 0 the action fires right on touch down, and the detector is
			// stopped so a following move cannot fire it again.
			if (getDistance() == 0) {
				postAction(false);
				stopDetector = true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// The left edge fires on a rightward swipe longer than the distance. stopDetector
			// limits it to one action per press.
			float dis = event.getX() - enter_x1;

			if (!stopDetector && dis > getDistance()) {
				stopDetector = true;
				x1 = event.getX();
				y1 = event.getY();

				// With diagonal swipes the vertical drift from the entry point overrides the
				// section chosen on touch down. With a distance of 50, the threshold is 45: a
				// drift of +60 gives section 3, -50 gives section 1, and anything between gives
				// section 2. Without the middle section, only the sign of the drift counts.
				if (prefs.getBoolean("diagonal_swipe", false)) {
					if (isLeft()) {
						if (y1 - enter_y1 > getDistance() * 0.9) {
							location = "LEFT_SECTION_3";
						} else if (y1 - enter_y1 < -getDistance() * 0.9) {
							location = "LEFT_SECTION_1";
						} else {
							location = "LEFT_SECTION_2";
						}
					} else {
						if (y1 - enter_y1 > 0) {
							location = "LEFT_SECTION_3";
						} else {
							location = "LEFT_SECTION_1";
						}
					}
				}
				postAction(false);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// doWhenUp ends the gesture.
			doWhenUp();
		}
		return isHover;
	}

	private boolean onRight(MotionEvent event) {
		boolean isHover = false;

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_RIGHT";
			} else {
				y1 = event.getY();
				int mCurrentHeight = mRightTriggerView.getHeight();
				if (isRight()) {
					if (y1 < mCurrentHeight / 3) {
						location = "RIGHT_SECTION_1";
					} else if (y1 > (2 * mCurrentHeight / 3)) {
						location = "RIGHT_SECTION_3";
					} else {
						location = "RIGHT_SECTION_2";
					}
				} else {
					if (y1 < mCurrentHeight / 2) {
						location = "RIGHT_SECTION_1";
					} else {
						location = "RIGHT_SECTION_3";
					}
				}
			}
			isHover = manageHover(event);
		} else if (action == MotionEvent.ACTION_DOWN) {
			stopDetector = false;

			tapRawX = event.getRawX();
			tapRawY = event.getRawY();

			enter_x1 = event.getX();
			enter_y1 = event.getY();

			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_RIGHT";
			} else {
				int mCurrentHeight = mRightTriggerView.getHeight();
				if (isRight()) {
					if (enter_y1 < mCurrentHeight / 3) {
						location = "RIGHT_SECTION_1";
					} else if (enter_y1 > (2 * mCurrentHeight / 3)) {
						location = "RIGHT_SECTION_3";
					} else {
						location = "RIGHT_SECTION_2";
					}
				} else {
					if (enter_y1 < mCurrentHeight / 2) {
						location = "RIGHT_SECTION_1";
					} else {
						location = "RIGHT_SECTION_3";
					}
				}
			}

			if (getDistance() == 0) {
				postAction(false);
				stopDetector = true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// The right edge mirrors onLeft: it fires on a leftward swipe, where the horizontal
			// change is below the negative distance.
			float dis = event.getX() - enter_x1;
			if (!stopDetector && dis < -getDistance()) {
				stopDetector = true;
				x1 = event.getX();
				y1 = event.getY();

				if (prefs.getBoolean("diagonal_swipe", false)) {
					if (isRight()) {
						if (y1 - enter_y1 > getDistance() * 0.9) {
							location = "RIGHT_SECTION_3";
						} else if (y1 - enter_y1 < -getDistance() * 0.9) {
							location = "RIGHT_SECTION_1";
						} else {
							location = "RIGHT_SECTION_2";
						}
					} else {
						if (y1 - enter_y1 > 0) {
							location = "RIGHT_SECTION_3";
						} else {
							location = "RIGHT_SECTION_1";
						}
					}
				}
				postAction(false);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp();
		}

		return isHover;
	}

	/**
	 * The top edge splits sections along x and fires on a downward swipe that reaches the
	 * distance. It uses >= where the other edges use a strict comparison.
	 */
	private boolean onTop(MotionEvent event) {
		boolean isHover = false;

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_TOP";
			} else {
				x1 = event.getX();
				int mCurrentWidth = mTopTriggerView.getWidth();
				if (isTop()) {
					if (x1 < mCurrentWidth / 3) {
						location = "TOP_SECTION_1";
					} else if (x1 > (2 * mCurrentWidth / 3)) {
						location = "TOP_SECTION_3";
					} else {
						location = "TOP_SECTION_2";
					}
				} else {
					if (x1 < mCurrentWidth / 2) {
						location = "TOP_SECTION_1";
					} else {
						location = "TOP_SECTION_3";
					}
				}
			}
			isHover = manageHover(event);
		} else if (action == MotionEvent.ACTION_DOWN) {
			stopDetector = false;

			tapRawX = event.getRawX();
			tapRawY = event.getRawY();

			enter_x1 = event.getX();
			enter_y1 = event.getY();

			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_TOP";
			} else {
				int mCurrentWidth = mTopTriggerView.getWidth();
				if (isTop()) {
					if (enter_x1 < mCurrentWidth / 3) {
						location = "TOP_SECTION_1";
					} else if (enter_x1 > (2 * mCurrentWidth / 3)) {
						location = "TOP_SECTION_3";
					} else {
						location = "TOP_SECTION_2";
					}
				} else {
					if (enter_x1 < mCurrentWidth / 2) {
						location = "TOP_SECTION_1";
					} else {
						location = "TOP_SECTION_3";
					}
				}
			}

			if (getDistance() == 0) {
				postAction(false);
				stopDetector = true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			float dis = event.getY() - enter_y1;
			if (!stopDetector && dis >= getDistance()) {
				stopDetector = true;
				x1 = event.getX();
				y1 = event.getY();

				if (prefs.getBoolean("diagonal_swipe", false)) {
					if (isTop()) {
						if (x1 - enter_x1 > getDistance() * 0.9) {
							location = "TOP_SECTION_3";
						} else if (x1 - enter_x1 < -getDistance() * 0.9) {
							location = "TOP_SECTION_1";
						} else {
							location = "TOP_SECTION_2";
						}
					} else {
						if (x1 - enter_x1 > 0) {
							location = "TOP_SECTION_3";
						} else {
							location = "TOP_SECTION_1";
						}
					}
				}
				postAction(false);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp();
		}

		return isHover;
	}

	/**
	 * The bottom edge splits sections along x and fires on an upward swipe, where the vertical
	 * change is below the negative distance.
	 */
	private boolean onBottom(MotionEvent event) {
		boolean isHover = false;

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_BOTTOM";
			} else {
				x1 = event.getX();
				int mCurrentWidth = mBottomTriggerView.getWidth();
				if (isBottom()) {
					if (x1 < mCurrentWidth / 3) {
						location = "BOTTOM_SECTION_1";
					} else if (x1 > (2 * mCurrentWidth / 3)) {
						location = "BOTTOM_SECTION_3";
					} else {
						location = "BOTTOM_SECTION_2";
					}
				} else {
					if (x1 < mCurrentWidth / 2) {
						location = "BOTTOM_SECTION_1";
					} else {
						location = "BOTTOM_SECTION_3";
					}
				}
			}
			isHover = manageHover(event);
		} else if (action == MotionEvent.ACTION_DOWN) {
			stopDetector = false;

			tapRawX = event.getRawX();
			tapRawY = event.getRawY();

			enter_x1 = event.getX();
			enter_y1 = event.getY();

			if (prefs.getBoolean("basic_ui", true)) {
				location = "MOUSE_FIRST_BOTTOM";
			} else {
				int mCurrentWidth = mBottomTriggerView.getWidth();
				if (isBottom()) {
					if (enter_x1 < mCurrentWidth / 3) {
						location = "BOTTOM_SECTION_1";
					} else if (enter_x1 > (2 * mCurrentWidth / 3)) {
						location = "BOTTOM_SECTION_3";
					} else {
						location = "BOTTOM_SECTION_2";
					}
				} else {
					if (enter_x1 < mCurrentWidth / 2) {
						location = "BOTTOM_SECTION_1";
					} else {
						location = "BOTTOM_SECTION_3";
					}
				}
			}

			if (getDistance() == 0) {
				postAction(false);
				stopDetector = true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			float dis = event.getY() - enter_y1;
			if (!stopDetector && dis < -getDistance()) {
				stopDetector = true;
				x1 = event.getX();
				y1 = event.getY();

				if (prefs.getBoolean("diagonal_swipe", false)) {
					if (isBottom()) {
						if (x1 - enter_x1 > getDistance() * 0.9) {
							location = "BOTTOM_SECTION_3";
						} else if (x1 - enter_x1 < -getDistance() * 0.9) {
							location = "BOTTOM_SECTION_1";
						} else {
							location = "BOTTOM_SECTION_2";
						}
					} else {
						if (x1 - enter_x1 > 0) {
							location = "BOTTOM_SECTION_3";
						} else {
							location = "BOTTOM_SECTION_1";
						}
					}
				}
				postAction(false);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp();
		}

		return isHover;
	}

	private void postAction(boolean isHover) {
		// The section string is rewritten in place for rotated orientations, so the stored
		// location afterwards names the preference edge rather than the physical one.
		if (TaskarouService.checkOrientation() == 90) {
			actionFor90();
		} else if (TaskarouService.checkOrientation() == 270) {
			actionFor270();
		}

		// The preference key is the section string plus "_intent", for example
		// "TOP_SECTION_3_intent". If no intent is stored for that section, nothing happens.
		String myIntent = prefs.getString(location + "_intent", null);
		if (myIntent != null) {
			// A scroll intent sets scrollAction instead of posting an action, but only when
			// isHover is false; a hover posts it like any other intent.
			if (myIntent.equals("isApp_SCROLL") && !isHover) {
				scrollAction = true;
			} else {
				actionRunnable.setData(location, 1);
				mHandler.post(actionRunnable);
			}
		}
	}

	@SuppressLint("NewApi")
	private boolean manageHover(MotionEvent event) {
		// A hover entry runs the action once more than 500 ms have passed since the previous entry;
		// every entry restarts that window. Returns false, so hover events are never consumed.
		if (SystemClock.uptimeMillis() - hoverTime > 500)
			postAction(true);
		hoverTime = SystemClock.uptimeMillis();
		return false;
	}

	/**
	 * With orientation 90, physical LEFT becomes preference TOP and RIGHT becomes BOTTOM, with
	 * sections 1 and 3 swapped. TOP becomes RIGHT and BOTTOM becomes LEFT with their sections
	 * kept. Example: "LEFT_SECTION_1" becomes "TOP_SECTION_1" and then "TOP_SECTION_3". Section 2
	 * and the "MOUSE_FIRST_" names have no 1 or 3, so only the edge word changes for them.
	 */
	private void actionFor90() {
		if (location.contains("LEFT")) {
			location = location.replaceFirst("LEFT", "TOP");
			if (location.contains("1")) {
				location = location.replaceFirst("1", "3");
			} else {
				location = location.replaceFirst("3", "1");
			}
		} else if (location.contains("RIGHT")) {
			location = location.replaceFirst("RIGHT", "BOTTOM");
			if (location.contains("1")) {
				location = location.replaceFirst("1", "3");
			} else {
				location = location.replaceFirst("3", "1");
			}
		} else if (location.contains("TOP")) {
			location = location.replaceFirst("TOP", "RIGHT");
		} else if (location.contains("BOTTOM")) {
			location = location.replaceFirst("BOTTOM", "LEFT");
		}
	}

	/**
	 * With orientation 270 the mapping mirrors actionFor90. RIGHT becomes TOP and LEFT becomes
	 * BOTTOM with their sections kept; TOP becomes LEFT and BOTTOM becomes RIGHT with sections 1
	 * and 3 swapped. Example: "BOTTOM_SECTION_3" becomes "RIGHT_SECTION_1".
	 */
	private void actionFor270() {
		if (location.contains("RIGHT")) {
			location = location.replaceFirst("RIGHT", "TOP");
		} else if (location.contains("LEFT")) {
			location = location.replaceFirst("LEFT", "BOTTOM");
		} else if (location.contains("TOP")) {
			location = location.replaceFirst("TOP", "LEFT");
			if (location.contains("1")) {
				location = location.replaceFirst("1", "3");
			} else {
				location = location.replaceFirst("3", "1");
			}
		} else if (location.contains("BOTTOM")) {
			location = location.replaceFirst("BOTTOM", "RIGHT");
			if (location.contains("1")) {
				location = location.replaceFirst("1", "3");
			} else {
				location = location.replaceFirst("3", "1");
			}
		}
	}
}
