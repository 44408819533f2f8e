/*
 * Hosts the app's main screen: the current page of a view pager decides which action-bar items
 * show, the home button toggles a side drawer, and dialogs edit shared preferences for the input
 * device, the UI mode, which keys get buttons and a set of custom key codes. Most dialogs commit
 * their choices through editor and then call restartPackage, which stops TaskarouService, finishes
 * this activity and relaunches the app. A billing flow for one SKU ends in purchaseSuccess, which
 * marks the user premium and animates the ad and snack views away. prefs, editor and mViewPager
 * are used without null checks, so they must be assigned before the menu or dialogs are used.
 */
package com.lornevia.aiogestures;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.activities.BlankActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.samples.MenuAdapter;
import net.simonvt.messagebar.MessageBar;

public class MainMenu extends FragmentActivity {
	protected IabHelper mHelper;
	/**
	 * Product id passed to launchPurchaseFlow and compared against the SKU of the finished
	 * purchase.
	 */
	protected final static String PURCHASE_ID = "ad_removal";
	protected final static String base64EncodedPublicKey =
			"YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Ignores results that arrive after mHelper is null; a successful purchase only unlocks
	 * premium when its SKU equals PURCHASE_ID.
	 */
	protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result);
			if (mHelper != null) {
				if (result.isFailure()) {
					Log.d(TAG, "Error purchasing: ");
				} else {
					Log.d(TAG, "Purchase successful.");
					if (purchase.getSku().equals(PURCHASE_ID)) {
						purchaseSuccess();
					}
				}
			}
		}
	};
	protected final static String TAG = "MainActivity";
	protected GoogleAnalytics mGaInstance;
	protected Tracker mGaTracker;
	protected ActionBar actionBar;
	protected ViewPager mViewPager;
	protected PagerAdapter mSectionsPagerAdapter;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
	protected static MenuDrawer mMenuDrawer;
	protected MenuAdapter mAdapter;
	protected ListView mList;
	protected static MessageBar mMessageBar;
	protected LinearLayout snackView;
	protected LinearLayout adLayout;
	protected View indicator;
	protected AdView adView;
	protected Handler mHandler;
	protected Button purchaseButton;
	/**
	 * Static flag that any caller can set through setShouldRecreate, without holding an instance.
	 */
	public static boolean shouldRecreate;
	protected boolean gotProblem;
	protected boolean dragToBottom;
	protected boolean checkUpdate;
	protected DevicePolicyManager policyManager;
	protected ComponentName componentName;
	/**
	 * Labels shown by the last key multi-select dialog; its OK handler reads them back by index.
	 */
	private CharSequence[] array;
	/**
	 * Key code captured by the custom-key dialog; 0 means no key has been pressed yet.
	 */
	private int currentKeyCode;
	/**
	 * Selected index shared by showInputChoice and changeUiDialog; each seeds it from prefs, and
	 * the single-choice listener updates it before OK reads it.
	 */
	private int choiceNumber;
	/**
	 * Starts at -1, which is not a valid list position.
	 */
	protected int mActivePosition = -1;
	protected boolean shouldCollect = true;
	private TextView customKey;
	protected static int link = 0;

	/**
	 * Left empty on purpose: the multi-choice dialog updates the checked array passed to it, and
	 * the OK handler reads that array.
	 */
	protected DialogInterface.OnMultiChoiceClickListener onChoice = new DialogInterface.OnMultiChoiceClickListener() {
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		}
	};

	public static void setShouldRecreate(boolean should) {
		shouldRecreate = should;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_in_one_title_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Loads the drawable and recolors it dark gray even when item is null; only the setIcon call
	 * is guarded.
	 */
	private void setTintedIcon(MenuItem item, int drawable) {
		Drawable mDrawable = getResources().getDrawable(drawable);
		mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, mDrawable);
		if (item != null) {
			item.setIcon(mDrawable);
		}
	}

	/**
	 * Visibility depends on the pager page. Page 0 shows the add-key and custom-key items, and
	 * page 1 shows switch-UI plus hover when has_hover is set. Page 2 hides the overflow item.
	 * Below API 18 the add, custom and hover items stay hidden, and switch-UI keeps its resource
	 * visibility. From API 21 add-key is hidden on every page.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem switchUiButton = menu.findItem(R.id.item4);
		MenuItem hoverButton = menu.findItem(R.id.item6);
		MenuItem addKeyButton = menu.findItem(R.id.item7);
		MenuItem customKeyButton = menu.findItem(R.id.item8);
		MenuItem overflow = menu.findItem(R.id.overflow);

		// Tint the white icons dark when the light theme is used
		if (Build.VERSION.SDK_INT >= 21) {
			if (prefs.getBoolean("light_theme", false)) {
				setTintedIcon(switchUiButton, R.drawable.ic_add_box_white);
				setTintedIcon(hoverButton, R.drawable.ic_mouse_white);
				setTintedIcon(customKeyButton, R.drawable.ic_keyboard_white);
			}
		}

		if (Build.VERSION.SDK_INT >= 18) {
			if (mViewPager.getCurrentItem() == 0) {
				addKeyButton.setVisible(true);
				customKeyButton.setVisible(true);
			} else {
				addKeyButton.setVisible(false);
				customKeyButton.setVisible(false);
			}
			if (mViewPager.getCurrentItem() == 1) {
				switchUiButton.setVisible(true);
				if (prefs.getBoolean("has_hover", false)) {
					hoverButton.setVisible(true);
				} else {
					hoverButton.setVisible(false);
				}
			} else {
				switchUiButton.setVisible(false);
				hoverButton.setVisible(false);
			}
		} else {
			addKeyButton.setVisible(false);
			customKeyButton.setVisible(false);
			hoverButton.setVisible(false);
		}

		if (mViewPager.getCurrentItem() == 2) {
			overflow.setVisible(false);
		} else {
			overflow.setVisible(true);
		}

		// Runs after the page checks, so on API 21 and above it overrides the add-key visibility
		// set for page 0.
		if (Build.VERSION.SDK_INT >= 21) {
			addKeyButton.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Each branch opens a dialog or the drawer, and super is still called so its result is
			// returned.
			case android.R.id.home:
				showSideMenu();
				break;
			case R.id.item8:
				addCustomKey();
				break;
			case R.id.item6:
				showInputChoice();
				break;
			case R.id.item4:
				changeUiDialog();
				break;
			case R.id.item7:
				addKeyMultiSelect();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the two stored flags to a choice: both set gives 2, stylus only gives 1, and touch only
	 * or neither gives 0. Confirming with OK writes both flags and input_device to match, then
	 * restarts.
	 */
	private void showInputChoice() {
		if (prefs.getBoolean("touch_startPref", false) && prefs.getBoolean("stylus_startPref", false)) {
			choiceNumber = 2;
		} else {
			if (prefs.getBoolean("stylus_startPref", false)) {
				choiceNumber = 1;
			} else {
				choiceNumber = 0;
			}
		}
		AlertDialog mDialog = new AlertDialog.Builder(MainMenu.this).setTitle(R.string.choose_input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface mInterface, int mInt) {
				switch (choiceNumber) {
					case 0:
						editor.putBoolean("touch_startPref", true).commit();
						editor.putBoolean("stylus_startPref", false).commit();
						editor.putInt("input_device", 0).commit();
						break;
					case 1:
						editor.putBoolean("touch_startPref", false).commit();
						editor.putBoolean("stylus_startPref", true).commit();
						editor.putInt("input_device", 1).commit();
						break;
					case 2:
						editor.putBoolean("touch_startPref", true).commit();
						editor.putBoolean("stylus_startPref", true).commit();
						editor.putInt("input_device", 2).commit();
						break;
				}
				restartPackage();

			}
		}).setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(R.array.inputDevice, choiceNumber, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface mInterface, int mint) {
						choiceNumber = mint;
					}
				})
				.create();
		mDialog.show();
	}

	/**
	 * basic_ui wins if set; otherwise diagonal_swipe picks 2, else 1. Both read with default true,
	 * so a fresh install starts at 0.
	 */
	private void changeUiDialog() {

		if (prefs.getBoolean("basic_ui", true)) {
			choiceNumber = 0;
		} else {
			if (prefs.getBoolean("diagonal_swipe", true)) {
				choiceNumber = 2;
			} else {
				choiceNumber = 1;
			}

		}
		AlertDialog mDialog = new AlertDialog.Builder(MainMenu.this).setTitle(R.string.switch_ui)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface mInterface, int mInt) {
						// Broadcast goes out before the new mode is written, then the restart
						// follows.
						sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
						switch (choiceNumber) {
							case 0:
								editor.putBoolean("tablet_ui", false).commit();
								editor.putBoolean("diagonal_swipe", false).commit();
								editor.putBoolean("basic_ui", true).commit();
								editor.putBoolean("stylus_startPref", false).commit();
								editor.putBoolean("touch_startPref", false).commit();
								editor.putBoolean("touch_switcher", false).commit();
								break;
							case 1:
								editor.putBoolean("diagonal_swipe", false).commit();
								editor.putBoolean("basic_ui", false).commit();
								editor.putBoolean("tablet_ui", true).commit();
								editor.putBoolean("stylus_startPref", false).commit();
								editor.putBoolean("touch_startPref", false).commit();
								editor.putBoolean("touch_switcher", false).commit();
								break;
							case 2:
								editor.putBoolean("basic_ui", false).commit();
								editor.putBoolean("diagonal_swipe", true).commit();
								editor.putBoolean("tablet_ui", true).commit();
								editor.putBoolean("stylus_startPref", false).commit();
								editor.putBoolean("touch_startPref", false).commit();
								editor.putBoolean("touch_switcher", false).commit();
								// Diagonal mode raises swipe_distance to at least 50: a stored 30
								// (or the default 30 when unset) becomes 50, while 70 stays.
								if (prefs.getInt("swipe_distance", 30) < 50) {
									editor.putInt("swipe_distance", 50).commit();
								}
								break;
						}
						restartPackage();

					}
				}).setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(R.array.switchUI, choiceNumber, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface mInterface, int mint) {
						choiceNumber = mint;
					}
				})
				.create();
		mDialog.show();
	}

	/**
	 * Builds two parallel lists, labels in item and their current pref values in mBoolean, and
	 * both use the same conditions in the same order. Index i must therefore refer to the same key
	 * in both, because the OK handler writes isChecked[i] under findKey(array[i]). Any key added
	 * to one list needs the same condition in the other and a label in findKey.
	 */
	public void addKeyMultiSelect() {
		final boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		final boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasRecent = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
		final boolean hasMenu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
		final boolean hasCamera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
		final boolean hasSearch = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
		final boolean hasCall = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CALL);
		final boolean navBar = Common.hasNavigationBar(this);
		final ArrayList<CharSequence> item = new ArrayList<>(); // Max Size: 12
		final ArrayList<Boolean> mBoolean = new ArrayList<>(); // Max Size: 12

		if (hasHome) {
			item.add(getString(R.string.home_key));
		}
		if (hasBack) {
			item.add(getString(R.string.back_key));
		}
		if (hasRecent) {
			item.add(getString(R.string.recent_app));
		}
		if (hasMenu) {
			item.add(getString(R.string.menu_key));
		}

		// hasLongClick is called here and again below; it can commit false soft-key prefs, so both
		// calls return the same answer within this method.
		if (navBar) {
			if (hasLongClick()) {
				item.add(getString(R.string.back_soft_key_));
				if (RootContext.isRootShellRunning()) {
					item.add(getString(R.string.recent_soft_key_));
				}
			}
		} else {
			// Without a navigation bar the soft-key entries are omitted and their prefs are
			// cleared, so they cannot stay enabled unseen.
			editor.putBoolean("show_soft_back", false).commit();
			editor.putBoolean("show_soft_recent", false).commit();
		}

		if (hasCamera) {
			item.add(getString(R.string.shutter_button));
		}
		if (hasSearch) {
			item.add(getString(R.string.search_key));
		}
		if (hasCall) {
			item.add(getString(R.string.call_key));
		}
		item.add(getString(R.string.set_volume_up));
		item.add(getString(R.string.set_volume_down));
		// Power is offered only while the root shell runs; otherwise show_power is forced off.
		if (RootContext.isRootShellRunning()) {
			item.add(getString(R.string.power_key));
		} else {
			editor.putBoolean("show_power", false).commit();
		}
		// Defaults mirror the navigation bar: hardware home, back, recents and menu default on
		// only without a nav bar, while volume up and down default on only with one.
		if (hasHome) {
			mBoolean.add(prefs.getBoolean("show_home", !navBar));
		}
		if (hasBack) {
			mBoolean.add(prefs.getBoolean("show_back", !navBar));
		}
		if (hasRecent) {
			mBoolean.add(prefs.getBoolean("show_recents", !navBar));
		}
		if (hasMenu) {
			mBoolean.add(prefs.getBoolean("show_menu", !navBar));
		}

		if (navBar) {
			if (hasLongClick()) {
				mBoolean.add(prefs.getBoolean("show_soft_back", false));
				if (RootContext.isRootShellRunning()) {
					mBoolean.add(prefs.getBoolean("show_soft_recent", false));
				}
			}
		}

		if (hasCamera) {
			mBoolean.add(prefs.getBoolean("show_camera", false));
		}
		if (hasSearch) {
			mBoolean.add(prefs.getBoolean("show_search", false));
		}
		if (hasCall) {
			mBoolean.add(prefs.getBoolean("show_call", false));
		}
		mBoolean.add(prefs.getBoolean("show_up", navBar));
		mBoolean.add(prefs.getBoolean("show_down", navBar));
		if (RootContext.isRootShellRunning()) {
			mBoolean.add(prefs.getBoolean("show_power", false));
		}

		array = new CharSequence[item.size()];
		item.toArray(array);

		final boolean[] isChecked = toPrimitiveArray(mBoolean);
		Dialog mCustomDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.add_keys))
				.setMultiChoiceItems(array, isChecked, onChoice)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// isChecked now holds the user's toggles because the dialog updated it in
						// place.
						for (int i = 0; i < array.length; i++) {
							editor.putBoolean(findKey(array[i].toString()), isChecked[i]).commit();
						}
						restartPackage();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		mCustomDialog.show();
	}

	/**
	 * Returns true only on API 21 or above with the root shell running and at least one of
	 * show_soft_back, show_soft_recent or has_long_click set. In every other case it also commits
	 * both soft-key prefs as false.
	 */
	private boolean hasLongClick() {
		boolean available = true;
		if (Build.VERSION.SDK_INT >= 21 && RootContext.isRootShellRunning()) {
			if (!prefs.getBoolean("show_soft_back", false) && !prefs.getBoolean("show_soft_recent", false) && !prefs.getBoolean("has_long_click", false)) {
				available = false;
			}
		} else {
			available = false;
			editor.putBoolean("show_soft_back", false).commit();
			editor.putBoolean("show_soft_recent", false).commit();
		}
		return available;
	}

	/**
	 * Unboxes each element in order; callers pass values from prefs.getBoolean, so none is null.
	 */
	private boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
		final boolean[] primitives = new boolean[booleanList.size()];
		int index = 0;
		for (Boolean object : booleanList) {
			primitives[index++] = object;
		}
		return primitives;
	}

	/**
	 * Resets currentKeyCode to 0 so Add and Remove refuse until a key has been pressed in the
	 * dialog.
	 */
	public void addCustomKey() {
		currentKeyCode = 0;
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mView = mInflater.inflate(R.layout.custom_keys_activity, new LinearLayout(this));
		customKey = (TextView) mView.findViewById(R.id.customKeyField);
		Dialog mCustomDialog = new AlertDialog.Builder(this).setTitle(R.string.add_custom_key).setView(mView)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
						// KEYCODE_FOCUS is skipped. Returning true consumes every key, so Back is
						// recorded as a code rather than closing the dialog.
						if (keyCode != KeyEvent.KEYCODE_FOCUS) {
							currentKeyCode = keyCode;
							if (customKey != null) {
								customKey.setText(Common.keyToString(keyCode) + " (" + keyCode + ")");
							}
						}
						return true;
					}
				}).setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface mInterface, int mInt) {
						// Removing a code that is not in the set leaves it unchanged but still
						// rewrites the pref and opens BlankActivity.
						if (currentKeyCode == 0) {
							Toast.makeText(getBaseContext(), R.string.this_item_cannot_be_added_, Toast.LENGTH_LONG).show();
						} else {
							// Codes are stored as decimal strings, so pressing key code 24 stores
							// "24". The pref is removed and committed before the edited set is
							// written.
							Set<String> custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
							editor.remove("custom_key_set").commit();
							custom_key_set.remove(Integer.toString(currentKeyCode));
							editor.putStringSet("custom_key_set", custom_key_set).commit();
							startActivity(new Intent(getBaseContext(), BlankActivity.class));
							dragToBottom = true;
						}
					}
				}).setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface mInterface, int mInt) {
						if (currentKeyCode == 0) {
							Toast.makeText(getBaseContext(), R.string.this_item_cannot_be_added_, Toast.LENGTH_LONG).show();
						} else {
							// Adding a code already present leaves the set unchanged because it is
							// a Set.
							Set<String> custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
							editor.remove("custom_key_set").commit();
							custom_key_set.add(Integer.toString(currentKeyCode));
							editor.putStringSet("custom_key_set", custom_key_set).commit();
							startActivity(new Intent(getBaseContext(), BlankActivity.class));
							dragToBottom = true;
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		mCustomDialog.show();
	}

	/**
	 * Removes the device-admin grant for componentName only when it is currently active.
	 */
	protected void deactivateManager() {
		boolean active = policyManager.isAdminActive(componentName);
		if (active) {
			policyManager.removeActiveAdmin(componentName);
		}

	}

	/**
	 * Stops the service before finishing, then relaunches the package's launcher intent. Clear-top
	 * and reset-task flags keep the launcher activity from stacking on an old task.
	 */
	protected void restartPackage() {
		stopService(new Intent(this, TaskarouService.class));
		finish();
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Reverses a label from addKeyMultiSelect to its pref key by comparing against each string
	 * resource. Returns null when nothing matches, so every label added there needs a branch here.
	 */
	private String findKey(String mString) {
		String key = null;
		if (mString.equals(getString(R.string.home_key))) {
			key = "show_home";
		} else if (mString.equals(getString(R.string.back_key))) {
			key = "show_back";
		} else if (mString.equals(getString(R.string.back_soft_key_))) {
			key = "show_soft_back";
		} else if (mString.equals(getString(R.string.recent_soft_key_))) {
			key = "show_soft_recent";
		} else if (mString.equals(getString(R.string.recent_app))) {
			key = "show_recents";
		} else if (mString.equals(getString(R.string.menu_key))) {
			key = "show_menu";
		} else if (mString.equals(getString(R.string.set_volume_up))) {
			key = "show_up";
		} else if (mString.equals(getString(R.string.set_volume_down))) {
			key = "show_down";
		} else if (mString.equals(getString(R.string.shutter_button))) {
			key = "show_camera";
		} else if (mString.equals(getString(R.string.search_key))) {
			key = "show_search";
		} else if (mString.equals(getString(R.string.call_key))) {
			key = "show_call";
		} else if (mString.equals(getString(R.string.power_key))) {
			key = "show_power";
		}
		return key;
	}

	/**
	 * Writes is_premium first and invalidates the menu so it is rebuilt. Then it runs the same
	 * hide animation on the ad and snack views, with one listener each, and sets each view to GONE
	 * when its animation ends. Null views are skipped.
	 */
	protected void purchaseSuccess() {
		editor.putBoolean("is_premium", true).commit();
		invalidateOptionsMenu();
		Animation anim1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.snackbar_hide_animation);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (adLayout != null) {
					adLayout.setVisibility(View.GONE);
				}
			}
		});
		Animation anim2 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.snackbar_hide_animation);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (snackView != null) {
					snackView.setVisibility(View.GONE);
				}
			}
		});
		if (adLayout != null) {
			adLayout.startAnimation(anim1);
		}
		if (snackView != null) {
			snackView.startAnimation(anim2);
		}
	}

	protected void showSideMenu() {
		mMenuDrawer.toggleMenu();
	}

	/**
	 * Starts the purchase only when Google Play is present, the user is not already premium and
	 * gotProblem is false. 10001 is the request code passed to the billing helper.
	 */
	public void doPurchase(View view) {
		if (Common.hasGooglePlay(this)) {
			if (!prefs.getBoolean("is_premium", false)) {
				if (!gotProblem) {
					mHelper.launchPurchaseFlow(this, PURCHASE_ID, 10001, mPurchaseFinishedListener);
				}
			}
		}
	}
}
