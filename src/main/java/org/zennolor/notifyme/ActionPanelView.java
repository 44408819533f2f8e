/*
 * Shows a full-screen floating window holding a panel of nine buttons whose labels, icons and
 * action keys are read from the default shared preferences. createAndAttachView loads those
 * preferences, sizes icons from the screen density, inflates a layout chosen by panel size,
 * positions the panel, writes defaults on first load, then binds the buttons. A tap stores the
 * button's key in locationString; postAction then reads that key's "_intent" value, sets flags
 * that steer the close animation or keep the window open, and posts the shared ActionRunnable. A
 * long press opens ActionSelection for the button, and a touch on the window body closes it.
 */
package org.zennolor.notifyme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

@SuppressLint("NewApi")
public class ActionPanelView extends StandOutWindow {
  /**
   * Created anew in each createAndAttachView; postAction hands it the tapped button's key and
   * posts it on mHandler.
   */
  private ActionRunnable actionRunnable;
  private LinearLayout layout_toggle;
  /**
   * Set by a body touch or the ACTIONS action; picks the slide-out close animation unless noPopup
   * or noAnimation overrides it.
   */
  private boolean doAnimation;
  /**
   * One-shot flag: when postAction sees it set, it leaves the window open and clears it, so only
   * that tap skips closing.
   */
  private boolean doNotFinish;
  /**
   * Read in onDestroy to post topRunnable once the window service is gone.
   */
  private boolean doScroll;
  /**
   * Set only by autoPosition; forces plain fades for both showing and closing.
   */
  private boolean noPopup;
  /**
   * Takes precedence over every other close choice and gives a 50 ms fade-out.
   */
  private boolean noAnimation;
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;
  /**
   * Edge length in pixels of every square button icon; must be set by retrieveDPI before
   * getImageInfo scales anything.
   */
  private int scaleSize;
  private Handler mHandler = new Handler();
  /**
   * Key of the last tapped button, such as "btn_toggle_3"; postAction appends "_intent" to it for
   * the preference lookup.
   */
  private String locationString;
  private Button btnToggle1;
  private Button btnToggle2;
  private Button btnToggle3;
  private Button btnToggle4;
  private Button btnToggle5;
  private Button btnToggle6;
  private Button btnToggle7;
  private Button btnToggle8;
  private Button btnToggle9;

  /**
   * Maps the clicked view's id to its button key; an id outside the nine leaves the previous key
   * in place for postAction.
   */
  View.OnClickListener btnOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      switch(v.getId())   {
        case R.id.btn_toggle_1:
          locationString = "btn_toggle_1";
          break;
        case R.id.btn_toggle_2:
          locationString = "btn_toggle_2";
          break;
        case R.id.btn_toggle_3:
          locationString = "btn_toggle_3";
          break;
        case R.id.btn_toggle_4:
          locationString = "btn_toggle_4";
          break;
        case R.id.btn_toggle_5:
          locationString = "btn_toggle_5";
          break;
        case R.id.btn_toggle_6:
          locationString = "btn_toggle_6";
          break;
        case R.id.btn_toggle_7:
          locationString = "btn_toggle_7";
          break;
        case R.id.btn_toggle_8:
          locationString = "btn_toggle_8";
          break;
        case R.id.btn_toggle_9:
          locationString = "btn_toggle_9";
          break;
      }
      postAction();
    }
  };

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context rather
   * than an activity. The "Action" extra carries the pressed button's key.
   */
  View.OnLongClickListener viewOnLongClickListener = new View.OnLongClickListener() {
    public boolean onLongClick(View v) {
      Context mContext = getBaseContext();
      Intent selectionIntent = new Intent(mContext, ActionSelection.class);
      selectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      switch(v.getId())   {
        case R.id.btn_toggle_1:
          selectionIntent.putExtra("Action", "btn_toggle_1");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_2:
          selectionIntent.putExtra("Action", "btn_toggle_2");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_3:
          selectionIntent.putExtra("Action", "btn_toggle_3");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_4:
          selectionIntent.putExtra("Action", "btn_toggle_4");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_5:
          selectionIntent.putExtra("Action", "btn_toggle_5");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_6:
          selectionIntent.putExtra("Action", "btn_toggle_6");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_7:
          selectionIntent.putExtra("Action", "btn_toggle_7");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_8:
          selectionIntent.putExtra("Action", "btn_toggle_8");
          startActivity(selectionIntent);
          break;
        case R.id.btn_toggle_9:
          selectionIntent.putExtra("Action", "btn_toggle_9");
          startActivity(selectionIntent);
          break;
      }
      // The window closes after every long press, whichever button it was.
      stopSelf();
      // Returning true consumes the long press, so the click listener does not also run the
      // button's action.
      return true;
    }
  };

  private Runnable killAppRunnable = new Runnable() {
    public void run() {
      CommonAction.killApp(getBaseContext());
    }
  };

  /**
   * Posted from onDestroy only when the SCROLL action was chosen.
   */
  private Runnable topRunnable = new Runnable() {
    public void run() {
      RootContext.backToTop(getBaseContext());
    }
  };

  private Runnable goHomeRunnable = new Runnable() {
    public void run() {
      CommonAction.goHome(getBaseContext());
    }
  };
  
  @Override
  public String getAppName() {
    return "SimpleWindow";
  }

  @Override
  public int getAppIcon() {
    return android.R.drawable.ic_menu_close_clear_cancel;
  }

  /**
   * The window fills the screen at 0,0, so the panel's gravity inside the frame sets where it
   * appears and touches outside it reach the body.
   */
  @Override
  public StandOutLayoutParams getParams(int id, Window window) {
    return new StandOutLayoutParams(id, LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT, 0, 0);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (doScroll) {
      // The 100 ms delay puts the call after the window's teardown; mHandler was built on the
      // service's thread, so it still delivers the post.
      mHandler.postDelayed(topRunnable, 100);
    }
  }

  @Override
  public int getFlags(int id) {
    // Adds body dragging and a non-focusable window to whatever flags the base class sets.
    return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
  }

  @Override
  public void createAndAttachView(int id, FrameLayout frame) {
    // Preferences must be loaded first: retrieveDPI, inflateLayout and the position checks below
    // all read them.
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    editor = prefs.edit();
    actionRunnable = new ActionRunnable(this);
    // Runs before any icon is built, because getImageInfo scales every bitmap to scaleSize.
    retrieveDPI();
    inflateLayout(frame);
    FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Fixed 10 px margins keep the panel off the screen edges when gravity pins it to a side or
    // corner.
    layoutParams.leftMargin = 10;
    layoutParams.rightMargin = 10;
    layoutParams.topMargin = 10;
    layoutParams.bottomMargin = 10;
    // With the default "center" neither branch runs, and the panel keeps the layout params from
    // its inflated XML.
    if (prefs.getString("panel_position", "center").equals("bottom")) {
      layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;    
      layout_toggle = (LinearLayout) frame.findViewById(R.id.layout_toggle);
      layout_toggle.setLayoutParams(layoutParams);
    }
    else if (prefs.getString("panel_position", "center").equals("auto")) {
      autoPosition(layoutParams);
      layout_toggle = (LinearLayout) frame.findViewById(R.id.layout_toggle);
      layout_toggle.setLayoutParams(layoutParams);
    }
    // Must precede findPreferences, which reads the labels that firstLoad writes.
    if (prefs.getBoolean("action_panel_first_load", true)) {
      firstLoad();
    }
    // Assigns the button fields, so it has to run before manageNewIcon and setDrawableIcons use
    // them.
    findPreferences(frame);
    manageNewIcon();
    setDrawableIcons();
    // Resets the stored location after every build, so a later auto-positioned panel falls back to
    // center unless action_location is written again.
    editor.putString("action_location", "center").commit();
  }

  /**
   * Runs once: the flag is cleared first, then button 5's icon is rewritten only if its action is
   * still the notification panel.
   */
  private void manageNewIcon() {
    /* Change default icon when "status bar" is at its default position (position #5) */
    if (prefs.getBoolean("new_notification_image", true)) {
      editor.putBoolean("new_notification_image", false).commit();
      if (prefs.getString("btn_toggle_5_intent", null).equals("isApp_NOTIFICATIONPANEL")) {
        saveImage(R.drawable.icon_btn_notification_dark, "btn_toggle_5");
      }
    }
  }

  /**
   * Each icon goes in the top slot, above the button's text label.
   */
  private void setDrawableIcons() {
    btnToggle1.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_1"), null, null);
    btnToggle2.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_2"), null, null);
    btnToggle3.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_3"), null, null);
    btnToggle4.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_4"), null, null);
    btnToggle5.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_5"), null, null);
    btnToggle6.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_6"), null, null);
    btnToggle7.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_7"), null, null);
    btnToggle8.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_8"), null, null);
    btnToggle9.setCompoundDrawablesWithIntrinsicBounds(null, getImageInfo("btn_toggle_9"), null, null);
  }

  /**
   * Corner names are tested before single edges because "topleft" also contains "top" and "left";
   * for example "BottomRight" lowercases to "bottomright" and gets BOTTOM|RIGHT, while "middle"
   * matches nothing and falls through to CENTER. Lowercasing with Locale.US keeps matching
   * independent of the device locale.
   */
  private void autoPosition(FrameLayout.LayoutParams layoutParams) {
    noPopup = true;
    String action_location = prefs.getString("action_location", "center").toLowerCase(Locale.US);
    if (action_location.contains("topleft")) 
      layoutParams.gravity = Gravity.TOP | Gravity.LEFT;    
    else if (action_location.contains("bottomleft"))
      layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
    else if (action_location.contains("topright"))
      layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    else if (action_location.contains("bottomright"))
      layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    else if (action_location.contains("top"))
      layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    else if (action_location.contains("bottom"))
      layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    else if (action_location.contains("left"))
      layoutParams.gravity =  Gravity.LEFT | Gravity.CENTER_VERTICAL;
    else if (action_location.contains("right"))
      layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    else
      layoutParams.gravity = Gravity.CENTER;
  }

  /**
   * Gives all nine buttons the same two shared listeners, and each label defaults to its button's
   * digit when no label is stored.
   */
  private void findPreferences(FrameLayout frame) {
    btnToggle1 = (Button) frame.findViewById(R.id.btn_toggle_1);
    btnToggle2 = (Button) frame.findViewById(R.id.btn_toggle_2);
    btnToggle3 = (Button) frame.findViewById(R.id.btn_toggle_3);
    btnToggle4 = (Button) frame.findViewById(R.id.btn_toggle_4);
    btnToggle5 = (Button) frame.findViewById(R.id.btn_toggle_5);
    btnToggle6 = (Button) frame.findViewById(R.id.btn_toggle_6);
    btnToggle7 = (Button) frame.findViewById(R.id.btn_toggle_7);
    btnToggle8 = (Button) frame.findViewById(R.id.btn_toggle_8);
    btnToggle9 = (Button) frame.findViewById(R.id.btn_toggle_9);

    btnToggle1.setOnClickListener(btnOnClickListener);
    btnToggle2.setOnClickListener(btnOnClickListener);
    btnToggle3.setOnClickListener(btnOnClickListener);
    btnToggle4.setOnClickListener(btnOnClickListener);
    btnToggle5.setOnClickListener(btnOnClickListener);
    btnToggle6.setOnClickListener(btnOnClickListener);
    btnToggle7.setOnClickListener(btnOnClickListener);
    btnToggle8.setOnClickListener(btnOnClickListener);
    btnToggle9.setOnClickListener(btnOnClickListener);    

    btnToggle1.setOnLongClickListener(viewOnLongClickListener);
    btnToggle2.setOnLongClickListener(viewOnLongClickListener);
    btnToggle3.setOnLongClickListener(viewOnLongClickListener);
    btnToggle4.setOnLongClickListener(viewOnLongClickListener);
    btnToggle5.setOnLongClickListener(viewOnLongClickListener);
    btnToggle6.setOnLongClickListener(viewOnLongClickListener);
    btnToggle7.setOnLongClickListener(viewOnLongClickListener);
    btnToggle8.setOnLongClickListener(viewOnLongClickListener);
    btnToggle9.setOnLongClickListener(viewOnLongClickListener);

    btnToggle1.setText(prefs.getString("btn_toggle_1", "1"));
    btnToggle2.setText(prefs.getString("btn_toggle_2", "2"));
    btnToggle3.setText(prefs.getString("btn_toggle_3", "3"));
    btnToggle4.setText(prefs.getString("btn_toggle_4", "4"));
    btnToggle5.setText(prefs.getString("btn_toggle_5", "5"));
    btnToggle6.setText(prefs.getString("btn_toggle_6", "6"));
    btnToggle7.setText(prefs.getString("btn_toggle_7", "7"));
    btnToggle8.setText(prefs.getString("btn_toggle_8", "8"));
    btnToggle9.setText(prefs.getString("btn_toggle_9", "9"));
  }

  /**
   * Writes an encoded icon, a localized label and an "isApp_" action key for each button. The
   * first-load flag is committed last, so if an earlier step throws, the defaults are written
   * again on the next window.
   */
  private void firstLoad() {
    saveImage(R.drawable.com_android_systemui_ic_sysbar_recent, "btn_toggle_1");
    saveImage(R.drawable.com_android_systemui_ic_sysbar_home, "btn_toggle_2");
    saveImage(R.drawable.com_android_systemui_ic_sysbar_back, "btn_toggle_3");
    saveImage(R.drawable.ic_sysbar_killtask, "btn_toggle_4");
    saveImage(R.drawable.icon_btn_notification_dark, "btn_toggle_5");
    saveImage(R.drawable.ic_action_microphone, "btn_toggle_6");
    saveImage(R.drawable.volume_down, "btn_toggle_7");
    saveImage(R.drawable.volume_up, "btn_toggle_8");
    saveImage(R.drawable.ic_action_settings, "btn_toggle_9");
    editor.putString("btn_toggle_1", getString(R.string.recent)).commit();
    editor.putString("btn_toggle_2", getString(R.string.home)).commit();
    editor.putString("btn_toggle_3", getString(R.string.back)).commit();
    editor.putString("btn_toggle_4", getString(R.string.kill_app)).commit();
    editor.putString("btn_toggle_5", getString(R.string.status_bar)).commit();
    editor.putString("btn_toggle_6", getString(R.string.voice_search)).commit();
    editor.putString("btn_toggle_7", getString(R.string.set_volume_down)).commit();
    editor.putString("btn_toggle_8", getString(R.string.set_volume_up)).commit();
    editor.putString("btn_toggle_9", getString(R.string.settings)).commit();
    editor.putString("btn_toggle_1_intent", "isApp_RECENT").commit();
    editor.putString("btn_toggle_2_intent", "isApp_HOME").commit();
    editor.putString("btn_toggle_3_intent", "isApp_BACK").commit();
    editor.putString("btn_toggle_4_intent", "isApp_KILL").commit();
    editor.putString("btn_toggle_5_intent", "isApp_NOTIFICATIONPANEL").commit();
    editor.putString("btn_toggle_6_intent", "isApp_VOICE").commit();
    editor.putString("btn_toggle_7_intent", "isApp_VOLUMEDOWN").commit();
    editor.putString("btn_toggle_8_intent", "isApp_VOLUMEUP").commit();
    editor.putString("btn_toggle_9_intent", "isApp_SETTINGS").commit();
    editor.putBoolean("action_panel_first_load", false).commit();
  }

  /**
   * Only "medium" and "extra" pick their own layouts; "big", a missing value or any other string
   * gives the big layout. The layout is attached straight into the frame.
   */
  private void inflateLayout(FrameLayout frame) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (prefs.getString("panel_size", "big").equals("medium"))
      inflater.inflate(R.layout.action_panel_medium, frame, true);
    else if (prefs.getString("panel_size", "big").equals("extra"))
      inflater.inflate(R.layout.action_panel_extra, frame, true);
    else 
      inflater.inflate(R.layout.action_panel_big, frame, true);
  }

  @SuppressWarnings("deprecation")
  private void retrieveDPI() {
    // The density divided by 5 covers densities not listed below; for example 400 dpi gives 80.
    scaleSize = getResources().getDisplayMetrics().densityDpi / 5;
    // Standard buckets use fixed sizes instead: 160 dpi gives 32, 240 gives 48, 320 gives 72
    // rather than 64, and 480 gives 96.
    switch(getResources().getDisplayMetrics().densityDpi){
      case DisplayMetrics.DENSITY_MEDIUM:
        scaleSize = 32;
        break;
      case DisplayMetrics.DENSITY_HIGH:
        scaleSize = 48;
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        scaleSize = 72;
        break;
      case DisplayMetrics.DENSITY_XXHIGH:
        scaleSize = 96;
        break;
    }
    // Extra panels get 5 px larger icons and medium ones 5 px smaller; for example 320 dpi with
    // "medium" gives 72 - 5 = 67.
    if (!prefs.getString("panel_size", "big").equals("big")) {
      if (prefs.getString("panel_size", "big").equals("extra"))
        scaleSize += 5;
      else
        scaleSize -= 5;
    }
  }

  /**
   * Reads the Base64 PNG stored under "<key>_drawable" by saveImage, decodes it and scales it to a
   * scaleSize square.
   */
  protected Drawable getImageInfo(String mAction) {
    String encodedIcon = prefs.getString(mAction + "_drawable", null);
    Drawable bd;
    if (encodedIcon != null) {
      byte[] b = Base64.decode(encodedIcon, Base64.DEFAULT);
      InputStream is = new ByteArrayInputStream(b);
      Bitmap yourSelectedImage = BitmapFactory.decodeStream(is);
      Bitmap bitmap= Bitmap.createScaledBitmap(yourSelectedImage, scaleSize, scaleSize, true);
      bd = (new BitmapDrawable(getResources(), bitmap));
    } else {
      // With no stored icon, the zeropixel resource is scaled to the same square, so every button
      // reserves an icon area of equal size.
      Drawable addDrawable = getResources().getDrawable(R.drawable.zeropixel);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Bitmap begoreChanged = ((BitmapDrawable) addDrawable).getBitmap();
      Bitmap bitmap = Bitmap.createScaledBitmap(begoreChanged, scaleSize, scaleSize, true);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      bd = (new BitmapDrawable(getResources(), bitmap));
    }
    return bd;
  }

  /**
   * The resource is loaded at 320 dpi whatever the screen, then scaled to size later in
   * getImageInfo; it must be a bitmap drawable for the cast to work.
   */
  @SuppressWarnings("deprecation")
  private void saveImage(int intResource, String mAction) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Drawable iv = getResources().getDrawableForDensity(intResource, 320);
    Bitmap begoreChanged = ((BitmapDrawable) iv).getBitmap();
    begoreChanged.compress(Bitmap.CompressFormat.PNG, 100, baos);
    byte[] b = baos.toByteArray();
    // Base64.DEFAULT matches the flag used when getImageInfo decodes the string, and the
    // "_drawable" suffix is the key it reads.
    editor.putString(mAction + "_drawable", Base64.encodeToString(b, Base64.DEFAULT));
    editor.commit();
  }

  @Override
  public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
    // A touch on the body closes the window with the slide-out animation; returning false leaves
    // the event unconsumed.
    stopSelf();
    doAnimation = true;
    return false;
  }

  @Override
  public Animation getShowAnimation(int id) {
    Animation mAnimation;
    // The slide-in animation is used only when animations are on and the panel was not
    // auto-positioned; otherwise a 150 ms fade-in is used.
    if (prefs.getBoolean("show_animation", true) && !noPopup) {
      if (prefs.getString("panel_position", "center").equals("bottom")) {
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.show_bottom);
      } else {
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.show);
      }
    } else {
      mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
      mAnimation.setDuration(150);
    }
    return mAnimation;
  }

  @Override
  public Animation getCloseAnimation(int id) {
    Animation mAnimation;
    // Precedence: noAnimation gives 50 ms, then animations turned off give 100 ms, then a close
    // without doAnimation or an auto-positioned panel gives 150 ms. Only the rest slide out, for
    // example an ACTIONS tap with animations on and a center panel uses R.anim.close.
    if (noAnimation) {
      mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
      mAnimation.setDuration(50);
    } else {
      if (prefs.getBoolean("show_animation", true)) {
        if (!doAnimation || noPopup) {
          mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
          mAnimation.setDuration(150);
        } else {
          if (prefs.getString("panel_position", "center").equals("bottom")) {
            mAnimation = AnimationUtils.loadAnimation(this, R.anim.close_bottom);
          } else {
            mAnimation = AnimationUtils.loadAnimation(this, R.anim.close);
          }
        }
      } else {
        mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mAnimation.setDuration(100);
      }
    }
    return mAnimation;
  }

  private void postAction() {
    // Only values with the "isApp_" prefix set flags; any other value goes straight to the
    // runnable with all flags unchanged.
    String intent = prefs.getString(locationString + "_intent", null);
    if (intent.startsWith("isApp_")) {
      intent = intent.replace("isApp_", "");
      if (intent.equals("HOME")) {
        // HOME, SCREENSHOT and KILL request the short 50 ms fade when the window closes.
        noAnimation = true;
      }
      else if (intent.equals("SCREENSHOT")) {
        noAnimation = true;
      }
      else if (intent.equals("ACTIONS")) {
        doAnimation = true;
      }
      else if (intent.equals("BACK")) {
        // BACK and both volume actions set doNotFinish, so the panel stays open after them.
        doNotFinish = true;
      }
      else if (intent.equals("VOLUMEUP")) {
        doNotFinish = true;
      }
      else if (intent.equals("VOLUMEDOWN")) {
        doNotFinish = true;
      }
      else if (intent.equals("SCROLL")) {
        // SCROLL closes the window without posting the runnable; onDestroy then posts topRunnable
        // because doScroll is set.
        noAnimation = true;
        doScroll = true;
        stopSelf();
        return;
      }
      else if (intent.equals("KILL")) {
        noAnimation = true;
      }
    }
    actionRunnable.setData(locationString, false, 0);
    // Posting defers the action until after this click returns, so stopSelf below is called before
    // the action runs.
    mHandler.post(actionRunnable);
    if (doNotFinish) {
      // Clearing the flag here means the next tap closes the window unless its action sets the
      // flag again.
      doNotFinish = false;
    } else
      stopSelf();
  }
}
