/*
 * Puts up to four thin overlay strips on the screen edges through the window manager and turns
 * touches, stylus hovers and clicks on them into actions stored in shared preferences. updateViews
 * decides which edges are on, remaps them when the service reports a rotation of 90 or 270, and
 * calls updateView, which creates a strip with setupView or removes it, then wires its listeners
 * in assignLocation. Each edge handler turns the contact point into a section name in the shared
 * location field, and postAction maps that name back to the unrotated layout before looking up
 * "<location>_intent" and posting actionRunnable. updateEdgesColor and updateEdgesPreferences
 * redraw and resize only the strips that exist. Gesture state (enter_x1, enter_y1, stopDetector,
 * hoverTime, tapRawX, tapRawY) is shared across calls, so ACTION_DOWN must set it before the
 * ACTION_MOVE checks read it.
 */
package com.torriTra.home.taskarou.trigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.ConstantValues;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.menu.actions.BitmapUtils;
import com.torriTra.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

/**
 * Keeps one overlay view per edge in mLeftTriggerView, mRightTriggerView, mTopTriggerView and
 * mBottomTriggerView; a null field means that edge is off, and every drawing and layout method
 * here checks for null before touching a view.
 */
public class HorizontalTrigger extends PieControlTrigger {

    /**
     * Each edge carries the Gravity constant used to pin its window to that side; TOP and BOTTOM
     * carry vertical gravities even though the accessor says horizontal.
     */
    public enum HorizontalTriggerEdge {
        RIGHT(Gravity.RIGHT),
        LEFT(Gravity.LEFT),
        TOP(Gravity.TOP),
        BOTTOM(Gravity.BOTTOM);

        private int horizontalGravity;

        HorizontalTriggerEdge(int horizontalGravity) {
            this.horizontalGravity = horizontalGravity;
        }

        public int getHorizontalGravity() {
            return horizontalGravity;
        }
    }

    /**
     * Concrete subclass so setupView can create a trigger view; it adds nothing to PieTriggerView.
     */
    public class HorizontalPieTriggerView extends PieTriggerView {
        HorizontalPieTriggerView(final Context context) {
            super(context);
        }

        HorizontalPieTriggerView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * Restores the stored thickness after onClick has shrunk a strip to 1 pixel; onClick posts it
     * 500 ms or 2000 ms later, and updateEdgesThickness rebuilds every strip's layout from the
     * preferences.
     */
    private Runnable edgeRunnable = new Runnable() {
        @Override
        public void run() {
            int thickness = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
            updateEdgesThickness(thickness);
        }
    };

    public HorizontalTrigger(Context context) {
        super(context);
    }

    /**
     * Nulls each field after removing its view so that a later updateView with enabled true builds
     * a fresh strip instead of skipping it.
     */
    @Override
    public void destroyViews() {
        this.destroyView(mLeftTriggerView);
        mLeftTriggerView = null;
        this.destroyView(mRightTriggerView);
        mRightTriggerView = null;
        this.destroyView(mTopTriggerView);
        mTopTriggerView = null;
        this.destroyView(mBottomTriggerView);
        mBottomTriggerView = null;
    }

    /**
     * Reports whether the strip drawn at the bottom has its middle section switched on; at 90 it
     * reads the left key and at 270 the right key, matching the edge swap in updateViews. A true
     * result gives three sections instead of two, both in the touch handlers and in
     * complexDrawable's separators.
     */
    private boolean isBottom(Context context) {
        if (TaskarouService.checkOrientation() == 90) {
            return prefs.getBoolean("left_section_2", false);
        } else if (TaskarouService.checkOrientation() == 270) {
            return prefs.getBoolean("right_section_2", false);
        }
        return prefs.getBoolean("bottom_section_2", false);
    }

    /**
     * Middle-section check for the left strip; at 90 the left strip shows the top settings and at
     * 270 the bottom settings.
     */
    private boolean isLeft(Context context) {
        if (TaskarouService.checkOrientation() == 90) {
            return prefs.getBoolean("top_section_2", false);
        } else if (TaskarouService.checkOrientation() == 270) {
            return prefs.getBoolean("bottom_section_2", false);
        }
        return prefs.getBoolean("left_section_2", false);
    }

    /**
     * Middle-section check for the right strip; at 90 it reads the bottom key and at 270 the top
     * key.
     */
    private boolean isRight(Context context) {
        if (TaskarouService.checkOrientation() == 90) {
            return prefs.getBoolean("bottom_section_2", false);
        } else if (TaskarouService.checkOrientation() == 270) {
            return prefs.getBoolean("top_section_2", false);
        }
        return prefs.getBoolean("right_section_2", false);
    }

    /**
     * Middle-section check for the top strip; at 90 it reads the right key and at 270 the left
     * key.
     */
    private boolean isTop(Context context) {
        if (TaskarouService.checkOrientation() == 90) {
            return prefs.getBoolean("right_section_2", false);
        } else if (TaskarouService.checkOrientation() == 270) {
            return prefs.getBoolean("left_section_2", false);
        }
        return prefs.getBoolean("top_section_2", false);
    }

    /**
     * Rebuilds the edge flags from the preferences, rotates them for the current orientation, then
     * creates, removes or rewires each strip. Safe to call again: updateView only adds a window
     * when none exists for that edge.
     */
    @Override
    public void updateViews() {

        autoRotation();
        // The old values are copied first because the swap below reads flags it also overwrites;
        // without the copies, later assignments would read values already rotated.
        Boolean oldTop = top;
        Boolean oldLeft = left;
        Boolean oldRight = right;
        Boolean oldBottom = bottom;
        // At 90 each strip shows the setting of the edge one step around: the left strip takes
        // top, top takes right, right takes bottom, bottom takes left. Example: only top enabled
        // and a rotation of 90 gives left true, so the strip appears on the left side of the
        // window.
        if (TaskarouService.checkOrientation() == 90) {
            left = oldTop;
            top = oldRight;
            right = oldBottom;
            bottom = oldLeft;
        } else if (TaskarouService.checkOrientation() == 270) {
            left = oldBottom;
            top = oldLeft;
            right = oldTop;
            bottom = oldRight;
        }
        // Every edge is processed on every call, so an edge that became disabled is removed here
        // as well.
        updateView(HorizontalTriggerEdge.LEFT, left);
        updateView(HorizontalTriggerEdge.TOP, top);
        updateView(HorizontalTriggerEdge.RIGHT, right);
        updateView(HorizontalTriggerEdge.BOTTOM, bottom);
    }

    /**
     * Fills left, right, top and bottom from the preferences. With basic_ui (default true) each
     * edge has one mouse_first_* key; otherwise an edge is on when any of its three section keys
     * is set.
     */
    private void autoRotation() {
        if (prefs.getBoolean("basic_ui", true)) {
            left = prefs.getBoolean("mouse_first_left", false);
            right = prefs.getBoolean("mouse_first_right", false);
            top = prefs.getBoolean("mouse_first_top", false);
            bottom = prefs.getBoolean("mouse_first_bottom", false);

        } else {
            left = prefs.getBoolean("left_section_1", false) || prefs.getBoolean(
                    "left_section_2", false) || prefs.getBoolean("left_section_3", false);
            right = prefs.getBoolean("right_section_1", false) || prefs.getBoolean(
                    "right_section_2", false) || prefs.getBoolean("right_section_3", false);
            top = prefs.getBoolean("top_section_1", false) || prefs.getBoolean("top_section_2",
                    false) || prefs.getBoolean("top_section_3", false);
            bottom = prefs.getBoolean("bottom_section_1", false) || prefs.getBoolean(
                    "bottom_section_2", false) || prefs.getBoolean("bottom_section_3", false);
        }
    }

    /**
     * Creates the view only when enabled and absent and destroys it only when disabled and
     * present, so repeated calls never add a second window for one edge. A surviving view gets its
     * listeners wired again with the stored layout params for that edge.
     */
    public void updateView(HorizontalTriggerEdge triggerEdge, boolean enabled) {
        switch (triggerEdge) {
            case RIGHT:
                if (enabled && mRightTriggerView == null) {
                    mRightTriggerView = setupView(HorizontalTriggerEdge.RIGHT);
                } else if (!enabled && mRightTriggerView != null) {
                    destroyView(mRightTriggerView);
                    mRightTriggerView = null;
                }
                // Runs both for a new view and for one that already existed, so listeners always
                // refer to the params field as it is at this call.
                if (mRightTriggerView != null) {
                    assignLocation(mRightTriggerView, HorizontalTriggerEdge.RIGHT,
                            rightLayoutParams);
                }
                break;
            case LEFT:
                if (enabled && mLeftTriggerView == null) {
                    mLeftTriggerView = setupView(HorizontalTriggerEdge.LEFT);
                } else if (!enabled && mLeftTriggerView != null) {
                    destroyView(mLeftTriggerView);
                    mLeftTriggerView = null;
                }
                if (mLeftTriggerView != null) {
                    assignLocation(mLeftTriggerView, HorizontalTriggerEdge.LEFT, leftLayoutParams);
                }
                break;
            case TOP:
                if (enabled && mTopTriggerView == null) {
                    mTopTriggerView = setupView(HorizontalTriggerEdge.TOP);
                } else if (!enabled && mTopTriggerView != null) {
                    destroyView(mTopTriggerView);
                    mTopTriggerView = null;
                }
                if (mTopTriggerView != null) {
                    assignLocation(mTopTriggerView, HorizontalTriggerEdge.TOP, topLayoutParams);
                }
                break;
            case BOTTOM:
                if (enabled && mBottomTriggerView == null) {
                    mBottomTriggerView = setupView(HorizontalTriggerEdge.BOTTOM);
                } else if (!enabled && mBottomTriggerView != null) {
                    destroyView(mBottomTriggerView);
                    mBottomTriggerView = null;
                }
                if (mBottomTriggerView != null) {
                    assignLocation(mBottomTriggerView, HorizontalTriggerEdge.BOTTOM,
                            bottomLayoutParams);
                }
                break;
        }
    }

    /**
     * Wires the gesture listeners of one strip. The touch and hover listeners return what the edge
     * handler returns, which is always false, so the view still runs its own click and long-click
     * detection on the same events.
     */
    private void assignLocation(final PieTriggerView trigger,
            final HorizontalTriggerEdge location, final WindowManager.LayoutParams params) {

        // Touch input is used only while touch_startPref is set; the preference is read on each
        // event, so toggling it takes effect without rewiring.
        trigger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (prefs.getBoolean("touch_startPref", false)) {
                    return manageReturn(location, event);
                }
                return false;
            }
        });
        // Stylus hover goes through the same edge handler, where ACTION_HOVER_ENTER is the case
        // that fires an action.
        trigger.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (prefs.getBoolean("stylus_startPref", false)) {
                    return manageReturn(location, event);
                }
                return false;
            }
        });
        // A click only matters when a swipe distance is set; with distance 0, ACTION_DOWN has
        // already posted the action.
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip is collapsed to 1 pixel across the edge (width for side strips, height
                // for top and bottom) so it stops covering the area under it until edgeRunnable
                // restores the thickness.
                if (getDistance() != 0) {
                    if (location == HorizontalTriggerEdge.RIGHT
                            || location == HorizontalTriggerEdge.LEFT) {
                        params.width = 1;
                    } else {
                        params.height = 1;
                    }
                    wm.updateViewLayout(trigger, params);

                    // With a root shell the original tap is replayed at the raw screen point saved
                    // on ACTION_DOWN, so it reaches whatever lies under the collapsed strip, and
                    // the strip returns after 500 ms.
                    if (RootContext.isRootShellRunning()) {
                        if (tapRawX != null && tapRawY != null) {
                            RootContext.performTap(mContext, tapRawX, tapRawY);
                        }

                        // Removing pending callbacks first means a burst of clicks leaves one
                        // restore, timed from the last click.
                        mHandler.removeCallbacks(edgeRunnable);
                        mHandler.postDelayed(edgeRunnable, 500L);
                    } else {
                        // Without root no tap is replayed; the user gets optional vibration
                        // (strength from vibrate_strength, default 20) and the strip stays
                        // collapsed for 2000 ms.
                        if (prefs.getBoolean("vibrate_feedback", true)) {
                            vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                        }
                        mHandler.removeCallbacks(edgeRunnable);
                        mHandler.postDelayed(edgeRunnable, 2000L);
                    }
                }
            }
        });
        // Checked once, when listeners are wired, so the long-click listener depends on the root
        // state at that moment, not at press time.
        if (!RootContext.isRootShellRunning()) {
            trigger.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long-click action runs 250 ms after the long press, and only when
                    // long_press is set; returning true consumes the long click in both cases.
                    if (prefs.getBoolean("long_press", false)) {
                        mHandler.postDelayed(longClickRunnable, 250L);
                    }
                    return true;
                }
            });
        }
        // Turns off the view's own click sound and haptic feedback; any feedback comes only from
        // the vibrate call in onClick.
        trigger.setSoundEffectsEnabled(false);
        trigger.setHapticFeedbackEnabled(false);

    }

    /*ACTIONS*/
    private boolean manageReturn(HorizontalTriggerEdge location, MotionEvent event) {
        // Routes an event to the handler for the strip's edge; any value other than TOP, LEFT or
        // RIGHT goes to onBottom.
        if (location == HorizontalTriggerEdge.TOP) {
            return onTop(event);
        } else if (location == HorizontalTriggerEdge.LEFT) {
            return onLeft(event);
        } else if (location == HorizontalTriggerEdge.RIGHT) {
            return onRight(event);
        } else {
            return onBottom(event);
        }
    }

    /**
     * Builds and adds the overlay window for one edge and stores its layout params in the matching
     * field. The local named gravity holds the thickness preference, used as the strip's size
     * across the edge; myHeight is a percentage that sets its length along the edge.
     */
    private PieTriggerView setupView(final HorizontalTriggerEdge triggerEdge) {

        int gravity = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
        int height = prefs.getInt("myHeight", 25);
        int myVerticalOffset = prefs.getInt("myVerticalOffset", 50);
        int myHorizontalOffset = prefs.getInt("myHorizontalOffset", 50);
        int mWidth = Common.getScreenWidth(mContext);
        int mHeight = Common.getScreenHeight(mContext);
        // The shorter side becomes the average of both sides
        if (mWidth > mHeight) {
            // Example on a 1080 x 1920 portrait screen: the width becomes (1080 + 1920) / 2 = 1500
            // and the height stays 1920.
            mHeight = (mWidth + mHeight) / 2;
        } else {
            mWidth = (mWidth + mHeight) / 2;
        }

        // With myHeight 25 on that screen, newWidth = 25 * 1500 / 100 = 375 and newHeight = 25 *
        // 1920 / 100 = 480. With 100, newWidth is 1500 and the width clamp below cuts it to 1080.
        int newWidth = (height * mWidth) / 100;
        int newHeight = (height * mHeight) / 100;

        // Only one clamp can run because of the else-if: when the height is clamped, the width is
        // not checked in the same call.
        if (newHeight > Common.getScreenHeight(mContext)) {
            newHeight = Common.getScreenHeight(mContext);
        } else if (newWidth > Common.getScreenWidth(mContext)) {
            newWidth = Common.getScreenWidth(mContext);
        }

        // The new view is not laid out yet; its size becomes known only after the window manager
        // lays it out.
        PieTriggerView triggerView = new HorizontalPieTriggerView(mContext);
        WindowManager.LayoutParams layoutParams;

        if (triggerEdge == HorizontalTriggerEdge.LEFT) {
            layoutParams =
                    getLayoutParameter(gravity, newHeight, triggerEdge.getHorizontalGravity());
            // The offset preference maps 0..100 to a shift from the centre: 50 gives 0, 75 gives
            // 960 * 25 / 50 = 480, 0 gives -960 on a 1920-pixel height. Multiplication runs before
            // division, so the integer result stays exact to the pixel.
            layoutParams.y = (mHeight / 2) * (myVerticalOffset - 50) / 50;
            leftLayoutParams = layoutParams;
        } else if (triggerEdge == HorizontalTriggerEdge.RIGHT) {
            layoutParams =
                    getLayoutParameter(gravity, newHeight, triggerEdge.getHorizontalGravity());
            layoutParams.y = (mHeight / 2) * (myVerticalOffset - 50) / 50;
            rightLayoutParams = layoutParams;
        } else if (triggerEdge == HorizontalTriggerEdge.TOP) {
            layoutParams =
                    getLayoutParameter(newWidth, gravity, triggerEdge.getHorizontalGravity());
            layoutParams.x = (mWidth / 2) * (myHorizontalOffset - 50) / 50;
            // Only the top strip gets this window type here; the other strips keep the type set by
            // getLayoutParameter. updateEdgesPreferences sets it again for top when it rebuilds
            // the params.
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            topLayoutParams = layoutParams;
        } else if (triggerEdge == HorizontalTriggerEdge.BOTTOM) {
            layoutParams =
                    getLayoutParameter(newWidth, gravity, triggerEdge.getHorizontalGravity());
            layoutParams.x = (mWidth / 2) * (myHorizontalOffset - 50) / 50;
            bottomLayoutParams = layoutParams;
        } else {
            layoutParams = getLayoutParameter(WindowManager.LayoutParams.MATCH_PARENT,
                    Common.getStatusBarHeight(mContext), triggerEdge.getHorizontalGravity());

            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // The edge field is assigned by updateView only after this method returns, so the colour
        // pass below draws the strips that already exist and skips this new one.
        wm.addView(triggerView, layoutParams);
        int myColor = prefs.getInt("myColor", -3355444);
        updateEdgesColor(myColor);
        // Removing pending callbacks before posting leaves one colorRunnable in the queue, run 500
        // ms later, when several strips are set up in a row.
        mHandler.removeCallbacks(colorRunnable);
        mHandler.postDelayed(colorRunnable, 500L);

        return triggerView;
    }

    /**
     * Draws all existing strips in myColor, either as a coloured handle image (basic UI, or touch
     * with diagonal swipes) or as a bar split into sections by thin separator bands. Half the
     * thickness is used as inner padding in the bar style.
     */
    @Override
    public void updateEdgesColor(final int myColor) {
        int mThickness = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS) / 2;
        int lw = 0;
        int ld = 0;
        int rw = 0;
        int rd = 0;
        int tw = 0;
        int td = 0;
        int bw = 0;
        int bd = 0;

        // For side strips w is the size across the edge and d the length along it; for top and
        // bottom the getters are swapped so the letters keep those meanings.
        if (mLeftTriggerView != null) {
            lw = mLeftTriggerView.getWidth();
            ld = mLeftTriggerView.getHeight();
        }
        if (mRightTriggerView != null) {
            rw = mRightTriggerView.getWidth();
            rd = mRightTriggerView.getHeight();
        }
        if (mTopTriggerView != null) {
            tw = mTopTriggerView.getHeight();
            td = mTopTriggerView.getWidth();
        }
        if (mBottomTriggerView != null) {
            bw = mBottomTriggerView.getHeight();
            bd = mBottomTriggerView.getWidth();
        }

        String separatorColorStr;

        // A colour of 0 gives fully transparent separators.
        if (myColor == 0) {
            separatorColorStr = "00000000";

        } else {
            // Keeps the alpha byte of myColor and sets the RGB part to 222222. Example: 0x80FF0000
            // formats as "80ff0000", giving "80222222". %08x prints negative ints as their 8-digit
            // two's complement, so colours with high alpha keep their leading byte.
            separatorColorStr =
                    String.format("%08x", myColor).substring(0, 2).concat(
                            "222222"); //AARRGGBB (>_<)
        }
        // The 8-digit value can exceed Integer.MAX_VALUE, so it is parsed as a long and narrowed
        // back to the same 32 bits.
        int color2 = (int) Long.parseLong(separatorColorStr, 16);

        ShapeDrawable mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable;
        mLeftDrawable = new ShapeDrawable(new RectShape());
        mRightDrawable = new ShapeDrawable(new RectShape());
        mTopDrawable = new ShapeDrawable(new RectShape());
        mBottomDrawable = new ShapeDrawable(new RectShape());

        // The handle style applies for basic_ui, or for touch input with diagonal swipes; every
        // other case gets the sectioned bars. complexDrawable receives the lengths along each edge
        // (ld, rd, td, bd), while simpleDrawable receives the sizes across each edge.
        if (prefs.getBoolean("basic_ui", true)) {
            simpleDrawable(myColor, lw, rw, tw, bw, mLeftDrawable, mRightDrawable, mTopDrawable,
                    mBottomDrawable);
        } else if (prefs.getBoolean("touch_startPref", false)) {
            if (prefs.getBoolean("diagonal_swipe", false)) {
                simpleDrawable(myColor, lw, rw, tw, bw, mLeftDrawable, mRightDrawable, mTopDrawable,
                        mBottomDrawable);
            } else {
                complexDrawable(myColor, mThickness, ld, rd, td, bd, color2, mLeftDrawable,
                        mRightDrawable, mTopDrawable, mBottomDrawable);
            }
        } else {
            complexDrawable(myColor, mThickness, ld, rd, td, bd, color2, mLeftDrawable,
                    mRightDrawable, mTopDrawable, mBottomDrawable);
        }
    }

    /**
     * Paints each bar along its length in myColor with separator bands in color2. An edge with its
     * middle section on gets two bands, at 32.8-33.8% and 66.1-67.1%; otherwise one band at
     * 49.0-51.0%. For a 900-pixel strip that puts bands near 295-304 and 595-604 pixels, next to
     * the thirds used by the touch handlers. The colour stops are symmetric, so drawing from
     * length to 0 gives the same bands as 0 to length.
     */
    @SuppressLint("NewApi")
    private void complexDrawable(final int myColor, int mThickness, int lw, int rw, int tw, int bw,
            int color2, ShapeDrawable mLeftDrawable, ShapeDrawable mRightDrawable,
            ShapeDrawable mTopDrawable, ShapeDrawable mBottomDrawable) {
        // Top and bottom gradients run along x; left and right run along y, matching the direction
        // in which the handlers split sections.
        if (isTop(mContext)) {
            mTopDrawable.getPaint().setShader(
                    new LinearGradient(tw, 0.0f, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor, color2, color2,
                            myColor, myColor
                    }, new float[]{0.0f, .327f, .328f, .338f, .339f, .660f, .661f, .671f, .672f,
                            1.0f}, Shader.TileMode.CLAMP));
        } else {
            mTopDrawable.getPaint().setShader(
                    new LinearGradient(tw, 0.0f, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor
                    }, new float[]{0.0f, .489f, .490f, .510f, .511f, 1.0f}, Shader.TileMode.CLAMP));
        }

        if (isLeft(mContext)) {
            mLeftDrawable.getPaint().setShader(
                    new LinearGradient(0.0f, lw, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor, color2, color2,
                            myColor, myColor
                    }, new float[]{0.0f, .327f, .328f, .338f, .339f, .660f, .661f, .671f, .672f,
                            1.0f}, Shader.TileMode.CLAMP));
        } else {
            mLeftDrawable.getPaint().setShader(
                    new LinearGradient(0.0f, lw, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor
                    }, new float[]{0.0f, .489f, .490f, .510f, .511f, 1.0f}, Shader.TileMode.CLAMP));
        }

        if (isRight(mContext)) {
            mRightDrawable.getPaint().setShader(
                    new LinearGradient(0.0f, rw, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor, color2, color2,
                            myColor, myColor
                    }, new float[]{0.0f, .327f, .328f, .338f, .339f, .660f, .661f, .671f, .672f,
                            1.0f}, Shader.TileMode.CLAMP));
        } else {
            mRightDrawable.getPaint().setShader(
                    new LinearGradient(0.0f, rw, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor
                    }, new float[]{0.0f, .489f, .490f, .510f, .511f, 1.0f}, Shader.TileMode.CLAMP));
        }

        if (isBottom(mContext)) {
            mBottomDrawable.getPaint().setShader(
                    new LinearGradient(bw, 0.0f, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor, color2, color2,
                            myColor, myColor
                    }, new float[]{0.0f, .327f, .328f, .338f, .339f, .660f, .661f, .671f, .672f,
                            1.0f}, Shader.TileMode.CLAMP));
        } else {
            mBottomDrawable.getPaint().setShader(
                    new LinearGradient(bw, 0.0f, 0.0f, 0.0f, new int[]{
                            myColor, myColor, color2, color2, myColor, myColor
                    }, new float[]{0.0f, .489f, .490f, .510f, .511f, 1.0f}, Shader.TileMode.CLAMP));
        }

        // Each existing strip gets a single fresh child view holding its gradient; removeAllViews
        // stops children from piling up when the colour is updated again.
        View mTopView;
        View mLeftView;
        View mRightView;
        View mBottomView;

        if (mTopTriggerView != null) {
            mTopTriggerView.removeAllViews();
            // The padding sits on the side facing the screen centre, so the child, and the visible
            // bar, fills only the outer part while the whole strip still receives touches.
            mTopTriggerView.setPadding(0, 0, 0, (mThickness));
            mTopView = new View(mContext);

            // setBackground exists from API 16; older platforms need the older
            // setBackgroundDrawable call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTopView.setBackground(mTopDrawable);
            } else {
                mTopView.setBackgroundDrawable(mTopDrawable);
            }
            mTopTriggerView.addView(mTopView);
        }

        if (mLeftTriggerView != null) {
            mLeftTriggerView.removeAllViews();
            mLeftTriggerView.setPadding(0, 0, (mThickness), 0);
            mLeftView = new View(mContext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mLeftView.setBackground(mLeftDrawable);
            } else {
                mLeftView.setBackgroundDrawable(mLeftDrawable);
            }
            mLeftTriggerView.addView(mLeftView);
        }

        if (mRightTriggerView != null) {
            mRightTriggerView.removeAllViews();
            mRightTriggerView.setPadding((mThickness), 0, 0, 0);
            mRightView = new View(mContext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mRightView.setBackground(mRightDrawable);
            } else {
                mRightView.setBackgroundDrawable(mRightDrawable);
            }
            mRightTriggerView.addView(mRightView);
        }
        if (mBottomTriggerView != null) {
            mBottomTriggerView.removeAllViews();
            mBottomTriggerView.setPadding(0, (mThickness), 0, 0);
            mBottomView = new View(mContext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBottomView.setBackground(mBottomDrawable);
            } else {
                mBottomView.setBackgroundDrawable(mBottomDrawable);
            }
            mBottomTriggerView.addView(mBottomView);
        }
    }

    /**
     * In this style the visible part of each strip is a drag-handle image tinted with myColor and
     * given myColor's alpha, set as the strip view's own background.
     */
    private void simpleDrawable(int myColor, int lw, int rw, int tw, int bw,
            ShapeDrawable mLeftDrawable, ShapeDrawable mRightDrawable,
            ShapeDrawable mTopDrawable, ShapeDrawable mBottomDrawable) {
        mLeftDrawable.getPaint().setShader(
                new LinearGradient(0.0f, 0.0f, lw, 0.0f, new int[]{
                        myColor, myColor, 0, 0
                }, new float[]{0.0f, .5f, .6f, 1.0f}, Shader.TileMode.CLAMP));
        mRightDrawable.getPaint().setShader(
                new LinearGradient(rw, 0.0f, 0.0f, 0.0f, new int[]{
                        myColor, myColor, 0, 0
                }, new float[]{0.0f, .5f, .6f, 1.0f}, Shader.TileMode.CLAMP));
        mTopDrawable.getPaint().setShader(
                new LinearGradient(0.0f, 0.0f, 0.0f, tw, new int[]{
                        myColor, myColor, 0, 0
                }, new float[]{0.0f, .5f, .6f, 1.0f}, Shader.TileMode.CLAMP));
        mBottomDrawable.getPaint().setShader(
                new LinearGradient(0.0f, bw, 0.0f, 0.0f, new int[]{
                        myColor, myColor, 0, 0
                }, new float[]{0.0f, .5f, .6f, 1.0f}, Shader.TileMode.CLAMP));

        // Each edge has its own handle image so the handle faces the screen from its edge.
        Drawable mLeftBitmapDrawable =
                mContext.getResources().getDrawable(R.drawable.drag_handle_left);
        Drawable mRightBitmapDrawable =
                mContext.getResources().getDrawable(R.drawable.drag_handle_right);
        Drawable mTopBitmapDrawable =
                mContext.getResources().getDrawable(R.drawable.drag_handle_top);
        Drawable mBottomBitmapDrawable =
                mContext.getResources().getDrawable(R.drawable.drag_handle_bottom);

        // colorize is given myColor and its result replaces the loaded drawable before the alpha
        // is applied.
        mLeftBitmapDrawable = BitmapUtils.colorize(mContext.getResources(), myColor, mLeftBitmapDrawable);
        mRightBitmapDrawable = BitmapUtils.colorize(mContext.getResources(), myColor, mRightBitmapDrawable);
        mTopBitmapDrawable = BitmapUtils.colorize(mContext.getResources(), myColor, mTopBitmapDrawable);
        mBottomBitmapDrawable = BitmapUtils.colorize(mContext.getResources(), myColor, mBottomBitmapDrawable);

        // Alpha comes from the leading two hex digits of the colour. Example: 0x80FFFFFF gives
        // "80ffffff", so 128. Colour 0 fails the length check below and leaves 0, so the handles
        // become fully transparent.
        int myOpacity = 0;
        if (Integer.toHexString(myColor).length() >= 2) {
            myOpacity = Integer.parseInt(String.format("%08x", myColor).substring(0, 2), 16);
        }

        // All four handles share the same opacity, taken from myColor's alpha byte.
        mLeftBitmapDrawable.setAlpha(myOpacity);
        mRightBitmapDrawable.setAlpha(myOpacity);
        mTopBitmapDrawable.setAlpha(myOpacity);
        mBottomBitmapDrawable.setAlpha(myOpacity);

        // Handles whose strip is absent are skipped inside setAttribute.
        setAttribute(mTopTriggerView, mTopBitmapDrawable);
        setAttribute(mLeftTriggerView, mLeftBitmapDrawable);
        setAttribute(mRightTriggerView, mRightBitmapDrawable);
        setAttribute(mBottomTriggerView, mBottomBitmapDrawable);
    }

    /**
     * Sets a strip's background when the strip exists, choosing the call that the running API
     * level supports.
     */
    @SuppressLint("NewApi")
    private void setAttribute(PieTriggerView mTriggerView, Drawable mBitmapDrawable) {
        if (mTriggerView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTriggerView.setBackground(mBitmapDrawable);
            } else {
                mTriggerView.setBackgroundDrawable(mBitmapDrawable);
            }
        }
    }

    /**
     * Applies a given thickness with the stored length preference; edgeRunnable calls it to undo
     * onClick's 1-pixel collapse.
     */
    @Override
    public void updateEdgesThickness(int mThickness) {
        int height = prefs.getInt("myHeight", 25);
        updateEdgesPreferences(mThickness, height, Gravity.CENTER);
    }

    /**
     * Reads both thickness and length from the preferences and relayouts the existing strips.
     */
    public void updateEdgesHeight() {
        int mThickness = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
        int height = prefs.getInt("myHeight", 25);
        updateEdgesPreferences(mThickness, height, Gravity.CENTER);
    }

    /**
     * Rebuilds the layout params for every existing strip with the same sizing and offset rules as
     * setupView, pushes them with updateViewLayout, and replaces the stored params fields. No
     * strip is created or removed here.
     */
    protected void updateEdgesPreferences(int mThickness, int height, int gravity) {
        int mWidth = Common.getScreenWidth(mContext);
        int mHeight = Common.getScreenHeight(mContext);
        // The shorter side becomes the average of both sides
        if (mWidth > mHeight) {
            mHeight = (mWidth + mHeight) / 2;
        } else {
            mWidth = (mWidth + mHeight) / 2;
        }

        // Same example as in setupView: on 1080 x 1920 with length 25, the side strips are 480
        // pixels long and the top and bottom strips 375 pixels wide.
        int mNewHeight = (height * mHeight) / 100;
        int mNewWidth = (height * mWidth) / 100;

        if (mNewHeight > Common.getScreenHeight(mContext)) {
            mNewHeight = Common.getScreenHeight(mContext);
        } else if (mNewWidth > Common.getScreenWidth(mContext)) {
            mNewWidth = Common.getScreenWidth(mContext);
        }
        // Offsets are read on each call, so changing them needs only this relayout, not new
        // windows.
        int myVerticalOffset = prefs.getInt("myVerticalOffset", 50);
        int myHorizontalOffset = prefs.getInt("myHorizontalOffset", 50);
        if (mLeftTriggerView != null) {
            leftLayoutParams = getLayoutParameter(mThickness, mNewHeight,
                    HorizontalTriggerEdge.LEFT.getHorizontalGravity());
            leftLayoutParams.y = (mHeight / 2) * (myVerticalOffset - 50) / 50;
            wm.updateViewLayout(mLeftTriggerView, leftLayoutParams);
        }

        if (mRightTriggerView != null) {
            rightLayoutParams = getLayoutParameter(mThickness, mNewHeight,
                    HorizontalTriggerEdge.RIGHT.getHorizontalGravity());
            rightLayoutParams.y = (mHeight / 2) * (myVerticalOffset - 50) / 50;
            wm.updateViewLayout(mRightTriggerView, rightLayoutParams);
        }

        // The top strip gets the same window type as in setupView, since getLayoutParameter
        // returns a new params object.
        if (mTopTriggerView != null) {
            topLayoutParams = getLayoutParameter(mNewWidth, mThickness,
                    HorizontalTriggerEdge.TOP.getHorizontalGravity());
            topLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            topLayoutParams.x = (mWidth / 2) * (myHorizontalOffset - 50) / 50;
            wm.updateViewLayout(mTopTriggerView, topLayoutParams);
        }

        if (mBottomTriggerView != null) {
            bottomLayoutParams = getLayoutParameter(mNewWidth, mThickness,
                    HorizontalTriggerEdge.BOTTOM.getHorizontalGravity());
            bottomLayoutParams.x = (mWidth / 2) * (myHorizontalOffset - 50) / 50;
            wm.updateViewLayout(mBottomTriggerView, bottomLayoutParams);
        }
    }

    /*ACTIONS*/

    private boolean onLeft(MotionEvent event) {
        // Handles the left strip. Hover enter and touch down choose a section from the vertical
        // position; a rightward move longer than getDistance() fires one action per gesture; up is
        // passed to doWhenUp. Returns false in every case so the view still handles click and long
        // click.
        int eventaction = event.getActionMasked();
        if (eventaction == MotionEvent.ACTION_HOVER_ENTER) {
            // In basic UI the whole strip is a single target and no section is computed.
            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_LEFT";
            } else {
                y1 = event.getY();
                int ld = mLeftTriggerView.getHeight();
                // With the middle section on, the strip is split in thirds: for a height of 600, y
                // below 200 is section 1, above 400 is section 3, otherwise section 2. With it off
                // the split is at 300 and section 2 never comes up.
                if (isLeft(mContext)) {
                    if (y1 < ld / 3) {
                        location = "LEFT_SECTION_1";
                    } else if (y1 > ld * 2 / 3) {
                        location = "LEFT_SECTION_3";
                    } else {
                        location = "LEFT_SECTION_2";
                    }
                } else if (y1 < ld / 2) {
                    location = "LEFT_SECTION_1";
                } else {
                    location = "LEFT_SECTION_3";
                }
            }
            // A hover action fires only if the previous hover enter was more than 500 ms ago;
            // hoverTime is updated on every enter, so enters closer than 500 ms to the last one
            // keep being skipped.
            if (SystemClock.uptimeMillis() - hoverTime > 500L) {
                postAction(true);
            }
            hoverTime = SystemClock.uptimeMillis();
        } else if (eventaction == MotionEvent.ACTION_DOWN) {
            // Clearing stopDetector arms the move check for this gesture; it is set again once an
            // action fires, so one gesture posts at most one action.
            stopDetector = false;
            downTime = event.getEventTime();
            // Raw screen coordinates are kept so onClick can replay the tap at the same place on
            // the screen.
            tapRawX = event.getRawX();
            tapRawY = event.getRawY();

            // View-local start point; ACTION_MOVE measures the swipe from here.
            enter_x1 = event.getX();
            enter_y1 = event.getY();

            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_LEFT";
            } else {
                int ld = mLeftTriggerView.getHeight();
                if (isLeft(mContext)) {
                    if (enter_y1 < ld / 3) {
                        location = "LEFT_SECTION_1";
                    } else if (enter_y1 > ld * 2 / 3) {
                        location = "LEFT_SECTION_3";
                    } else {
                        location = "LEFT_SECTION_2";
                    }
                } else if (enter_y1 < ld / 2) {
                    location = "LEFT_SECTION_1";
                } else {
                    location = "LEFT_SECTION_3";
                }
            }
            // With no swipe distance set, the action fires on touch down and the move check is
            // turned off.
            if (getDistance() == 0) {
                postAction(false);
                stopDetector = true;
            }
        } else if (eventaction == MotionEvent.ACTION_MOVE) {
            // Only rightward movement counts for the left edge; a leftward or vertical move never
            // reaches the threshold.
            float dist = event.getX() - enter_x1;
            if (!stopDetector && dist > getDistance()) {
                stopDetector = true;
                x1 = event.getX();
                y1 = event.getY();
                // With diagonal swipes, the section comes from the vertical drift at the moment
                // the threshold is crossed instead of from the start point. With distance 100, a
                // drift above 90 gives section 3, below -90 gives section 1, anything between
                // gives section 2; without a middle section only the sign of the drift counts.
                if (prefs.getBoolean("diagonal_swipe", false)) {
                    if (isLeft(mContext)) {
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
        } else if (eventaction == MotionEvent.ACTION_UP) {
            // Touch up is handed to doWhenUp for every touch, whether or not an action fired.
            doWhenUp(event);
        }
        return false;
    }

    private boolean onRight(MotionEvent event) {
        // Right-strip counterpart of onLeft: same section rules on the strip height, but the swipe
        // must go leftward, so the x change must be below -getDistance().
        int eventaction = event.getActionMasked();
        if (eventaction == MotionEvent.ACTION_HOVER_ENTER) {
            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_RIGHT";
            } else {
                y1 = event.getY();
                int rd = mRightTriggerView.getHeight();
                if (isRight(mContext)) {
                    if (y1 < rd / 3) {
                        location = "RIGHT_SECTION_1";
                    } else if (y1 > rd * 2 / 3) {
                        location = "RIGHT_SECTION_3";
                    } else {
                        location = "RIGHT_SECTION_2";
                    }
                } else if (y1 < rd / 2) {
                    location = "RIGHT_SECTION_1";
                } else {
                    location = "RIGHT_SECTION_3";
                }
            }
            if (SystemClock.uptimeMillis() - hoverTime > 500L) {
                postAction(true);
            }
            hoverTime = SystemClock.uptimeMillis();

        } else if (eventaction == MotionEvent.ACTION_DOWN) {
            stopDetector = false;
            downTime = event.getEventTime();
            tapRawX = event.getRawX();
            tapRawY = event.getRawY();

            enter_x1 = event.getX();
            enter_y1 = event.getY();
            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_RIGHT";
            } else {
                int rd = mRightTriggerView.getHeight();
                if (isRight(mContext)) {
                    if (enter_y1 < rd / 3) {
                        location = "RIGHT_SECTION_1";
                    } else if (enter_y1 > rd * 2 / 3) {
                        location = "RIGHT_SECTION_3";
                    } else {
                        location = "RIGHT_SECTION_2";
                    }
                } else if (enter_y1 < rd / 2) {
                    location = "RIGHT_SECTION_1";
                } else {
                    location = "RIGHT_SECTION_3";
                }
            }
            if (getDistance() == 0) {
                postAction(false);
                stopDetector = true;
            }
        } else if (eventaction == MotionEvent.ACTION_MOVE) {
            float dist = event.getX() - enter_x1;
            if (!stopDetector && dist < -getDistance()) {
                stopDetector = true;
                x1 = event.getX();
                y1 = event.getY();
                if (prefs.getBoolean("diagonal_swipe", false)) {
                    if (isRight(mContext)) {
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

        } else if (eventaction == MotionEvent.ACTION_UP) {
            doWhenUp(event);
        }
        return false;
    }

    private boolean onTop(MotionEvent event) {
        // Top-strip counterpart: sections split along x over the strip width, and the swipe goes
        // downward.
        int eventaction = event.getActionMasked();
        if (eventaction == MotionEvent.ACTION_HOVER_ENTER) {
            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_TOP";
            } else {
                x1 = event.getX();
                int td = mTopTriggerView.getWidth();
                if (isTop(mContext)) {
                    if (x1 < td / 3) {
                        location = "TOP_SECTION_1";
                    } else if (x1 > td * 2 / 3) {
                        location = "TOP_SECTION_3";
                    } else {
                        location = "TOP_SECTION_2";
                    }
                } else if (x1 < td / 2) {
                    location = "TOP_SECTION_1";
                } else {
                    location = "TOP_SECTION_3";
                }
            }
            if (SystemClock.uptimeMillis() - hoverTime > 500L) {
                postAction(true);
            }
            hoverTime = SystemClock.uptimeMillis();
        } else if (eventaction == MotionEvent.ACTION_DOWN) {
            stopDetector = false;
            downTime = event.getEventTime();
            tapRawX = event.getRawX();
            tapRawY = event.getRawY();

            enter_x1 = event.getX();
            enter_y1 = event.getY();

            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_TOP";
            } else {
                int td = mTopTriggerView.getWidth();
                if (isTop(mContext)) {
                    if (enter_x1 < td / 3) {
                        location = "TOP_SECTION_1";
                    } else if (enter_x1 > td * 2 / 3) {
                        location = "TOP_SECTION_3";
                    } else {
                        location = "TOP_SECTION_2";
                    }
                } else if (enter_x1 < td / 2) {
                    location = "TOP_SECTION_1";
                } else {
                    location = "TOP_SECTION_3";
                }
            }
            if (getDistance() == 0) {
                postAction(false);
                stopDetector = true;
            }
        } else if (eventaction == MotionEvent.ACTION_MOVE) {
            float dist = event.getY() - enter_y1;
            // Written as not-less-than, so a downward move exactly equal to getDistance() also
            // fires here, unlike the strict checks of the other edges.
            if (!stopDetector && !(dist < getDistance())) {
                stopDetector = true;
                x1 = event.getX();
                y1 = event.getY();
                if (prefs.getBoolean("diagonal_swipe", false)) {
                    if (isTop(mContext)) {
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
        } else if (eventaction == MotionEvent.ACTION_UP) {
            doWhenUp(event);
        }
        return false;
    }

    private boolean onBottom(MotionEvent event) {
        // Bottom-strip counterpart: sections split along x over the strip width, and the swipe
        // must go upward, below -getDistance().
        int eventaction = event.getActionMasked();
        if (eventaction == MotionEvent.ACTION_HOVER_ENTER) {
            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_BOTTOM";
            } else {
                x1 = event.getX();
                int bd = mBottomTriggerView.getWidth();
                if (isBottom(mContext)) {
                    if (x1 < bd / 3) {
                        location = "BOTTOM_SECTION_1";
                    } else if (x1 > bd * 2 / 3) {
                        location = "BOTTOM_SECTION_3";
                    } else {
                        location = "BOTTOM_SECTION_2";
                    }
                } else if (x1 < bd / 2) {
                    location = "BOTTOM_SECTION_1";
                } else {
                    location = "BOTTOM_SECTION_3";
                }
            }
            if (SystemClock.uptimeMillis() - hoverTime > 500L) {
                postAction(true);
            }
            hoverTime = SystemClock.uptimeMillis();

        } else if (eventaction == MotionEvent.ACTION_DOWN) {
            stopDetector = false;
            downTime = event.getEventTime();
            tapRawX = event.getRawX();
            tapRawY = event.getRawY();

            enter_x1 = event.getX();
            enter_y1 = event.getY();
            if (prefs.getBoolean("basic_ui", true)) {
                location = "MOUSE_FIRST_BOTTOM";
            } else {
                int bd = mBottomTriggerView.getWidth();
                if (isBottom(mContext)) {
                    if (enter_x1 < bd / 3) {
                        location = "BOTTOM_SECTION_1";
                    } else if (enter_x1 > bd * 2 / 3) {
                        location = "BOTTOM_SECTION_3";
                    } else {
                        location = "BOTTOM_SECTION_2";
                    }
                } else if (enter_x1 < bd / 2) {
                    location = "BOTTOM_SECTION_1";
                } else {
                    location = "BOTTOM_SECTION_3";
                }
            }
            if (getDistance() == 0) {
                postAction(false);
                stopDetector = true;
            }
        } else if (eventaction == MotionEvent.ACTION_MOVE) {
            float dist = event.getY() - enter_y1;
            if (!stopDetector && dist < -getDistance()) {
                stopDetector = true;
                x1 = event.getX();
                y1 = event.getY();
                if (prefs.getBoolean("diagonal_swipe", false)) {
                    if (isBottom(mContext)) {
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
        } else if (eventaction == MotionEvent.ACTION_UP) {
            doWhenUp(event);
        }
        return false;
    }

    /**
     * Posts the action stored for the current section; action is true only for hover enters.
     * location is rewritten in place for rotation, so every call must follow a fresh assignment of
     * location; the handlers assign it on hover enter and touch down, and stopDetector stops a
     * second post in the same gesture.
     */
    protected void postAction(boolean action) {
        if (TaskarouService.checkOrientation() == 90) {
            actionFor90();
        } else if (TaskarouService.checkOrientation() == 270) {
            actionFor270();
        }

        // Keys are the section name plus "_intent", for example "LEFT_SECTION_1_intent"; a section
        // with no stored value does nothing.
        String mIntent = prefs.getString(location + "_intent", null);
        if (mIntent != null) {
            // On a touch, isApp_SCROLL only sets scrollAction instead of posting; on a hover it is
            // posted like any other action.
            if (mIntent.equals("isApp_SCROLL") && !action) {
                scrollAction = true;
            } else {
                // The shared actionRunnable is given the section and then run on the handler's
                // thread.
                actionRunnable.setData(location, 1);
                mHandler.post(actionRunnable);
            }
        }
    }

    /**
     * Maps the section seen at rotation 90 back to the name the user configured. Left and right
     * become top and bottom with sections 1 and 3 swapped; top and bottom become right and left
     * unchanged. Example: "LEFT_SECTION_1" becomes "TOP_SECTION_1" and then "TOP_SECTION_3".
     */
    private void actionFor90() {
        if (location.contains("LEFT")) {
            location = location.replaceFirst("LEFT", "TOP");
            // Names with neither 1 nor 3 are left as they are: "LEFT_SECTION_2" becomes
            // "TOP_SECTION_2", and "MOUSE_FIRST_LEFT" becomes "MOUSE_FIRST_TOP".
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
     * Inverse mapping for rotation 270: right and left become top and bottom unchanged, while top
     * and bottom become left and right with sections 1 and 3 swapped. Example: "BOTTOM_SECTION_3"
     * becomes "RIGHT_SECTION_1".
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
