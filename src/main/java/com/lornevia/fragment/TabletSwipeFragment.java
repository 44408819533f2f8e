/*
 * Builds a settings screen for edge swipes: a master switch that starts or stops the gesture
 * service, plus twelve checkboxes, three sections on each of the four screen edges. Every change
 * goes through one shared listener. For a section, it turns the matching edge on or off in the
 * service binder. It then opens ActionSelection to pick an action when the section is checked, or
 * clears the stored action when it is unchecked, and rebuilds the screen through BlankActivity.
 * onResume rebinds every preference and refreshes titles, icons, summaries and which middle
 * sections may be used. Progress dialogs cover slow steps and are dismissed from Timer threads,
 * one of which polls until the service reports that it is running.
 */
package com.lornevia.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses the deprecation warnings raised by the android.preference classes this fragment uses
 * throughout.
 */
@SuppressWarnings("deprecation")
public class TabletSwipeFragment extends BasicFragment {

    /**
     * The twelve section checkboxes are null until findPreferences runs from onResume.
     * refreshViews and manageHint read them directly, so neither may run before the first
     * onResume.
     */
    private CheckBoxPreference     top1    = null;
    private CheckBoxPreference     top2    = null;
    private CheckBoxPreference     top3    = null;
    private CheckBoxPreference     left1   = null;
    private CheckBoxPreference     left2   = null;
    private CheckBoxPreference     left3   = null;
    private CheckBoxPreference     bottom1 = null;
    private CheckBoxPreference     bottom2 = null;
    private CheckBoxPreference     bottom3 = null;
    private CheckBoxPreference     right1  = null;
    private CheckBoxPreference     right2  = null;
    private CheckBoxPreference     right3  = null;
    /**
     * Key of the master switch. Its change is handled apart from the section keys and never
     * triggers the BlankActivity rebuild.
     */
    private static String          START_PREF = "touch_switcher";
    /**
     * Polling timer owned by dismissTimer. It is set back to null when the service is found
     * running or when the fragment is destroyed, so a later dismissTimer call creates a fresh one.
     */
    private Timer                  mTimer = null;

    // Main pref change listener.
    private Preference.OnPreferenceChangeListener  mPrefChangeListener      = new Preference.OnPreferenceChangeListener()
                                                                            {
                                                                                // Registered both on the master switch and on each
                                                                                // section checkbox. The preference key alone decides
                                                                                // which branch runs.
                                                                                @Override
                                                                                public boolean onPreferenceChange(final Preference preference, final Object newValue)
                                                                                {
                                                                                    String prefKey = preference.getKey();
                                                                                    
                                                                                    // The master switch branch returns from inside
                                                                                    // itself, so the recreate steps below run only for
                                                                                    // section keys or unmatched keys.
                                                                                    if (prefKey.equals(START_PREF)) {
                                                                                        if ((Boolean) newValue) {
                                                                                            // Returning false rejects the change, so the switch
                                                                                            // stays off until the accessibility service is
                                                                                            // enabled. The user only sees the hint message.
                                                                                            if (!Common.isAccessibilityServiceEnabled()) {
                                                                                                Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
                                                                                                return false;
                                                                                            }
                                                                                            
                                                                                            // Turning the switch on stores the input-device
                                                                                            // flags, shows a progress dialog and schedules the
                                                                                            // service launch. Turning it off goes through
                                                                                            // startDisabled.
                                                                                            enable18();
                                                                                        } else {
                                                                                            startDisabled();
                                                                                        }
                                                                                        return true;
                                                                                    } else if (prefKey.equals(ConstantValues.TOP_SECTION_1)) {
                                                                                        // The fourth argument is both the key under which
                                                                                        // the section's chosen action is stored and the
                                                                                        // "Action" extra given to ActionSelection. The fifth
                                                                                        // names the flag that, when true, keeps the edge
                                                                                        // enabled while this section is unchecked.
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.TOP,
                                                                                                "TOP_SECTION_1", 
                                                                                                "top_section_3");
                                                                                    } else if (prefKey.equals(ConstantValues.TOP_SECTION_2)) {
                                                                                        // Middle sections check the state of section 1
                                                                                        // before disabling the edge. They also call
                                                                                        // refreshViews, which sets each of the four edges
                                                                                        // from the OR of its checkboxes. For example,
                                                                                        // unchecking TOP_SECTION_2 while top1 stays checked
                                                                                        // leaves TOP on.
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.TOP,
                                                                                                "TOP_SECTION_2", 
                                                                                                "top_section_1");
                                                                                        
                                                                                        refreshViews();
                                                                                    } else if (prefKey.equals(ConstantValues.TOP_SECTION_3)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.TOP,
                                                                                                "TOP_SECTION_3", 
                                                                                                "top_section_1");
                                                                                    } else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_1)) {
                                                                                        // Bottom sections follow the same pairing as the top
                                                                                        // ones: section 1 checks "bottom_section_3", and
                                                                                        // sections 2 and 3 check "bottom_section_1".
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,
                                                                                                "BOTTOM_SECTION_1", 
                                                                                                "bottom_section_3");
                                                                                    } else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_2)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,
                                                                                                "BOTTOM_SECTION_2", 
                                                                                                "bottom_section_1");
                                                                                        
                                                                                        refreshViews();
                                                                                    } else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_3)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,
                                                                                                "BOTTOM_SECTION_3", 
                                                                                                "bottom_section_1");
                                                                                    } else if (prefKey.equals(ConstantValues.LEFT_SECTION_1)) {
                                                                                        // Left sections pair the same way: section 1 checks
                                                                                        // "left_section_3", and sections 2 and 3 check
                                                                                        // "left_section_1".
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.LEFT,
                                                                                                "LEFT_SECTION_1", 
                                                                                                "left_section_3");
                                                                                    } else if (prefKey.equals(ConstantValues.LEFT_SECTION_2)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.LEFT,
                                                                                                "LEFT_SECTION_2", 
                                                                                                "left_section_1");
                                                                                        
                                                                                        refreshViews();
                                                                                    } else if (prefKey.equals(ConstantValues.LEFT_SECTION_3)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.LEFT,
                                                                                                "LEFT_SECTION_3",
                                                                                                "left_section_1");
                                                                                    } else if (prefKey.equals(ConstantValues.RIGHT_SECTION_1)) {
                                                                                        // Right sections pair the same way: section 1 checks
                                                                                        // "right_section_3", and sections 2 and 3 check
                                                                                        // "right_section_1".
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.RIGHT,
                                                                                                "RIGHT_SECTION_1",
                                                                                                "right_section_3");
                                                                                    } else if (prefKey.equals(ConstantValues.RIGHT_SECTION_2)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.RIGHT,
                                                                                                "RIGHT_SECTION_2",
                                                                                                "right_section_1");
                                                                                        
                                                                                        refreshViews();
                                                                                    } else if (prefKey.equals(ConstantValues.RIGHT_SECTION_3)) {
                                                                                        updateEdges(preference, 
                                                                                                newValue, 
                                                                                                HorizontalTrigger.HorizontalTriggerEdge.RIGHT,
                                                                                                "RIGHT_SECTION_3",
                                                                                                "right_section_1");
                                                                                    }
                                                                                    
                                                                                   // Every section change ends here. The listener
                                                                                   // returns true, so the new checkbox state is kept,
                                                                                   // and the screen is rebuilt by way of BlankActivity.
                                                                                   // "show_animation" defaults to true when it has
                                                                                   // never been stored.
                                                                                   // commit() writes synchronously, so the
                                                                                   // "do_recreate" flag is stored before BlankActivity
                                                                                   // starts.
                                                                                   editor.putBoolean("do_recreate", true).commit();
                                                                                   startActivity(new Intent(getActivity(), BlankActivity.class));
                                                                                   if ( prefs.getBoolean("show_animation", true) )
                                                                                   {
                                                                                        getActivity().overridePendingTransition(R.anim.show, R.anim.close);
                                                                                   }
                                                                                   
                                                                                    // Returning true keeps the checkbox change even when
                                                                                    // ActionSelection is still to open or the stored
                                                                                    // action was just removed.
                                                                                    return true;
                                                                                }
                                                                            };
      
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key that findPreferences and onResume look up must exist in this XML. A missing
        // key makes findPreference return null, and the following setter then throws.
        addPreferencesFromResource(R.xml.tablet_touch_tab);
    }

    // Store the chosen input devices and start the service.
    private void enable18() {
        // A little switch for hybrid mode.
        switch (prefs.getInt("input_device", 0)) {
            case 0:
                editor.putBoolean("touch_startPref", true).commit();
                editor.putBoolean("stylus_startPref", false).commit();
                break;
            case 1:
                editor.putBoolean("touch_startPref", false).commit();
                editor.putBoolean("stylus_startPref", true).commit();
                break;
            case 2:
                editor.putBoolean("touch_startPref", true).commit();
                editor.putBoolean("stylus_startPref", true).commit();
        }
            
        // Show a progress dialog while the service starts.
        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
        
        // Update the edge views.
        refreshViews();
            
        // Pause before launching the service.
        final Timer launchTimer = new Timer();
        // Runs on the Timer's own background thread, about 500 ms later. Cancelling inside the
        // task lets the current run finish and then ends that timer's thread.
        launchTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                launchService();    
                launchTimer.cancel();
            }
        }, 500);
           
        // Dismiss the progress dialog once the service runs.
        dismissTimer(); 
    }

    /**
     * Applies one section change. A check enables the edge and opens ActionSelection. An uncheck
     * may disable the edge and forgets the section's stored action and summary. newValue must be a
     * Boolean, because it is cast without a check.
     */
    private void updateEdges(Preference preference, Object newValue, HorizontalTrigger.HorizontalTriggerEdge edge, 
                             String extra, String loationDisabled)
    {
        // A check always enables the edge at once, whatever the other sections of that edge are
        // set to.
        if ( (Boolean) newValue )
        {
            if (mBinder != null)
                mBinder.updateHorizontalEdge(edge, true);
             
            // "firstLoad" defaults to true, so the delayed path is taken unless it has been stored
            // as false. That path shows a dialog and opens ActionSelection after 1000 ms.
            if ( prefs.getBoolean("firstLoad", true) )
            {
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
           
                final Timer selectionTimer = new Timer();
                selectionTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // This runs on the timer thread and may fire after the fragment has left
                        // its activity. getActivity() then returns null, and the launch is
                        // skipped, while the dialog is still dismissed.
                        android.app.Activity activity = getActivity();
                        if (activity != null) {
                            Intent i = new Intent(activity, ActionSelection.class);
                            i.putExtra("Action", extra);
                            activity.startActivity(i);
                        }
                        if (mProgressHUD != null)
                            mProgressHUD.dismiss();
                        // Cancels this one-shot timer so its thread ends once the task returns.
                        selectionTimer.cancel();
                    } 
                }, 1000);
            }
            else
            {
                // Without "firstLoad", ActionSelection opens at once, with the same "Action" extra
                // as the delayed path.
                Intent i = new Intent(getActivity(), ActionSelection.class);
                i.putExtra("Action", extra);
                startActivity(i);
            }
            
        }
        else
        {
            // The edge is turned off only when the flag named by loationDisabled is false or
            // missing. Example: unchecking TOP_SECTION_1 while "top_section_3" is stored true
            // leaves TOP active in the binder.
            if ( mBinder != null && !prefs.getBoolean(loationDisabled, false) )
                mBinder.updateHorizontalEdge(edge, (Boolean) newValue); 
            
            // The removed key is the one findPreferences reads as this checkbox's summary.
            // Clearing it keeps the summary blank after the next onResume too.
            editor.remove(extra).commit(); // Remove the section's previous selection.
            // The stored intent key is built by appending "_intent" to the section key, for
            // example "LEFT_SECTION_1_intent".
            editor.remove(extra + "_intent").commit(); // Remove the stored intent.
            // Clears the summary now, since findPreferences only reloads it on the next onResume.
            preference.setSummary(null);
        }
    }
    
    /**
     * Clears both input flags. It then chooses between stopping the whole service and only
     * removing the views, based on the "stylus_startPref", "status_startPref" and "hard_startPref"
     * flags.
     */
    private void startDisabled() {
        editor.putBoolean("touch_startPref", false).commit();
        editor.putBoolean("stylus_startPref", false).commit();
        // The service is stopped only when all three flags read false. In that case the
        // DESTROY_VIEWS broadcast is sent as well.
        if ( !prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("status_startPref", false) && !prefs.getBoolean("hard_startPref", false) )
        {
            stopService();
            getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
        }
        else
        {
            // When some other flag keeps the service alive, the views are still destroyed if
            // "stylus_startPref" reads false.
            if(!prefs.getBoolean("stylus_startPref", false))
            {
                getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
            }
        }
    }
    
    // Add our listener each time the activity regains focus.
    @Override
    public void onResume() {
        super.onResume();
        // Must come first, since it fills the checkbox fields that later steps depend on.
        findPreferences();
        SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
        // summaryForStartPref already set this listener during findPreferences. Setting it twice
        // has no extra effect, because a preference holds one listener.
        startPref.setOnPreferenceChangeListener(mPrefChangeListener);
        
        // The switch is on when touch or stylus input is enabled.
        if (prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false)) {
            startPref.setChecked(true);
        } else {
            startPref.setChecked(false);
        }
        
        // Checked after the flag test, so a disabled accessibility service overrides any stored
        // flag. Only the switch display changes; the stored flags are left as they are.
        if (!Common.isAccessibilityServiceEnabled()) {
            startPref.setChecked(false);
        }
        
        // Closes any dialog left open, such as the one updateEdges shows before opening
        // ActionSelection, about 500 ms after the screen comes back.
        final Timer hudTimer = new Timer();
        hudTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (mProgressHUD != null)
                    mProgressHUD.dismiss();
                hudTimer.cancel();
            }
        }, 500);
    }
    
    /**
     * Each checkbox is found by its key, given the shared listener, and given a summary read from
     * the uppercase key updateEdges writes under. A missing string gives a null summary, which
     * shows no summary line.
     */
    private void findPreferences() {
        left1 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_1);
        left1.setOnPreferenceChangeListener(mPrefChangeListener);
        left1.setSummary(prefs.getString("LEFT_SECTION_1", null));
                
        left2 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_2);
        left2.setOnPreferenceChangeListener(mPrefChangeListener);
        left2.setSummary(prefs.getString("LEFT_SECTION_2", null));
        
        left3 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_3);
        left3.setOnPreferenceChangeListener(mPrefChangeListener);
        left3.setSummary(prefs.getString("LEFT_SECTION_3", null));
                
        right1 = (CheckBoxPreference) findPreference(ConstantValues.RIGHT_SECTION_1);
        right1.setOnPreferenceChangeListener(mPrefChangeListener);
        right1.setSummary(prefs.getString("RIGHT_SECTION_1", null));
                
        right2 = (CheckBoxPreference) findPreference(ConstantValues.RIGHT_SECTION_2);
        right2.setOnPreferenceChangeListener(mPrefChangeListener);
        right2.setSummary(prefs.getString("RIGHT_SECTION_2", null));
        
        right3 = (CheckBoxPreference) findPreference(ConstantValues.RIGHT_SECTION_3);
        right3.setOnPreferenceChangeListener(mPrefChangeListener);
        right3.setSummary(prefs.getString("RIGHT_SECTION_3", null));
                
        top1 = (CheckBoxPreference) findPreference(ConstantValues.TOP_SECTION_1);
        top1.setOnPreferenceChangeListener(mPrefChangeListener);
        top1.setSummary(prefs.getString("TOP_SECTION_1", null));
                
        top2 = (CheckBoxPreference) findPreference(ConstantValues.TOP_SECTION_2);
        top2.setOnPreferenceChangeListener(mPrefChangeListener);
        top2.setSummary(prefs.getString("TOP_SECTION_2", null));
        
        top3 = (CheckBoxPreference) findPreference(ConstantValues.TOP_SECTION_3);
        top3.setOnPreferenceChangeListener(mPrefChangeListener);
        top3.setSummary(prefs.getString("TOP_SECTION_3", null));
                
        bottom1 = (CheckBoxPreference) findPreference(ConstantValues.BOTTOM_SECTION_1);
        bottom1.setOnPreferenceChangeListener(mPrefChangeListener);
        bottom1.setSummary(prefs.getString("BOTTOM_SECTION_1", null));
                
        bottom2 = (CheckBoxPreference) findPreference(ConstantValues.BOTTOM_SECTION_2);
        bottom2.setOnPreferenceChangeListener(mPrefChangeListener);
        bottom2.setSummary(prefs.getString("BOTTOM_SECTION_2", null));
        
        bottom3 = (CheckBoxPreference) findPreference(ConstantValues.BOTTOM_SECTION_3);
        bottom3.setOnPreferenceChangeListener(mPrefChangeListener);
        bottom3.setSummary(prefs.getString("BOTTOM_SECTION_3", null));
        
        // These three steps read the fields bound above, so they must stay after the lookups.
        titleAndIcon();
        manageHint();
        summaryForStartPref();
    }
    
    /**
     * Chooses the master switch summary from the two input flags that enable18 stores.
     */
    private void summaryForStartPref()
    {
        SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
        startPref.setOnPreferenceChangeListener(mPrefChangeListener);
               
        // Example: both flags true gives swipe_plus_hover, and only stylus gives
        // enable_mouse_controls. Only touch, or neither flag, gives enable_finger_swipe.
        if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false))
            startPref.setSummary(R.string.swipe_plus_hover);
        else if (prefs.getBoolean("stylus_startPref", false))
            startPref.setSummary(R.string.enable_mouse_controls);
        else 
            startPref.setSummary(R.string.enable_finger_swipe);
    }
    
    /**
     * "diagonal_swipe" defaults to true. When it is off, sections are titled as thirds and the
     * outer sections get straight icons. "light_theme" defaults to whether the device is a tablet.
     * When it is true, icons are tinted through setTintedIcon. With diagonal swipe on and a dark
     * theme, no title or icon is set here.
     */
    private void titleAndIcon()
    {
        if (!prefs.getBoolean("diagonal_swipe", true)) 
        {
            // Title.
            left1.setTitle(R.string.top_1_3);
            // Left and right sections run from top to bottom, so they get top, center and bottom
            // titles. Top and bottom sections run from left to right and get left, center and
            // right titles.
            left2.setTitle(R.string.center_1_3);
            left3.setTitle(R.string.bottom_1_3);
            right1.setTitle(R.string.top_1_3);
            right2.setTitle(R.string.center_1_3);
            right3.setTitle(R.string.bottom_1_3);
                
            top1.setTitle(R.string.left_1_3);
            top2.setTitle(R.string.center_1_3);
            top3.setTitle(R.string.right_1_3);
            bottom1.setTitle(R.string.left_1_3);
            bottom2.setTitle(R.string.center_1_3);
            bottom3.setTitle(R.string.right_1_3);
                
                // Icons.
            if ( prefs.getBoolean("light_theme", Common.isTablet(getActivity())) )
            {
                // The middle sections use the swipe2 drawable in both modes. Only sections 1 and 3
                // switch between the straight and swipe drawables.
                setTintedIcon(left1, R.drawable.left_straight1);
                setTintedIcon(left2, R.drawable.left_swipe2);
                setTintedIcon(left3, R.drawable.left_straight3);
                setTintedIcon(right1, R.drawable.right_straight1);
                setTintedIcon(right2, R.drawable.right_swipe2);
                setTintedIcon(right3, R.drawable.right_straight3);
                setTintedIcon(top1, R.drawable.top_straight1);
                setTintedIcon(top2, R.drawable.top_swipe2);
                setTintedIcon(top3, R.drawable.top_straight3);
                setTintedIcon(bottom1, R.drawable.bottom_straight1);
                setTintedIcon(bottom2, R.drawable.bottom_swipe2);
                setTintedIcon(bottom3, R.drawable.bottom_straight3);
                }
                else {
                    // With a dark theme, the drawables are set as they are, without tinting.
                    left1.setIcon(R.drawable.left_straight1);
                    left2.setIcon(R.drawable.left_swipe2);
                    left3.setIcon(R.drawable.left_straight3);
                    right1.setIcon(R.drawable.right_straight1);
                    right2.setIcon(R.drawable.right_swipe2);
                    right3.setIcon(R.drawable.right_straight3);
                    top1.setIcon(R.drawable.top_straight1);
                    top2.setIcon(R.drawable.top_swipe2);
                    top3.setIcon(R.drawable.top_straight3);
                    bottom1.setIcon(R.drawable.bottom_straight1);
                    bottom2.setIcon(R.drawable.bottom_swipe2);
                    bottom3.setIcon(R.drawable.bottom_straight3);
                }
            } 
        else
        {
            if ( prefs.getBoolean("light_theme", Common.isTablet(getActivity())) )
            {
                // With diagonal swipe on, every section uses its own swipe drawable, tinted the
                // same way as in the straight layout.
                setTintedIcon(left1, R.drawable.left_swipe1);
                setTintedIcon(left2, R.drawable.left_swipe2);
                setTintedIcon(left3, R.drawable.left_swipe3);
                setTintedIcon(right1, R.drawable.right_swipe1);
                setTintedIcon(right2, R.drawable.right_swipe2);
                setTintedIcon(right3, R.drawable.right_swipe3);
                setTintedIcon(top1, R.drawable.top_swipe1);
                setTintedIcon(top2, R.drawable.top_swipe2);
                setTintedIcon(top3, R.drawable.top_swipe3);
                setTintedIcon(bottom1, R.drawable.bottom_swipe1);
                setTintedIcon(bottom2, R.drawable.bottom_swipe2);
                setTintedIcon(bottom3, R.drawable.bottom_swipe3);
            }
        }
    }
    
    /**
     * Loads the drawable through ContextCompat, colorizes it with Color.DKGRAY through
     * BitmapUtils.colorize and sets the result as the preference icon.
     */
    private void setTintedIcon(Preference checkbox, int id)
    {
        Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, ContextCompat.getDrawable(getActivity(), id));
        checkbox.setIcon(mDrawable);
    }
    
    /**
     * A middle section can only be used when both outer sections of its edge are checked. Example:
     * top1 on and top3 off disables top2 but keeps its checked state. Only when top1 and top3 are
     * both off is top2 also unchecked.
     */
    private void manageHint()
    {
        if (top1.isChecked() && top3.isChecked())
            top2.setEnabled(true);
        else
            top2.setEnabled(false);
        // Uses unchecked sections 1 and 3 only. With exactly one outer section checked, the middle
        // one stays disabled but keeps its state.
        if (!top1.isChecked() && !top3.isChecked())
            top2.setChecked(false);
        if (bottom1.isChecked() && bottom3.isChecked())
            bottom2.setEnabled(true);
        else
            bottom2.setEnabled(false);
        if (!bottom1.isChecked() && !bottom3.isChecked())
            bottom2.setChecked(false);
        if (left1.isChecked() && left3.isChecked())
            left2.setEnabled(true);
        else
            left2.setEnabled(false);
        if (!left1.isChecked() && !left3.isChecked())
            left2.setChecked(false);
        if (right1.isChecked() && right3.isChecked())
            right2.setEnabled(true);
        else
            right2.setEnabled(false);
        if (!right1.isChecked() && !right3.isChecked())
            right2.setChecked(false);
    }
    
    /**
     * Sets each edge in the binder from the current checkboxes. It does nothing to the binder when
     * mBinder is null, and it still needs the checkbox fields to be bound.
     */
    private void refreshViews() {
        // Without diagonal swipe, reset all edges first.
        if ( (mBinder != null) )  
        {
            // Without diagonal swipe, every edge is first set to false and then set again below.
            // Each edge is therefore pushed twice, ending at its computed value.
            if( !prefs.getBoolean("diagonal_swipe", true) )
            {
                mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, false);
                mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, false);
                mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, false);
                mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, false);
            }
        }
                
        // The non-short-circuit | reads all three checkboxes. An edge is on when any one of its
        // sections is checked, for example top1 off, top2 off and top3 on gives true.
        boolean top = top1.isChecked() | top2.isChecked() | top3.isChecked();
        boolean bottom = bottom1.isChecked() | bottom2.isChecked() | bottom3.isChecked();
        boolean left = left1.isChecked() | left2.isChecked() | left3.isChecked();
        boolean right = right1.isChecked() | right2.isChecked() | right3.isChecked();
                
        if (mBinder != null) 
        {
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, left);
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, top);
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, bottom);
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, right);
        }
    }
    
    @Override
    public void onDestroy(){
       super.onDestroy();
       // Releases the service binding before the polling timer is stopped.
       unbindKM();
        // Stops polling so no further service checks run after the fragment is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }
    
    // Poll every second until the service runs, then dismiss the progress dialog.
    private synchronized void dismissTimer() {
        // Reuses a running timer, so a second call adds another polling task to the same timer
        // instead of starting a new thread.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        
        // Fixed-delay schedule: the first check comes after 1000 ms and then repeats every 1000 ms
        // until the service is running.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (TaskarouService.isServiceRunning()) {
                    // Locks the same monitor as the synchronized dismissTimer, so clearing mTimer
                    // cannot interleave with a call that is creating or scheduling on it.
                    synchronized (TabletSwipeFragment.this) {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                    
                    // The extra 1000 ms sleep runs on its own thread, so the timer thread, just
                    // cancelled, is not held. The dialog closes about one second after the service
                    // is first seen running.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Common.sleepThread(1000);
                            if (mProgressHUD != null)
                                mProgressHUD.dismiss();
                        }
                    }).start();
                }
            }
        }, 1000, 1000);
    }
}
