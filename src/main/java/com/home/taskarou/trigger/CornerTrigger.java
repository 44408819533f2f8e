/*
 * Shows up to four small square overlay views in the screen corners through the WindowManager, one
 * per corner enabled in the preferences, and turns touch, stylus hover, clicks and long presses on
 * them into a stored action. updateViews reloads the per-corner flags, remaps them for a 90 or 270
 * degree rotation, and lets updateView add or remove each view through setupView and then attach
 * the listeners in assignCorner. Touch and hover events go through manageReturn to the corner
 * handlers, which set the shared location string and call manageTouchDown, manageTouchMove or
 * manageHover; these end in postAction, which posts actionRunnable to mHandler. A click shrinks
 * the view to 1x1 and edgeRunnable later restores the thickness read from "myCorner".
 */
package com.home.taskarou.trigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

/**
 * Corner variant of PieControlTrigger; the view, params, flag and gesture fields it uses all come
 * from the superclass.
 */
public class CornerTrigger extends PieControlTrigger {
    private static final String TAG = CornerTrigger.class.getSimpleName();
    /**
     * Uptime of the last click that went through the rooted single-tap branch; a click less than
     * 1000 ms later takes the double-tap branch instead. Only written while the root shell runs.
     */
    private long firstTappedTime;

    /**
     * Corner locator enum. Refer to the Gravity constants.
     */
    public enum CornerTriggerEdge {

        /**
         * Each constant holds an absolute vertical gravity plus a layout-relative START or END
         * horizontal gravity, so left and right follow the layout direction.
         */
        BOTTOMRIGHT(Gravity.END | Gravity.BOTTOM),
        TOPLEFT(Gravity.START | Gravity.TOP),
        TOPRIGHT(Gravity.END | Gravity.TOP),
        BOTTOMLEFT(Gravity.START | Gravity.BOTTOM);

        private int CornerGravity;

        CornerTriggerEdge(int gravity) {
            this.CornerGravity = gravity;
        }

        public int getCornerGravity() {
            return this.CornerGravity;
        }

    }

    /**
     * No views exist after construction; they are created by the first updateViews call.
     */
    public CornerTrigger(Context context) {
        super(context);

    }

    @Override
    public void destroyViews() {
        if (mTopLeftTriggerView != null) {
            wm.removeView(mTopLeftTriggerView);
        }
        mTopLeftTriggerView = null;
        if (mBottomRightTriggerView != null) {
            wm.removeView(mBottomRightTriggerView);
        }
        mBottomRightTriggerView = null;
        if (mTopRightTriggerView != null) {
            wm.removeView(mTopRightTriggerView);
        }
        mTopRightTriggerView = null;
        if (mBottomLeftTriggerView != null) {
            wm.removeView(mBottomLeftTriggerView);
        }
        mBottomLeftTriggerView = null;
    }

    @Override
    public void updateViews() {
        // The flags are reloaded from preferences on every call because the swap below writes into
        // the same fields; without the reload each call would rotate the mapping once more.
        autoRotation();
        // The copies let the swap read the preference values after some fields have already been
        // overwritten.
        Boolean oldTopRight = topRight;
        Boolean oldBottomLeft = bottomLeft;
        Boolean oldBottomRight = bottomRight;
        Boolean oldTopLeft = topLeft;
        // At 90 degrees the corners shift by one place, e.g. a view is shown at the physical
        // top-left when the "mouse_first_topright" preference is set. Any other orientation value
        // than 90 or 270 keeps the preference values as they are.
        if (TaskarouService.checkOrientation() == 90) {
            topLeft = oldTopRight;
            bottomRight = oldBottomLeft;
            topRight = oldBottomRight;
            bottomLeft = oldTopLeft;
        } else if (TaskarouService.checkOrientation() == 270) {
            topLeft = oldBottomLeft;
            bottomRight = oldTopRight;
            topRight = oldTopLeft;
            bottomLeft = oldBottomRight;
        }

        // Each corner is added, removed or kept according to its remapped flag.
        updateView(CornerTriggerEdge.BOTTOMLEFT, bottomLeft);
        updateView(CornerTriggerEdge.TOPLEFT, topLeft);
        updateView(CornerTriggerEdge.BOTTOMRIGHT, bottomRight);
        updateView(CornerTriggerEdge.TOPRIGHT, topRight);

    }

    /**
     * Each flag defaults to false, so a corner with no stored preference gets no view.
     */
    private void autoRotation() {
        topLeft = prefs.getBoolean("mouse_first_topleft", false);
        bottomRight = prefs.getBoolean("mouse_first_bottomright", false);
        topRight = prefs.getBoolean("mouse_first_topright", false);
        bottomLeft = prefs.getBoolean("mouse_first_bottomleft", false);
    }

    /**
     * Update view
     *
     * @param triggerEdge Location of the corner trigger
     * @param isEnabled   If the location is triggerable
     */
    public void updateView(final CornerTriggerEdge triggerEdge, final boolean isEnabled) {

        // For every corner the view is created when enabled and absent, removed and nulled when
        // disabled and present, and left alone otherwise. Listeners are then attached again to any
        // view that exists, replacing those set on an earlier call.
        switch (triggerEdge) {
            case BOTTOMRIGHT:
                if (isEnabled && this.mBottomRightTriggerView == null) {
                    this.mBottomRightTriggerView = setupView(CornerTriggerEdge.BOTTOMRIGHT);
                } else if (!isEnabled && this.mBottomRightTriggerView != null) {
                    if (this.mBottomRightTriggerView != null) {
                        wm.removeView(this.mBottomRightTriggerView);
                    }
                    this.mBottomRightTriggerView = null;
                }
                if (this.mBottomRightTriggerView != null) {
                    // setupView has just stored the params in this field, so the listeners receive
                    // the object the view was added with.
                    assignCorner(this.mBottomRightTriggerView, CornerTriggerEdge.BOTTOMRIGHT, this.mBottomRightParams);
                }
                break;

            case TOPLEFT:
                if (isEnabled && this.mTopLeftTriggerView == null) {
                    this.mTopLeftTriggerView = setupView(CornerTriggerEdge.TOPLEFT);
                } else if (!isEnabled && this.mTopLeftTriggerView != null) {
                    if (this.mTopLeftTriggerView != null) {
                        wm.removeView(this.mTopLeftTriggerView);
                    }
                    this.mTopLeftTriggerView = null;
                }
                if (this.mTopLeftTriggerView != null) {
                    assignCorner(this.mTopLeftTriggerView, CornerTriggerEdge.TOPLEFT, this.mTopLeftParams);
                }
                break;

            case TOPRIGHT:
                if (isEnabled && this.mTopRightTriggerView == null) {
                    this.mTopRightTriggerView = setupView(CornerTriggerEdge.TOPRIGHT);
                } else if (!isEnabled && this.mTopRightTriggerView != null) {
                    if (this.mTopRightTriggerView != null) {
                        wm.removeView(this.mTopRightTriggerView);
                    }
                    this.mTopRightTriggerView = null;
                }
                if (this.mTopRightTriggerView != null) {
                    assignCorner(this.mTopRightTriggerView, CornerTriggerEdge.TOPRIGHT, this.mTopRightParams);
                }
                break;

            case BOTTOMLEFT:
                if (isEnabled && this.mBottomLeftTriggerView == null) {
                    this.mBottomLeftTriggerView = setupView(CornerTriggerEdge.BOTTOMLEFT);
                } else if (!isEnabled && this.mBottomLeftTriggerView != null) {
                    if (this.mBottomLeftTriggerView != null) {
                        wm.removeView(this.mBottomLeftTriggerView);
                    }
                    this.mBottomLeftTriggerView = null;
                }
                if (this.mBottomLeftTriggerView != null) {
                    assignCorner(this.mBottomLeftTriggerView, CornerTriggerEdge.BOTTOMLEFT, this.mBottomLeftParams);
                }
                break;

        }

    }

    /**
     * Setup the listeners
     *
     * @param trigger  CornerTriggerView
     * @param location Corner location
     */
    private void assignCorner(final PieControlTrigger.PieTriggerView trigger, final CornerTriggerEdge location, final WindowManager.LayoutParams params) {

        //TOUCH
        trigger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch is only handled when "touch_startPref" is set. Every handler reached
                // through manageReturn returns false, so the view's own touch handling still runs
                // and can deliver the click and long-click callbacks below.
                if (CornerTrigger.this.prefs.getBoolean("touch_startPref", false)) {
                    return manageReturn(location, event);
                }
                return false;
            }
        });

        //STYLUS
        trigger.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Hover events are handled only when "stylus_startPref" is set, and likewise are
                // never consumed here.
                if (CornerTrigger.this.prefs.getBoolean("stylus_startPref", false)) {
                    return manageReturn(location, event);
                }
                return false;
            }
        });

        //SINGLE PRESS AND DOUBLE
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a distance of zero nothing happens on click, since manageTouchDown already
                // posted the action when the finger went down.
                if (getDistance() != 0) {
                    // Second click within 1000 ms of a rooted first tap: the view is not shrunk
                    // again, and tapRunnable and edgeRunnable are re-armed. Removing before
                    // posting leaves at most one pending instance of each.
                    if ((SystemClock.uptimeMillis() - CornerTrigger.this.firstTappedTime) < 1000 && RootContext.isRootShellRunning()) {
                        mHandler.removeCallbacks(tapRunnable);
                        mHandler.postDelayed(tapRunnable, 100);
                        mHandler.removeCallbacks(edgeRunnable);
                        mHandler.postDelayed(edgeRunnable, 500);
                    } else {
                        // The clicked view shrinks to 1x1 so it stops covering the corner;
                        // edgeRunnable later rebuilds full-size params for every existing corner.
                        params.height = 1;
                        params.width = 1;
                        wm.updateViewLayout(trigger, params);

                        // With the root shell running the click time is recorded, tapRunnable runs
                        // after 100 ms and the size comes back after 500 ms. Without it the device
                        // may vibrate, for "vibrate_strength" milliseconds (default 20), and the
                        // size comes back after 1000 ms.
                        if (RootContext.isRootShellRunning()) {
                            firstTappedTime = SystemClock.uptimeMillis();
                            mHandler.removeCallbacks(tapRunnable);
                            mHandler.postDelayed(tapRunnable, 100);
                            mHandler.removeCallbacks(edgeRunnable);
                            mHandler.postDelayed(edgeRunnable, 500);
                        } else {
                            if (CornerTrigger.this.prefs.getBoolean("vibrate_feedback", true)) {
                                vibrator.vibrate(CornerTrigger.this.prefs.getInt("vibrate_strength", 20));
                            }
                            mHandler.removeCallbacks(edgeRunnable);
                            mHandler.postDelayed(edgeRunnable, 1000);
                        }
                    }
                }
            }
        });

        //LONG PRESS
        trigger.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The delay is the preference minus 500 ms, floored at 100 ms: the default 400
                // gives max(-100, 100) = 100 ms, while 900 gives 400 ms.
                int LongPressSpeed = prefs.getInt("long_press_for_button", 400);
                int longPressTime = Math.max(LongPressSpeed - 500, 100);
                if (CornerTrigger.this.prefs.getBoolean("long_press_to_hide", false) && !RootContext.isRootShellRunning()) {
                    mHandler.postDelayed(longClickRunnable, longPressTime);
                }
                // Returning true consumes the long press, so no click callback follows it, even
                // when nothing was posted.
                return true;
            }
        });

        // The view's own click sound and haptic feedback are turned off; feedback comes only from
        // the "vibrate_feedback" vibration in the click listener.
        trigger.setSoundEffectsEnabled(false);
        trigger.setHapticFeedbackEnabled(false);
    }

    /**
     * Manage corner
     *
     * @param location CornerTriggerEdge
     * @param event    MotionEvent
     * @return true/false
     */
    private boolean manageReturn(CornerTriggerEdge location, MotionEvent event) {
        // TOPLEFT, TOPRIGHT and BOTTOMLEFT are tested in turn; any other value falls through to
        // onBottomRight.
        return (location == CornerTriggerEdge.TOPLEFT) ? onTopLeft(event) : (location == CornerTriggerEdge.TOPRIGHT ? onTopRight(event) : (location == CornerTriggerEdge.BOTTOMLEFT ? onBottomLeft(event) : onBottomRight(event)));
    }

    /**
     * Adds nothing to PieTriggerView; setupView uses it as the concrete corner view.
     */
    private class CornerTriggerView extends PieTriggerView {
        private CornerTriggerView(Context context) {
            super(context);
        }

    }

    /**
     * Setup the trigger view
     *
     * @param triggerEdge Corner trigger
     * @return View
     */
    private PieTriggerView setupView(final CornerTriggerEdge triggerEdge) {
        // The single "myCorner" value serves as both width and height, so every corner view is
        // square.
        final int edgeThickness = this.prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS);
        PieTriggerView tCanvas = new CornerTriggerView(mContext);

        final WindowManager.LayoutParams layoutParams;

        // set gravity
        if (triggerEdge == CornerTriggerEdge.TOPLEFT) {
            // Each branch stores its params in the field that updateView passes on to
            // assignCorner, so setupView must run before assignCorner for a new view.
            layoutParams = getLayoutParameter(edgeThickness, edgeThickness, triggerEdge.getCornerGravity());
            // Only the top corners get window type TYPE_SYSTEM_ERROR. The bottom corners keep the
            // type that getLayoutParameter sets.
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            this.mTopLeftParams = layoutParams;
        } else if (triggerEdge == CornerTriggerEdge.TOPRIGHT) {
            layoutParams = getLayoutParameter(edgeThickness, edgeThickness, triggerEdge.getCornerGravity());
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            this.mTopRightParams = layoutParams;
        } else if (triggerEdge == CornerTriggerEdge.BOTTOMRIGHT) {
            layoutParams = getLayoutParameter(edgeThickness, edgeThickness, triggerEdge.getCornerGravity());
            this.mBottomRightParams = layoutParams;
        } else {
            layoutParams = getLayoutParameter(edgeThickness, edgeThickness, triggerEdge.getCornerGravity());
            this.mBottomLeftParams = layoutParams;
        }

        // updateEdgesColor recolours only views already held in the fields; the view built here is
        // stored into its field by the caller after this returns, so it is not among them.
        this.wm.addView(tCanvas, layoutParams);
        int basicColor = Color.GRAY;
        // Gray is the default colour; setAttribute uses the alpha byte of this value as the
        // drawable's opacity.
        int edgeColor = this.prefs.getInt("myColor", basicColor);
        updateEdgesColor(edgeColor);

        // Removing before posting keeps a single pending colorRunnable when several corners are
        // set up in one updateViews pass.
        mHandler.removeCallbacks(colorRunnable);
        mHandler.postDelayed(colorRunnable, 500);
        return tCanvas;

    }

    /**
     * Posted by the click listener to restore the thickness after a click shrank a view; it
     * resizes every existing corner, not only the clicked one.
     */
    private Runnable edgeRunnable = new Runnable() {

        @Override
        public void run() {
            final int edgeThickness = CornerTrigger.this.prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS);
            updateEdgesThickness(edgeThickness);
        }
    };

    /**
     * Listen to event posted on topLeft
     *
     * @param event The motion event
     * @return false
     */
    @SuppressLint("NewApi")
    private boolean onTopLeft(MotionEvent event) {
        // The location string follows the same remap as updateViews, so it names the preference
        // corner this physical view stands for, e.g. "MOUSE_FIRST_TOPRIGHT" at 90 degrees.
        // postAction reads "<location>_intent" with it.
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_TOPRIGHT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_BOTTOMLEFT";
            } else
                this.location = "MOUSE_FIRST_TOPLEFT";

            // Hover enter runs the action (manageHover). Other hover events fall through and return
            // false.
            return manageHover(event);
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Location must be set before manageTouchDown, which may call postAction at once when
            // the distance is zero.
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_TOPRIGHT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_BOTTOMLEFT";
            } else
                this.location = "MOUSE_FIRST_TOPLEFT";
            manageTouchDown(event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            // Move and up reuse the location set on the preceding down.
            manageTouchMove(event);
        } else if (action == MotionEvent.ACTION_UP) {
            doWhenUp();
        }
        // The event is never consumed, so click and long-click detection on the view keep working.
        return false;
    }

    /**
     * Posts the action once the finger leaves a square of getDistance() around the down point on
     * either axis. Example: distance 30, down at (10,10), move to (50,12) gives xDiff 40, which is
     * not below 30, so the action fires; stopDetector then blocks further posts in the same
     * gesture.
     */
    private void manageTouchMove(MotionEvent event) {
        final float xDiff = Math.abs(event.getX() - x1);
        final float yDiff = Math.abs(event.getY() - y1);
        if (this.prefs.getBoolean("touch_startPref", false) && getDistance() != 0) {
            if (!stopDetector) {
                if (xDiff < getDistance() && yDiff < getDistance()) {
                    //Nothing
                } else {
                    stopDetector = true;
                    postAction(false);
                }
            }
        }
    }

    /**
     * Resets stopDetector so each new gesture can fire once, and keeps the view-relative down
     * point that manageTouchMove measures from, next to the raw screen coordinates.
     */
    private void manageTouchDown(MotionEvent event) {
        this.tapRawX = event.getRawX();
        this.tapRawY = event.getRawY();
        this.stopDetector = false;
        this.x1 = event.getX();
        this.y1 = event.getY();
        // A zero distance means the action fires right on touch down.
        if (getDistance() == 0 && this.prefs.getBoolean("touch_startPref", false)) {
            postAction(false);
        }
    }

    @SuppressLint("NewApi")
    private boolean manageHover(MotionEvent event) {
        // Runs the action once more than 500 ms have passed since the previous hover entry.
        if (SystemClock.uptimeMillis() - this.hoverTime > 500)
            postAction(true);
        // The time is updated on every entry, even a skipped one, so entries at 0, 300 and 700 ms
        // post only at 0: each later one is under 500 ms after the entry before it.
        this.hoverTime = SystemClock.uptimeMillis();
        return false;
    }

    /**
     * Same flow as onTopLeft; at 90 degrees this view stands for the bottom-left preference corner
     * and at 270 for the top-right.
     */
    private boolean onBottomRight(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_BOTTOMLEFT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_TOPRIGHT";
            } else
                this.location = "MOUSE_FIRST_BOTTOMRIGHT";

            return manageHover(event);
        } else if (action == MotionEvent.ACTION_DOWN) {
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_BOTTOMLEFT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_TOPRIGHT";
            } else
                this.location = "MOUSE_FIRST_BOTTOMRIGHT";
            manageTouchDown(event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            manageTouchMove(event);
        } else if (action == MotionEvent.ACTION_UP) {
            doWhenUp();
        }
        return false;
    }

    /**
     * Listen to event posted on topRight
     *
     * @param event The motion event
     * @return false
     */
    private boolean onTopRight(MotionEvent event) {
        // Same flow as onTopLeft; at 90 degrees this view stands for the bottom-right preference
        // corner and at 270 for the top-left.
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_HOVER_ENTER) {

            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_BOTTOMRIGHT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_TOPLEFT";
            } else
                this.location = "MOUSE_FIRST_TOPRIGHT";

            return manageHover(event);
        } else if (action == MotionEvent.ACTION_DOWN) {
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_BOTTOMRIGHT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_TOPLEFT";
            } else
                this.location = "MOUSE_FIRST_TOPRIGHT";
            manageTouchDown(event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            manageTouchMove(event);
        } else if (action == MotionEvent.ACTION_UP) {
            doWhenUp();
        }
        return false;
    }

    /**
     * Same flow as onTopLeft; at 90 degrees this view stands for the top-left preference corner
     * and at 270 for the bottom-right.
     */
    private boolean onBottomLeft(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_TOPLEFT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_BOTTOMRIGHT";
            } else
                this.location = "MOUSE_FIRST_BOTTOMLEFT";

            return manageHover(event);
        } else if (action == MotionEvent.ACTION_DOWN) {
            if (TaskarouService.checkOrientation() == 90) {
                this.location = "MOUSE_FIRST_TOPLEFT";
            } else if (TaskarouService.checkOrientation() == 270) {
                this.location = "MOUSE_FIRST_BOTTOMRIGHT";
            } else
                this.location = "MOUSE_FIRST_BOTTOMLEFT";
            manageTouchDown(event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            manageTouchMove(event);
        } else if (action == MotionEvent.ACTION_UP) {
            doWhenUp();
        }
        return false;

    }

    @Override
    public void updateEdgesThickness(int edgeThickness) {
        // Gravity.CENTER is OR-ed with each corner's gravity, whose bits already include the
        // centre bits, so each view stays anchored in its own corner.
        final int edgeGravity = Gravity.CENTER;
        updateEdgesPreferences(edgeThickness, edgeGravity);
    }

    /**
     * Fresh params replace the stored ones for every existing view only, so disabled corners stay
     * absent, and each view is resized square to the given thickness.
     */
    private void updateEdgesPreferences(int edgeThickness, int edgeGravity) {
        if (mTopLeftTriggerView != null) {
            // Fresh params are built here, so the top-corner type TYPE_SYSTEM_ERROR has to be set
            // again on each update.
            this.mTopLeftParams = getLayoutParameter(edgeThickness, edgeThickness, (edgeGravity | CornerTriggerEdge.TOPLEFT.getCornerGravity()));
            this.mTopLeftParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            this.wm.updateViewLayout(mTopLeftTriggerView, this.mTopLeftParams);
        }

        if (mBottomRightTriggerView != null) {
            this.mBottomRightParams = getLayoutParameter(edgeThickness, edgeThickness, (edgeGravity | CornerTriggerEdge.BOTTOMRIGHT.getCornerGravity()));
            this.wm.updateViewLayout(mBottomRightTriggerView, this.mBottomRightParams);
        }

        if (mTopRightTriggerView != null) {
            this.mTopRightParams = getLayoutParameter(edgeThickness, edgeThickness, (edgeGravity | CornerTriggerEdge.TOPRIGHT.getCornerGravity()));
            this.mTopRightParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            this.wm.updateViewLayout(mTopRightTriggerView, this.mTopRightParams);
        }

        if (mBottomLeftTriggerView != null) {
            this.mBottomLeftParams = getLayoutParameter(edgeThickness, edgeThickness, (edgeGravity | CornerTriggerEdge.BOTTOMLEFT.getCornerGravity()));
            this.wm.updateViewLayout(mBottomLeftTriggerView, this.mBottomLeftParams);
        }
    }

    @Override
    public void updateEdgesColor(int color) {

        // The four drawables are loaded separately on each call, so colour and alpha set on one
        // view's background do not touch the others.
        Drawable top_left = ContextCompat.getDrawable(mContext, R.drawable.top_left);
        Drawable top_right = ContextCompat.getDrawable(mContext, R.drawable.top_right);
        Drawable bottom_left = ContextCompat.getDrawable(mContext, R.drawable.bottom_left);
        Drawable bottom_right = ContextCompat.getDrawable(mContext, R.drawable.bottom_right);

        //cambio colore e background
        setAttribute(mTopLeftTriggerView, top_left, color);
        setAttribute(mBottomRightTriggerView, bottom_right, color);
        setAttribute(mTopRightTriggerView, top_right, color);
        setAttribute(mBottomLeftTriggerView, bottom_left, color);
    }

    @SuppressLint("NewApi")
    private void setAttribute(PieTriggerView triggerView, Drawable mDrawable, int color) {

        // The drawable is coloured even when the view is null; only applying it is skipped.
        Drawable drawable = BitmapUtils.colorize(mContext.getResources(), color, mDrawable);
        // opacity is the alpha byte of the color
        int myOpacity = Color.alpha(color);
        // Corners that are disabled have a null view and are skipped.
        if (triggerView != null) {
            drawable.setAlpha(myOpacity);
            triggerView.setBackground(drawable);
        }

    }

    /**
     * Post an action
     *
     * @param isHover false if it is onClick
     */
    private void postAction(boolean isHover) {

        // The key joins the current location with "_intent"; a missing key leaves the event
        // without any action.
        String intent = this.prefs.getString(this.location + "_intent", null);

        if (intent != null) {
            // A scroll intent from touch only raises the scrollAction flag; from hover, or for any
            // other intent, actionRunnable gets the location and is posted to mHandler to run
            // later instead of inside the event callback.
            if (intent.equals("isApp_SCROLL") && !isHover) {
                scrollAction = true;
            } else {
                actionRunnable.setData(location, 1);
                this.mHandler.post(actionRunnable);
            }
        }
    }
}
