package com.lornevia.activities;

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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrovio.app.Application;
import com.welrovio.app.CustomViewAdapter;
import com.welrovio.app.DrawerItem;
import com.welrovio.app.SQLManager;
import com.welrovio.app.Settings;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecentApps extends Activity implements AdapterView.OnItemLongClickListener {

	private List<ActivityManager.RecentTaskInfo> listaRI; 
	private ActivityManager am;	
	public static PackageManager pm;
	private final Context context = this;
	private SharedPreferences sp;
	public static SQLiteDatabase db;
	private SQLManager dbm;	
	private HashMap<String,String[]> editedApps;	
	public static ArrayList<DrawerItem> apps;	
	public  CustomViewAdapter cva;	
	private GridView gv;	
	public String newIconURI;
	public ImageButton editAppIcon;	
	public static int GRID_STYLE = 1;
	private int orientation;
	private String packageToKill;	
	private boolean showText;
	private TextView newTextView;	
	public static ArrayList<Application> checkedItems;	
	public static final int MULTI_SELECT = 1;
	public static final int FOLDER_EDIT = 2;
	public static final int FOLDER_VIEW = 3;
	public static final int NORMAL = 0;
	public static final int FOLDER_ANIMATION_SPEED = 300;	
	public static int mode = NORMAL;
	public static boolean isDragging = false;
	public static final int ANIMATION_SPEED = 200;
	boolean isLong;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(true);		

		/* Show an icon in the title bar. */
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main_grid);		

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
		// sets the title icon.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));		
		am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		pm = this.getPackageManager();
		sp = getSharedPreferences("AppDrawer_Prefs", 0);
		Settings.getPrefs(sp);
		dbm = new SQLManager(context);		
		db = dbm.getWritableDatabase();
		dbm.onCreate(db);
		checkedItems = new ArrayList<Application>();		
	}	

	private void getEditedAppsFromDB() {
		editedApps = new HashMap<String, String[]>();		

		/* @return Cursor The cursor to execute the query. 
		 * table The table name to compile the query against.
		 * columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent 
		 * reading data from storage that isn't going to be used.
		 * selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself).
		 * Passing null will return all rows for the given table.
		 * selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, 
		 * in order that they appear in the selection. The values will be bound as Strings.
		 * groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). 
		 * Passing null will cause the rows to not be grouped.
		 * having A filter declare which row groups to include in the cursor, if row grouping is being used, 
		 * formatted as an SQL HAVING clause(excluding the HAVING itself). Passing null will cause all row groups to be included, 
		 * and is required when row grouping is not being used.
		 * orderBy How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). 
		 * Passing null will use the default sort order, which may be unordered. */
		Cursor c = db.query("editedApps", new String[]{"activityname","icon","name"}, null, null, null, null, null);	
		// Moves to the first row; the loop then reads exactly getCount() rows.
		c.moveToNext();		
		for (int i = 0; i < c.getCount(); i++){
			String icon;
			// An empty stored icon is saved as the marker "default", which listApps reads as "use
			// the app's own icon". Entries are keyed by activity name and hold {icon, name}.
			if (c.getString(1).equals("")){
				icon = "default";
			} else {
				icon = c.getString(1);
			}			
			editedApps.put(c.getString(0), new String[]{icon,c.getString(2)});
			c.moveToNext();
		}
		c.close();
	}
		
	@Override
	protected void onResume() {		
		showText = true;		
		apps = new ArrayList<DrawerItem>();
		getEditedAppsFromDB();		
		listApps();			
		doLayout();		
		// Inflates main_grid again and builds a new adapter. addApp notifies whichever adapter is
		// in cva at that moment, so apps added later by the background task still show up.
		onConfigurationChanged(new Configuration());		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		setTitleAndIcon();
		super.onResume();
	}

	 @Override
    public void onConfigurationChanged(Configuration newConfig) {
		setContentView(R.layout.main_grid);
        doLayout();
		super.onConfigurationChanged(newConfig);
    }
	 
    /**
     * Returns null when the URI cannot be opened or decoded.
     */
    private Drawable createDrawableFromURI(Uri selectedIcon) {
    	InputStream is = null;
    	try {
			is = getContentResolver().openInputStream(selectedIcon);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}    	
    	Drawable d = null;
    	try {
    		d = Drawable.createFromStream(is, "");
    		is.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    		d = null;
    	}	
    	return d;
    }

	/* List the recently used apps that are still running.
	 * Uses the edited icon and name of an app where
	 * one is stored in the database. */
	private void listApps() {
		apps.clear();		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);		

		listaRI = am.getRecentTasks(20, ActivityManager.RECENT_IGNORE_UNAVAILABLE);	
		
		new AsyncTask<Void, Object, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				return sortApps(); 
			}
			
			private Void sortApps(){
				// Publishes at most 9 apps: every skipped task raises count by one, so the scan
				// reaches further down the list. The most recent task (index 0) is always skipped,
				// so 10 entries are looked at when nothing else is skipped.
				int count = 9;				
				for (int i = 0; i < count; i++) {		
					// Stops once more than 11 tasks were skipped or the list runs out;
					// getRecentTasks caps it at 20. Only on this break is the "no recent apps"
					// text shown (0.8 alpha) or hidden, depending on whether any app was
					// published.
					if (count>20 || listaRI.size() < i+1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								newTextView = (TextView) findViewById(R.id.noRecentApps);
								if (showText) {
									newTextView.setAlpha((float) 0.8);
								} else {
									newTextView.setAlpha((float) 0);
								}
							}							
						});
						
						break;
					}
					ActivityManager.RecentTaskInfo ti = listaRI.get(i);
					Intent intent = ti.baseIntent;
					ResolveInfo appInfo = pm.resolveActivity(intent, 0);

					if (appInfo == null){	
						count ++;
					} else {
						String activityName = appInfo.activityInfo.name;
						String processName = appInfo.activityInfo.processName;
						String packageName = appInfo.activityInfo.packageName;							
						if (i == 0) { // Skip the most recent task
							count ++;
						} else if (packageName.equals(getPackageName())) {
							count ++;
						} else if (packageName.equals(Common.getLauncherName(getBaseContext()))) {
							count ++;
						} else if (!isProcessRunning(processName)) {
							count ++;
						} else {
							Drawable d = null;
							String title = null;
							boolean editedIcon = false;							
							// An edited entry always uses the stored title, and its icon too
							// unless the icon is "default".
							String[] editedApp = editedApps.get(activityName);
							if (editedApp == null) {														
								d = appInfo.loadIcon(pm);
								title = appInfo.loadLabel(pm).toString();
							} else {						
								if (!editedApp[0].equals("default")) {
									Uri imageUri = Uri.parse(editedApps.get(activityName)[0]);					
									d = createDrawableFromURI(imageUri);
								} else {
									d = appInfo.loadIcon(pm);
								}
								title = editedApp[1];
								editedIcon = true;							
							}
								
							PackageInfo pi = null;
							try {
								pi = pm.getPackageInfo(appInfo.activityInfo.packageName, 0);
							} catch (PackageManager.NameNotFoundException e) {
								Log.e("APPDRAWER", "PackageInfo for installation date not found", e);
							}
							showText = false;
							Application application = new Application(
									d,
									title,
									appInfo.activityInfo.packageName,
									activityName,
									ti.baseIntent.getComponent().getClassName(),
									pi.firstInstallTime);
							publishProgress(application, editedIcon);											
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate (Object... values) {
				// Runs on the UI thread. Duplicates are found with DrawerItem equality and are
				// only logged.
				DrawerItem a = (DrawerItem) values[0];		
				if (!containsApp(a)) {	
					addApp(a);						
				} else {
					Log.d("LIST_ITEMS", a.getClass().getName() + " " + a.getName() + " already exists.");
				}
			}
		}.execute();	
	}
	
	 @Override
	 protected void onPostResume() {
		 super.onPostResume();
		 // mode is static and shared by every instance. The adapter takes mode when it is built,
		 // so the layout is rebuilt after the reset.
		 if (mode == FOLDER_VIEW) {
			 mode = NORMAL;
			 doLayout();
		 }
	}

	public void doLayout() {
		cva = new CustomViewAdapter(RecentApps.this, 0, apps, Settings.font, Settings.font_color, Settings.font_size, Settings.icon_size, Settings.list_style,mode);
		orientation = getResources().getConfiguration().orientation;
				if (Settings.list_style == GRID_STYLE) {
					gv = (GridView) findViewById(R.id.gridView);
					gv.setAdapter(cva);
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						gv.setNumColumns(Settings.num_columns_h);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT){
						gv.setNumColumns(Settings.num_columns_v);
					}
					gv.setOnItemClickListener(itemClickListener);
					gv.setOnItemLongClickListener(this);
					gv.setTextFilterEnabled(true);
					gv.setFadingEdgeLength(50);
				}
	}
	
	 /* A callback method invoked when an item in the gridView is clicked. 
	 * This will construct the Intent from the app Component and 
	 * start the Intent on the main thread. */

	 AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		 @Override
		 public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			 DrawerItem it = (DrawerItem) l.getItemAtPosition(position);

			 if (it instanceof Application) {
				 Application app = (Application) it;
				 	prepareStartActivity(app);					
					finish();	
			 }
		 	}
	 	};
	 
	 public void showAppDetails(Application app) {
		 Uri packageURI = Uri.parse("package:" + app.getPackageName());
		 Intent showInfo = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		 startActivity(showInfo);
	 }
	 
	 public boolean isFullscreen() {
			return Settings.fullscreen;
		}
	 

		/* Scrolls the view to the top. */
		public void scrollToTop() {			
			if (Settings.list_style == GRID_STYLE) {
				gv.scrollTo(0, 0);
			}
		}

		@Override
		public boolean onSearchRequested() {
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			return false;
		}

		/* Add an app to the list of displayed apps, notify the view adapter. */
		public void addApp(DrawerItem it) {
			apps.add(it);		
			notifyDataSetChanged();
		}

		/* Remove an app to the list of displayed apps, notify the view adapter. */
		public void removeApp(DrawerItem it) {
			apps.remove(it);
			notifyDataSetChanged();
		}		

		/* Determine whether or not an app exists in the ArrayList. */
		public boolean containsApp(DrawerItem it) {
			return apps.contains(it);
		}	
		
		/* Notify the CustomViewAdapter that the data set has changed. This will refresh the view. */
		public void notifyDataSetChanged() {
			cva.notifyDataSetChanged();
		}

		/**
		 * The activity is finished whenever it stops, so each opening runs onCreate again.
		 */
		@Override
		protected void onStop() {
			super.onStop();
			finish();
		}

		/* long click to kill an app */
		@Override
		public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
			// The grid stays disabled after a long click until the layout is rebuilt.
			gv.setEnabled(false);
			ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(minfo);		
			// Bytes to megabytes, e.g. 524288000 / 1048576 = 500. The value is stored as a string
			// under "oldMem" before the force-stop.
			String oldMem = String.valueOf(minfo.availMem / 0x100000L);		
			SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(getBaseContext());
			prefs.edit().putString("oldMem", oldMem).commit();		
			DrawerItem it = (DrawerItem) l.getItemAtPosition(position);
			Application app = (Application) it;
			Intent intent = app.getIntent(pm);	
			removeApp(it);
			if (intent != null) {
				packageToKill = intent.getComponent().getPackageName();
				// Go home if the app to kill is the task right behind this one. From Android 5 the
				// list holds only this app's own tasks, so there may be none behind it.
					List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(3);
					if (tasks.size() > 1 && tasks.get(1).topActivity.getPackageName().equals(packageToKill)) {
						CommonAction.goHome(getBaseContext());
					}
				// System call to "am force-stop"
				RootContext.commandCapture(getBaseContext(), "am force-stop " + packageToKill);		
			} 
			// Returning true consumes the long click, so no item click follows.
			return true;
		}
	
		
		/**
		 * Exact match on the process name against the currently running processes.
		 */
		public boolean isProcessRunning(String processString) {
	        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	        boolean isThere = false;
	        for (int i = 0; i < processes.size(); i++) {
	            if (processes.get(i).processName
	                    .equals(processString)) {
	                isThere = true;
	                break;
	            }
	        }
	        return isThere;
	    }
		
		private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context receiverContext, Intent intent) {
		        String action = intent.getAction();
		        if (Intent.ACTION_BATTERY_CHANGED.equals(action)){
		            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		            boolean isCharging = 
	                    status == BatteryManager.BATTERY_STATUS_CHARGING ||
	                    status == BatteryManager.BATTERY_STATUS_FULL;
		            if (isCharging) {
		            	// The resource name is built from the level, e.g. level 45 while charging
		            	// gives "drawable/stat_sys_battery_02_charge_anim45".
		            	String icon = "drawable/stat_sys_battery_02_charge_anim" + Integer.toString(level);
		            	int id = getResources().getIdentifier(icon, null, getPackageName());
		            	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, id);		            	
		            } else {
		            	String icon = "drawable/stat_sys_battery_02_" + Integer.toString(level);
		            	int id = getResources().getIdentifier(icon, null, getPackageName());
		            	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, id);
		            }
		        }
		    }
		};
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			try {
			unregisterReceiver(mBatInfoReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dbm.close();
		}

		public void prepareStartActivity(Application app) {
			String packageName = app.getPackageName();
			String className = app.getClassName();
			Intent intent = null;
			// Without a class name the package's default launch intent is used. With one, an
			// explicit launcher intent starts the component in its own task.
			if (className == null) {
				intent = getPackageManager().getLaunchIntentForPackage(packageName);
			} else {
				ComponentName cn = new ComponentName(packageName, className);
				intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				int pFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
				intent.setFlags(pFlags);
			}
			try {
				startActivity(intent);
			} catch (Exception ev) {
				intent = getPackageManager().getLaunchIntentForPackage(packageName);
				startActivity(intent);
			}
		}
		
		public void setTitleAndIcon() {
			// Update the time
			Time t = new Time();
			t.setToNow();
			
			int hour = t.hour;
			int minute = t.minute;			
			String min = Integer.toString(minute);
			
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d");
			String strDate = sdf.format(cal.getTime());
			String date ="";
			// If the locale is Chinese or Japanese add 日 at the end
			for (String lang : new String[]{Locale.CHINESE.getLanguage(), Locale.JAPANESE.getLanguage()}) {
				if (Locale.getDefault().getLanguage().equals(lang)) {
					date = "<sup><small><small>" + strDate + "日" + "</small></small></sup>";
					break;
				} else {
					date = "<sup><small><small>" + strDate + "</small></small></sup>";
				}
			}
						
			// Carry out the formatting...
			if (min.length() == 1) {
				min = "0" + min;
			}		
			// In 12-hour mode 15:07 shows as 3:07 and 0:07 as 12:07.
			if(hour > 12 && !DateFormat.is24HourFormat(this)) {
				hour = hour - 12;
			} else if(hour == 0 && !DateFormat.is24HourFormat(this)) {
				hour = 12;
			}		
			Spanned s = Html.fromHtml(hour + ":" + min + "&nbsp;" + date);
			setTitle(s);
			registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		}
}
