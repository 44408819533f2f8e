/*
 * A full-screen floating window built on StandOutWindow that shows a panel of nine configurable
 * action buttons. createAndAttachView picks the layout and placement from preferences, writes
 * default icons, labels and "_intent" strings the first time it runs, then loads each button's
 * icon from a Base64 PNG stored under "<slot>_drawable". A tap stores the slot key in
 * locationString and posts actionRunnable, which reads "<slot>_intent", runs the matching action
 * and usually closes the window. A long press closes the window and opens MenuActionsSelection for
 * that slot. The doAnimation, noPopup and noAnimation flags set along these paths decide which
 * show and close animations the window uses.
 */
package org.zennolor.notifyme;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.torriTra.home.taskarou.util.MenuActionsSelection;
import com.lornevia.aiogestures.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

@SuppressLint("NewApi")
public class ActionPanelCustomization extends StandOutWindow {
	/**
	 * Filled only when the small layout is inflated, whose buttons are icon-only; the other
	 * layouts use the Button fields below, so only one of the two sets is ever assigned in a given
	 * window.
	 */
	ImageButton imageToggle1,imageToggle2,imageToggle3,imageToggle4,imageToggle5,imageToggle6,imageToggle7,imageToggle8,imageToggle9;
	/**
	 * Text buttons for the medium and big layouts, each showing its stored label with its icon
	 * drawn above the text.
	 */
	Button btnToggle1,btnToggle2,btnToggle3,btnToggle4,btnToggle5,btnToggle6,btnToggle7,btnToggle8,btnToggle9;
	/**
	 * Slot key such as "btn_toggle_3", written by btnOnClickListener just before it posts
	 * actionRunnable, which builds the preference key "<slot>_intent" from it.
	 */
	String locationString;
	/**
	 * Panel container; it is looked up and given new layout params only when the position is
	 * "bottom" or "auto".
	 */
	LinearLayout layout_toggle;
	int sdk = Build.VERSION.SDK_INT,location;
	Notification notif;
	RemoteViews remViews;
	View nView;
	/**
	 * doAnimation is set by a body touch, noPopup by the "auto" position and noAnimation by the
	 * HOME, SCREENSHOT and KILL actions; getShowAnimation and getCloseAnimation read them to
	 * choose an animation.
	 */
	boolean doAnimation,noPopup,noAnimation;
	
    @Override
    public String getAppName() {
        return "SimpleWindow";
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    /**
     * The window covers the whole screen at 0,0 while the panel inside wraps its content, so a
     * touch on the area around the panel reaches onTouchBody, which closes the window.
     */
    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {
        return new StandOutWindow.StandOutLayoutParams(id, StandOutLayoutParams.MATCH_PARENT, StandOutLayoutParams.MATCH_PARENT,0, 0);
    }
 
    /**
     * Adds body-move and focus-disable flags to the defaults, so the overlay does not take input
     * focus.
     */
    @Override
    public int getFlags(int id) {
        return super.getFlags(id)
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
    }
    
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
   	 	// panel_size is read twice in this method, here to pick a layout and below to pick the
   	 	// widget type; both reads must agree because the small layout holds ImageButtons and the
   	 	// others hold Buttons.
   	 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        @SuppressWarnings("static-access")
		LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        // Any value other than "small" or "big", including a missing key, falls through to the
        // medium layout.
        if(prefs.getString("panel_size", "medium").equals("small"))
        	inflater.inflate(R.layout.action_panel_customization_small, frame, true);
        else if(prefs.getString("panel_size", "medium").equals("big"))
        	inflater.inflate(R.layout.action_panel_customization_big, frame, true);
        else
        	inflater.inflate(R.layout.action_panel_customization, frame, true);
        
        // Wrap-content params with 10 px margins, applied only for the "bottom" and "auto"
        // positions; for "center" or any other value the panel keeps the params from its layout
        // file.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 10;
        layoutParams.rightMargin = 10;
        layoutParams.topMargin = 10;
        layoutParams.bottomMargin = 10;
        
        if(prefs.getString("panel_position", "center").equals("bottom")){
        	// BOTTOM combined with CENTER_VERTICAL and CENTER_HORIZONTAL places the panel at the
        	// bottom edge, centred horizontally.
        	layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        	layout_toggle = (LinearLayout) frame.findViewById(R.id.layout_toggle);
        	layout_toggle.setLayoutParams(layoutParams);
        }else if(prefs.getString("panel_position", "center").equals("auto")){
        	// Setting noPopup makes both animation methods skip the pop-in and pop-out animations
        	// and use fades, since the panel appears at the gesture's screen position.
        	noPopup = true;
        	// The location is lowercased and matched with contains(), so the corner names must be
        	// tested before bare "top", "bottom", "left" and "right": "TopLeft" becomes "topleft",
        	// hits TOP|LEFT, and never reaches the "top" branch. A plain "top" gives
        	// TOP|CENTER_HORIZONTAL, and an unmatched value gives CENTER.
        	String action_location = prefs.getString("action_location", "center").toLowerCase();
        	if(action_location.contains("topleft"))
        		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            else if(action_location.contains("bottomleft"))
            	layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        	else if(action_location.contains("topright"))
        		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            else if(action_location.contains("bottomright"))
            	layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            else if(action_location.contains("top"))
            	layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        	else if(action_location.contains("bottom"))
        		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            else if(action_location.contains("left"))
            	layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            else if(action_location.contains("right"))
            	layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            else
            	layoutParams.gravity =  Gravity.CENTER;
        	
        	layout_toggle = (LinearLayout) frame.findViewById(R.id.layout_toggle);
        	layout_toggle.setLayoutParams(layoutParams);
        }
        
        // First run only: seeds all nine slots with an icon, a label and an action string, then
        // clears the flag so later launches keep the user's choices.
        if(prefs.getBoolean("action_panel_first_load", true)){
        	SharedPreferences.Editor editor = prefs.edit();
    		// Each saveImage call uses its own editor and commits at once, independent of the
    		// editor created above.
    		saveImage(getResources().getDrawable(R.drawable.com_android_systemui_ic_sysbar_recent),"btn_toggle_1");
    		saveImage(getResources().getDrawable(R.drawable.com_android_systemui_ic_sysbar_home),"btn_toggle_2");
    	 	saveImage(getResources().getDrawable(R.drawable.com_android_systemui_ic_sysbar_back),"btn_toggle_3");
    	 	saveImage(getResources().getDrawable(R.drawable.ic_menu_clear_history_n),"btn_toggle_4");
    	 	saveImage(getResources().getDrawable(R.drawable.assistant_menu_icon_notification_panel_list),"btn_toggle_5");
	 		saveImage(getResources().getDrawable(R.drawable.ic_action_microphone),"btn_toggle_6");
	 		saveImage(getResources().getDrawable(R.drawable.volume_down),"btn_toggle_7");
	 		saveImage(getResources().getDrawable(R.drawable.volume_up),"btn_toggle_8");
	 		saveImage(getResources().getDrawable(R.drawable.ic_action_settings),"btn_toggle_9");
    	 	
    	 	// These labels sit in the pending editor and are written by the first commit() below,
    	 	// since commit() saves every pending edit of that editor.
    	 	editor.putString("btn_toggle_1", getString(R.string.recent));
    	 	editor.putString("btn_toggle_2", getString(R.string.home));
    	 	editor.putString("btn_toggle_3", getString(R.string.back));
    	 	editor.putString("btn_toggle_4", getString(R.string.kill_app));
    	 	editor.putString("btn_toggle_5", getString(R.string.status_bar));
	 		editor.putString("btn_toggle_6", getString(R.string.voice_search));
	 		editor.putString("btn_toggle_7", getString(R.string.volume_down));
	 		editor.putString("btn_toggle_8", getString(R.string.volume_up));
	 		editor.putString("btn_toggle_9", getString(R.string.settings));
	 		
    	 	// Action strings carry the "isApp_" prefix that actionRunnable strips before choosing
    	 	// a built-in action.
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

        // The findViewById casts rely on the layout chosen above; the small layout must define
        // btn_toggle_1 to btn_toggle_9 as ImageButtons.
        if(prefs.getString("panel_size", "medium").equals("small")){
        	imageToggle1 = (ImageButton) frame.findViewById(R.id.btn_toggle_1);
        	imageToggle2 = (ImageButton) frame.findViewById(R.id.btn_toggle_2);
        	imageToggle3 = (ImageButton) frame.findViewById(R.id.btn_toggle_3);
        	imageToggle4 = (ImageButton) frame.findViewById(R.id.btn_toggle_4);
        	imageToggle5 = (ImageButton) frame.findViewById(R.id.btn_toggle_5);
        	imageToggle6 = (ImageButton) frame.findViewById(R.id.btn_toggle_6);
        	imageToggle7 = (ImageButton) frame.findViewById(R.id.btn_toggle_7);
        	imageToggle8 = (ImageButton) frame.findViewById(R.id.btn_toggle_8);
        	imageToggle9 = (ImageButton) frame.findViewById(R.id.btn_toggle_9);
            
            // All nine buttons share one click listener and one long-click listener, which tell
            // the slots apart by view id.
            imageToggle1.setOnClickListener(btnOnClickListener);
            imageToggle2.setOnClickListener(btnOnClickListener);
            imageToggle3.setOnClickListener(btnOnClickListener);
            imageToggle4.setOnClickListener(btnOnClickListener);
            imageToggle5.setOnClickListener(btnOnClickListener);
            imageToggle6.setOnClickListener(btnOnClickListener);
            imageToggle7.setOnClickListener(btnOnClickListener);
            imageToggle8.setOnClickListener(btnOnClickListener);
            imageToggle9.setOnClickListener(btnOnClickListener);
        	
            imageToggle1.setOnLongClickListener(viewOnLongClickListener);
            imageToggle2.setOnLongClickListener(viewOnLongClickListener);
            imageToggle3.setOnLongClickListener(viewOnLongClickListener);
            imageToggle4.setOnLongClickListener(viewOnLongClickListener);
            imageToggle5.setOnLongClickListener(viewOnLongClickListener);
            imageToggle6.setOnLongClickListener(viewOnLongClickListener);
            imageToggle7.setOnLongClickListener(viewOnLongClickListener);
            imageToggle8.setOnLongClickListener(viewOnLongClickListener);
            imageToggle9.setOnLongClickListener(viewOnLongClickListener);
            
            // getImageInfo never returns null, so a slot with no stored icon gets the zeropixel
            // image instead of an empty button.
            imageToggle1.setImageDrawable(getImageInfo("btn_toggle_1"));
            imageToggle2.setImageDrawable(getImageInfo("btn_toggle_2"));
            imageToggle3.setImageDrawable(getImageInfo("btn_toggle_3"));
            imageToggle4.setImageDrawable(getImageInfo("btn_toggle_4"));
            imageToggle5.setImageDrawable(getImageInfo("btn_toggle_5"));
            imageToggle6.setImageDrawable(getImageInfo("btn_toggle_6"));
            imageToggle7.setImageDrawable(getImageInfo("btn_toggle_7"));
            imageToggle8.setImageDrawable(getImageInfo("btn_toggle_8"));
            imageToggle9.setImageDrawable(getImageInfo("btn_toggle_9"));
        }else{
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
            
            // If a label key is missing, the button shows its slot number, "1" to "9".
            btnToggle1.setText(prefs.getString("btn_toggle_1", "1"));
        	btnToggle2.setText(prefs.getString("btn_toggle_2", "2"));
        	btnToggle3.setText(prefs.getString("btn_toggle_3", "3"));
        	btnToggle4.setText(prefs.getString("btn_toggle_4", "4"));
        	btnToggle5.setText(prefs.getString("btn_toggle_5", "5"));
        	btnToggle6.setText(prefs.getString("btn_toggle_6", "6"));
        	btnToggle7.setText(prefs.getString("btn_toggle_7", "7"));
        	btnToggle8.setText(prefs.getString("btn_toggle_8", "8"));
        	btnToggle9.setText(prefs.getString("btn_toggle_9", "9"));
            
            // Only the top drawable is set, so the icon sits above the label at its intrinsic
            // size.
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
        
        //restore automatic
        prefs.edit().putString("action_location", "center").commit();
    }
    
    /**
     * Returns the icon stored under "<mAction>_drawable". The stored string is Base64-decoded and
     * turned into a bitmap with BitmapFactory. The sentinel default "vacio" marks a missing key
     * and selects the fallback branch.
     */
    protected Drawable getImageInfo(String mAction){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	BitmapDrawable bd;
    	String encodedIcon = prefs.getString(mAction + "_drawable", "vacio");
		if(!encodedIcon.equals("vacio")){
			byte[] b = Base64.decode(encodedIcon, Base64.DEFAULT);
	    	InputStream is = new ByteArrayInputStream(b);
	    	Bitmap yourSelectedImage = BitmapFactory.decodeStream(is);
	    	bd = new BitmapDrawable(this.getResources(), yourSelectedImage);
		}else{
			// Fallback: the zeropixel resource scaled to 64x64, the same size saveImage stores.
			// The bitmap is used directly, so the compressed PNG bytes written to baos are never
			// read.
			Drawable addDrawable = getResources().getDrawable(R.drawable.zeropixel);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) addDrawable).getBitmap(), 64, 64, true);
	 		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	 		bd = new BitmapDrawable(this.getResources(), bitmap);
		}
		return bd;
    }
    
 	/**
 	 * Scales the drawable to 64x64, compresses it to PNG, Base64-encodes it and commits it under
 	 * "<mAction>_drawable", the key getImageInfo reads. The drawable must be a BitmapDrawable, or
 	 * the cast throws ClassCastException. PNG is lossless, so the quality value of 100 has no
 	 * effect.
 	 */
 	private void saveImage(Drawable drawable, String mAction){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	SharedPreferences.Editor editor = prefs.edit();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
 		Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), 64, 64, true);
 		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		editor.putString(mAction + "_drawable", Base64.encodeToString(b, Base64.DEFAULT));
		editor.commit(); 
 	}
    
    /**
     * Created when the service object is built, so posted runnables run on that thread's looper.
     */
    private Handler handler = new Handler();
    
	/**
	 * Maps the clicked view id to its slot key. An id outside the nine cases leaves locationString
	 * unchanged, so the previous slot's action would run.
	 */
	View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_toggle_1:
					locationString="btn_toggle_1";
					break;
				case R.id.btn_toggle_2:
					locationString="btn_toggle_2";
					break;
				case R.id.btn_toggle_3:
					locationString="btn_toggle_3";
					break;
				case R.id.btn_toggle_4:
					locationString="btn_toggle_4";
					break;
				case R.id.btn_toggle_5:
					locationString="btn_toggle_5";
					break;
				case R.id.btn_toggle_6:
					locationString="btn_toggle_6";
					break;
				case R.id.btn_toggle_7:
					locationString="btn_toggle_7";
					break;
				case R.id.btn_toggle_8:
					locationString="btn_toggle_8";
					break;
				case R.id.btn_toggle_9:
					locationString="btn_toggle_9";
					break;
			}
			
			// The action is posted rather than run inline, so it runs after the click handler has
			// returned.
			handler.post(actionRunnable);
		}
	};
	
 	Runnable actionRunnable = new Runnable() {
    	// Dispatches on the stored "<slot>_intent" string. A null value does nothing and leaves
    	// the window open. Most other values run an action and then reach stopSelf.
    	public void run() {
    		Context mContext = getBaseContext();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
 			// locationString must already be set by btnOnClickListener; it stays null until the
 			// first tap, which gives the key "null_intent".
 			String intent = prefs.getString(locationString + "_intent", null);
	 		if(intent!=null){
	 			// Built-in actions: the prefix is stripped and the rest matched by exact name. For
	 			// example, "isApp_VOLUMEUP" becomes "VOLUMEUP", raises the volume by one step and
	 			// returns early. A name that matches no branch is passed to
	 			// CommonAction.parseApplication.
	 			if(intent.startsWith("isApp_")){
		 			String newIntent = intent.replace("isApp_", "");
		 			// HOME, SCREENSHOT and KILL set noAnimation before acting so the window closes
		 			// with the 50 ms fade. KILL also posts toastRunnable 2000 ms later when
		 			// "show_toast" is true.
		 			if(newIntent.equals("HOME")){
		 				noAnimation = true;
		 				CommonAction.goHome(mContext);
		 			}else if(newIntent.equals("SCREENSHOT"))
		 				{noAnimation = true; RootContext.screenCapture(mContext);}
		 			else if(newIntent.equals("STATUS"))
		 				CommonAction.showNotification(mContext);
		 			else if(newIntent.equals("NOTIFICATIONPANEL"))
		 				CommonAction.showNotification(mContext);
		 			else if(newIntent.equals("QUICKSETTINGS"))
		 				CommonAction.showQuickSettings(mContext);
		 			else if(newIntent.equals("CUSTOMTOGGLES"))
		 				CommonAction.customToggle(mContext);
		 			else if(newIntent.equals("ACTIONS"))
		 				{}
		 			else if(newIntent.equals("POWER"))
		 				RootContext.powerLongPress(mContext);
		 			else if(newIntent.equals("BACK"))
		 				{CommonAction.performBack(mContext); return;} // panel stays open
		 			else if(newIntent.equals("RECENT"))
		 				CommonAction.recentAppsDetection(mContext);
		 			else if(newIntent.equals("MENU"))
		 				RootContext.keycodeCommand(mContext,82);
		 			else if(newIntent.equals("VOLUMEUP"))
		 				{CommonAction.changeVolume(mContext,1); return;} // panel stays open
		 			else if(newIntent.equals("VOLUMEDOWN"))
		 				{CommonAction.changeVolume(mContext,-1); return;} // panel stays open
		 			else if(newIntent.equals("SAMEVOLUME"))
		 				CommonAction.changeVolume(mContext,0);
		 			else if(newIntent.equals("VOICE"))
		 				CommonAction.voiceSearch(mContext);
		 			else if(newIntent.equals("SCREEN"))
		 				RootContext.keycodeCommand(mContext,26);
		 			else if(newIntent.equals("HIDE"))
		 				CommonAction.hideBarDetection(mContext);
		 			else if(newIntent.equals("SETTINGS"))
		 				CommonAction.launchSystemSetting(mContext);
		 			else if(newIntent.equals("KILL"))
		 				{noAnimation = true; CommonAction.killApp(mContext); if(prefs.getBoolean("show_toast", true)) handler.postDelayed(toastRunnable, 2000);}
		 			else
		 				CommonAction.parseApplication(newIntent, mContext);
		 		}
		 		else if(intent.startsWith("short_"))
		 			CommonAction.parseShortcut(intent, mContext);
	 			// Closes the window for every non-null action except BACK, VOLUMEUP and
	 			// VOLUMEDOWN, which return first. A string with neither prefix dispatches nothing
	 			// but still closes the window.
	 			stopSelf();
	 		}
    	}
    };
    
    /**
     * Posted 2 s after KILL, so the toast runs after the window has already closed.
     */
    Runnable toastRunnable = new Runnable() {
    	
    	public void run() {
    		Common.toastRunnable(getBaseContext());
    	}
    };
    
	/**
	 * Long press closes the panel first, then opens MenuActionsSelection with the slot key in the
	 * "Action" extra so the user can reassign that slot.
	 */
	View.OnLongClickListener viewOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			stopSelf();
			Context mContext = getBaseContext();
			
			Intent selectionIntent = new Intent(mContext, MenuActionsSelection.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
			// context rather than an activity.
			selectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			switch (v.getId()) {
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
			// Returning true consumes the long press, so the click listener does not also run the
			// slot's action.
			return true;
		}
	};
    
    /**
     * Any touch on the window body closes it and sets doAnimation so getCloseAnimation may use the
     * pop-out animation. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
    	stopSelf();
    	doAnimation = true;
        return false;
    }
 
    /**
     * The pop-in animation is used only when "show_animation" is true and the position is not
     * "auto". It is show_bottom for "bottom" and show for anything else. Otherwise the window
     * fades in over 150 ms.
     */
    @Override
    public Animation getShowAnimation(int id) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Animation mAnimation;
        if (prefs.getBoolean("show_animation", true) && !noPopup){
        	if(prefs.getString("panel_position", "center").equals("bottom"))
        		mAnimation = AnimationUtils.loadAnimation(this, R.anim.show_bottom);
        	else//center
        		mAnimation = AnimationUtils.loadAnimation(this, R.anim.show);
        }else{
        	mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        	mAnimation.setDuration(150);
        }
        return mAnimation;
    }
 
    /**
     * Checks in priority order: noAnimation gives a 50 ms fade. With animations enabled, a body
     * touch (doAnimation) outside "auto" mode gives close or close_bottom, and any other close
     * gives a 150 ms fade. With animations disabled, the fade lasts 100 ms. For example, tapping
     * SETTINGS with animations on leaves doAnimation false and gives the 150 ms fade.
     */
    @Override
    public Animation getCloseAnimation(int id) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Animation mAnimation;
        if(noAnimation){
        	mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        	mAnimation.setDuration(50);
        }else if(prefs.getBoolean("show_animation", true)){
        	if (doAnimation && !noPopup){
        		if(prefs.getString("panel_position", "center").equals("bottom"))
        			mAnimation = AnimationUtils.loadAnimation(this, R.anim.close_bottom);
        		else//center
        			mAnimation = AnimationUtils.loadAnimation(this, R.anim.close);
        	}else{
            	mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            	mAnimation.setDuration(150);
            }
        }else{
        	mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        	mAnimation.setDuration(100);
        }
        return mAnimation;
    }

}
