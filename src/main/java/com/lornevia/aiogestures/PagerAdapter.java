/*
 * Supplies the three pages of a swipeable tab view. Each position maps to one of four fragment
 * instances built once in the constructor. Titles go into an array filled at construction from the
 * platform level and saved preferences. The page count comes from that array, so the titles and
 * the switch in getItem must stay in step.
 */
package com.lornevia.aiogestures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lornevia.fragment.BasicFragment;
import com.lornevia.fragment.HardKeyFragment;
import com.lornevia.fragment.StatusBarFragment;
import com.lornevia.fragment.SwipeFragment;
import com.lornevia.fragment.TabletSwipeFragment;

public class PagerAdapter extends FragmentPagerAdapter{

	private HardKeyFragment hardKeyFragment;
	private SwipeFragment swipeFragment;
	private StatusBarFragment statusBarFragment;
	private TabletSwipeFragment tabletSwipeFragment;
	private String[] titles;
	private SharedPreferences prefs; 
	public PagerAdapter(FragmentManager fm, Context context) {
		super(fm);	
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		hardKeyFragment = new HardKeyFragment();
		swipeFragment = new SwipeFragment();
		statusBarFragment= new StatusBarFragment();
		tabletSwipeFragment = new TabletSwipeFragment();
		
		// Fixed at three entries; getCount returns this length, so the pager always shows three
		// pages.
		titles = new String[3];		
		// On API 18 and up the first tab is titled for hardware keys, and below that for hover,
		// while position 0 always shows the same fragment.
		if (android.os.Build.VERSION.SDK_INT >= 18)
		 titles[0] = context.getString(R.string.hardware_keys);
		else
		 titles[0] = context.getString(R.string.hover);
		
		// The second title is read from preferences only here, so a later change to input_device
		// shows only in a newly built adapter.
		if (android.os.Build.VERSION.SDK_INT >= 18)
		 setPage(context);
		else
		 titles[1] = context.getString(R.string.swipe);
		
		titles[2] = context.getString(R.string.status_bar);
	}
	
	private void setPage(Context context) {
	  // An input_device of 2 gives the swipe-and-hover title, 1 gives the hover title, and 0 (the
	  // default) or any other value gives the swipe title.
	  if(prefs.getInt("input_device", 0) == 2)
	   titles[1] = context.getString(R.string.swipe_hover);
	  else  if(prefs.getInt("input_device", 0) == 1)
	    titles[1] = context.getString(R.string.hover);
	  else
		titles[1] = context.getString(R.string.swipe);
    }
	
	@Override
	public Fragment getItem(int pos) {
		BasicFragment fragment = null;	
		switch (pos) {
		case 0:
			fragment = hardKeyFragment;
			break;
		case 1:
			// basic_ui defaults to true, so the swipe fragment is used unless the preference is
			// saved as false.
			if(prefs.getBoolean("basic_ui", true))
				fragment = swipeFragment;
			else
				fragment=tabletSwipeFragment;
			break;
		case 2:
			fragment=statusBarFragment;
			break;
		}
		// Positions outside 0..2 match no case and return null.
		return fragment;
	}

	@Override
	public int getCount() {
		return titles.length;
	}
	
	@Override
	public String getPageTitle(int pos) {
		// An index outside 0..2 throws ArrayIndexOutOfBoundsException.
		return titles[pos];
	}
	
	
}
