/*
 * Shows a floating quick-settings panel whose buttons switch Wi-Fi, Bluetooth, GPS, rotation,
 * airplane mode, mobile data, auto-brightness and a camera torch, with the battery level as the
 * title icon and the clock and date as the title. A tap goes through viewOnClickListener, which
 * either asks a controller object to change the state or opens a system settings screen. A long
 * press goes through viewOnLongClickListener, which mostly opens the matching settings screen.
 * onResume re-reads every state so the icons match changes made elsewhere, and each controller
 * gets doOnActivityResume and doOnActivityPause calls in step with the activity. The torch state
 * and the open camera are static, so they outlive one instance of the activity.
 */
package com.velraria.apps.quicksettings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.velraria.apps.quicksettings.utils.AirplaneToggleController;
import com.velraria.apps.quicksettings.utils.BluetoothToggleController;
import com.velraria.apps.quicksettings.utils.DataConManager;
import com.velraria.apps.quicksettings.utils.GpsToggleController;
import com.velraria.apps.quicksettings.utils.PhoneRotationToggleController;
import com.velraria.apps.quicksettings.utils.WifiToggleController;
import com.torriTra.home.taskarou.Common;
import com.lornevia.aiogestures.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.zennolor.notifyme.TemporaryStorage;

public class QuickSettingsActivity extends Activity{
	private final int  MSG_MOBILE_NETWORK_STATE = 1002;
	Button btnToggleWifi;
	Button btnTogglePhoneRotation;
	Button btnToggleManageApps;
	
	Button btnToggleBattery;
	/**
	 * Torch on/off flag, flipped before switchFlash runs and read by onResume to pick the torch
	 * icon; being static it keeps its value when the activity is recreated.
	 */
	static boolean isEnabled = false;
	
	Button btnToggleBluetooth;
	Button btnToggleMobileNetwork;
	Button btnTogglePhoneBrightness;
	
	Button btnToogleGpsSettings;
	Button btnToggleAirPlane;
	
	
	/**
	 * Camera held open only while the torch is lit; switchFlash opens it lazily and releases and
	 * nulls it when the torch goes off or setup fails.
	 */
	static Camera mCamera;
	
	private WifiToggleController mWifiToggleController;
	private BluetoothToggleController mBluetoothToggleController;
	
	private PhoneRotationToggleController mPhoneRotationToggleController;
	private GpsToggleController mGpsToggleController;
	
	private AudioManager mAudioManager;
	private DataConManager mDataConManager;
	private AirplaneToggleController mAirplaneToggleController;
	/**
	 * Vibrator used for the 30 ms feedback pulse on every long press.
	 */
	Vibrator vt;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; FEATURE_LEFT_ICON is what lets
		// the battery receiver later set the title's left icon.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		
		// Controllers are built before the layout so they exist when initToggleButton binds them
		// to their buttons below.
		mBluetoothToggleController = new BluetoothToggleController(getApplicationContext());
		mWifiToggleController = new WifiToggleController(getApplicationContext());
		mGpsToggleController = new GpsToggleController(getApplicationContext());
		mPhoneRotationToggleController = new PhoneRotationToggleController(getApplicationContext());
		mAirplaneToggleController = new AirplaneToggleController(getApplicationContext());
		
		
		setContentView(R.layout.main);
		mDataConManager = new DataConManager(getApplicationContext());

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		btnToggleWifi = (Button) findViewById(R.id.btn_togle_wifi);
		btnToggleWifi.setOnClickListener(viewOnClickListener);
		btnToggleWifi.setOnLongClickListener(viewOnLongClickListener);

		
		btnToggleBluetooth = (Button) findViewById(R.id.btn_togle_bluetooth);
		btnToggleBluetooth.setOnClickListener(viewOnClickListener);
		btnToggleBluetooth.setOnLongClickListener(viewOnLongClickListener);
		
		btnTogglePhoneRotation =(Button) findViewById(R.id.btn_togle_phone_rotation);
		btnTogglePhoneRotation.setOnClickListener(viewOnClickListener);
		btnTogglePhoneRotation.setOnLongClickListener(viewOnLongClickListener);
		
		btnToggleManageApps =(Button) findViewById(R.id.btn_togle_manage_apps);
		btnToggleManageApps.setOnClickListener(viewOnClickListener);
		btnToggleManageApps.setOnLongClickListener(viewOnLongClickListener);
		
		
		btnToggleMobileNetwork =(Button) findViewById(R.id.btn_togle_mobile_data);
		btnToggleMobileNetwork.setOnClickListener(viewOnClickListener);
		btnToggleMobileNetwork.setOnLongClickListener(viewOnLongClickListener);
		
		btnToggleBattery =(Button) findViewById(R.id.btn_togle_battery);
		btnToggleBattery.setOnClickListener(viewOnClickListener);
		btnToggleBattery.setOnLongClickListener(viewOnLongClickListener);
		
		btnTogglePhoneBrightness = (Button) findViewById(R.id.btn_togle_brightness);
		btnTogglePhoneBrightness.setOnClickListener(viewOnClickListener);
		btnTogglePhoneBrightness.setOnLongClickListener(viewOnLongClickListener);
		
		btnToogleGpsSettings = (Button) findViewById(R.id.btn_togle_gps_settings);
		btnToogleGpsSettings.setOnClickListener(viewOnClickListener);
		btnToogleGpsSettings.setOnLongClickListener(viewOnLongClickListener);
		
		btnToggleAirPlane = (Button) findViewById(R.id.btn_togle_airplane);
		btnToggleAirPlane.setOnClickListener(viewOnClickListener);
		btnToggleAirPlane.setOnLongClickListener(viewOnLongClickListener);
		
		// Each controller receives its button wrapped in a one-element array, the form
		// initToggleButton takes.
		Button[] arrBluetoothBtnToggle = { btnToggleBluetooth };
		mBluetoothToggleController.initToggleButton(arrBluetoothBtnToggle);
		
		Button[] arrWifiBtnToggle = { btnToggleWifi };
		mWifiToggleController.initToggleButton(arrWifiBtnToggle);
		
		Button[] arrGpsBtnToggle = { btnToogleGpsSettings };
		mGpsToggleController.initToggleButton(arrGpsBtnToggle);
		
		Button[] arrPhoneRotationBtnToggle = { btnTogglePhoneRotation };
		mPhoneRotationToggleController.initToggleButton(arrPhoneRotationBtnToggle);
		
		Button[] arrPhoneAirplaneBtnToggle = { btnToggleAirPlane };
		mAirplaneToggleController.initToggleButton(arrPhoneAirplaneBtnToggle);
		
		
		
		vt = (Vibrator)getSystemService(VIBRATOR_SERVICE); 
	}
 
	 @Override
	 protected void onResume() {
	  super.onResume();
	  // States can change while the panel is hidden, so every icon is refreshed here rather than
	  // once in onCreate.
	  updateDataNetworkButtonUI();
	  mBluetoothToggleController.doOnActivityResume();
	  mWifiToggleController.doOnActivityResume();
	  mGpsToggleController.doOnActivityResume();
	  mPhoneRotationToggleController.doOnActivityResume();
	  mAirplaneToggleController.doOnActivityResume();
	  
	  // The static torch flag decides the icon, so a torch left on by an earlier instance still
	  // shows as on.
	  if(isEnabled){
		  btnToggleBattery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_on, 0, 0);
	   
	  }else{
		  btnToggleBattery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_off, 0, 0);
	  }
	  
	  updateBrightness();
	  setTitleAndIcon();
	 }
	
	 /**
	  * Shows the auto icon only when the system brightness mode reads as automatic; a missing
	  * setting reads as -1 and so gets the manual icon.
	  */
	 public void updateBrightness(){
		 if (android.provider.Settings.System.getInt(getContentResolver(),
	                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, -1)
	                == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			 btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_auto, 0, 0);
		 }else{
			 btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_strong, 0, 0);
			 }
		 if (android.provider.Settings.System.getInt(getContentResolver(),
	                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, -1)
	                == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			 btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_auto, 0, 0);
		 }else{
			 btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_strong, 0, 0);
			 }
	 }
	 
	 @Override
	 protected void onPause() { 
		  super.onPause();
		  // Mirrors the doOnActivityResume calls in onResume, one per controller.
		  mBluetoothToggleController.doOnActivityPause();
		  mWifiToggleController.doOnActivityPause();
		  mGpsToggleController.doOnActivityPause();
		  mPhoneRotationToggleController.doOnActivityPause();
		  mAirplaneToggleController.doOnActivityPause();
		  
	 }
		 
	 /**
	       * Updates the mobile data button icon to match the current state
	       */
	      private void updateDataNetworkButtonUI()
	      { 
	       // Icon follows whatever getMobileDataEnabled reports at the moment of the call.
	       if (mDataConManager.getMobileDataEnabled()){ 
	        btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_on, 0, 0); 
	       }else{ 
	        btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_off, 0, 0); 
	       } 
	      } 

	@Override
	protected void onStart() { 
		super.onStart();
	}

	@Override
	protected void onStop() { 
		super.onStop();
	}
	
	 
	 View.OnClickListener viewOnClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) { 
	            // Dispatches on the tapped view's id; each case either changes a state in place or
	            // opens a settings screen.
	            switch(v.getId()){
	            case R.id.btn_togle_wifi:
	            	// Taps during a Wi-Fi transition are ignored, since the current on/off state
	            	// is not yet settled.
	            	if(mWifiToggleController.getWifiState() == WifiManager.WIFI_STATE_ENABLING ||
	            			mWifiToggleController.getWifiState() == WifiManager.WIFI_STATE_DISABLING){
	            		break;
	            	}
	            	if(mWifiToggleController.isWifiEnabled()){
	            		mWifiToggleController.disableWifi();
	            	}else{
	            		mWifiToggleController.enableWifi();
	            	} 
	            	// A disabled button delivers no clicks, so a second request cannot be sent
	            	// while the first is still being applied.
	            	btnToggleWifi.setEnabled(false);
	            	break;
	            	
	            case R.id.btn_togle_bluetooth:
	            	if(mBluetoothToggleController.getBluetoothState() == BluetoothAdapter.STATE_TURNING_ON ||
	            			mBluetoothToggleController.getBluetoothState() == BluetoothAdapter.STATE_TURNING_OFF){
	            		break;
	            	}
	            	if(mBluetoothToggleController.isBluetoothTurnedOn()){
	            		mBluetoothToggleController.disableBluetooth();
	            	}else{
	            		mBluetoothToggleController.enableBluetooth(); 
	            	}  
	            	btnToggleBluetooth.setEnabled(false);
	            	break;
	              
	            case R.id.btn_togle_battery:
					// The flag is flipped first because switchFlash reads it to decide between
					// lighting and releasing the camera.
					isEnabled = !isEnabled;
					try {
						switchFlash();
					} catch (Exception e) { 
						Toast.makeText(getBaseContext(), R.string.camera_not_found_, Toast.LENGTH_SHORT).show();
						// Restores the flag to its value before the tap, so the icon and state
						// stay as they were when the camera could not be used.
						isEnabled = isEnabled?false:true;
						e.printStackTrace();
						break;
					}
					if(isEnabled){
						btnToggleBattery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_on, 0, 0); 
					}else{
						btnToggleBattery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_off, 0, 0); 
					}
	            	break; 
	            case R.id.btn_togle_airplane:
	            	// Below API 17 the controller switches airplane mode itself; from 17 on a root
	            	// shell is needed, otherwise the settings screen opens.
	            	if(Build.VERSION.SDK_INT < 17){
	            		if(mAirplaneToggleController.isAirplaneTurnedOn()){
		            		mAirplaneToggleController.disableAirplane();
		            	}else{  
		            		mAirplaneToggleController.enableAirplane();
		            		btnToggleAirPlane.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_air_on, 0, 0);
		            	}
	            	} else { 
	            		if(!Common.isRootShellRunning())
	            			goToAirplaneSetting();
	            		else if(Build.VERSION.SDK_INT == 17){ 
	            			try{
			            		if(mAirplaneToggleController.isAirplaneTurnedOn()){ 
			            			Common.runCommand("settings put global airplane_mode_on 0"); 
					    			Common.runCommand("am broadcast -a android.intent.action.AIRPLANE_MODE"); 
			            		}else{
			            			Common.runCommand("settings put global airplane_mode_on 1"); 
					    			Common.runCommand("am broadcast -a android.intent.action.AIRPLANE_MODE"); 
			            			btnToggleAirPlane.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_air_on, 0, 0);
			            		} 
	            			}catch (Exception e) { 
	            				goToAirplaneSetting();
								e.printStackTrace();
	            			}
							
	            		} else {
	            			try{ 
	            				// Above API 17 the controller path is used only when a package
	            				// with this name is installed; getPackageInfo throws
	            				// NameNotFoundException when it is not.
	            				getPackageManager().getPackageInfo("lv.id.dm.airplanemhx", 0);
			            		try{
				            		if(mAirplaneToggleController.isAirplaneTurnedOn()){ 
						            	mAirplaneToggleController.disableAirplane();
						            }else{
						            	mAirplaneToggleController.enableAirplane();
						            	btnToggleAirPlane.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_air_on, 0, 0);
						            } 
			            		} catch (Exception e) { 
									goToAirplaneSetting();
									e.printStackTrace();
								}
	            			} catch (PackageManager.NameNotFoundException e) {
	            				// Without that package: if a second named package is present a
	            				// toast asks for a plug-in download, otherwise the settings screen
	            				// opens.
	            				try{
			            			getPackageManager().getPackageInfo("de.robv.android.xposed.installer", 0);
			            			Toast.makeText(getBaseContext(),
											R.string.you_need_to_download_a_plug_in_airplane_mode_helper_, Toast.LENGTH_LONG).show();
			            		}catch (PackageManager.NameNotFoundException e2) {
			            			goToAirplaneSetting();
			            			e2.printStackTrace();
			            		} 
	            				
	            				e.printStackTrace();
	            			}
	            		}
	            	}
	            	
	            	break; 
	            	
	            case R.id.btn_togle_phone_rotation:
	            	// Rotation state comes back as an int, 0 meaning off; after writing the
	            	// opposite state the button is redrawn from a fresh read.
	            	if(mPhoneRotationToggleController.isPhoneRotationTurnedOn() == 0){
	            		mPhoneRotationToggleController.setPhoneRotationState(true);
	            	}else{
	            		mPhoneRotationToggleController.setPhoneRotationState(false); 
	            	} 
	            	
	            	mPhoneRotationToggleController.updatePhoneRotationButtonState(
	            			mPhoneRotationToggleController.isPhoneRotationTurnedOn());
	            	break;  
	            case R.id.btn_togle_manage_apps: 
	            	Common.launchSystemSetting(getBaseContext());
	            	break; 
	            case R.id.btn_togle_mobile_data:  
	            	
	            	// The icon is set to the state about to be applied, then the state is flipped;
	            	// for example with data on, the off icon is shown and
	            	// switchMobileEnableState(false) is called.
	            	if(!mDataConManager.getMobileDataEnabled()){
	            		btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_on, 0, 0);
	            	}else{
	            		btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_off, 0, 0);
	            	} 
	            	if(mDataConManager.getMobileDataEnabled()){
	            		mDataConManager.switchMobileEnableState(false);
	            	}else{
	            		mDataConManager.switchMobileEnableState(true);
	            	} 
	            	break;
	            case R.id.btn_togle_brightness:  
	            	toggleAutoBrightness();  
	            break;
	            case R.id.btn_togle_gps_settings:   
	           	 // GPS is not switched here; the location settings screen opens instead, and a
	           	 // missing screen or a SecurityException both end in a toast.
	           	 Intent mIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	    			 mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
	    			 try {  
	    				 startActivity(mIntent); 
	    			 } catch (android.content.ActivityNotFoundException e) {
	    				 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action));
	    			 } catch (SecurityException se) {
	    				 se.printStackTrace();
	    				 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action));  
					}
				 break;
	            default:
	            	// Reached only for a view id with no case above.
	            	TemporaryStorage.makeToastMsg("Cannot find any event handling for this button clicked!");
	            	break;
	            }
	        } 
	    }; 
	    
	    View.OnLongClickListener viewOnLongClickListener = new View.OnLongClickListener() {
	       
	        @Override
	        public boolean onLongClick(View v) {
	        	// Every long press vibrates before the switch, including ids with no case.
	        	vt.vibrate(30); 
	        	switch(v.getId()){
	            case R.id.btn_togle_wifi:
					
					Intent mIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);  
					 mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
					 try {  
						 startActivity(mIntent); 
					 } catch (android.content.ActivityNotFoundException e) { 
						 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action)); 
					 }
	            	break;
	            	
	            case R.id.btn_togle_bluetooth:
	            	
	            	Intent mIntent2 = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);  
					 mIntent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
					 try {  
						 startActivity(mIntent2); 
					 } catch (android.content.ActivityNotFoundException e) { 
						 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action)); 
					 }
	            	
	            	break;
	            // Long-pressing the torch button behaves exactly like tapping it.
	            case R.id.btn_togle_battery:
					isEnabled = !isEnabled;
					try {
						switchFlash();
					} catch (Exception e) { 
						Toast.makeText(getBaseContext(), R.string.camera_not_found_, Toast.LENGTH_SHORT).show();
						isEnabled = isEnabled?false:true;
						e.printStackTrace();
						break;
					}
					if(isEnabled){
						btnToggleBattery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_on, 0, 0); 
					}else{
						btnToggleBattery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_off, 0, 0); 
					} 
	            	break; 
	            // Long-pressing airplane always opens the settings screen, whatever the API level
	            // or root state.
	            case R.id.btn_togle_airplane:
	            	goToAirplaneSetting();
	            	break; 
	            	
	            case R.id.btn_togle_phone_rotation: 
	            	Intent mIntent89 = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);  
					 mIntent89.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
					 try {  
						 startActivity(mIntent89); 
					 } catch (android.content.ActivityNotFoundException e) { 
						 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action)); 
					 }
	            	break;  
	            case R.id.btn_togle_manage_apps: 
	            	Common.launchSystemSetting(getBaseContext());
	            	break; 
	            case R.id.btn_togle_mobile_data:  
	            	
	            	Intent mIntent8 = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);  
	    			 mIntent8.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
	    			 try {  
	    				 startActivity(mIntent8); 
	    			 } catch (android.content.ActivityNotFoundException e) { 
	    				 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action)); 
	    			 }
	            	break;
	            case R.id.btn_togle_brightness: 
	            	
	            	Intent mIntent9 = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);  
					 mIntent9.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
					 try {  
						 startActivity(mIntent9); 
					 } catch (android.content.ActivityNotFoundException e) { 
						 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action)); 
					 }
	            break;
	            case R.id.btn_togle_gps_settings:  
	            	 Intent mIntent6 = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	    			 mIntent6.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
	    			 try {  
	    				 startActivity(mIntent6); 
	    			 } catch (android.content.ActivityNotFoundException e) {
	    				 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action));
	    			 } catch (SecurityException se) {
	    				 se.printStackTrace();
	    				 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action));  
					}
				 break;
	            }
	        	// Returning true consumes the long click, so the framework does not also
	        	// deliver the normal click when the press is released.
	        	return true;
	        } 
	    }; 
	
	/**
	 * Flips the system brightness mode between automatic and manual and keeps a remembered manual
	 * level in this activity's private preferences. Mode automatic becomes manual; manual or an
	 * unreadable mode (-1) becomes automatic.
	 */
	private void toggleAutoBrightness() { 
		ContentResolver resolver = getContentResolver();
        int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
        
        boolean toManual = false;
        
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            //Switching to manual mode
        	toManual = true;
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            Log.i("BrightnessToggle", "Switching to manual");
            btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_strong, 0, 0);
        } else {
            //Switching to automatic mode
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            Log.i("BrightnessToggle", "Switching to automatic");
            btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_auto, 0, 0);
        }
        
        // The new mode is written before the saved level is consulted so the system setting
        // changes even when no level is stored.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        // getPreferences(0) gives preferences private to this activity, holding only
        // manualBrightnessLevel.
        SharedPreferences settings = getPreferences(0);
        int manualBrightnessLevel = settings.getInt("manualBrightnessLevel", -1);
        
        // Restores the stored level only when going to manual and a level of at least 1 was saved;
        // otherwise the current level is captured for next time.
        if (toManual && manualBrightnessLevel >= 1) { 
        	Log.d("BrightnessToggle", "Setting SCREEN_BRIGHTNESS to " + Integer.toString(manualBrightnessLevel));
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, manualBrightnessLevel);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Window brightness is a 0..1 fraction of the 0..255 system value, so a saved 128
            // becomes 128/255 ≈ 0.50 and takes effect on this window at once.
            attrs.screenBrightness = ((float)manualBrightnessLevel) / 255.0f;
            Log.d("BrightnessToggle", "Setting current brightness to " + Float.toString(attrs.screenBrightness));
            getWindow().setAttributes(attrs);
        } else {
          
            // Reached when switching to automatic or when no level is saved yet, so the first
            // switch to manual stores the current level instead of restoring one.
            SharedPreferences.Editor editor = settings.edit();
            int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
            if (brightness >= 1) {
            	editor.putInt("manualBrightnessLevel", brightness);
            	editor.commit();
            }
        }
        
        
	}   
		
	/**
	 * Lights the torch when isEnabled is true and releases the camera when false. Failures
	 * propagate to the caller, which reverts the flag and shows a toast.
	 */
	private void switchFlash(){
		if(isEnabled){    
			// Opened only once, so a repeated on request reuses the camera already held.
			if(mCamera == null)    
				mCamera = Camera.open();  
			 
			try {
				Camera.Parameters params = mCamera.getParameters();    
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);    
				mCamera.setParameters(params);    
				mCamera.startPreview();  
			} catch (RuntimeException e) {
				// The camera is released and nulled before rethrowing so a failed attempt leaves
				// nothing open and the next try reopens it.
				mCamera.release();
				mCamera = null;
				throw e;
			}
		} else {    
			// Nothing to do when no camera is held, for example when the torch was never lit.
			if(mCamera != null){    
				mCamera.stopPreview();    
				mCamera.release();    
				mCamera = null;   
			}  
		}
	}
	
	@Override     
	public boolean onTouchEvent(MotionEvent event) {  
		// Only the finger-up event is checked; its point is tested against the decor view's hit
		// rectangle, and a point not inside it finishes the activity.
		if(event.getAction() == MotionEvent.ACTION_UP)
		{  
			Rect rect = new Rect(0,0,0,0);  
			Window window = getWindow();  
			window.getDecorView().getHitRect(rect);  
			boolean isOutSide = rect.contains((int)event.getX(), (int)event.getY());   
			if(!isOutSide){  
				finish();  
				return true;  
			} 
		} 
		return super.onTouchEvent(event);   
	}
	
	/**
	 * Sets the title's left icon from the battery level, with a separate icon set while charging
	 * or full.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) { 
	            String action = intent.getAction();
	            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	                // Level defaults to 0 when the extra is missing, which falls through to the
	                // lowest icon.
	                int level = intent.getIntExtra("level", 0);
	                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	                boolean isCharging;
	                // A full battery counts as charging so it keeps the charging icon set.
	                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
	                        || status == BatteryManager.BATTERY_STATUS_FULL;
	                if(isCharging){
	                    // Thresholds are strict, so a level of exactly a boundary takes the next
	                    // lower icon; for example 90 gives the 85 icon and 20 gives the 15 icon.
	                    if(level > 95){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_100);
	                    }else if(level > 85){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_85);
	                    }else if(level > 71){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_71);
	                    }else if(level > 57){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_57);
	                    }else if(level > 43){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_43);
	                    }else if(level > 20){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_28);
	                    }else if(level > 5){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_15);
	                    }else{
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_0);
	                    }
	                    
	                }else{
	                	
	                    if(level > 95){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_100);
	                    }else if(level > 85){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_85);
	                    }else if(level > 71){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_71);
	                    }else if(level > 57){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_57);
	                    }else if(level > 43){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_43);
	                    }else if(level > 20){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_28);
	                    }else if(level > 5){
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_15);
	                    }else{
	                    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_0);
	                    }
	                } 
	            }
	        }
	};
	
	
	
	@Override
	protected void onDestroy() { 
		super.onDestroy(); 
		// unregisterReceiver throws when the receiver is not registered, so the exception is
		// caught and only logged.
		try{ 
			unregisterReceiver(mBatInfoReceiver); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the title as a 12-hour clock followed by the date in small superscript, then
	 * registers the battery receiver; ACTION_BATTERY_CHANGED is sticky, so the receiver gets the
	 * current level right away and sets the icon.
	 */
	public void setTitleAndIcon()
	{
		Time mTime = new Time();
		mTime.setToNow();
		
		int hoursVal = mTime.hour;
		int minutesVal = mTime.minute;
		
		String minutes = Integer.toString(minutesVal);
		final Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d");
		String strDate = sdf.format(c.getTime());
		String formatDate;
		// For Chinese or Japanese locales the current_date string is appended after the formatted
		// date; other locales show the date alone.
		if(!Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
				&& !Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()))
			formatDate = "<sup><small><small>"+strDate+"</small></small></sup>";
		else
			formatDate = "<sup><small><small>"+strDate+getString(R.string.current_date)+"</small></small></sup>";
		  
		// Pads single-digit minutes, so 7 becomes "07".
		if(minutesVal < 10)
	    	 minutes = "0"+minutes;
		
		// Converts to 12-hour form: 13 becomes 1, 0 becomes 12, and 12 stays 12.
		if (hoursVal > 12){
            hoursVal -= 12;
		} else if (hoursVal == 0){
			hoursVal = 12;
		}

		Spanned title = Html.fromHtml(hoursVal+":"+minutes+" "+formatDate);
		setTitle(title);  
		// Registered on every call, and this method runs on each onResume.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    
	}
	
	 
	/**
	 * Opens airplane-mode settings, falling back to the wireless settings screen and finally to a
	 * toast when neither screen exists.
	 */
	public void goToAirplaneSetting(){
		Intent mIntent2 = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS); 
		 mIntent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
		 try {  
			 startActivity(mIntent2); 
		 } catch (android.content.ActivityNotFoundException e) { 
			 
			 // Second attempt, used only when the airplane-mode settings screen cannot be
			 // resolved.
			 Intent mIntent21 = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS); 
			 mIntent21.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);   
			 try {  
				 startActivity(mIntent21); 
			 } catch (android.content.ActivityNotFoundException e2) {
				 TemporaryStorage.makeToastMsg(getString(R.string.cannot_start_action));  
			 }
			 
		 }
	}
}
