/*
 * Shows a grid of recently used apps that are still running, where a tap launches the app and a
 * long press kills its background processes and reports the memory freed. onCreate loads the
 * settings and opens the database. Each onResume then rebuilds the list in a fixed order: edited
 * names and icons are read first, a background task walks the recent tasks and publishes items to
 * the UI thread, and doLayout builds the adapter over the shared static apps list. The title shows
 * a 12-hour clock with the date, and the left title icon follows the battery broadcast.
 */
package com.welrovio.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.home.taskarou.common.CommonAction;
import com.lornevia.aiogestures.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Main extends Activity implements AdapterView.OnItemLongClickListener, Runnable
{
	private final Context context=this;
	/**
	 * Compared with Settings.list_style; only the grid style gets a configured view in doLayout.
	 */
	public static  int GRID_STYLE = 1;
	public static final int NORMAL = 0;
	public static final int MULTI_SELECT = 1;
	public static final int FOLDER_EDIT = 2;
	public static final int FOLDER_VIEW = 3;
	public static final int ANIMATION_SPEED = 200;
	public static final int FOLDER_ANIMATION_SPEED = 300;
	/**
	 * Static and handed to every new adapter; onPostResume turns FOLDER_VIEW back into NORMAL.
	 */
	public static int mode = NORMAL;
	public CustomViewAdapter cva;
	/**
	 * Shared with the adapter, which is built over this same list, so items must be added through
	 * addApp or removeApp for the grid to refresh; onResume replaces it with a new list.
	 */
	public static ArrayList<DrawerItem> apps;
	private GridView gv;	
	private SharedPreferences sp;
	public static ArrayList<Application> checkedItems;
	public ImageButton editAppIcon;
	public static PackageManager pm;
	public static SQLiteDatabase db;
	private SQLManager dbm;
	private int orientation;
	public static boolean isDragging = false;
	ActivityManager am;
	/**
	 * Filled on the UI thread in listApps before the background task starts, then only read by
	 * that task.
	 */
	List<ActivityManager.RecentTaskInfo> listaRI;
	/**
	 * Set by a long press and read later by the delayed kill thread and by run().
	 */
	String packageToKill;
	private Handler handler;
	/**
	 * Keyed by activity class name; each value is {icon URI or "default", display name}.
	 */
	private HashMap<String, String[]> editedApps;
	public String newIconURI;
	FrameLayout myTextViewContainer;
	TextView newTextView;
	/**
	 * Reset to true on each resume and cleared once any app is published, so the "no recent apps"
	 * text only shows when the scan found nothing.
	 */
	boolean showText;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set up
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, and it gives the battery receiver a left title
		// icon to set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main_grid);
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		pm = getPackageManager();
		// Settings reads its static fields from these preferences before any layout uses them.
		sp = getSharedPreferences("AppDrawer_Prefs",0);
		Settings.getPrefs(sp);
		dbm = new SQLManager(context);
		db = dbm.getWritableDatabase();
		dbm.onCreate(db);
		// End set up
		
		checkedItems = new ArrayList<Application>(); // This exists so we can keep track on which apps are selected during "selectmode". TODO: This should be handled elsewhere.
		handler = new Handler();
		
	
	}
	/**
	 * Reads every row of editedApps; an empty icon column is stored as "default", meaning the
	 * app's own icon is kept. An empty table leaves the map empty, because the loop runs
	 * getCount() times.
	 */
	private void getEditedAppsFromDB() {
		// Get any edited icons
		editedApps = new HashMap<String, String[]>();
		Cursor c = db.query("editedApps",new String[]{"activityname","icon","name"},null,null,null,null,null);		
		c.moveToNext();
		for (int i = 0; i < c.getCount(); i++) {
			String icon;
			if (c.getString(1).equals("")) 
				icon = "default";
			else
				icon = c.getString(1);
			editedApps.put(c.getString(0),new String[]{icon,c.getString(2)});
			c.moveToNext();
		}
		c.close();
	}
	/**
	 * editedApps has to be loaded before listApps, because the background task reads it; doLayout
	 * then builds the adapter over the new apps list.
	 */
	protected void onResume()
	{  
		showText=true; 
		apps = new ArrayList<DrawerItem>();    
		getEditedAppsFromDB();
		listApps();
		doLayout();		
		// Re-inflates main_grid and runs doLayout a second time, so the grid is built twice on
		// every resume.
		onConfigurationChanged(new Configuration());
	    IntentFilter newAppFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	    newAppFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
	    newAppFilter.addDataScheme("package");
	    setTitleAndIcon();
		super.onResume();
	}
	/**
	 * Re-inflates the layout so doLayout can pick the column count for the current orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{   
		setContentView(R.layout.main_grid);
		doLayout();
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Any failure while opening, decoding or closing leaves the result null after the stack trace
	 * is printed, so callers can get a null icon.
	 */
	private Drawable createDrawableFromURI(Uri selectedIcon) {
		Drawable d = null;
		InputStream i = null;
		try {
			i = getContentResolver().openInputStream(selectedIcon);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			d = Drawable.createFromStream(i, "");
			i.close();
		} catch (Exception e) {
			e.printStackTrace();
			d = null;
		}
		return d;
	}
	private void listApps() {
		apps.clear();
		Intent startupIntent = new Intent(Intent.ACTION_MAIN, null);
		startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// At most 20 recent tasks, without those the system marks unavailable.
		listaRI = am.getRecentTasks(20, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		new AsyncTask <Void,Object,Void>() { 
			@Override
			protected Void doInBackground(Void... arg0) {
				// The scan window grows by one for every skipped entry, so at most 9 apps are
				// accepted. Example: with 5 recent tasks, entry 0 is skipped (window 10), entries
				// 1 to 4 are accepted, and at i=5 the list runs out, which leads to the else
				// branch and break.
				int testIndex=9;
				for(int i=0;i<testIndex;i++){
					// Once more than 11 entries are skipped the window passes 20, and this also
					// goes to the else branch.
					if (testIndex<=20&&listaRI.size() >= i+1){
						ActivityManager.RecentTaskInfo ti = listaRI.get(i);
						Intent intent = ti.baseIntent;
						ResolveInfo app = pm.resolveActivity(intent, 0);
						if (app == null)
							testIndex++;//an entry may not resolve, so we'll just check a few more.
				        else{
							String activityName = app.activityInfo.name;
							String processName = app.activityInfo.processName;
				            String packageName = app.activityInfo.packageName;
				            // The first recent entry is always skipped, as are this package, the
				            // home launcher's package and any entry whose process is not running.
				            if (i==0)
				            	testIndex++;
				            else if (packageName.equals(Main.this.getPackageName()))
				            		testIndex++; //could use contains rather than equals
				            else if (packageName.equals(Main.this.findLauncherPackageName()))
				            		testIndex++;
				            else if (!Main.this.isProcessRunning(processName))
				            		testIndex++;
				            else {
				            	  Drawable appIcon;
				            	  String displayName;
				            	  boolean editedApp;
				            	  String[] editedApps;
				            	  editedApp=false;
				            	  // An edited entry takes its name from the database and its icon
				            	  // from the stored URI, unless the icon is "default".
				            	  if (!((editedApps = Main.this.editedApps.get(activityName)) == null) )  {
			            			  if (!(editedApps[0].equals("default"))){
			            				  Uri i2 = Uri.parse((Main.this.editedApps.get(activityName))[0]);
			            				  appIcon = Main.this.createDrawableFromURI(i2);

			            			  }
			            			  else
			            				  appIcon = app.loadIcon(Main.pm);
			            			  displayName = editedApps[1];
			            			  editedApp = true;
			            		  } else {
			            			  appIcon = app.loadIcon(Main.pm);
			            			  displayName = app.loadLabel(Main.pm).toString();
			            		  }
				            	  PackageInfo pi = null;
				            	  try {
				            		  // If the lookup fails, pi stays null.
				            		  pi = pm.getPackageInfo(app.activityInfo.packageName,0);
				            	  } catch (PackageManager.NameNotFoundException ex) {
				            		  Log.e("APPDRAWER","PackageInfo for installation date not found",ex);
				            	  }	
				            	  // Written from the background thread; it is read when the
				            	  // text-view runnable runs on the UI thread.
				            	  showText=false;
				            	  Application item = new Application(
				            			  appIcon, 
				            			  displayName, 
				            			  app.activityInfo.packageName,
				            			  activityName, 
				            			  ti.baseIntent.getComponent().getClassName(),
				            			  pi.firstInstallTime);
				            	  // Sends the item to onProgressUpdate on the UI thread; the
				            	  // editedApp flag is sent too, but only values[0] is read there.
				            	  publishProgress(item,editedApp);
				              }
						}
					}
					else{
						// Views can only be touched on the UI thread; alpha .8 shows the
						// empty-list message and 0 hides it.
						Main.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								newTextView = (TextView)findViewById(R.id.noRecentApps);
								if (showText){
								newTextView.setAlpha(.8f);
								}else{
									newTextView.setAlpha(0f);
								}
							}
							
						});
						break;
					}
					
				}
				return null;
			}
			
			
			// Runs on the UI thread after onResume has returned, so doLayout has already created
			// cva before addApp notifies it.
			protected void onProgressUpdate(Object... values)
			{
				DrawerItem it = (DrawerItem)values[0];
				// Duplicates are found with ArrayList.contains, that is DrawerItem equality; they
				// are logged and dropped.
				if (!Main.this.containsApp(it)) {
					Main.this.addApp(it);
				}
				else
					Log.d("LIST_ITEMS", it.getClass().getName() + " " + it.getName() + " already exists.");
			}
		}.execute();
		}

	/**
	 * Created at the end of doLayout, after the grid has already received the current value, so
	 * each grid gets the listener from an earlier doLayout call.
	 */
	public AdapterView.OnItemClickListener itemClickListener;
	@Override
	protected void onPostResume()
	{
		super.onPostResume() ;
		// Leaving folder view on resume rebuilds the adapter in NORMAL mode.
		if(mode == FOLDER_VIEW) {

			mode = NORMAL;
			doLayout();
		}
	}
	/**
	 * Builds a new adapter from the current Settings and mode on every call; for an undefined
	 * orientation the column count is left as it was.
	 */
	public void doLayout()
	{ 		
		// reset adapter based on Settings

		cva = new CustomViewAdapter(this, 0, apps, Settings.font, Settings.font_color, Settings.font_size, Settings.icon_size, Settings.list_style, mode);
		// Draw the appropriate layout
		orientation = getResources().getConfiguration().orientation;
		if (Settings.list_style == GRID_STYLE) {
			View v=(GridView)findViewById(R.id.gridView);
			gv = (GridView)v;
			gv.setAdapter(cva);
			gv.setVerticalSpacing(Settings.row_spacing);
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				gv.setNumColumns(Settings.num_columns_h);
			else if(orientation == Configuration.ORIENTATION_PORTRAIT)
				gv.setNumColumns(Settings.num_columns_v);
			gv.setOnItemClickListener(itemClickListener);
			gv.setOnItemLongClickListener(this);
			gv.setTextFilterEnabled(true);
			gv.setFadingEdgeLength(50);
		} 

	
	itemClickListener = new AdapterView.OnItemClickListener()
	{
		// Only an Application entry launches anything, and the drawer finishes after the launch.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
            	DrawerItem it = (DrawerItem) parent.getItemAtPosition(position);
            	if (it instanceof Application)
                {
               	 	Application item = (Application)it;
               	 	prepareStartActivity(item);
               	 	finish();
                 
                    }
            }
	};
}
	/**
	 * The "package:" URI selects which app's system details screen is opened.
	 */
	public void showAppDetails(Application app){
		Uri packageURI = Uri.parse("package:"+app.getPackageName());
		Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
		startActivity(i);
	}
	public boolean isFullscreen(){
    	return Settings.fullscreen;
    }
	public void scrollToTop()
	{
		if (Settings.list_style == GRID_STYLE)
			gv.scrollTo(0,0);
	}
	/**
	 * Toggles the soft keyboard and returns false, so no system search is started.
	 */
	public boolean onSearchRequested()
	{
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(0,0);

		return false;
	}

    /**
     * cva must already exist, because the change notification goes straight to it.
     */
    public void addApp(DrawerItem it)
    {
        apps.add(it);
        notifyDataSetChanged();
    }

    public void removeApp(DrawerItem it)
    {
        apps.remove(it);
        notifyDataSetChanged();
    }
    public boolean containsApp(DrawerItem it)
    {
        return Main.apps.contains(it);
    }

    public void notifyDataSetChanged()
    { 
        cva.notifyDataSetChanged();
    }
   


/**
 * On finger up, a point outside the decor view's hit rectangle closes the drawer and the event
 * counts as consumed.
 */
@Override
  public boolean onTouchEvent(MotionEvent event) {
		boolean toReturn=true;
      if(event.getAction() == MotionEvent.ACTION_UP) {
          Rect r = new Rect(0,0,0,0);
          getWindow().getDecorView().getHitRect(r);
          boolean intersects = r.contains((int)event.getX(),(int)event.getY());
          if (!intersects){
          // a touch outside the window closes it
          finish();
          return toReturn;
          }
      }
      toReturn = super.onTouchEvent(event);
      return toReturn;
  }

	@Override
	protected void onStop() {
		super.onStop();
		// The drawer finishes whenever it is hidden, so every visit starts fresh from onCreate.
		finish();
	}

	/**
	 * The package of the default HOME activity; listApps leaves it out of the list.
	 */
	private String findLauncherPackageName()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
		return res.activityInfo.packageName;
	}



	/**
	 * Records the available memory for run() to compare against, removes the item from the grid at
	 * once, then kills the package. Entry 1 of the running tasks is the task just below the most
	 * recent one; if it belongs to the target, the user is sent home first, the kill waits 1 s on
	 * its own thread, and run() is posted after 2 s; otherwise the kill is immediate and run()
	 * comes after 500 ms.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	{
//TODO: don't do notifyDataChanged in this class. It should be removed completely, then behaviour and speed should be examined.

		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(minfo);
		// Bytes to whole MB, for example 734003200 / 1048576 = 700.
		String oldMem = String.valueOf(minfo.availMem / 1048576L);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.edit().putString("oldMem",oldMem).commit();

		DrawerItem it = (DrawerItem) parent.getItemAtPosition(position);
		Application item = (Application)it;
		Intent intToOpen = item.getIntent(pm);//TODO: verify intent list should be updated


		ComponentName comp = intToOpen.getComponent();
		packageToKill = comp.getPackageName();
		removeApp(it);
		List list = am.getRunningTasks(3);
		String topPackage = "";
		if (list.size() > 1) {
			ActivityManager.RunningTaskInfo running = (ActivityManager.RunningTaskInfo) list.get(1);
			topPackage = running.topActivity.getPackageName();
		}
		if (topPackage.equals(packageToKill))
		{
			Toast.makeText(context, getString(R.string.killing_app_), Toast.LENGTH_SHORT).show();
			CommonAction.goHome(getBaseContext());
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(1000L);
						am.killBackgroundProcesses(packageToKill);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
			handler.postDelayed(this, 2000L);
		}
		else
		{ 
			am.killBackgroundProcesses(packageToKill);
			handler.postDelayed(this, 500L);
		}
		return true;
	}

	/**
	 * Linear scan of the running processes for an exact name match.
	 */
	public boolean isProcessRunning(String process)
	{ //this just checks the main process and should probably return through the "recenttaskslist"
		boolean result = false;
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for(int i = 0; i < procInfos.size(); i++){
			if(procInfos.get(i).processName.equals(process)){
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// Removes a pending run() so it cannot fire after the activity is gone.
		if(handler!=null)
			handler.removeCallbacks(this);
		if(dbm!=null)
			dbm.close();
		try{
			unregisterReceiver(mBatInfoReceiver);
		}
		catch(Exception e){
			// do nothing since it just means the receiver was already unregistered
			e.printStackTrace();	
		}
		
	}
	/**
	 * Builds an explicit MAIN/LAUNCHER intent for the stored component in a new task. A null class
	 * name, or a start that throws, falls back to the package's own launch intent.
	 */
	public void prepareStartActivity(Application item) { 

		String packageName = item.getPackageName();
		String className = item.getClassName();
		Intent startActivityIntent;
		if (className == null) { //this is only for special circumstances
			startActivityIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		} else {
		ComponentName c = new ComponentName(packageName,className);
		startActivityIntent = new Intent(Intent.ACTION_MAIN);
		startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivityIntent.setComponent(c);
		int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		startActivityIntent.setFlags(launchFlags);
		}
		try {
			startActivity(startActivityIntent);
		}
		catch (Exception e) {
			startActivityIntent  = getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(startActivityIntent);
		}
	}
	 /**
	  * Posted by onItemLongClick and run on the UI thread. It compares the memory now with the
	  * stored value; a missing value defaults to now and gives 0. Example: old 700, now 742 gives
	  * "freed 42". It then kills the package once more.
	  */
	 public void run()
	{
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		 am.getMemoryInfo(minfo);
		 String availMem = String.valueOf(minfo.availMem / 1048576L);
		 String oldMem = prefs.getString("oldMem", availMem);
		 int diff = Math.abs(Integer.parseInt(oldMem) - Integer.parseInt(availMem));
		 Toast.makeText(context, getString(R.string.freed_) + Integer.toString(diff) + getString(R.string._mb_available_) + availMem + " MB", Toast.LENGTH_SHORT).show();
		 am.killBackgroundProcesses(packageToKill);
	}
	/**
	 * Converts to a 12-hour clock without AM/PM: hour 0 becomes 12, 14 becomes 2 and 12 stays 12;
	 * minute 5 is padded to "05", so 14:05 shows "2:05".
	 */
	public void setTitleAndIcon(){
		Time t=new Time();
		t.setToNow();
		int hour = t.hour;
		int minuteInt  = t.minute;
		String minute = Integer.toString(minuteInt);
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d");
		String strDate = sdf.format(cal.getTime());
		// For Chinese or Japanese locales, the current_date string is appended after the date. The
		// small and sup tags shrink the date beside the time in the title.
		String date=	Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())||Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())?"<sup><small><small>"+strDate+getString(R.string.current_date)+"</small></small></sup>":"<sup><small><small>"+strDate+"</small></small></sup>";
		minute=(minuteInt<10?"0"+minute:minute);
		hour=(hour>12?hour-12:(hour==0?12:hour));
		// Html.fromHtml turns the sup/small tags into spans, so the title shows the date as a
		// small superscript.
		Spanned title=Html.fromHtml(hour+":"+minute+" "+date);
		setTitle(title);		
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	/**
	 * Picks a charging icon when the status is charging or full, and the plain icon set otherwise.
	 * Thresholds: above 95 uses 100, above 85 uses 85, down to above 20 using the 28 icon, above 5
	 * using 15, and anything lower, or a missing level (default 0), uses 0; for example level 90
	 * while unplugged shows ic_qs_battery_85.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) 
			{ 
				int batteryValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
				if ( charging )
				{
					if ( batteryValue > 95 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_100);
					else if ( batteryValue > 85 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_85);
					else if ( batteryValue > 71 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_71);
					else if ( batteryValue > 57 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_57);
					else if ( batteryValue > 43 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_43);
					else if ( batteryValue > 20 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_28);
					else if ( batteryValue > 5 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_15);
					else
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_charge_0);
				}
				else 
				{
					if ( batteryValue > 95 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_100);
					else if ( batteryValue > 85 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_85);
					else if ( batteryValue > 71 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_71);
					else if ( batteryValue > 57 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_57);
					else if ( batteryValue > 43 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_43);
					else if ( batteryValue > 20 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_28);
					else if ( batteryValue > 5 )
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_15);
					else
						setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_qs_battery_0);
				}
			}
		}
	};
}
