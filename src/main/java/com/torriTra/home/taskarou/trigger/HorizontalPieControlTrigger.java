/*
 * Places thin overlay windows along the left, right, top and bottom screen edges through the
 * WindowManager and turns a hover-enter or a touch swipe on them into a location key that selects
 * a stored action. updateViews reads preferences to choose which edges exist and calls updateView,
 * which creates or removes each window through setupView and attaches listeners that route events
 * to onLeft, onRight, onTop or onBottom. Those handlers share the fields location, enter_x1,
 * enter_y1, distance and stopDetector, and post actionRunnable, which looks up location plus
 * "_intent" in the default preferences and dispatches the matching command. setupView schedules
 * colorRunnable to paint the edges through updateEdgesColor, and the updateEdges methods resize
 * windows that already exist.
 */
package com.torriTra.home.taskarou.trigger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnHoverListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.PieControlTrigger;
import com.lornevia.aiogestures.R;

public class HorizontalPieControlTrigger extends PieControlTrigger {

    /**
     * Key read from the separately named preferences file in updateEdgesThickness and both
     * updateEdgesHeight methods; its value is stored as a string and parsed with Integer.valueOf,
     * so a non-numeric stored value throws NumberFormatException.
     */
    public static final String HORIZONTAL_EDGES_GRAVITY_PREF = "pieEdgeGravity";
    public static final int DEFAULT_HORIZONTAL_EDGES_GRAVITY = Gravity.CENTER;
    /**
     * x1 and y1 hold the coordinates of the event that last fired an action; enter_x1 and enter_y1
     * hold where the current touch began on ACTION_DOWN, and ACTION_MOVE measures swipe length
     * against them. All are view-relative, so they can go negative when the finger leaves the
     * strip.
     */
    float x1, y1, enter_x1, enter_y1;
    int sdk = Build.VERSION.SDK_INT;
    /**
     * Swipe threshold in the same units as the event coordinates, read from "swipe_distance" on
     * every ACTION_DOWN; a value of 0 makes the DOWN itself fire the action.
     */
    int distance;
    /**
     * Becomes true once an action has fired for the current touch, so later ACTION_MOVE events of
     * the same gesture are ignored; ACTION_UP and the next ACTION_DOWN set it back to false.
     */
    boolean stopDetector;
    /**
     * location is the key shared between the edge handlers and actionRunnable; every handler
     * overwrites it, so the last event decides which action the next run of actionRunnable
     * performs.
     */
    String packageName, location;
    /**
     * The field initializers here use mContext, which works because Java runs them only after
     * super(context) returns, so the superclass constructor has to set mContext first.
     */
    ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * Shared default preferences that decide which edges show and how they behave; editor is
     * reused by the hover handlers to persist "previousTime".
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    Editor editor = prefs.edit();
    boolean mVisible = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * actionRunnable, colorRunnable and toastRunnable all run on that thread.
     */
    private Handler handler = new Handler();
    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

    /**
     * Each reference is null while its edge has no window; updateView is the only place that
     * assigns the four edge views, and every null check in this class relies on that.
     */
    protected PieTriggerView mRightTriggerView, mLeftTriggerView, mTopTriggerView, mBottomTriggerView, mDotTriggerView;	

    public HorizontalPieControlTrigger(Context context) {
        super(context);
    }

    /**
     * Removes all five windows and clears their references so a later updateView sees null and
     * builds fresh windows instead of reusing removed ones.
     */
    @Override
    public void destroyViews() {
        destroyView(mLeftTriggerView);
        mLeftTriggerView = null;

        destroyView(mRightTriggerView);
        mRightTriggerView = null;

        destroyView(mTopTriggerView);
        mTopTriggerView = null;

        destroyView(mBottomTriggerView);
        mBottomTriggerView = null;

        destroyView(mDotTriggerView);
        mDotTriggerView = null;
    }

    /**
     * Refreshes every edge from preferences, then removes the bottom window on a new thread, so
     * after both steps only the left, top and right windows can remain, whatever updateViews just
     * decided for the bottom.
     */
    public void horizontalViews() {
        updateViews();

        new Thread(new Runnable() {
            public void run() {
                destroyView(mBottomTriggerView);
                mBottomTriggerView = null;
            }
        }).start();
    }

    /**
     * Same pattern as horizontalViews with the right edge: updateViews may create the right
     * window, and the background thread then removes it and clears mRightTriggerView.
     */
    public void vertitalViews() {
        updateViews();

        new Thread(new Runnable() {
            public void run() {
                destroyView(mRightTriggerView);
                mRightTriggerView = null;
            }
        }).start();
    }

    /**
     * Decides a visibility flag per edge and hands each to updateView. With basic_ui, which
     * defaults to true, both touch_startPref branches read the same four "mouse_first_" keys, so
     * only basic_ui changes which keys decide; otherwise an edge shows when any of its three
     * section flags is set.
     */
    @Override
    public void updateViews() {
        boolean showLeft = false;
        boolean showRight = false;
        boolean showTop = false;
        boolean showBottom = false;

        if(prefs.getBoolean("basic_ui", true)){
            if(prefs.getBoolean("touch_startPref", false)){
                showLeft = prefs.getBoolean("mouse_first_left", false);
                showRight = prefs.getBoolean("mouse_first_right", false);
                showTop = prefs.getBoolean("mouse_first_top", false);
                showBottom = prefs.getBoolean("mouse_first_bottom", false);
            }else{
                showLeft = prefs.getBoolean("mouse_first_left", false);
                showRight = prefs.getBoolean("mouse_first_right", false);
                showTop = prefs.getBoolean("mouse_first_top", false);
                showBottom = prefs.getBoolean("mouse_first_bottom", false);
            }
        }else{
            if(prefs.getBoolean("left_section_1", false) || prefs.getBoolean("left_section_2", false) || prefs.getBoolean("left_section_3", false)){
                showLeft = true;
            }else{
                showLeft = false;
            }

            if(prefs.getBoolean("right_section_1", false) || prefs.getBoolean("right_section_2", false) || prefs.getBoolean("right_section_3", false)){
                showRight = true;
            }else{
                showRight = false;
            }

            if(prefs.getBoolean("top_section_1", false) || prefs.getBoolean("top_section_2", false) || prefs.getBoolean("top_section_3", false)){
                showTop = true;
            }else{
                showTop = false;
            }

            if(prefs.getBoolean("bottom_section_1", false) || prefs.getBoolean("bottom_section_2", false) || prefs.getBoolean("bottom_section_3", false)){
                showBottom = true;
            }else{
                showBottom = false;
            }

            // In phone_ui the bottom edge copies the right edge's flag. For example, with only
            // right_section_2 set, showRight and showBottom both become true.
            if(prefs.getBoolean("phone_ui", false)){
                showBottom = showRight;
            }
        }

        updateView(HorizontalTriggerEdge.LEFT, showLeft);	
        updateView(HorizontalTriggerEdge.TOP, showTop);

        // With phone_ui, only one of bottom and right is managed, chosen by orientation: landscape
        // updates the bottom window and portrait the right one. The other edge keeps whatever
        // window it already had.
        if(prefs.getBoolean("phone_ui", false)){
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                updateView(HorizontalTriggerEdge.BOTTOM, showBottom);
            }else{
                updateView(HorizontalTriggerEdge.RIGHT, showRight);
            }
        }else{
            updateView(HorizontalTriggerEdge.RIGHT, showRight);
            updateView(HorizontalTriggerEdge.BOTTOM, showBottom);
        }

    }

    /**
     * Creates the edge's window when it should show and has none, removes it when it should hide
     * and exists, and leaves it alone otherwise, so repeated calls never add a second window for
     * one edge. Listeners are set again on every call, and each replaces the previous one.
     */
    public void updateView(HorizontalTriggerEdge triggerEdge, boolean show) {

        switch (triggerEdge) {

        case RIGHT:

            if (show && mRightTriggerView == null) {
                mRightTriggerView = setupView(HorizontalTriggerEdge.RIGHT);
            } else if (!show && mRightTriggerView != null) {
                destroyView(mRightTriggerView);
                mRightTriggerView = null;
            }

            // Touch events pass true and hover events pass false as the second argument, but the
            // handlers branch only on the event's action and on touch_startPref, not on that flag.
            if(mRightTriggerView != null){
                mRightTriggerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onRight(event, true);
                    }
                });
                mRightTriggerView.setOnHoverListener(new OnHoverListener() {

                    @Override
                    public boolean onHover(View v, MotionEvent event) {
                        return onRight(event, false);
                    }
                });
            }			
            break;

        case LEFT:

            if (show && mLeftTriggerView == null) {
                mLeftTriggerView = setupView(HorizontalTriggerEdge.LEFT);
            } else if (!show && mLeftTriggerView != null) {
                destroyView(mLeftTriggerView);
                mLeftTriggerView = null;
            }

            if(mLeftTriggerView != null){
                mLeftTriggerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onLeft(event, true);
                    }
                });

                mLeftTriggerView.setOnHoverListener(new OnHoverListener() {

                    @Override
                    public boolean onHover(View v, MotionEvent event) {
                        return onLeft(event, false);
                    }
                });
            }

            break;

        case TOP:

            if (show && mTopTriggerView == null) {
                mTopTriggerView = setupView(HorizontalTriggerEdge.TOP);
            } else if (!show && mTopTriggerView != null) {
                destroyView(mTopTriggerView);
                mTopTriggerView = null;
            }

            if(mTopTriggerView != null){
                mTopTriggerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onTop(event, true);
                    }
                });

                mTopTriggerView.setOnHoverListener(new OnHoverListener() {

                    @Override
                    public boolean onHover(View v, MotionEvent event) {
                        return onTop(event, false);
                    }
                });
            }

            break;

        case BOTTOM:

            if (show && mBottomTriggerView == null) {
                mBottomTriggerView = setupView(HorizontalTriggerEdge.BOTTOM);
            } else if (!show && mBottomTriggerView != null) {
                destroyView(mBottomTriggerView);
                mBottomTriggerView = null;
            }

            if(mBottomTriggerView != null){
                mBottomTriggerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onBottom(event, true);
                    }
                });

                mBottomTriggerView.setOnHoverListener(new OnHoverListener() {

                    @Override
                    public boolean onHover(View v, MotionEvent event) {
                        return onBottom(event, true);
                    }
                });
            }

            break;

        default:
            break;
        }

    }

    /**
     * Builds one edge window sized from stored percentages and adds it to the WindowManager. The
     * shorter screen side is replaced by the mean of both sides before the percentage is taken, so
     * edge lengths depend less on orientation.
     */
    private PieTriggerView setupView(HorizontalTriggerEdge triggerEdge) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        int edge_thickness = prefs.getInt("myThickness", 30);
        int edge_height = prefs.getInt("myHeight", 25);
        int myVerticalOffset = prefs.getInt("myVerticalOffset", 50);
        int myHorizontalOffset = prefs.getInt("myHorizontalOffset", 50);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        // Worked example on a 1920x1080 display: width is larger, so screenHeight becomes
        // (1920+1080)/2 = 1500 while screenWidth stays 1920; in portrait, 1080x1920 gives
        // screenWidth 1500 and screenHeight 1920.
        if(screenWidth > screenHeight){
            screenHeight = (screenWidth + screenHeight) / 2;
        }else{
            screenWidth = (screenWidth + screenHeight) / 2;
        }
        // edge_height is a percentage applied to both sides: with 25 and the landscape numbers,
        // width = 25*1920/100 = 480 and height = 25*1500/100 = 375, which become the lengths of
        // the top/bottom and left/right strips.
        int width = edge_height * screenWidth / 100;
        int height = edge_height * screenHeight / 100;

        // Clamps a length to the real display size; because of the else-if, only the height is
        // checked when it overflows, and the width is checked only when the height fits.
        if(height > wm.getDefaultDisplay().getHeight()){
            height = wm.getDefaultDisplay().getHeight();
        }else if(width > wm.getDefaultDisplay().getWidth()){
            width = wm.getDefaultDisplay().getWidth();
        }

        PieTriggerView triggerView = new HorizontalPieTriggerView(mContext);
        WindowManager.LayoutParams params;

        // Left and right strips are thickness wide and height tall; top and bottom strips are
        // width long and thickness tall, each placed with the gravity stored on its enum constant.
        if (triggerEdge == HorizontalTriggerEdge.RIGHT || triggerEdge == HorizontalTriggerEdge.LEFT) {
            params = getLayoutParameter(edge_thickness, height, triggerEdge.getHorizontalGravity());
            // Offset moves the strip from centre: integer math gives screenHeight/2 first, then
            // scales by (offset-50)/50. With screenHeight 1500, offset 50 gives 0, offset 100
            // gives 750, and offset 0 gives -750.
            params.y = screenHeight / 2 * (myVerticalOffset - 50) / 50;
        } else if (triggerEdge == HorizontalTriggerEdge.TOP){
            params = getLayoutParameter(width, edge_thickness, triggerEdge.getHorizontalGravity());
            // The top strip alone overrides the window type and flags that getLayoutParameter
            // returned.
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.flags = 8 | 32 | 256 | 4096;
            params.x = screenWidth / 2 * (myHorizontalOffset - 50) / 50;
        }else{
            params = getLayoutParameter(width, edge_thickness, triggerEdge.getHorizontalGravity());
            params.x = screenWidth / 2 * (myHorizontalOffset - 50) / 50;
        }

        wm.addView(triggerView, params);

        // Colouring is delayed by 500 ms because updateEdgesColor sizes its gradients from
        // getWidth and getHeight, which stay 0 until the new window has been laid out.
        handler.postDelayed(colorRunnable, 500);

        return triggerView;
    }

    /**
     * Paints every existing edge with returnValue, an ARGB colour, choosing the simple fade or the
     * three-section pattern from preferences. It measures each view first; a missing view leaves
     * its sizes at 0 and is skipped when backgrounds are set.
     */
    @Override
    public void updateEdgesColor(int returnValue) {
        // Half of the stored thickness, used by complexDrawable as padding; integer division means
        // 30 gives 15 and 31 also gives 15.
        int edgeHalfThickness = prefs.getInt("myThickness", 30) / 2;
        int mLeftWidth = 0, mLeftHeight = 0, mRightWidth = 0, mRightHeight = 0,
                mTopWidth = 0, mTopHeight = 0, mBottomWidth = 0, mBottomHeight = 0, mDotHeight = 0;
        if(mLeftTriggerView != null){
            mLeftWidth = mLeftTriggerView.getWidth();
            mLeftHeight = mLeftTriggerView.getHeight();
        }
        if(mRightTriggerView != null){
            mRightWidth = mRightTriggerView.getWidth();
            mRightHeight = mRightTriggerView.getHeight();
        }
        if(mTopTriggerView != null){
            mTopWidth = mTopTriggerView.getWidth();
            mTopHeight = mTopTriggerView.getHeight();
        }
        if(mBottomTriggerView != null){
            mBottomWidth = mBottomTriggerView.getWidth();
            mBottomHeight = mBottomTriggerView.getHeight();
        }
        if(mDotTriggerView != null){
            mDotHeight = mDotTriggerView.getHeight();
        }

        // Separator keeps the edge color's alpha with a dark gray
        String intSeperatorColor;
        // The separator keeps the top byte of returnValue and forces the rest to 222222. For
        // 0x66ffffff, "%08x" gives "66ffffff", substring(0, 2) gives "66", and the result is
        // "66222222".
        if(returnValue == 0){
            intSeperatorColor = "00000000";
        }else{
            intSeperatorColor = String.format("%08x", returnValue);
            intSeperatorColor = intSeperatorColor.substring(0, 2);
            intSeperatorColor = intSeperatorColor + "222222";
        }
        // Parsed as a long and then narrowed because alphas of 0x80 or more, such as "ff222222",
        // are larger than Integer.MAX_VALUE and would make Integer.parseInt throw; the cast keeps
        // the 32 bits, so the int comes out negative.
        int colorSeperator = (int) Long.parseLong(intSeperatorColor, 16);

        ShapeDrawable mLeftDrawable = new ShapeDrawable(new RectShape());
        ShapeDrawable mRightDrawable = new ShapeDrawable(new RectShape());
        ShapeDrawable mTopDrawable = new ShapeDrawable(new RectShape());
        ShapeDrawable mBottomDrawable = new ShapeDrawable(new RectShape());
        ShapeDrawable mDotDrawable = new ShapeDrawable(new RectShape());

        // basic_ui always uses the simple fade; outside basic_ui, the simple fade is used only
        // when touch swipes and diagonal_swipe are both on, because then direction rather than
        // position picks the section, and every other case draws the section bands.
        if(prefs.getBoolean("basic_ui", true)){
            simpleDrawable(returnValue, mLeftWidth, mRightWidth,
                    mTopHeight, mBottomHeight, mLeftDrawable, mRightDrawable,
                    mTopDrawable, mBottomDrawable);
        }else{
            if(prefs.getBoolean("touch_startPref", false)){
                if(prefs.getBoolean("diagonal_swipe", true)){
                    simpleDrawable(returnValue, mLeftWidth, mRightWidth,
                            mTopHeight, mBottomHeight, mLeftDrawable, mRightDrawable,
                            mTopDrawable, mBottomDrawable);
                }else{
                    complexDrawable(returnValue, edgeHalfThickness,
                            mLeftHeight, mRightHeight, mTopWidth, mBottomWidth, colorSeperator,
                            mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable);
                }
            }else{
                complexDrawable(returnValue, edgeHalfThickness,
                        mLeftHeight, mRightHeight, mTopWidth, mBottomWidth, colorSeperator,
                        mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable);
            }

        }

        // The dot drawable is always built with the same half-solid, fade-out pattern running top
        // to bottom, but it is applied only when a dot view exists.
        Paint dotPaint = mDotDrawable.getPaint();
        dotPaint.setShader(new LinearGradient(
                0, 0, 0, mDotHeight, 
                new int[] {returnValue, returnValue, Color.TRANSPARENT, Color.TRANSPARENT },
                new float[] { 0, 0.5f, 0.6f, 1 }, 
                Shader.TileMode.CLAMP));

        if(mDotTriggerView != null){
            mDotTriggerView.setBackgroundDrawable(mDotDrawable);
        }
    }

    /**
     * Draws a solid strip with two thin separator bands along each edge's length, placed near one
     * third and two thirds, matching the viewHeight/3 and viewHeight*2/3 section limits used by
     * the handlers. With a height of 375, the bands fall at about 123 to 127 and 248 to 252 pixels
     * from the gradient's start.
     */
    private void complexDrawable(int returnValue, int edgeHalfThickness,
            int mLeftHeight, int mRightHeight, int mTopWidth, int mBottomWidth,
            int colorSeperator, ShapeDrawable mLeftDrawable,
            ShapeDrawable mRightDrawable, ShapeDrawable mTopDrawable,
            ShapeDrawable mBottomDrawable) {
        Paint leftPaint = mLeftDrawable.getPaint();
        // Left and right gradients run from y = height up to 0, and top and bottom gradients from
        // x = width to 0, so stop 0 is at the bottom or right end of each strip.
        leftPaint.setShader(new LinearGradient(
                0, mLeftHeight, 0, 0, 
                new int[] {returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue }, 
                new float[] { 0, 0.327f, 0.328f, 0.338f, 0.339f, 0.660f, 0.661f, 0.671f, 0.672f, 1 }, 
                Shader.TileMode.CLAMP));

        Paint rightPaint = mRightDrawable.getPaint();
        rightPaint.setShader(new LinearGradient(
                0, mRightHeight, 0, 0, 
                new int[] {returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue }, 
                new float[] { 0, 0.327f, 0.328f, 0.338f, 0.339f, 0.660f, 0.661f, 0.671f, 0.672f, 1 }, 
                Shader.TileMode.CLAMP));

        Paint topPaint = mTopDrawable.getPaint();
        topPaint.setShader(new LinearGradient(
                mTopWidth, 0, 0, 0, 
                new int[] {returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue }, 
                new float[] { 0, 0.327f, 0.328f, 0.338f, 0.339f, 0.660f, 0.661f, 0.671f, 0.672f, 1 }, 
                Shader.TileMode.CLAMP));

        Paint bottomPaint = mBottomDrawable.getPaint();
        bottomPaint.setShader(new LinearGradient(
                mBottomWidth, 0, 0, 0, 
                new int[] {returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue, colorSeperator, colorSeperator, returnValue, returnValue }, 
                new float[] { 0, 0.327f, 0.328f, 0.338f, 0.339f, 0.660f, 0.661f, 0.671f, 0.672f, 1 }, 
                Shader.TileMode.CLAMP));

        // Old children are removed first because colorRunnable runs after every setupView, and
        // without this each repaint would stack another child view. The padding on the
        // screen-facing side leaves the inner half of the strip uncoloured.
        if(mLeftTriggerView != null){
            mLeftTriggerView.removeAllViews();
            mLeftTriggerView.setPadding(0, 0, edgeHalfThickness, 0);
            View dummyViewLeft = new View(mContext);
            dummyViewLeft.setBackgroundDrawable(mLeftDrawable);
            mLeftTriggerView.addView(dummyViewLeft);
        }
        if(mRightTriggerView != null){
            mRightTriggerView.removeAllViews();
            mRightTriggerView.setPadding(edgeHalfThickness, 0, 0, 0);
            View dummyViewRight = new View(mContext);
            dummyViewRight.setBackgroundDrawable(mRightDrawable);
            mRightTriggerView.addView(dummyViewRight);
        }
        if(mTopTriggerView != null){
            mTopTriggerView.removeAllViews();
            mTopTriggerView.setPadding(0, 0, 0, edgeHalfThickness);
            View dummyViewTop = new View(mContext);
            dummyViewTop.setBackgroundDrawable(mTopDrawable);
            mTopTriggerView.addView(dummyViewTop);
        }
        if(mBottomTriggerView != null){
            mBottomTriggerView.removeAllViews();
            mBottomTriggerView.setPadding(0, edgeHalfThickness, 0, 0);
            View dummyViewBottom = new View(mContext);
            dummyViewBottom.setBackgroundDrawable(mBottomDrawable);
            mBottomTriggerView.addView(dummyViewBottom);
        }
    }

    /**
     * Colours each strip across its thickness: solid from the screen edge to 50 percent, fading to
     * transparent by 60 percent, and clear beyond. For a 30-pixel-thick left strip that means
     * solid from 0 to 15, fading from 15 to 18, and clear from 18 to 30.
     */
    private void simpleDrawable(int returnValue, int mLeftWidth,
            int mRightWidth, int mTopHeight, int mBottomHeight,
            ShapeDrawable mLeftDrawable, ShapeDrawable mRightDrawable,
            ShapeDrawable mTopDrawable, ShapeDrawable mBottomDrawable) {
        Paint leftPaint = mLeftDrawable.getPaint();
        leftPaint.setShader(new LinearGradient(
                0, 0, mLeftWidth, 0, 
                new int[] {returnValue, returnValue, Color.TRANSPARENT, Color.TRANSPARENT },
                new float[] { 0, 0.5f, 0.6f, 1 }, 
                Shader.TileMode.CLAMP));

        // Right and bottom gradients start at the far coordinate and run back to 0, so the solid
        // part always touches the physical screen edge.
        Paint rightPaint = mRightDrawable.getPaint();
        rightPaint.setShader(new LinearGradient(
                mRightWidth, 0, 0, 0, 
                new int[] {returnValue, returnValue, Color.TRANSPARENT, Color.TRANSPARENT }, 
                new float[] { 0, 0.5f, 0.6f, 1 }, 
                Shader.TileMode.CLAMP));

        Paint topPaint = mTopDrawable.getPaint();
        topPaint.setShader(new LinearGradient(
                0, 0, 0, mTopHeight,
                new int[] {returnValue, returnValue, Color.TRANSPARENT, Color.TRANSPARENT },
                new float[] { 0, 0.5f, 0.6f, 1 }, 
                Shader.TileMode.CLAMP));

        Paint bottomPaint = mBottomDrawable.getPaint();
        bottomPaint.setShader(new LinearGradient(
                0, mBottomHeight, 0, 0, 
                new int[] {returnValue, returnValue, Color.TRANSPARENT, Color.TRANSPARENT }, 
                new float[] { 0, 0.5f, 0.6f, 1 }, 
                Shader.TileMode.CLAMP));

        // The drawable is set as the window's own background; complexDrawable puts its drawable on
        // an added child instead.
        if(mLeftTriggerView != null){
            mLeftTriggerView.setBackgroundDrawable(mLeftDrawable);
        }

        if(mRightTriggerView != null){
            mRightTriggerView.setBackgroundDrawable(mRightDrawable);
        }

        if(mTopTriggerView != null){
            mTopTriggerView.setBackgroundDrawable(mTopDrawable);
        }

        if(mBottomTriggerView != null){
            mBottomTriggerView.setBackgroundDrawable(mBottomDrawable);
        }
    }

    /**
     * Keeps the stored height percentage and gravity and applies the new thickness through
     * updateEdgesPreferences.
     */
    @Override
    public void updateEdgesThickness(int thickness) {
        SharedPreferences prefs_side = mContext.getSharedPreferences("com.torriTra.home.wosLauncher.prefs", Context.MODE_PRIVATE);
        int gravity = Integer.valueOf(prefs_side.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(Gravity.CENTER)));
        int edge_height = prefs.getInt("myHeight", 25);

        updateEdgesPreferences(thickness, edge_height, gravity);
    }

    /**
     * Combines the given gravity with the stored thickness and height percentage and passes all
     * three to updateEdgesPreferences.
     */
    public void updateEdgesGravity(int gravity) {
        int thickness = prefs.getInt("myThickness", 30);
        int edge_height = prefs.getInt("myHeight", 25);

        updateEdgesPreferences(thickness, edge_height, gravity);
    }

    /**
     * Applies a new height percentage while reading the thickness from the default preferences and
     * the gravity from the named preferences file.
     */
    public void updateEdgesHeight(int percentage) {
        SharedPreferences prefs_side = mContext.getSharedPreferences("com.torriTra.home.wosLauncher.prefs", Context.MODE_PRIVATE);
        int gravity = Integer.valueOf(prefs_side.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(Gravity.CENTER)));
        int thickness = prefs.getInt("myThickness", 30);

        updateEdgesPreferences(thickness, percentage, gravity);
    }

    /**
     * Re-applies the stored height percentage, useful after the display size changes, since
     * updateEdgesPreferences recomputes lengths from the current display.
     */
    public void updateEdgesHeight() {
        SharedPreferences prefs_side = mContext.getSharedPreferences("com.torriTra.home.wosLauncher.prefs", Context.MODE_PRIVATE);
        int gravity = Integer.valueOf(prefs_side.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(Gravity.CENTER)));
        int thickness = prefs.getInt("myThickness", 30);
        int percentage = prefs.getInt("myHeight", 25);

        updateEdgesPreferences(thickness, percentage, gravity);
    }

    /**
     * Resizes and repositions only windows that already exist; it never creates or removes one. It
     * uses the same averaging, percentage, clamp and offset math as setupView, so sizes match
     * those of a freshly created window.
     */
    protected void updateEdgesPreferences(int thickness, int percentage, int gravity) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        if(screenWidth > screenHeight){
            screenHeight = (screenWidth + screenHeight) / 2;
        }else{
            screenWidth = (screenWidth + screenHeight) / 2;
        }
        int height = percentage * screenHeight / 100;
        int width = percentage * screenWidth / 100;

        if(height > wm.getDefaultDisplay().getHeight()){
            height = wm.getDefaultDisplay().getHeight();
        }else if(width > wm.getDefaultDisplay().getWidth()){
            width = wm.getDefaultDisplay().getWidth();
        }

        int myVerticalOffset = prefs.getInt("myVerticalOffset", 50);
        int myHorizontalOffset = prefs.getInt("myHorizontalOffset", 50);

        WindowManager.LayoutParams params;
        if (mLeftTriggerView != null) {
            params = getLayoutParameter(thickness, height, HorizontalTriggerEdge.LEFT.getHorizontalGravity());
            params.y = screenHeight / 2 * (myVerticalOffset - 50) / 50;
            wm.updateViewLayout(mLeftTriggerView, params);
        }

        if (mRightTriggerView != null) {
            params = getLayoutParameter(thickness, height, HorizontalTriggerEdge.RIGHT.getHorizontalGravity());
            params.y = screenHeight / 2 * (myVerticalOffset - 50) / 50;
            wm.updateViewLayout(mRightTriggerView, params);
        }

        // getLayoutParameter returns new parameters each time, so the top strip's type and flags
        // must be set again here, or updateViewLayout would replace them with the defaults.
        if (mTopTriggerView != null) {
            params = getLayoutParameter(width, thickness, HorizontalTriggerEdge.TOP.getHorizontalGravity());
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.flags = 8 | 32 | 256 | 4096;
            params.x = screenWidth / 2 * (myHorizontalOffset - 50) / 50;
            wm.updateViewLayout(mTopTriggerView, params);
        }

        if (mBottomTriggerView != null) {
            params = getLayoutParameter(width, thickness, HorizontalTriggerEdge.BOTTOM.getHorizontalGravity());
            params.x = screenWidth / 2 * (myHorizontalOffset - 50) / 50;
            wm.updateViewLayout(mBottomTriggerView, params);
        }

    }

    /**
     * Handles the left edge in one of two modes chosen by touch_startPref. When it is off, only
     * ACTION_HOVER_ENTER fires; when it is on, ACTION_DOWN arms a swipe and ACTION_MOVE fires it.
     * It returns false only when the event does not fit the active mode or the threshold is not
     * met, and true otherwise.
     */
    private boolean onLeft(MotionEvent event, boolean touch){
        final int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_HOVER_ENTER){
            if(prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            // Debounce shared by all four edges through the same "previousTime" key. The timestamp
            // is stored even when the enter is ignored, so enters 400 ms apart keep pushing it
            // forward and never fire. For example, stored 10000 and now 10300 gives 300, which is
            // ignored.
            Long tsLong = SystemClock.uptimeMillis();
            Long ts = prefs.getLong("previousTime", 0);
            Long ts2 = tsLong - ts;
            // commit writes synchronously, so the next hover on any edge reads the new time.
            editor.putLong("previousTime", tsLong).commit();

            // Math.abs matters because uptimeMillis restarts at boot: a stored 5000000 with now at
            // 20000 gives -4980000, whose absolute value exceeds 500, so the enter still fires.
            if(Math.abs(ts2) > 500){

                if(prefs.getBoolean("vibrate_feedback", true)){
                    vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
                }
                y1 = event.getY();
                if(prefs.getBoolean("basic_ui", true)){
                    location = "MOUSE_FIRST_LEFT";
                }else{
                    // Picks the section from the hover's y position with integer thirds. For a
                    // height of 375, the limits are 125 and 250, so y = 100 gives section 1, y =
                    // 300 gives section 3 and y = 200 gives section 2.
                    int viewHeight = mLeftTriggerView.getHeight();
                    if(y1 < viewHeight / 3){
                        location = "LEFT_SECTION_1";
                    }else if(y1 > viewHeight * 2 / 3){
                        location = "LEFT_SECTION_3";
                    }else{
                        location = "LEFT_SECTION_2";
                    }
                }
                handler.post(actionRunnable);
            }			
        }else if(action == MotionEvent.ACTION_DOWN){
            if(!prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            // Each new touch clears stopDetector so that one action can fire per gesture.
            stopDetector = false;
            if(prefs.getBoolean("vibrate_feedback", true)){
                vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
            }
            enter_x1 = event.getX();
            enter_y1 = event.getY();
            // Threshold and start point are read at DOWN and kept in fields because the MOVE
            // events that follow compare against them.
            distance = prefs.getInt("swipe_distance", 30);
            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_LEFT";
            }else{
                int viewHeight = mLeftTriggerView.getHeight();
                if(enter_y1 < viewHeight / 3){
                    location = "LEFT_SECTION_1";
                }else if(enter_y1 > viewHeight * 2 / 3){
                    location = "LEFT_SECTION_3";
                }else{
                    location = "LEFT_SECTION_2";
                }
            }

            // With a threshold of 0, the action fires on touch-down and stopDetector blocks every
            // MOVE of this gesture; the touch_startPref test repeats the check made above.
            if(distance == 0 && prefs.getBoolean("touch_startPref", false)){
                handler.post(actionRunnable);
                stopDetector = true;
            }
        }else if(action == MotionEvent.ACTION_MOVE){
            // A left-edge swipe must move right, into the screen. With distance 30 and enter_x1 at
            // 5, x = 36 gives 31 and fires, while x = 35 gives exactly 30 and does not, because
            // the test is strictly greater.
            float swipe_distance = event.getX() - enter_x1;
            if(!prefs.getBoolean("touch_startPref", false) || distance == 0 || stopDetector || !(swipe_distance > distance)){
                return false;
            }

            // Set before posting, so later MOVE events of the same gesture return false at the
            // check above.
            stopDetector = true;
            x1 = event.getX();
            y1 = event.getY();

            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_LEFT";
            }else{
                // With diagonal_swipe, a vertical drift over 0.9 times the threshold overrides the
                // section chosen at DOWN; with distance 30, that limit is 27, and down picks
                // section 3 while up picks section 1. Without diagonal_swipe, location keeps the
                // section from DOWN.
                if(prefs.getBoolean("diagonal_swipe", true)){
                    if(y1 - enter_y1 > distance * 0.9){
                        location = "LEFT_SECTION_3";
                    }else if(y1 - enter_y1 < -distance * 0.9){
                        location = "LEFT_SECTION_1";
                    }else{
                        location = "LEFT_SECTION_2";
                    }
                }
            }
            handler.post(actionRunnable);
        }else if(action == MotionEvent.ACTION_UP){
            // Re-arms detection for the next gesture; the recorded start point stays until the
            // next ACTION_DOWN replaces it.
            stopDetector = false;
        }

        return true;
    }

    /**
     * Mirror of onLeft for the right edge, using the same debounce key, section thirds and
     * diagonal rules; only the swipe direction and the location prefix differ.
     */
    private boolean onRight(MotionEvent event, boolean touch){
        final int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_HOVER_ENTER){
            if(prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            Long tsLong = SystemClock.uptimeMillis();
            Long ts = prefs.getLong("previousTime", 0);
            Long ts2 = tsLong - ts;
            editor.putLong("previousTime", tsLong).commit();

            if(Math.abs(ts2) > 500){

                if(prefs.getBoolean("vibrate_feedback", true)){
                    vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
                }
                y1 = event.getY();
                if(prefs.getBoolean("basic_ui", true)){
                    location = "MOUSE_FIRST_RIGHT";
                }else{
                    int viewHeight = mRightTriggerView.getHeight();
                    if(y1 < viewHeight / 3){
                        location = "RIGHT_SECTION_1";
                    }else if(y1 > viewHeight * 2 / 3){
                        location = "RIGHT_SECTION_3";
                    }else{
                        location = "RIGHT_SECTION_2";
                    }
                }

                handler.post(actionRunnable);
            }
        }else if(action == MotionEvent.ACTION_DOWN){
            if(!prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            stopDetector = false;

            if(prefs.getBoolean("vibrate_feedback", true)){
                vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
            }
            enter_x1 = event.getX();
            enter_y1 = event.getY();
            distance = prefs.getInt("swipe_distance", 30);
            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_RIGHT";
            }else{
                int viewHeight = mRightTriggerView.getHeight();
                if(enter_y1 < viewHeight / 3){
                    location = "RIGHT_SECTION_1";
                }else if(enter_y1 > viewHeight * 2 / 3){
                    location = "RIGHT_SECTION_3";
                }else{
                    location = "RIGHT_SECTION_2";
                }
            }

            if(distance == 0 && prefs.getBoolean("touch_startPref", false)){
                handler.post(actionRunnable);
                stopDetector = true;
            }
        }else if(action == MotionEvent.ACTION_MOVE){
            // A right-edge swipe must move left. With distance 30 and enter_x1 at 25, x = -10
            // gives -35, which is less than -30, so the action fires; view-relative x goes
            // negative once the finger leaves the strip.
            float swipe_distance = event.getX() - enter_x1;
            if(!prefs.getBoolean("touch_startPref", false) || distance == 0 || stopDetector || !(swipe_distance < -distance)){
                return false;
            }

            stopDetector = true;
            x1 = event.getX();
            y1 = event.getY();

            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_RIGHT";
            }else{
                if(prefs.getBoolean("diagonal_swipe", true)){
                    if(y1 - enter_y1 > distance * 0.9){
                        location = "RIGHT_SECTION_3";
                    }else if(y1 - enter_y1 < -distance * 0.9){
                        location = "RIGHT_SECTION_1";
                    }else{
                        location = "RIGHT_SECTION_2";
                    }
                }
            }
            handler.post(actionRunnable);
        }else if(action == MotionEvent.ACTION_UP){
            stopDetector = false;
        }   

        return true;
    }

    /**
     * Top-edge counterpart: sections come from the x position across the width, and the swipe must
     * move down, into the screen.
     */
    private boolean onTop(MotionEvent event, boolean touch){
        final int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_HOVER_ENTER){
            if(prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            Long tsLong = SystemClock.uptimeMillis();
            Long ts = prefs.getLong("previousTime", 0);
            Long ts2 = tsLong - ts;
            editor.putLong("previousTime", tsLong).commit();

            if(Math.abs(ts2) > 500){

                if(prefs.getBoolean("vibrate_feedback", true)){
                    vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
                }
                x1 = event.getX();
                if(prefs.getBoolean("basic_ui", true)){
                    location = "MOUSE_FIRST_TOP";
                }else{
                    // Thirds are measured along the width. For a width of 480, the limits are 160
                    // and 320, so x = 100 gives section 1 and x = 400 gives section 3.
                    int viewWidth = mTopTriggerView.getWidth();
                    if(x1 < viewWidth / 3){
                        location = "TOP_SECTION_1";
                    }else if(x1 > viewWidth * 2 / 3){
                        location = "TOP_SECTION_3";
                    }else{
                        location = "TOP_SECTION_2";
                    }
                }
                handler.post(actionRunnable);
            }

        }else if(action == MotionEvent.ACTION_DOWN){
            if(!prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            stopDetector = false;

            if(prefs.getBoolean("vibrate_feedback", true)){
                vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
            }
            enter_x1 = event.getX();
            enter_y1 = event.getY();
            distance = prefs.getInt("swipe_distance", 30);
            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_TOP";
            }else{
                int viewWidth = mTopTriggerView.getWidth();
                if(enter_x1 < viewWidth / 3){
                    location = "TOP_SECTION_1";
                }else if(enter_x1 > viewWidth * 2 / 3){
                    location = "TOP_SECTION_3";
                }else{
                    location = "TOP_SECTION_2";
                }
            }

            if(distance == 0 && prefs.getBoolean("touch_startPref", false)){  
                handler.post(actionRunnable);
                stopDetector = true;
            } 

        }else if(action == MotionEvent.ACTION_MOVE){
            // The test rejects only displacements below the threshold, so a downward move of
            // exactly the threshold fires here, while the left and right edges need strictly more.
            float swipe_distance = event.getY() - enter_y1;
            if(!prefs.getBoolean("touch_startPref", false) || distance == 0 || stopDetector || swipe_distance < distance){
                return false;
            }

            stopDetector = true;
            x1 = event.getX();
            y1 = event.getY();

            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_TOP";
            }else{
                // Horizontal drift decides the section: right of 0.9 times the threshold picks
                // section 3 and left picks section 1. Each firing swipe writes the drift and the
                // limit to the log, with the drift as the tag.
                if(prefs.getBoolean("diagonal_swipe", true)){
                    Log.i(Float.toString(x1 - enter_x1), Float.toString((float) (distance * 0.9)));
                    if(x1 - enter_x1 > distance * 0.9){
                        location = "TOP_SECTION_3";
                    }else if(x1 - enter_x1 < -distance * 0.9){
                        location = "TOP_SECTION_1";
                    }else{
                        location = "TOP_SECTION_2";
                    }
                }
            }
            handler.post(actionRunnable);
        }else if(action == MotionEvent.ACTION_UP){
            stopDetector = false;
        }   

        return true;
    }

    /**
     * Bottom-edge counterpart: sections come from x and the swipe must move up. Under phone_ui,
     * the bottom strip fires the right edge's actions, matching updateViews, where it copies the
     * right edge's visibility in landscape.
     */
    private boolean onBottom(MotionEvent event, boolean touch){
        final int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_HOVER_ENTER){
            if(prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            Long tsLong = SystemClock.uptimeMillis();
            Long ts = prefs.getLong("previousTime", 0);
            Long ts2 = tsLong - ts;
            editor.putLong("previousTime", tsLong).commit();

            if(Math.abs(ts2) > 500){

                if(prefs.getBoolean("vibrate_feedback", true)){
                    vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
                }
                x1 = event.getX();
                if(prefs.getBoolean("basic_ui", true)){
                    location = "MOUSE_FIRST_BOTTOM";
                }else{
                    // Under phone_ui the thirds map in reverse: the left third gives
                    // RIGHT_SECTION_3 and the right third gives RIGHT_SECTION_1, while the plain
                    // layout keeps BOTTOM_SECTION_1 on the left.
                    int viewWidth = mBottomTriggerView.getWidth();
                    if(x1 < viewWidth / 3){
                        if(prefs.getBoolean("phone_ui", false)){
                            location = "RIGHT_SECTION_3";
                        }else{
                            location = "BOTTOM_SECTION_1";
                        }
                    }else if(x1 > viewWidth * 2 / 3){
                        if(prefs.getBoolean("phone_ui", false)){
                            location = "RIGHT_SECTION_1";
                        }else{
                            location = "BOTTOM_SECTION_3";
                        }
                    }else{
                        if(prefs.getBoolean("phone_ui", false)){
                            location = "RIGHT_SECTION_2";
                        }else{
                            location = "BOTTOM_SECTION_2";
                        }
                    }
                }

                handler.post(actionRunnable);
            }

        }else if(action == MotionEvent.ACTION_DOWN){
            if(!prefs.getBoolean("touch_startPref", false)){
                return false;
            }

            stopDetector = false;

            if(prefs.getBoolean("vibrate_feedback", true)){
                vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
            }
            enter_x1 = event.getX();
            enter_y1 = event.getY();
            distance = prefs.getInt("swipe_distance", 30);
            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_BOTTOM";
            }else{
                int viewWidth = mBottomTriggerView.getWidth();
                if(enter_x1 < viewWidth / 3){
                    if(prefs.getBoolean("phone_ui", false)){
                        location = "RIGHT_SECTION_3";
                    }else{
                        location = "BOTTOM_SECTION_1";
                    }
                }else if(enter_x1 > viewWidth * 2 / 3){
                    if(prefs.getBoolean("phone_ui", false)){
                        location = "RIGHT_SECTION_1";
                    }else{
                        location = "BOTTOM_SECTION_3";
                    }
                }else{
                    if(prefs.getBoolean("phone_ui", false)){
                        location = "RIGHT_SECTION_2";
                    }else{
                        location = "BOTTOM_SECTION_2";
                    }
                }
            } 

            if(distance == 0 && prefs.getBoolean("touch_startPref", false)){                    
                handler.post(actionRunnable);
                stopDetector = true;
            }            

        }else if(action == MotionEvent.ACTION_MOVE){
            // Fires only when the finger has moved up by more than the threshold. For distance 30
            // and enter_y1 at 20, y = -11 gives -31 and fires.
            float swipe_distance = event.getY() - enter_y1;
            if(!prefs.getBoolean("touch_startPref", false) || distance == 0 || stopDetector || !(swipe_distance < -distance)){
                return false;
            }

            stopDetector = true;
            x1 = event.getX();
            y1 = event.getY();

            if(prefs.getBoolean("basic_ui", true)){
                location = "MOUSE_FIRST_BOTTOM";
            }else{
                if(prefs.getBoolean("diagonal_swipe", true)){
                    // Rightward drift picks RIGHT_SECTION_1 under phone_ui and BOTTOM_SECTION_3
                    // otherwise, the same reversal the position thirds use.
                    if(x1 - enter_x1 > distance * 0.9){
                        if(prefs.getBoolean("phone_ui", false)){
                            location = "RIGHT_SECTION_1";
                        }else{
                            location = "BOTTOM_SECTION_3";
                        }
                    }else if(x1 - enter_x1 < -distance * 0.9){
                        if(prefs.getBoolean("phone_ui", false)){
                            location = "RIGHT_SECTION_3";
                        }else{
                            location = "BOTTOM_SECTION_1";
                        }
                    }else{
                        if(prefs.getBoolean("phone_ui", false)){
                            location = "RIGHT_SECTION_2";
                        }else{
                            location = "BOTTOM_SECTION_2";
                        }
                    }
                }
            }
            handler.post(actionRunnable);
        }else if(action == MotionEvent.ACTION_UP){
            stopDetector = false;
        }

        return true;
    }

    /**
     * Looks up the action stored for the current location: location plus "_intent" holds the
     * command and location alone holds the display name used in toasts. location is read when this
     * runs, not when it was posted, so an event that changes location in between changes which
     * action runs.
     */
    Runnable actionRunnable = new Runnable(){
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String intent = prefs.getString(location + "_intent", null);
            String intent_name = prefs.getString(location, null);
            // A missing command does nothing. Only the "isApp_" and "short_" prefixes are handled;
            // any other stored string is ignored silently.
            if(intent != null){
                if(intent.startsWith("isApp_")){ 
                    // replace removes every occurrence of the prefix, not only the leading one,
                    // and the rest is compared with the fixed command names; "STATUS" and
                    // "NOTIFICATIONPANEL" both open the notification shade.
                    intent = intent.replace("isApp_", ""); 
                    if(intent.equals("HOME")){
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, R.string.home, Toast.LENGTH_SHORT).show();
                        }
                        CommonAction.goHome(mContext);
                    }else if(intent.equals("SCREENSHOT")){
                        RootContext.screenCapture(mContext);
                    }else if(intent.equals("STATUS")){
                        CommonAction.showNotification(mContext);
                    }else if(intent.equals("NOTIFICATIONPANEL")){
                        CommonAction.showNotification(mContext);
                    }else if(intent.equals("QUICKSETTINGS")){
                        CommonAction.showQuickSettings(mContext);
                    }else if(intent.equals("CUSTOMTOGGLES")){
                        CommonAction.customToggle(mContext);
                    }else if(intent.equals("ACTIONS")){
                        CommonAction.showActionPanel(mContext, location);
                    }else if(intent.equals("POWER")){
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, R.string.power_menu, Toast.LENGTH_SHORT).show();
                        }
                        RootContext.powerLongPress(mContext);
                    }else if(intent.equals("BACK")){
                        CommonAction.performBack(mContext);
                    }else if(intent.equals("RECENT")){
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, R.string.recent_app, Toast.LENGTH_SHORT).show();
                        }
                        CommonAction.recentAppsDetection(mContext);
                    }else if(intent.equals("MENU")){
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, R.string.menu, Toast.LENGTH_SHORT).show();
                        }
                        RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_MENU);
                    }else if(intent.equals("VOLUMEUP")){
                        CommonAction.changeVolume(mContext, AudioManager.ADJUST_RAISE);
                    }else if(intent.equals("VOLUMEDOWN")){
                        CommonAction.changeVolume(mContext, AudioManager.ADJUST_LOWER);
                    }else if(intent.equals("SAMEVOLUME")){
                        CommonAction.changeVolume(mContext, AudioManager.ADJUST_SAME);
                    }else if(intent.equals("VOICE")){
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, R.string.voice_search, Toast.LENGTH_SHORT).show();
                        }
                        CommonAction.voiceSearch(mContext);
                    }else if(intent.equals("SCREEN")){
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, R.string.screen_off, Toast.LENGTH_SHORT).show();
                        }
                        RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_POWER);
                    }else if(intent.equals("HIDE")){
                        CommonAction.hideBarDetection(mContext);
                    }else if(intent.equals("SETTINGS")){
                        CommonAction.launchSystemSetting(mContext);
                    }else if(intent.equals("KILL")){
                        // Here the toast is shown 2000 ms after the kill through toastRunnable,
                        // rather than before the action as for the other commands.
                        CommonAction.killApp(mContext);
                        if(prefs.getBoolean("show_toast", true)){
                            handler.postDelayed(toastRunnable, 2000);
                        }
                    }else{
                        // Any unrecognised name after the prefix goes to parseApplication with the
                        // prefix already removed.
                        if(prefs.getBoolean("show_toast", true)){
                            Toast.makeText(mContext, intent_name, Toast.LENGTH_SHORT).show();
                        }
                        CommonAction.parseApplication(intent, mContext);
                    }
                }else if(intent.startsWith("short_")){
                    if(prefs.getBoolean("show_toast", true)){
                        Toast.makeText(mContext, intent_name, Toast.LENGTH_SHORT).show();
                    }
                    // Shortcuts go to parseShortcut with the "short_" prefix still attached.
                    CommonAction.parseShortcut(intent, mContext);
                }
            }	
        }
    };

    /**
     * Reads the colour when it runs rather than when it was scheduled, so a colour saved within
     * the 500 ms delay still applies; the default 0x66ffffff is white with alpha 0x66.
     */
    Runnable colorRunnable = new Runnable(){
        public void run() {
            int myColor = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("myColor", 0x66ffffff);
            updateEdgesColor(myColor);
        }
    };

    /**
     * Posted only from the KILL branch, so the message appears 2000 ms after killApp has been
     * called.
     */
    Runnable toastRunnable = new Runnable(){
        public void run() {
            Common.toastRunnable(mContext);
        }
    };

    /**
     * Screen edges a trigger can be placed on, each with its window gravity.
     */
    public enum HorizontalTriggerEdge {

        /**
         * setupView and updateEdgesPreferences pass this value to getLayoutParameter as the window
         * gravity; TOP and BOTTOM use the Gravity constants directly.
         */
        RIGHT(5), LEFT(3), TOP(Gravity.TOP), BOTTOM(Gravity.BOTTOM);

        private int horizontalGravity;

        /**
         * @param horizontalGravity the LayoutParams.gravity value for this edge
         */
        private HorizontalTriggerEdge(int horizontalGravity){
            this.horizontalGravity = horizontalGravity;
        }

        public int getHorizontalGravity() {
            return horizontalGravity;
        }
    }

    /**
     * Declares no behaviour of its own; setupView creates every edge window as this type. As a
     * non-static inner class, each instance keeps a reference to its enclosing trigger.
     */
    public class HorizontalPieTriggerView extends PieTriggerView {

        HorizontalPieTriggerView(Context context) {
            super(context);
        }

        HorizontalPieTriggerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }	
    }

}
