/*
 * onCreate reads the preferences, picks the theme, then builds the pager and the drawer. Both
 * share mActivePosition and the "pageNumber" preference, and the pager listener keeps them in
 * step. It then sets up ads and billing and starts a chain of checks. The background root check in
 * startup leads to requestPermission, then onRequestPermissionsResult, then
 * requestRestOfPermissions. That last step walks through overlay, write-settings and
 * accessibility, and any missing grant calls stopMainService. The message bar is static, so other
 * classes can post hints through showMessage while this screen exists.
 */
package com.lornevia.aiogestures;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.home.taskarou.CommonForPreference;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.preference.SettingsActivity;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;
import net.simonvt.menudrawer.samples.MenuAdapter;
import net.simonvt.messagebar.MessageBar;

/**
 * Phone screen: the three pages in a ViewPager, a side drawer to reach them and the settings,
 * and the message bar, ads and billing of the start screen.
 */
public class MainActivity extends BaseActivity implements MessageBar.OnMessageClickListener {

	/**
	 * These are requested together at runtime; if any one of them is denied,
	 * onRequestPermissionsResult stops the service and closes the screen.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Set by the ad listener; showHideAds reads it to swap the ad layout and snackView.
	 */
	private boolean adLoaded;
	private View fab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Prefs and editor are read before super.onCreate because the theme choice depends on
		// them; light_theme defaults to on for tablets.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// The theme must be set before super.onCreate to take effect.
		if (prefs.getBoolean("light_theme", Common.isTablet(this)))
			setTheme(R.style.LightTheme);
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		new CommonForPreference(this);

		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT);
		mMenuDrawer.setContentView(R.layout.activity_main);

		mSectionsPagerAdapter = new PagerAdapter(getSupportFragmentManager(), this);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Each page change saves "pageNumber" at once with commit, moves the drawer highlight and
		// rebuilds the options menu so page-specific items refresh.
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				editor.putInt("pageNumber", position).commit();
				mActivePosition = position;
				mAdapter.setActivePosition(position);
				// fab is assigned just below. The listener only fires on later page changes, such
				// as the restore at the end of onCreate, and by then fab is set.
				fab.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				invalidateOptionsMenu();
			}
		});
		// The add-keys item of the menu stays hidden; this button on the keys page opens it
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addKeyMultiSelect();
			}
		});
		mActivePosition = prefs.getInt("pageNumber", 0);
		// Stored at once too: ActionPicker offers "no action" only while the keys page (0) is shown
		editor.putInt("pageNumber", mActivePosition).commit();

		// Drawer rows: the pages, then the settings screen
		List<Object> items = new ArrayList<>();
		// Drawer row i below the page count maps to pager page i; the single extra row after them
		// opens the settings.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
			items.add(new MenuAdapter.Item(mSectionsPagerAdapter.getPageTitle(i), 0));
		items.add(new MenuAdapter.Item(getString(R.string.settings), android.R.drawable.ic_menu_preferences));
		mList = new ListView(this);
		mAdapter = new MenuAdapter(this, items);
		mAdapter.setListener(new MenuAdapter.MenuListener() {
			@Override
			public void onActiveViewChanged(View v) {
				mMenuDrawer.setActiveView(v, mActivePosition);
			}
		});
		mAdapter.setActivePosition(mActivePosition);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With three pages, rows 0 to 2 switch the page and row 3 starts SettingsActivity;
				// either way the drawer closes.
				if (position < mSectionsPagerAdapter.getCount())
					mViewPager.setCurrentItem(position);
				else
					startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				mMenuDrawer.closeMenu();
			}
		});
		mMenuDrawer.setMenuView(mList);
		// The saved page is restored only after the listener and the drawer adapter exist, so both
		// follow it.
		mViewPager.setCurrentItem(mActivePosition);

		actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);

		// manageAds assigns adLayout and snackView, which showHideAds later uses from onRestart.
		manageAds();
		if (Common.hasGooglePlay(this))
			initIAB();
		startup();
	}

	/**
	 * Shows a hint in the message bar. The id travels as the click token; the accessibility hints
	 * open the accessibility settings when clicked, 0 gives no action.
	 */
	public static void showMessage(String text, int id) {
		// The bar is static and null until this screen has been created; calls before then do
		// nothing.
		if (mMessageBar == null)
			return;
		Bundle token = null;
		String action = null;
		// Only these two hint ids get a token and a "view" action; any other id, including 0,
		// shows plain text that cannot be clicked.
		if (id == R.string.hint_you_need_to_enable || id == R.string.new_you_need_to_enable) {
			token = new Bundle();
			token.putInt("id", id);
			action = AppContext.getAppContext().getString(R.string.view);
		}
		// Clearing first drops any queued message, so the newest one shows at once.
		mMessageBar.clear();
		mMessageBar.show(text, action, 0, token);
	}

	/**
	 * The one-time note after the first status-bar pull-down choice (PreferenceFragment2).
	 */
	public static void messageBarSwipeStatusBar() {
		showMessage(AppContext.getAppContext().getString(R.string.status_bar_can_be_pulled_down_in_full_screen_games_), 0);
	}

	@Override
	public void onMessageClick(Parcelable token) {
		// Only the accessibility hints carry a token, so any token means opening the accessibility
		// settings.
		if (token != null) {
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads its extras from getIntent, so the newest launch intent has to replace the
		// old one.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by the settings screen after a theme change
		if (shouldRecreate) {
			// The flag is cleared before recreate so the new instance does not recreate again.
			shouldRecreate = false;
			recreate();
			return;
		}
		dragToTop();
		// Common.displayMessage opens this screen with number 1, or 2 for a failed root request
		int number = getIntent() != null ? getIntent().getIntExtra("number", 0) : 0;
		if (number == 1)
			showMessage(getString(R.string.new_you_need_to_enable), R.string.new_you_need_to_enable);
		else if (number == 2)
			showMessage(getString(R.string.failed_to_acquire_root), 0);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Clearing the intent after a restart stops the same "number" hint from showing on every
		// return; onResume handles the null.
		setIntent(null);
		invalidateOptionsMenu();
		showHideAds();
		Common.checkAccessibility(this);
		Common.hasPermission(this);
		// Removing first means several restarts within a second leave only one pending service
		// update.
		mHandler.removeCallbacks(updateServiceRunnable);
		mHandler.postDelayed(updateServiceRunnable, 1000);
		requestPermission();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.updateNotificationService(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors from dispose are only logged. The helper is then nulled, so billing callbacks
		// that arrive later see null and do nothing.
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHelper = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open or opening drawer first and leaves the screen only when the drawer
		// is shut.
		int state = mMenuDrawer.getDrawerState();
		if (state == MenuDrawer.STATE_OPEN || state == MenuDrawer.STATE_OPENING)
			mMenuDrawer.closeMenu();
		else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first chance at each result; the ones it does not own, such
		// as the overlay (111) and write-settings (222) requests, go to super.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	private Runnable updateServiceRunnable = new Runnable() {
		@Override
		public void run() {
			Common.updateNotificationService(getBaseContext());
		}
	};

	/** After a custom key is added, drags the list up so the new key at the bottom comes into view. */
	private void dragToTop() {
		// dragToBottom is one-shot: it is cleared here, so the drag runs once per added key.
		if (!dragToBottom)
			return;
		dragToBottom = false;
		// The Timer thread waits 100 ms for the list to settle; it also keeps sendPointerSync off
		// the main thread, where Instrumentation does not allow it.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				float x = Common.getScreenWidth(getBaseContext()) / 2;
				float h = Common.getScreenHeight(getBaseContext());
				// On a 1920-pixel-high screen the touch goes down at 1152, moves to 960 and lifts
				// at 768, an upward drag of 384 pixels down the middle.
				float[] ys = {h * 3 / 5, h / 2, h * 2 / 5};
				int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
				long downTime = SystemClock.uptimeMillis();
				// SecurityException is thrown when the events would land in another app's window;
				// the drag is then skipped without notice.
				try {
					for (int i = 0; i < ys.length; i++)
						new Instrumentation().sendPointerSync(MotionEvent.obtain(downTime,
								SystemClock.uptimeMillis(), actions[i], x, ys[i], 0));
				} catch (SecurityException e) {
				}
			}
		}, 100);
	}

	private void manageAds() {
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		snackView = (LinearLayout) findViewById(R.id.snackView);
		// The banner is created only while the service is enabled and either premium is not set or
		// there is no Google Play to confirm a purchase.
		if (Common.serviceEnabled(this)
				&& (!prefs.getBoolean("is_premium", false) || !Common.hasGooglePlay(this))) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			AdView mAdView = new AdView(this);
			mAdView.setAdSize(AdSize.SMART_BANNER);
			mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adLoaded = true;
					showHideAds();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					adLoaded = false;
					showHideAds();
				}
			});
			mAdView.setLayoutParams(params);
			adLayout.addView(mAdView);
			mAdView.loadAd(new AdRequest.Builder().build());
		}
	}

	private void showHideAds() {
		// Visibility changes only when not premium, Google Play is present and the service is on.
		// A loaded ad shows adLayout and hides snackView; a failed load does the opposite.
		if (!prefs.getBoolean("is_premium", false) && Common.hasGooglePlay(this) && Common.serviceEnabled(this)) {
			adLayout.setVisibility(adLoaded ? View.VISIBLE : View.GONE);
			snackView.setVisibility(adLoaded ? View.GONE : View.VISIBLE);
		}
	}

	private void initIAB() {
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// gotProblem is set and the options menu is rebuilt so the menu can take the
					// failed billing setup into account.
					gotProblem = true;
					invalidateOptionsMenu();
					return;
				}
				// onDestroy may have nulled the helper while setup was still running.
				if (mHelper == null)
					return;
				try {
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							// Only an owned "ad_removal" purchase calls purchaseSuccess; a failed
							// query or no purchase leaves the current state as it is.
							if (mHelper != null && !result.isFailure()
									&& inventory.getPurchase("ad_removal") != null)
								purchaseSuccess();
						}
					});
				} catch (IabHelper.IabAsyncInProgressException e) {
					// Thrown when another billing operation is still running; the inventory query
					// is then skipped for this launch.
					e.printStackTrace();
				}
			}
		});
	}

	/** Root check off the main thread, then the permissions, as on the tablet screen. */
	private void startup() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These checks run su and can wait on the user's grant dialog, so they stay off
				// the main thread.
				final boolean suAvailable = RootTools.isAccessGiven();
				// rootDenied means the device has root but this app was not given access.
				final boolean rootDenied = !suAvailable && RootTools.isRootAvailable();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Either outcome marks root as available, but only a denial shows the
						// failure hint, and without granted access the non-root permission path
						// runs instead.
						if (suAvailable || rootDenied)
							Common.setRootAvailable(true);
						if (rootDenied)
							showMessage(getString(R.string.failed_to_acquire_root), 0);
						if (!suAvailable)
							RootContext.getPermissionForNonRoot(getBaseContext());
						requestPermission();
					}
				});
			}
		}).start();
	}

	private void requestPermission() {
		List<String> toRequest = new ArrayList<>();
		for (String permission : PERMISSIONS)
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				toRequest.add(permission);
		// Only missing permissions are requested; when none are missing the chain goes straight on
		// to the special permissions.
		if (toRequest.isEmpty())
			requestRestOfPermissions();
		else
			ActivityCompat.requestPermissions(this, toRequest.toArray(new String[toRequest.size()]), 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 0 is the only request this screen makes. Any denial stops the service and finishes
		// the screen, while an empty result array falls through to the rest of the chain.
		if (requestCode == 0)
			for (int result : grantResults)
				if (result != PackageManager.PERMISSION_GRANTED) {
					stopMainService();
					finish();
					return;
				}
		requestRestOfPermissions();
	}

	private void requestRestOfPermissions() {
		Uri uri = Uri.parse("package:" + getPackageName());
		// Overlay comes first, then write-settings. Each opens this app's page in system settings
		// and stops the service, and the chain resumes from onRestart's requestPermission when the
		// user returns.
		if (!Common.hasOverlayPermission(this)) {
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), 111);
			stopMainService();
		} else if (!Common.hasWritePermission(this)) {
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri), 222);
			stopMainService();
		} else {
			// The preference defaults to true and is turned off once the changelog has been shown,
			// so it appears once.
			if (prefs.getBoolean("changelog_590", true)) {
				editor.putBoolean("changelog_590", false).commit();
				new ChangeLogDialog(this).show();
			}
			// Root is requested only when it is known to exist, no root shell is running yet,
			// TaskarouService is running and the service is enabled.
			if (!Common.isAccessibilityServiceEnabled())
				stopMainService();
			else if (Common.isRootAvailable() && !RootContext.isRootShellRunning()
					&& TaskarouService.isServiceRunning() && Common.serviceEnabled(this))
				startService(new Intent(this, TaskarouService.class).setAction("acquireRoot"));
		}
	}

	private void stopMainService() {
		// Removes device admin, turns off the four start preferences, asks NotificationService to
		// refresh its dot if accessibility is on, and broadcasts DESTROY_VIEWS.
		CommonAction.removeDeviceAdmin(this);
		editor.putBoolean("touch_startPref", false).commit();
		editor.putBoolean("stylus_startPref", false).commit();
		editor.putBoolean("status_startPref", false).commit();
		editor.putBoolean("hard_startPref", false).commit();
		if (Common.isAccessibilityServiceEnabled())
			startService(new Intent(this, NotificationService.class).setAction("update_dot"));
		sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
	}
}
