/*
 * Shared base for the app's screens: it builds the title-bar menu and the dialogs behind it, and
 * each dialog writes the user's choice to shared preferences and then relaunches the app so the
 * new settings take effect. Menu selection routes to four dialogs (input device, UI layout,
 * built-in keys, custom key) or toggles the drawer. The input and UI dialogs share the
 * choiceNumber field, which is seeded from preferences and updated as the user taps. The key
 * dialog builds a label list and a checked-state list in lockstep, and saving maps each label back
 * to its preference key. A billing helper runs the ad-removal purchase, after which the ad and
 * snack views are animated away. Nothing here assigns prefs, editor or mViewPager, so they must be
 * set before any menu or dialog code runs.
 */
package com.lornevia.aiogestures;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.lornevia.activities.BlankActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.samples.MenuAdapter;
import net.simonvt.messagebar.MessageBar;

public class BaseActivity extends FragmentActivity
{

	protected IabHelper mHelper;
	protected static final String TAG = "MainActivity";
	protected static int link = 0;
	protected LinearLayout adLayout;
	protected LinearLayout snackView;
	protected View indicator;
	protected boolean dragToBottom;
	protected boolean gotProblem;

	protected static MenuDrawer mMenuDrawer;
	protected MenuAdapter mAdapter;
	protected ListView mList;
	protected int mActivePosition = -1;

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;

	protected ActionBar actionBar;

	// Declare pager adapter
	protected PagerAdapter mSectionsPagerAdapter;

	// Declare ViewPager
	protected ViewPager mViewPager;

	protected Handler mHandler;

	protected static MessageBar mMessageBar;

	/**
	 * Labels shown in the key dialog, kept so the OK handler can map each row position back to its
	 * preference key.
	 */
	private CharSequence[] array;

	static boolean shouldRecreate;

	private TextView customKey;
	/**
	 * Key code captured by the custom-key dialog; 0 means no key has been pressed since the dialog
	 * opened.
	 */
	private int currentKeyCode;

	/**
	 * Index of the selected option, shared by the input and UI dialogs: each dialog seeds it from
	 * preferences, its single-choice listener overwrites it on every tap, and its OK handler acts
	 * on whatever value it holds.
	 */
	private int choiceNumber;

	/**
	 * Writes the static flag, which is shared by every instance.
	 */
	public static void setShouldRecreate(boolean should)
	{
		shouldRecreate = should;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.all_in_one_title_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Recolours a menu icon dark gray so the white artwork stays visible on the light theme; a
	 * missing menu item is ignored.
	 */
	private void setTintedIcon(MenuItem checkbox, int id)
	{
		Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY,
				getResources().getDrawable(id, null));
		if (checkbox != null)
		{
			checkbox.setIcon(mDrawable);
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Runs each time the menu is shown, so item visibility follows the current page: page 0 offers
	 * the custom key, page 1 offers the UI switch and input-device items, and any other page shows
	 * none of them.
	 */
	private void prepareMenu(Menu menu)
	{
		// From the selection handler: item4 switches the UI, item6 picks the input device, item7
		// adds keys and item8 adds a custom key.
		MenuItem switchUiButton = menu.findItem(R.id.item4);
		MenuItem hoverButton = menu.findItem(R.id.item6);
		MenuItem addKeyButton = menu.findItem(R.id.item7);
		MenuItem customKeyButton = menu.findItem(R.id.item8);

		// The light theme defaults to on for tablets when the user has never set it.
		if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
			setTintedIcon(switchUiButton, R.drawable.ic_add_box_white);
			setTintedIcon(hoverButton, R.drawable.ic_mouse_white);
			setTintedIcon(customKeyButton, R.drawable.ic_keyboard_white);
		}

		if (mViewPager.getCurrentItem() == 0) {
			addKeyButton.setVisible(true);
			customKeyButton.setVisible(true);
		} else {
			addKeyButton.setVisible(false);
			customKeyButton.setVisible(false);
		}

		if (mViewPager.getCurrentItem() == 1) {
			switchUiButton.setVisible(true);
			hoverButton.setVisible(true);
		} else {
			switchUiButton.setVisible(false);
			hoverButton.setVisible(false);
		}

		addKeyButton.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every branch still passes the item to the superclass, whose result is returned.
		switch (item.getItemId())
		{
		case R.id.item7:
			addKeyMultiSelect();
			break;
		case R.id.item4:
			changeUiDialog();
			break;
		case R.id.item6:
			showInputChoice();
			break;
		case R.id.item8:
			addCustomKey();
			break;
		case android.R.id.home:
			mMenuDrawer.toggleMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the two stored input flags to a dialog index: both on gives 2, stylus only gives 1, and
	 * touch only or neither gives 0, so confirming with neither set turns touch on.
	 */
	private void showInputChoice()
	{
		if (prefs.getBoolean("touch_startPref", false)
				&& prefs.getBoolean("stylus_startPref", false))
		{
			choiceNumber = 2;
		} else if (prefs.getBoolean("stylus_startPref", false))
		{
			choiceNumber = 1;
		} else
		{
			choiceNumber = 0;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.choose_input)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Writes both flags and input_device together so they always
								// agree; input_device equals the chosen index.
								switch (choiceNumber)
								{
								case 0:
									editor.putBoolean("touch_startPref", true)
											.commit();
									editor.putBoolean("stylus_startPref", false)
											.commit();
									editor.putInt("input_device", 0)
											.commit();
									break;
								case 1:
									editor.putBoolean("touch_startPref", false)
											.commit();
									editor.putBoolean("stylus_startPref", true)
											.commit();
									editor.putInt("input_device", 1)
											.commit();
									break;
								case 2:
									editor.putBoolean("touch_startPref", true)
											.commit();
									editor.putBoolean("stylus_startPref", true)
											.commit();
									editor.putInt("input_device", 2)
											.commit();
									break;
								}

								restartPackage();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(R.array.inputDevice, choiceNumber,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								choiceNumber = which;
							}
						}).create();
		alertDialog.show();
	}

	private void changeUiDialog()
	{
		// Seeds the choice from stored flags; basic_ui and diagonal_swipe both default to true, so
		// a fresh install preselects 0, and option 1 is preselected only when both are stored as
		// false.
		if (prefs.getBoolean("basic_ui", true))
		{
			choiceNumber = 0;
		} else if (prefs.getBoolean("diagonal_swipe", true))
		{
			choiceNumber = 2;
		} else
		{
			choiceNumber = 1;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.switch_ui)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Tells other components to tear down their views before the
								// layout flags change.
								sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
								// Every option also clears the stylus, touch and touch_switcher
								// flags, so the input choice starts over after a layout change.
								switch (choiceNumber)
								{
								case 0:
									editor.putBoolean("tablet_ui", false)
											.commit();
									editor.putBoolean("diagonal_swipe", false)
											.commit();
									editor.putBoolean("basic_ui", true)
											.commit();
									editor.putBoolean("stylus_startPref", false)
											.commit();
									editor.putBoolean("touch_startPref", false)
											.commit();
									editor.putBoolean("touch_switcher", false)
											.commit();
									break;
								case 1:
									editor.putBoolean("diagonal_swipe", false)
											.commit();
									editor.putBoolean("basic_ui", false)
											.commit();
									editor.putBoolean("tablet_ui", true)
											.commit();
									editor.putBoolean("stylus_startPref", false)
											.commit();
									editor.putBoolean("touch_startPref", false)
											.commit();
									editor.putBoolean("touch_switcher", false)
											.commit();
									break;
								// Option 2 also enforces a minimum swipe distance of 50: an unset
								// value reads as 30 and becomes 50, while a stored 70 is left
								// alone.
								case 2:
									editor.putBoolean("basic_ui", false)
											.commit();
									editor.putBoolean("diagonal_swipe", true)
											.commit();
									editor.putBoolean("tablet_ui", true)
											.commit();
									editor.putBoolean("stylus_startPref", false)
											.commit();
									editor.putBoolean("touch_startPref", false)
											.commit();
									editor.putBoolean("touch_switcher", false)
											.commit();
									if (prefs.getInt("swipe_distance", 30) < 50)
									{
										editor.putInt(
												"swipe_distance", 50)
												.commit();
									}
									break;
								}

								restartPackage();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(R.array.switchUI, choiceNumber,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								choiceNumber = which;
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Lists only the hardware keys the device reports, plus volume and power, which are always
	 * listed. Labels go into item and checked states into mBoolean in the same order and under the
	 * same conditions; position i of both must describe the same key, because saving walks the
	 * label array by index.
	 */
	void addKeyMultiSelect()
	{
		boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasRecent = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
		boolean hasMenu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
		boolean hasCamera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
		boolean hasSearch = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
		boolean hasCall = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CALL);
		boolean hasBrightness;

		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BRIGHTNESS_UP)
				|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BRIGHTNESS_DOWN))
		{
			hasBrightness = true;
		} else
		{
			hasBrightness = false;
		}

		boolean navBar = Common.hasNavigationBar(this);
		final ArrayList<CharSequence> item = new ArrayList<>();
		ArrayList<Boolean> mBoolean = new ArrayList<>();

		if (hasHome)
			item.add(getString(R.string.home_key));
		if (hasBack)
			item.add(getString(R.string.back_key));
		if (hasRecent)
			item.add(getString(R.string.recent_app));
		if (hasMenu)
			item.add(getString(R.string.menu_key));

		// Soft-key rows appear only with a navigation bar; the soft recents row also needs a
		// running root shell, and the soft home row additionally needs API 23 or later. Without a
		// bar, all three soft-key preferences are forced off.
		if (navBar)
		{
			if (RootContext.isRootShellRunning() && Build.VERSION.SDK_INT >= 23)
			{
				item.add(getString(R.string.home_soft_key_));
			}
			item.add(getString(R.string.back_soft_key_));
			if (RootContext.isRootShellRunning())
			{
				item.add(getString(R.string.recent_soft_key_));
			}
		} else
		{
			editor.putBoolean("show_soft_home", false).commit();
			editor.putBoolean("show_soft_back", false).commit();
			editor.putBoolean("show_soft_recent", false).commit();
		}

		if (hasCamera)
			item.add(getString(R.string.shutter_button));
		if (hasSearch)
			item.add(getString(R.string.search_key));
		if (hasCall)
			item.add(getString(R.string.call_key));

		item.add(getString(R.string.set_volume_up));
		item.add(getString(R.string.set_volume_down));

		if (hasBrightness)
		{
			item.add(getString(R.string.brightness_up));
			item.add(getString(R.string.brightness_down));
		}

		item.add(getString(R.string.power_key));

		// Checked states, in the same order as the items above
		if (hasHome)
			mBoolean.add(prefs.getBoolean("show_home", !navBar));
		// Hardware keys default to checked only when there is no navigation bar, and volume keys
		// only when there is one. Example: a device with home and back keys, no bar and no camera,
		// search, call or brightness keys gets five rows (Home, Back, Volume up, Volume down,
		// Power) checked true, true, false, false, false.
		if (hasBack)
			mBoolean.add(prefs.getBoolean("show_back", !navBar));
		if (hasRecent)
			mBoolean.add(prefs.getBoolean("show_recents", !navBar));
		if (hasMenu)
			mBoolean.add(prefs.getBoolean("show_menu", !navBar));

		if (navBar)
		{
			if (RootContext.isRootShellRunning() && Build.VERSION.SDK_INT >= 23)
			{
				mBoolean.add(prefs.getBoolean("show_soft_home", false));
			}
			mBoolean.add(prefs.getBoolean("show_soft_back", false));
			if (RootContext.isRootShellRunning())
			{
				mBoolean.add(prefs.getBoolean("show_soft_recent", false));
			}
		}

		if (hasCamera)
			mBoolean.add(prefs.getBoolean("show_camera", false));
		if (hasSearch)
			mBoolean.add(prefs.getBoolean("show_search", false));
		if (hasCall)
			mBoolean.add(prefs.getBoolean("show_call", false));

		mBoolean.add(prefs.getBoolean("show_up", navBar));
		mBoolean.add(prefs.getBoolean("show_down", navBar));

		if (hasBrightness)
		{
			mBoolean.add(prefs.getBoolean("show_bright_up", false));
			mBoolean.add(prefs.getBoolean("show_bright_down", false));
		}
		mBoolean.add(prefs.getBoolean("show_power", false));

		array = new CharSequence[item.size()];
		item.toArray(array);
		// The dialog keeps this array in step with the user's ticks, so the OK handler reads the
		// final choices from it.
		final boolean[] isChecked = toPrimitiveArray(mBoolean);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.add_keys))
				.setMultiChoiceItems(array, isChecked, onChoice)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								onClickForMultiKey(isChecked);
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	private DialogInterface.OnMultiChoiceClickListener onChoice = new DialogInterface.OnMultiChoiceClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int position,
				boolean isChecked)
		{
		}
	};

	/**
	 * Saves every row, checked or not, under the key that findKey gives for its label. It then
	 * sets the status-bar disable flags according to Common.shouldDisableSearch and sets
	 * do_not_reload before relaunching.
	 */
	private void onClickForMultiKey(boolean[] isChecked)
	{
		for (int i = 0; i < array.length; i++)
		{
			editor.putBoolean(findKey(array[i].toString()), isChecked[i])
					.commit();
		}

		// 33554432 = 0x02000000, the status bar's disable-search flag
		if (Common.shouldDisableSearch(getBaseContext(), false))
			RootContext.setDisabled(getBaseContext(),
					33554432);
		else
			RootContext.setDisabled(getBaseContext(), 0);

		editor.putBoolean("do_not_reload", true).commit();
		restartPackage();
	}

	/**
	 * Finishes this activity and starts the package's launch activity with CLEAR_TOP, so the
	 * screen is rebuilt and reads the new preferences.
	 */
	protected void restartPackage()
	{
		finish();
		Intent i = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Unboxes in list order; the list built here holds only values from getBoolean, so no element
	 * is null.
	 */
	private boolean[] toPrimitiveArray(final List<Boolean> booleanList)
	{
		final boolean[] primitives = new boolean[booleanList.size()];
		int index = 0;
		for (Boolean object : booleanList)
		{
			primitives[index++] = object;
		}
		return primitives;
	}

	/**
	 * Opens a dialog that captures the next key pressed and lets the user add it to or remove it
	 * from custom_key_set, where each key is stored as its code in decimal text.
	 */
	private void addCustomKey()
	{
		currentKeyCode = 0;
		LayoutInflater inflater = LayoutInflater.from(this);
		View mView = inflater.inflate(R.layout.custom_keys_activity,
				new LinearLayout(this));
		customKey = (TextView) mView.findViewById(R.id.customKeyField);

		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.add_custom_key)
				.setView(mView)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Consumes every key event, Back included, so any key can be captured; the
					// dialog is closed with its buttons. KEYCODE_FOCUS is ignored, and the field
					// shows the key's name and then its code, so code 24 gives the name followed
					// by "(24)".
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode != KeyEvent.KEYCODE_FOCUS) {
							currentKeyCode = keyCode;

							if (customKey != null) {
								String t1= Common.keyToString(keyCode) + " ";
								String t2 = t1.concat("(" + Integer.toString(keyCode) + ")");
								customKey.setText(t2);
							}
						}
						return true;
					}
				})
				.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A code of 0 means no key was pressed, so there is nothing to remove.
						if (currentKeyCode == 0)
						{
							AppContext
									.makeToast(getString(R.string.this_item_cannot_be_added_));
						} else
						{
							Set<String> custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());

							// The key is removed and committed before the edited set is put back,
							// so the second commit records a change even though the same set
							// object was modified in place.
							editor.remove("custom_key_set").commit();
							custom_key_set.remove(Integer.toString(currentKeyCode));
							editor.putStringSet("custom_key_set", custom_key_set).commit();

							// BlankActivity is started and dragToBottom is set only after the set
							// is saved; the add branch does the same.
							startActivity(new Intent(getBaseContext(), BlankActivity.class));
							dragToBottom = true;
						}
					}
				})
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (currentKeyCode == 0)
						{
							AppContext
									.makeToast(getString(R.string.this_item_cannot_be_added_));
						} else
						{
							Set<String> custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());

							editor.remove("custom_key_set").commit();
							// Adding a code that is already in the set leaves it unchanged.
							custom_key_set.add(Integer.toString(currentKeyCode));
							editor.putStringSet("custom_key_set", custom_key_set).commit();

							startActivity(new Intent(getBaseContext(), BlankActivity.class));
							dragToBottom = true;
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
		alertDialog.show();
	}

	/**
	 * Reverse lookup from a visible label to its preference key, compared against the current
	 * string resources. Every label the key dialog can show has a branch, and any other text
	 * returns null.
	 */
	private String findKey(String mString)
	{
		if (mString.equals(getString(R.string.home_key)))
		{
			return "show_home";
		} else if (mString.equals(getString(R.string.back_key)))
		{
			return "show_back";
		} else if (mString.equals(getString(R.string.home_soft_key_)))
		{
			return "show_soft_home";
		} else if (mString.equals(getString(R.string.back_soft_key_)))
		{
			return "show_soft_back";
		} else if (mString.equals(getString(R.string.recent_soft_key_)))
		{
			return "show_soft_recent";
		} else if (mString.equals(getString(R.string.recent_app)))
		{
			return "show_recents";
		} else if (mString.equals(getString(R.string.menu_key)))
		{
			return "show_menu";
		} else if (mString.equals(getString(R.string.set_volume_up)))
		{
			return "show_up";
		} else if (mString.equals(getString(R.string.set_volume_down)))
		{
			return "show_down";
		} else if (mString.equals(getString(R.string.brightness_up)))
		{
			return "show_bright_up";
		} else if (mString.equals(getString(R.string.brightness_down)))
		{
			return "show_bright_down";
		} else if (mString.equals(getString(R.string.shutter_button)))
		{
			return "show_camera";
		} else if (mString.equals(getString(R.string.search_key)))
		{
			return "show_search";
		} else if (mString.equals(getString(R.string.call_key)))
		{
			return "show_call";
		} else if (mString.equals(getString(R.string.power_key)))
		{
			return "show_power";
		}

		return null;
	}

	/**
	 * Records the purchase first, then slides the ad layout and snack bar out. Each view gets its
	 * own animation instance because each listener hides a different view, and setting GONE at the
	 * end keeps the view from reappearing and frees its space.
	 */
	protected void purchaseSuccess()
	{
		editor.putBoolean("is_premium", true).commit();

		Animation anim1 = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.snackbar_hide_animation);
		anim1.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (adLayout != null)
				{
					adLayout.setVisibility(View.GONE);
				}
			}
		});

		Animation anim2 = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.snackbar_hide_animation);
		anim2.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (snackView != null)
				{
					snackView.setVisibility(View.GONE);
				}
			}
		});

		if (adLayout != null)
		{
			adLayout.startAnimation(anim1);
		}
		if (snackView != null)
		{
			snackView.startAnimation(anim2);
		}
	}

	/**
	 * Starts the ad_removal purchase only if the helper exists, Google Play is present, the user
	 * is not already premium and no earlier problem was flagged. The View parameter matches the
	 * signature a layout onClick handler needs, and any exception from the flow is only printed.
	 */
	public void doPurchase(View view)
	{
		if (mHelper != null && Common.hasGooglePlay(this)
				&& !prefs.getBoolean("is_premium", false) && !gotProblem)
		{
			try
			{
				mHelper.launchPurchaseFlow(this, "ad_removal", 10001,
						mPurchaseFinishedListener);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// Results that arrive after the helper is cleared are ignored.
			if (mHelper == null)
				return;

			if (result.isFailure())
			{
				return;
			}
			// Only the ad_removal product unlocks premium.
			if (purchase.getSku().equals("ad_removal"))
			{
				purchaseSuccess();
			}
		}
	};

}
