/*
 * Pager adapter for three selection tabs: apps, actions and shortcuts. The tab titles are resolved
 * from string resources once, at construction. The action tab chooses between root and non-root
 * action lists each time its fragment is created.
 */
package com.torriTra.home.taskarou.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torriTra.home.taskarou.RootContext;
import com.lornevia.aiogestures.R;

class SelectionPagerAdapter extends FragmentPagerAdapter{
	String titles[]= new String[3];
public SelectionPagerAdapter(FragmentManager fm,Context context) {
	super(fm);
	titles[0]=context.getString(R.string.application);
titles[1]=context.getString(R.string.action);
	titles[2]=context.getString(R.string.shortcut);

}

@Override
public int getCount() {
	// Fixed at three pages, matching the titles array and the cases in getItem.
	return 3;
}

@Override
public Fragment getItem(int position) {
	Fragment f= null;

	// Any position other than 0 to 2 falls through and returns null.
	switch (position) {
	case 0:
		f= new AppSelection();
                break;
                case 1:
                    // The check runs when the pager creates the fragment, so a root shell that
                    // starts later does not affect an action tab that already exists.
                    if(RootContext.isRootShellRunning()){
                    
                f= new ActionSelection.TasKarouActionSelection();
                    } else {
                        
                     f= nonRootSelection();
                    
                    }
		break;
	case 2:
		f=new ShortcutPicker();
		break;
	}
	return f;
}

private  Fragment nonRootSelection() {
    Fragment f= new ActionSelection.TasKarouActionNonRoot();
    return f;
}

public CharSequence getPageTitle(int position) {
	// Only positions 0 to 2 are valid; a larger index throws ArrayIndexOutOfBoundsException.
	return titles[position];
}

}
