/*
 * A single-tab pager whose only page is an ActionPicker, titled with the action string resource.
 */
package com.home.taskarou.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lornevia.aiogestures.R;

class ShortcutPagerAdapter extends FragmentPagerAdapter {

	private String[] titles = new String[1];

	public ShortcutPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
        titles[0] = context.getString(R.string.action);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
    public Fragment getItem(int position) {
		// Every position yields a new ActionPicker; with a count of 1, only position 0 is
		// requested.
		return new ActionPicker();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
