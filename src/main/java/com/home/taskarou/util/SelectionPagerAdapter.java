/*
 * A three-tab pager for choosing an application, a built-in action or a shortcut. Tab titles come
 * from string resources, and getItem creates a new picker fragment for the requested tab.
 */
package com.home.taskarou.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lornevia.aiogestures.R;

class SelectionPagerAdapter extends FragmentPagerAdapter {

	private String[] titles = new String[3];

	public SelectionPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
        titles[0] = context.getString(R.string.application);
        titles[1] = context.getString(R.string.action);
        titles[2] = context.getString(R.string.shortcut);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
    public Fragment getItem(int position) {
		Fragment itemFragment = null;
		switch (position) {
		case 0:
			itemFragment = new AppPicker();
			break;
		case 1:
			itemFragment = new ActionPicker();
			break;
		case 2:
			itemFragment = new ShortcutPicker();
			break;
		// Any position other than 0 to 2 yields null; getCount of 3 keeps the pager within those
		// positions.
		default:
			break;
		}
		return itemFragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
