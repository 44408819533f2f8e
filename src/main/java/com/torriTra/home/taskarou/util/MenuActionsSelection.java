/*
 * Lets the user choose what one trigger does, where the trigger is named by the "Action" intent
 * extra. The choice can be an app, a built-in action or a shortcut, shown on three swipeable
 * pages. A pick from any list reaches onMenuActionSelected, which stores a label, an "isApp_"
 * intent string and a Base64 PNG icon under preference keys built from that trigger name.
 * intentForEachAction then either finishes at once, stays open after a toast, or opens a follow-up
 * dialog. That dialog's listener overwrites the stored values or sets mode flags, then closes the
 * activity 300 ms later. Whether a root shell is running decides which action list, filters and
 * dialog options appear. Separately, every resume asks a background handler thread to reload an
 * app cache and broadcast when it changed.
 */
package com.torriTra.home.taskarou.util;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.torriTra.home.taskarou.CommonForDialog;
import com.home.taskarou.ConstantValues;
import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.MenuActions;
import com.torriTra.home.taskarou.menu.actions.PieShortcuts;
import com.torriTra.home.taskarou.menu.actions.PieShortcutsNonRoot;
import com.home.taskarou.receiver.AdminReceiver;
import com.home.taskarou.util.ShortcutPicker;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(15)
public class MenuActionsSelection extends FragmentActivity {
	
	/**
	 * Set only in the SCREEN branch, to check and request device admin status without root.
	 */
	private ComponentName componentName;
	private DevicePolicyManager policyManager;
	private SelectionPagerAdapter mSelectionPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Cached in onCreate and read by the static list filters, so those filters rely on onCreate
	 * having run before any fragment builds its view.
	 */
	private static int sdk;
	/**
	 * Created in onCreate, posted to from every onResume and torn down in onDestroy.
	 */
	private BgHandler mBgHandler;
	/**
	 * Message code handled by BgHandler; it is the only code its switch acts on.
	 */
	protected static final int REFRESH_CACHE = 0;
	private SharedPreferences prefs;
	/**
	 * One editor shared by every save in this class; each write is committed on its own line right
	 * away.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Static so the static initializeViews and the nested fragments can read it; it is the key
	 * prefix for everything stored about the trigger being configured.
	 */
	private static String mAction;
	/**
	 * Holds the view of the last picked item; its ImageView supplies the icon when the pick came
	 * from the Application page.
	 */
	private View pieShortcutView;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume queues a cache refresh on the background thread; BgHandler drops any
		// duplicate refresh still queued when one runs.
		refreshCache();
	}

	
	    private void refreshCache() {
        // The weak reference first points at this activity; if it has been cleared, the
        // application context takes its place so the refresh still has a context to load with.
        if (mBgHandler.mContextRef.get() == null) {
            mBgHandler.mContextRef =
                new WeakReference<Context>(getApplicationContext());
        }
        mBgHandler.sendEmptyMessage(REFRESH_CACHE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate because setTheme only affects views inflated
		// after it, so the theme must be chosen before the content view is set.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
         //load the theme
		if (prefs.getBoolean("light_theme", false)) {
				setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_actions_selection);
		
		editor = prefs.edit();
		//take the sdk
		sdk = Build.VERSION.SDK_INT;

			// The extra's value prefixes every stored key: for "CAMERA_LONG" the keys are
			// "CAMERA_LONG", "CAMERA_LONG_intent" and "CAMERA_LONG_drawable". initializeViews
			// calls equals on it when root is running, so the extra must be present.
			mAction = getIntent().getStringExtra("Action");
			//prepare viewpager
			initicalizeViewPager();
			
			// Built here in onCreate so the handler exists before the first onResume posts to it.
			initialiseBgHandler();
	}

	//prepare viewpager
	private void initicalizeViewPager() {
		mSelectionPagerAdapter = new SelectionPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.mas_pager);
        mViewPager.setAdapter(mSelectionPagerAdapter);
        // Opens on page 1, the action list, instead of the app list at page 0.
        mViewPager.setCurrentItem(1);
	}
	
	 private void initialiseBgHandler() {
	        // Runs cache loading on its own looper thread; BgHandler.destroy quits that looper.
	        HandlerThread bgThread = new HandlerThread("BackgroundHandler");
	        bgThread.start();
	        mBgHandler = new BgHandler(this, bgThread.getLooper());
	    }
	
	 //save drawable
    private void saveDrawable(int intResource, String intent) {
    	// Loads the icon at xhigh density, encodes it as PNG and stores it as Base64 under the
    	// "_drawable" key. With a non-null intent, the resource id comes from drawableSelection
    	// and intResource is ignored. With a null intent, intResource is used directly, which is
    	// how the dialog listeners pass a fixed icon. The resource must be bitmap-backed for the
    	// BitmapDrawable cast to succeed.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	Drawable drawable;
    	if (intent != null) {
    		drawable = getResources().getDrawableForDensity(drawableSelection("isApp_" + intent), DisplayMetrics.DENSITY_XHIGH);
    	} else {
    		drawable = getResources().getDrawableForDensity(intResource, DisplayMetrics.DENSITY_XHIGH);
    	}
    	Bitmap begoreChanged = ((BitmapDrawable) drawable).getBitmap();
    	// PNG is lossless, so the quality argument of 100 does not change the output.
    	begoreChanged.compress(CompressFormat.PNG, 100, baos);
    	byte[] bytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so the stored string spans several
        // lines and must be decoded with a Base64 decoder that accepts them.
        editor.putString(mAction + "_drawable", Base64.encodeToString(bytes, Base64.DEFAULT)).commit();
    }
	
    //save the app icon with a transparent border
    private void saveImageForApps(ImageView iv) {
    	// Copies the item's icon into a bitmap 10 pixels larger in each dimension and draws it at
    	// (5,5), leaving a 5-pixel margin on every side. For example, a 96x96 icon becomes
    	// 106x106. The ImageView must hold a BitmapDrawable.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	Bitmap begoreChanged = ((BitmapDrawable) iv.getDrawable()).getBitmap();
    	// Reuses the source bitmap's config so the padded copy keeps the same pixel format.
    	Bitmap bmpWithBorder = Bitmap.createBitmap(begoreChanged.getWidth() + 10, begoreChanged.getHeight() + 10, begoreChanged.getConfig());
    	Canvas canvas = new Canvas(bmpWithBorder);
    	canvas.drawColor(Color.TRANSPARENT);
    	int left = 5;
    	int top = 5;
    	canvas.drawBitmap(begoreChanged, left, top, null);
    	bmpWithBorder.compress(CompressFormat.PNG, 100, baos);
    	byte[] bytes = baos.toByteArray();
        editor.putString(mAction + "_drawable", Base64.encodeToString(bytes, Base64.DEFAULT)).commit();
    }
	
    //convert drawable to bitmap so that it can be saved
	public static Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap;
	    // A BitmapDrawable already wraps a bitmap, so that bitmap is returned without any drawing.
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable) drawable).getBitmap();
	    }
	    // Any other drawable is rendered at its intrinsic size into a new ARGB_8888 bitmap. This
	    // needs a positive intrinsic width and height, since createBitmap rejects sizes below 1.
	    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}
	
	protected void onMenuActionSelected(MenuAction selection) {
		// The result is set before anything else, so the caller gets RESULT_OK even when a toast
		// keeps the picker open or a dialog later changes the stored choice.
		setResult(RESULT_OK);//report that an action was picked.
        String flattenedAction = MenuActions.flattenMenuAction(selection);
        // The generic label, intent and icon are stored first. intentForEachAction may then
        // overwrite them with a dialog choice, set extra flags, or leave them as they are.
        lebalForEachAction(flattenedAction, selection);
        intentForEachAction(flattenedAction);
	}
	
	private void lebalForEachAction(String flattenedAction, MenuAction selection) {
		  
        // Strips the "APP_INFO_" marker, so "APP_INFO_KILL" becomes "KILL", the suffix used in the
        // stored "isApp_" intent.
        String intent = flattenedAction.replace("APP_INFO_", "");
        pieShortcutView = selection.getPieItem(getBaseContext()).getView();
        String label = selection.getLabel();
        // Page 0 is the Application page, whose icon is taken from the item's own ImageView with
        // padding; picks on the other pages look up a bundled resource instead.
        if (mViewPager.getCurrentItem() == 0) {
        	saveImageForApps((ImageView) pieShortcutView);
        } else {
        	// This passes "isApp_KILL", and saveDrawable prepends the prefix again, giving
        	// "isApp_isApp_KILL". drawableSelection's replace removes every occurrence, leaving
        	// "KILL", so the right icon is still found.
        	saveDrawable(0, "isApp_" + intent);
        }
        editor.putString(mAction, label).commit();
        editor.putString(mAction + "_intent", "isApp_" + intent).commit();
	}


	private void intentForEachAction(String flattenedAction) {
		// Branches that open a dialog return and let the listener close the activity later.
		// Branches that show a toast return and keep the picker open. Every other case falls
		// through to finish at the bottom.
		if (flattenedAction.equals("BACK")){
	        // BACK needs the accessibility service on 16+ or a root shell. Without either, 16+
	        // shows a hint and still finishes, while below 16 a toast keeps the picker open; the
	        // choice was already stored either way.
	        if (!Common.isAccessibilityServiceEnabled() || sdk < 16) {
	        if (!RootContext.isRootShellRunning()) {
	        	if (sdk >= 16) {
		        	MainActivity.showMessage(getString(R.string.hint_you_need_to_enable), R.string.hint_you_need_to_enable);
	        	} else if (sdk < 16){
	        		Toast.makeText(this, R.string.this_feature_requires_root_on_ics_and_below_, Toast.LENGTH_LONG).show();
	        		return;
	        		}
	        	}
	        }
		} else if (flattenedAction.equals("POWER")) {
			  // Without root, POWER depends on the device's power menu; if it is unavailable, a
			  // toast keeps the picker open.
			  if (!RootContext.isRootShellRunning()) {
				  if (!Common.powerMenuAvailable(this)) {
					  Toast.makeText(this, R.string.this_feature_does_not_work, Toast.LENGTH_LONG).show();
					  return;
				  }
			  }
		} else if (flattenedAction.equals("STATUS")) {
			// API 17+ gets a three-option dialog that includes quick settings; older versions get
			// a two-option dialog without it.
			if (sdk >= 17) {
	        CommonForDialog.showStatusBarChoice(this, statusbarChoiceListener);
			} else {
				CommonForDialog.showStatusBarChoiceForICS(this, statusbarICSListener);
			}
			return;
		} else if (flattenedAction.equals("SEARCH")) {
	        CommonForDialog.showSearchChoice(this, searchChoiceListener);
	        return;
		} else if (flattenedAction.equals("VOLUME")) {
	        CommonForDialog.showVolumeDialog(this, volumeListener);
	        return;
		} else if (flattenedAction.equals("SCREEN")) {
			if (!RootContext.isRootShellRunning()) {
				// Without root, SCREEN needs this app as device admin. If it is not active, the
				// admin request is launched, and the branch still falls through to finish.
				policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				componentName = new ComponentName(this, AdminReceiver.class);
				if (!policyManager.isAdminActive(componentName)) {
					startActivityForResult(Common.devicePolicyIntent(componentName), 0);
				}
			}
		} else if (flattenedAction.equals("SCREENSHOT")) {
			// With root, below 18 the user picks one of three screenshot styles, and 18+ with an S
			// Pen picks between two. With root but no S Pen, spen_style is forced off, and without
			// root it is forced on.
			if (RootContext.isRootShellRunning()) {
				if (Build.VERSION.SDK_INT < 18) {
					CommonForDialog.showScreenshotDialog(this, screenshotListener);
					return;
				} else {
				if (Common.hasSpen(this)) {
					CommonForDialog.showPrintScreenDialog(this, screenshotForSpen);
					return;	
				} else {
				editor.putBoolean("spen_style", false).commit();
				}
				}
			} else {
				editor.putBoolean("spen_style", true).commit();
			}
		} else if (flattenedAction.equals("ACTIONS")) {
			// ACTIONS only turns on the action panel flag, then finishes normally.
			editor.putBoolean("show_action_panel", true).commit();
		} else if (flattenedAction.equals("HIDE")) {
			// With root, the ROM's expanded desktop dialog is preferred when it exists; otherwise
			// the immersive dialog is offered on 19+ and the hide-both dialog below that. Without
			// root, immersiveNoRoot sets the flags directly.
			if (RootContext.isRootShellRunning()) {
			if (sdk >= 19) {
				if (Common.hasExpandedDesktop(this)) {
					CommonForDialog.expandedDesktopDialog(this, expandedDesktopListener);
					return;
				}
				CommonForDialog.immersiveDialog(this, immersiveListener);
				return;
			} else {
				if (Common.hasExpandedDesktop(this)) {
					CommonForDialog.expandedDesktopDialog(this, expandedDesktopListener);
					return;
				}
				CommonForDialog.hideBothDialog(this, hideBothListener);
				return;
				}
			} else {
				immersiveNoRoot();
			}
		}
		
	        // The show_animation preference defaults to true, so the custom transition plays
	        // unless the user turned it off.
	        finish();
	        //show animation
	    	if (prefs.getBoolean("show_animation", true)) {
	    		overridePendingTransition(R.anim.show, R.anim.close);
	        }
	}

	private void immersiveNoRoot() {
		   	// Turns off three display flags; on 19+ immersive_toggle is then turned on, and below
		   	// 19 all of them stay off.
		   	editor.putBoolean("built_in_toggle", false).commit();
		   	editor.putBoolean("systemui_toggle", false).commit();
		   	editor.putBoolean("systemui_statusbar", false).commit();
			if (sdk >= 19) {
		    	editor.putBoolean("immersive_toggle", true).commit();
		        // hide_hint defaults to true, so only the first time through is it flipped to
		        // false and toggle_hide_menu set, which shows the gesture hint once.
		        if (prefs.getBoolean("hide_hint", true)) { 
		        	editor.putBoolean("hide_hint", false).commit();
		        	//show hand gesture hint
		        	editor.putBoolean("toggle_hide_menu", true).commit();
		        }
			}
	}


	private static View initializeViews(Context context, LayoutInflater inflater, ViewGroup container, MenuAction[] taskarouActions) {
		 //load view and item lists
		  ListView actionListView;
	      View view = inflater.inflate(R.layout.list_view_screen, container, false);
	      ArrayList<MenuAction> mList;
	      // Copied into an ArrayList because Arrays.asList is fixed-size, and removalLoop needs
	      // remove.
	      mList = new ArrayList<MenuAction>(Arrays.asList(taskarouActions));

	      //let users choose camera key if they have no root
	      if (!RootContext.isRootShellRunning()) {
	    	  //remove selections this device can't use
	    	  removeLooper(context, mList);
	      } else {
		      //let users use camera options with single tap and long press if they have root
	    	  if (!mAction.equals("CAMERA_SINGLE") && !mAction.equals("CAMERA_LONG")) {
	    		  // With root, the camera key entry is kept only while configuring CAMERA_SINGLE
	    		  // or CAMERA_LONG; for any other trigger it is removed.
	    		  removalLoop(mList, context.getString(R.string.camera_key));
	    	  }
	      }
	      
	      // The cast requires the fragment's host activity to be MenuActionsSelection, which the
	      // pager adapter here provides.
	      ListAdapter adapter = new AppSelection.MenuActionAdapter((MenuActionsSelection) context, mList);
	      actionListView = (ListView) view.findViewById(R.id.list_view_layout);
	      actionListView.setAdapter(adapter);
	      showAnimation(actionListView);
	      return view;
	}

	//according to the sdk version and presence of power menu, soft key, and s-pen remove certain options from choice fot taskarou
    private static void removeLooper(Context context, ArrayList<MenuAction> mList) {
		// Entries are matched by their visible label text, so an entry is dropped only if getLabel
		// equals the resource string exactly. For example, on API 15 the back entry is removed.
		if (sdk <= 15) {
        	removalLoop(mList, context.getString(R.string.back));
        }
        if (!Common.powerMenuAvailable(context)) {
        	removalLoop(mList, context.getString(R.string.power_menu));
        }
        
        if (!Common.hasSpen(context)) {
			removalLoop(mList, context.getString(R.string.s_pen_screenshot));
		}
        if (sdk < 19) {
        	removalLoop(mList, context.getString(R.string.hide_softkeys));
        }
	}
	
	//show animation for actions
	private static void showAnimation(ListView actionListView) {
	        // set the animation type's to AnimationSet
        AnimationSet set = new AnimationSet(false);

        // fade animation
        //   - alpha goes from 0 (transparent) to 1 (fully visible)
        Animation animation = new AlphaAnimation(0, 1);
        // With a 50 ms fade and a delay of 1, the row at index 9 starts at 450 ms and is fully
        // shown at 500 ms.
        animation.setDuration(50);
        // add animation for table rows
        set.addAnimation(animation);

        // each row starts one full animation duration after the previous one
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 1);
        // setting animations for ListView
        actionListView.setLayoutAnimation(controller);
	}
	
	private static void removalLoop(ArrayList<MenuAction> list, String back) {
		// Walks backward, so removing index i only shifts elements already visited. For [A,B,A]
		// with label A: index 2 is removed, index 1 is kept, index 0 is removed, leaving [B]. An
		// empty list starts at -1 and does nothing.
		int i = list.size() -1;
		while (i >= 0) {
			if (list.get(i).getLabel().equals(back)) {
				list.remove(i);
			}
			i--;
		}
	}
	
    @Override
    protected void onRestart() {
        super.onRestart();
        // Once this activity has been stopped, coming back to it closes it instead of showing the
        // picker again.
        finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Clears queued messages, quits the background looper and drops the context, so no refresh
        // runs after the activity is gone.
        mBgHandler.destroy();
        }
	
	private int drawableSelection(String intent) {
		// Strings with neither the "isApp_" nor the "short_" prefix keep this 0, which is not a
		// valid resource id.
		int mDrawable = 0;
    	if (intent.startsWith("isApp_")){
        	String newIntent =  intent.replace("isApp_", "");
        	if (newIntent.equals("HOME")){
        		mDrawable = R.drawable.com_android_systemui_ic_sysbar_home;
        	} else if (newIntent.equals("SCREENSHOT")){
        		mDrawable = R.drawable.status_bar_toggle_screenshot;
        	} else if (newIntent.equals("INPUT")){
        		mDrawable = R.drawable.ic_action_keyboard;
        	} else if (newIntent.equals("STATUS")){
        		mDrawable = R.drawable.icon_btn_notification_dark;
        	} else if (newIntent.equals("NOTIFICATIONPANEL")){
        		mDrawable = R.drawable.icon_btn_notification_dark;
        	} else if (newIntent.equals("QUICKSETTINGS")){
        		mDrawable = R.drawable.statusbar_settings;
        	} else if (newIntent.equals("CUSTOMTOGGLES")){
        		mDrawable = R.drawable.ic_quicksettings_settings_amazon_dark;
        	} else if (newIntent.equals("ACTIONS")){
        		mDrawable = R.drawable.home_icon_btn_all_apps;
        	} else if (newIntent.equals("POWER")){
        		mDrawable = R.drawable.status_bar_toggle_shutdown;
        	} else if (newIntent.equals("BACK")){
        		mDrawable = R.drawable.com_android_systemui_ic_sysbar_back;
        	} else if (newIntent.equals("MINIMIZE")){
        		mDrawable = R.drawable.ic_action_expand;
        	} else if (newIntent.equals("RECENT")){
        		mDrawable = R.drawable.com_android_systemui_ic_sysbar_recent;
        	} else if (newIntent.equals("MENU")){
        		mDrawable = R.drawable.assistant_menu_edit_icon_menu;
        	} else if (newIntent.equals("VOLUMEUP")){
        		mDrawable = R.drawable.volume_up;
        	} else if (newIntent.equals("VOLUMEDOWN")){
        		mDrawable = R.drawable.volume_down;
        	} else if (newIntent.equals("MUTE")){
        		mDrawable = R.drawable.tw_ic_audio_vol_mute_holo_dark;
        	} else if (newIntent.equals("SAMEVOLUME")){
        		mDrawable = R.drawable.volume_same;
        	} else if (newIntent.equals("SEARCHLONG")){
        		mDrawable = R.drawable.ic_action_search;
        	} else if (newIntent.equals("SEARCH")){
        		mDrawable = R.drawable.ic_action_search;
        	} else if (newIntent.equals("VOICE")){
        		mDrawable = R.drawable.ic_action_microphone;
        	} else if (newIntent.equals("SCREEN")){
        		mDrawable = R.drawable.ic_lock_airplane_mode;
        	} else if (newIntent.equals("HIDE")){
        		mDrawable = R.drawable.ic_action_full_screen;
        	} else if (newIntent.equals("SETTINGS")){
        		mDrawable = R.drawable.ic_action_settings;
        	} else if (newIntent.equals("ALTTAB")){
        		mDrawable = R.drawable.ic_action_repeat;
        	} else if (newIntent.equals("SCROLL")){
        		mDrawable = R.drawable.ic_to_top;
        	} else if (newIntent.equals("KILL")) {
        		mDrawable = R.drawable.ic_sysbar_killtask;
        	} else {
        		// Any "isApp_" suffix not listed above gets this fallback icon.
        		mDrawable = R.drawable.ic_settings_applications;
        	}
        } else if (intent.startsWith("short_")) {
        	// Every "short_" intent shares one shortcut icon, whatever the shortcut is.
        	mDrawable = R.drawable.toolbar_edit_shortcuts;
        }
		return mDrawable;
    }										

	/**
	 * Each accepted choice writes all four display flags so that only one is true. Option 0 needs
	 * a navigation bar; without one, a toast is shown and the method returns, leaving the dialog
	 * and activity open.
	 */
	private DialogInterface.OnClickListener hideBothListener = new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int which) {
	               switch (which){
	               case 0:
	            	   if (Common.hasNavigationBar(getBaseContext())) {
	            		   editor.putBoolean("immersive_toggle", false).commit();
	            		   editor.putBoolean("built_in_toggle", false).commit();
	            		   editor.putBoolean("systemui_toggle", false).commit();
	            		   editor.putBoolean("systemui_statusbar", true).commit();
	            	   } else {
	            		   //if neither are supported and they hit statusbar toast message to user
	            		   Toast.makeText(getBaseContext(), R.string.eithor_the_status_bar_or, Toast.LENGTH_LONG).show();
	            		   return;
	            	   }
	               break;
	               
	               case 1:
	           		   		editor.putBoolean("systemui_statusbar", false).commit();
	           		   		editor.putBoolean("immersive_toggle", false).commit();
	           		   		editor.putBoolean("built_in_toggle", false).commit();
	           		        editor.putBoolean("systemui_toggle", true).commit();
	           		        if (prefs.getBoolean("hide_hint", true)) { 
	           		        	editor.putBoolean("hide_hint", false).commit();
	           		        	editor.putBoolean("toggle_hide_menu", true).commit();
	           		        }
	               break;
	               
	               default:
	               break;
	               }
	               dialog.dismiss();
	               closeAfter300();
	       }
		};

	/**
	 * Option 0 makes systemui_statusbar the only true flag. Option 1 makes immersive_toggle the
	 * only true flag and shows the same one-time gesture hint as immersiveNoRoot.
	 */
	private DialogInterface.OnClickListener immersiveListener = new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int which) {
	               switch (which){
	               case 0:
	       		    	   editor.putBoolean("immersive_toggle", false).commit();
	           		    	editor.putBoolean("built_in_toggle", false).commit();
	                   	editor.putBoolean("systemui_toggle", false).commit();
	           		    	editor.putBoolean("systemui_statusbar", true).commit();
	               break;
	               
	               case 1:
	           		   		editor.putBoolean("systemui_statusbar", false).commit();
	           		   		editor.putBoolean("built_in_toggle", false).commit();
	           		        editor.putBoolean("systemui_toggle", false).commit();
	           		        editor.putBoolean("immersive_toggle", true).commit();
	           		        if (prefs.getBoolean("hide_hint", true)) { 
	           		        	editor.putBoolean("hide_hint", false).commit();
	           		        	editor.putBoolean("toggle_hide_menu", true).commit();
	           		        }
	               break;
	               
	               default:
	               break;
	               }
	               dialog.dismiss();
	               closeAfter300();
	       }
		};
		/**
		 * Option 0 selects the ROM's built-in mode; option 1 selects systemui_statusbar, but only
		 * when a navigation bar exists, and otherwise a toast keeps the dialog open.
		 */
		private DialogInterface.OnClickListener expandedDesktopListener = new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		               switch (which){
		               case 0:
		               	editor.putBoolean("systemui_statusbar", false).commit();
			    	   editor.putBoolean("immersive_toggle", false).commit();
                    	editor.putBoolean("systemui_toggle", false).commit();
                    	editor.putBoolean("built_in_toggle", true).commit();
                       // A -1 default marks a setting the ROM does not have. The message appears
                       // when immersive_mode is absent and either expanded desktop setting is
                       // absent. For example, immersive -1, style 1 and state -1 show it.
                       int expanded_desktop_state = Settings.System.getInt(getContentResolver(), "expanded_desktop_state", -1);
                       int immersive_mode_state = Settings.System.getInt(getContentResolver(), "immersive_mode", -1);
                       int expanded_desktop_style_state = Settings.System.getInt(getContentResolver(), "expanded_desktop_style", -1);    

                       if (immersive_mode_state == -1 && (expanded_desktop_style_state == -1 || expanded_desktop_state == -1)) {
                           //tell the user the rom lacks this feature
                           MainActivity.showMessage(getString(R.string.please_make_sure_this), 888);
                       }
		               break;
		         
		               case 1:
		            	   if (Common.hasNavigationBar(getBaseContext())) {
		            		   editor.putBoolean("immersive_toggle", false).commit();
		            		   editor.putBoolean("built_in_toggle", false).commit();
		            		   editor.putBoolean("systemui_toggle", false).commit();
		            		   editor.putBoolean("systemui_statusbar", true).commit();               
		            	   } else {
		            		//if neither are supported and they hit statusbar toast message to user
		            		   Toast.makeText(getBaseContext(), R.string.eithor_the_status_bar_or, Toast.LENGTH_LONG).show();
		            		   return;
		            	   }
		               break;
		               
		               default:
		               break;
		               }
		               dialog.dismiss();
		               closeAfter300();
		       }

				};
				
				/**
				 * Each option makes exactly one of the three screenshot style flags true. A which
				 * value outside 0 to 2 changes nothing, but the dialog still closes.
				 */
				private DialogInterface.OnClickListener screenshotListener = new DialogInterface.OnClickListener() {
					       @Override
					       public void onClick(DialogInterface dialog, int which) {
					               switch (which){
					               case 0:
					            	   editor.putBoolean("general_style", true).commit();
					            	   editor.putBoolean("samsung_style", false).commit();
                    					editor.putBoolean("spen_style", false).commit();
					            	   break;
					               
					               case 1:
					                   editor.putBoolean("general_style", false).commit();
					            	   editor.putBoolean("samsung_style", true).commit();
                    					editor.putBoolean("spen_style", false).commit();
					            	   break;
					            	   
							       case 2:
							    	   editor.putBoolean("general_style", false).commit();
					            	   editor.putBoolean("samsung_style", false).commit();
	                    					editor.putBoolean("spen_style", true).commit();
							    	   break;
					               }
					               dialog.dismiss();
					               closeAfter300();
					       }
					};
					
					/**
					 * Only spen_style is toggled here; the general and samsung style flags keep
					 * whatever value they had.
					 */
					private DialogInterface.OnClickListener screenshotForSpen = new DialogInterface.OnClickListener() {
						       @Override
						       public void onClick(DialogInterface dialog, int which) {
						               switch (which){
						               case 0:
						               editor.putBoolean("spen_style", false).commit();
						               break;
						               
						               case 1:
						            	   editor.putBoolean("spen_style", true).commit();
						               break;
						               }
						               dialog.dismiss();
						               closeAfter300();
						       }
						};		 
					/**
					 * Replaces the generic label, intent and icon stored by lebalForEachAction
					 * with the chosen variant. For example, option 2 stores the volume_same icon
					 * and "isApp_SAMEVOLUME".
					 */
					private DialogInterface.OnClickListener volumeListener = new DialogInterface.OnClickListener() {
						       @Override
						       public void onClick(DialogInterface dialog, int which) {
						               switch (which){
						               case 0:
						        	   saveDrawable(R.drawable.volume_up, null);
										editor.putString(mAction, getString(R.string.set_volume_up)).commit();
										editor.putString(mAction + "_intent", "isApp_VOLUMEUP").commit();
						               break;
						               
						               case 1:
						          	   saveDrawable(R.drawable.volume_down, null);
											editor.putString(mAction, getString(R.string.set_volume_down)).commit();
											editor.putString(mAction + "_intent", "isApp_VOLUMEDOWN").commit();
						               break;
						               
								       case 2:
					  					saveDrawable(R.drawable.volume_same, null);
	  										editor.putString(mAction, getString(R.string.volume_same)).commit();
	  										editor.putString(mAction + "_intent", "isApp_SAMEVOLUME").commit();
								    	   break;
								    	   
								       case 3:
						  					saveDrawable(R.drawable.tw_ic_audio_vol_mute_holo_dark, null);
		  										editor.putString(mAction, getString(R.string.silent_mode)).commit();
		  										editor.putString(mAction + "_intent", "isApp_MUTE").commit();
									    	   break;
						               }
						               dialog.dismiss();
						               closeAfter300();
						       }
						};				
						
	/**
	 * The two-option variant used below API 17. Besides the label, intent and icon, it records
	 * action_status_bar, and it never offers quick settings.
	 */
	private DialogInterface.OnClickListener statusbarICSListener = new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		               switch (which){
		               case 0:
		            	editor.putString("action_status_bar", "notification_panel").commit();
		        	saveDrawable(R.drawable.icon_btn_notification_dark, null);
		        		editor.putString(mAction, getString(R.string.action_notification_panel)).commit();
		        		editor.putString(mAction + "_intent", "isApp_NOTIFICATIONPANEL").commit();
		               break;
		               
		               case 1:
		            	editor.putString("action_status_bar", "custom_toggles").commit();
		            	saveDrawable(R.drawable.ic_quicksettings_settings_amazon_dark, null);
		        		editor.putString(mAction, getString(R.string.custom_toggles)).commit();
		        		editor.putString(mAction + "_intent", "isApp_CUSTOMTOGGLES").commit();
		               break;
		               }
		               dialog.dismiss();
		               closeAfter300();
		       }
		};			
					
	/**
	 * The three-option variant used on API 17+. It adds quick settings at position 1, which moves
	 * custom toggles to position 2.
	 */
	private DialogInterface.OnClickListener statusbarChoiceListener = new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		               switch (which){
		               case 0:
		            	editor.putString("action_status_bar", "notification_panel").commit();
		        	saveDrawable(R.drawable.icon_btn_notification_dark, null);
		        		editor.putString(mAction, getString(R.string.action_notification_panel)).commit();
		        		editor.putString(mAction + "_intent", "isApp_NOTIFICATIONPANEL").commit();
		               break;
		               
		               case 1:
		            	   editor.putString("action_status_bar", "quick_settings").commit();
		        	saveDrawable(R.drawable.statusbar_settings, null);
		        		editor.putString(mAction, getString(R.string.action_quick_settings)).commit();
		        		editor.putString(mAction + "_intent", "isApp_QUICKSETTINGS").commit();
		               break;
		               
				       case 2:
		            	editor.putString("action_status_bar", "custom_toggles").commit();
		            	saveDrawable(R.drawable.ic_quicksettings_settings_amazon_dark, null);
		        		editor.putString(mAction, getString(R.string.custom_toggles)).commit();
		        		editor.putString(mAction + "_intent", "isApp_CUSTOMTOGGLES").commit();
				    	   break;
		               }
		               dialog.dismiss();
		               closeAfter300();
		       }
		};				
			
	/**
	 * Option positions depend on root: with root, 0 is the search key, 1 is search long and 2 is
	 * voice; without root, 0 is search long and 1 is voice. Case 2 is the last case, so it needs
	 * no break.
	 */
	private DialogInterface.OnClickListener searchChoiceListener = new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		               switch (which){
		               case 0:
		            	if (RootContext.isRootShellRunning()) {
		            		searchKey();
		            	} else {
		            		searchLong();
		            	}
		               break;
		               
		               case 1:
		            	   if (RootContext.isRootShellRunning()) {
		            		   searchLong();
			            	} else {
			            		voiceSearch();
			            	}
		               break;
		               
				       case 2:
		            	   voiceSearch();
				    }
		               dialog.dismiss();
		               closeAfter300();
		    }
		};
		
		//close the activity 300 ms after the dialog was dismissed
		private void closeAfter300() {
			// A one-shot task on the Timer's own thread; cancelling inside run lets that thread
			// end after this single execution, 300 ms after scheduling.
			final Timer timer = new Timer();  
			TimerTask doAsynchronousTask = new TimerTask() {       
			    @Override  
			    public void run() {  
					timer.cancel();
					finish();
					//show animation
					if (prefs.getBoolean("show_animation", true)) {
						overridePendingTransition(R.anim.show, R.anim.close);
					}
			    }  
			};  
			timer.schedule(doAsynchronousTask, 300);
		}
	private void voiceSearch() {
 	   saveDrawable(R.drawable.ic_action_microphone, null);
			editor.putString(mAction, getString(R.string.voice_search)).commit();
			editor.putString(mAction + "_intent", "isApp_VOICE").commit();
	}
	private void searchLong() {
		   saveDrawable(R.drawable.ic_action_search, null);
		        editor.putString(mAction, getString(R.string.search_long)).commit();
				editor.putString(mAction + "_intent", "isApp_SEARCHLONG").commit();
	}
	private void searchKey() {
		// Requires a root shell; without one, a toast is shown and nothing is stored, though the
		// calling listener still dismisses the dialog and closes the activity.
		if (RootContext.isRootShellRunning()) {
			saveDrawable(R.drawable.ic_action_search, null);
			editor.putString(mAction, getString(R.string.search)).commit();
			editor.putString(mAction + "_intent", "isApp_SEARCH").commit();
		} else {
			Toast.makeText(getBaseContext(), R.string.this_feature_requires_root_access_, Toast.LENGTH_LONG).show();
		}
	}

	 /**
	  * Being a static class, it holds no implicit reference to the activity; the context is
	  * reachable only through the weak reference.
	  */
	 private static class BgHandler extends Handler {
	        WeakReference<Context> mContextRef;

	        BgHandler(Context context, Looper bgThread) {
	            super(bgThread);
	            mContextRef = new WeakReference<Context>(context);
	        }

	        public void destroy() {
	            // Remove ALL callbacks and messages, then quit bg thread
	            removeCallbacksAndMessages(null);
	            getLooper().quit();
	            mContextRef.clear();
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            // If the context has already been collected, the message is ignored.
	            Context context = mContextRef.get();
	            if (context != null) {
		            switch (msg.what) {
		            case REFRESH_CACHE:
		                // Removes refreshes that are still queued, so a burst of resumes leads to
		                // one cache load.
		                removeMessages(REFRESH_CACHE);
		                // The local broadcast goes out only when loadCache reports true, so
		                // listeners are notified only when the load returns true.
		                if (Common.AppCache.loadCache(context)) {
		                    Intent cacheUpdate =
		                        new Intent(ConstantValues.ACTION_APP_CACHE_UPDATE);
		                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		                    lbm.sendBroadcast(cacheUpdate);
		                }
		                break;
		            }
	            }
	        }
	    }

	private static class SelectionPagerAdapter extends FragmentPagerAdapter {
		  /**
		   * Page titles are read once here and indexed by page position, 0 to 2.
		   */
		  String[] titles = new String[3];
	
	    public SelectionPagerAdapter(FragmentManager fm, Context context) {
	        super(fm);
	        titles[0] = context.getString(R.string.application);
	        titles[1] = context.getString(R.string.action);
	        titles[2] = context.getString(R.string.shortcut);
	    }
	
	    @Override
	    public int getCount() {
	        //Application, Action, Menu Shortcut
	        return 3;
	    }
	
	    @Override
	    public Fragment getItem(int position) {
	        // Any position outside 0 to 2 returns null; getCount limits the pager to those three
	        // pages.
	        Fragment itemFragment = null;
	        switch (position) {
	            case 0:
	            	itemFragment = new AppSelection();
	                break;
	            case 1:
	        			// Root is checked when the page's fragment is created, which picks between
	        			// the root and non-root action lists.
	        			if (RootContext.isRootShellRunning()) {
		                	itemFragment = new TasKarouActionSelection();
		                	} else {
		                	itemFragment = nonRootSelection();
	        			}
	                break;
	            case 2:
	            	itemFragment = new ShortcutPicker();
	                break;
	        }
	        return itemFragment;
	    }
	    
	    private Fragment nonRootSelection() {
	    	Fragment itemFragment = new TasKarouActionNonRoot();
	    	return itemFragment;
	    }
	
	    @Override
	    public CharSequence getPageTitle(int position) {
	        return titles[position];
	    }
	}

		/**
		 * Displays the list of actions available with root.
		 */
		public static class TasKarouActionSelection extends Fragment {
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			        // The root list is built from every PieShortcuts value, then filtered in
			        // initializeViews.
			        MenuAction[] ma = PieShortcuts.values();
					return initializeViews(getActivity(), inflater, container, ma);
			}
			}	
		
		/**
		 * Displays the list of actions available without root.
		 */
		public static class TasKarouActionNonRoot extends Fragment {
				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
						// The non-root list uses PieShortcutsNonRoot values and goes through the
						// same filtering in initializeViews.
						return initializeViews(getActivity(), inflater, container, PieShortcutsNonRoot.values());
				}
				}
}
