/*
 * Builds the six rows of a power menu grid: power off, reboot, screenshot, full screen, airplane
 * mode, and a last row that is mobile data when the device has a mobile connection and sound
 * otherwise. The constructor fills parallel arrays of titles, icons and status texts once from the
 * current device state, so the shown states are those at construction time. getView binds one row
 * from those arrays by position, hiding the status line where its text is empty. Mobile data state
 * is read through reflection on the connectivity service.
 */
package com.home.taskarou.powermenu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.lornevia.aiogestures.R;

import java.lang.reflect.Method;

public class PowerMenuAdapter extends BaseAdapter {
	private String[] listItemsFirstRow;
	private String[] listItemsSecondRow;
	private int[] iconArray;
	private Context mContext;

	public PowerMenuAdapter(Context context) {
		mContext = context;
		
		// The sixth title chosen here and the sixth status text built below come from two separate
		// hasMobileConnection calls.
		if (Common.hasMobileConnection(context)) {
			listItemsFirstRow = new String[] {context.getString(R.string.power_off),
					context.getString(R.string.reboot),
					context.getString(R.string.screen_shot),
					context.getString(R.string.full_screen),
					context.getString(R.string.airplane_mode),
					context.getString(R.string.mobile_data)
			};
		
		    iconArray = new int[] {R.drawable.shortcut_powermenu,
					R.drawable.shortcut_sync,
		    		R.drawable.shortcut_screenshot,
		    		R.drawable.shortcut_expanded_desktop,
		    		R.drawable.shortcut_airplane_mode,
		    		R.drawable.shortcut_mobile_data
		    };	
		}
		else {
			listItemsFirstRow = new String[] {context.getString(R.string.power_off),
					context.getString(R.string.reboot),
					context.getString(R.string.screen_shot),
					context.getString(R.string.full_screen),
					context.getString(R.string.airplane_mode),
					context.getString(R.string.sound)
			};
			
			// Without a mobile connection the sixth icon follows the ringer state: mute icon when
			// muted, sound icon otherwise.
			if (Common.isMute(mContext)) {
			    iconArray = new int[] {R.drawable.shortcut_powermenu,
						R.drawable.shortcut_sync,
			    		R.drawable.shortcut_screenshot,
			    		R.drawable.shortcut_expanded_desktop,
			    		R.drawable.shortcut_airplane_mode,
			    		R.drawable.shortcut_mute
			    };	
			}
			else {
		        iconArray = new int[] {R.drawable.shortcut_powermenu,
						R.drawable.shortcut_sync,
			    		R.drawable.shortcut_screenshot,
			    		R.drawable.shortcut_expanded_desktop,
			    		R.drawable.shortcut_airplane_mode,
			    		R.drawable.shortcut_sound
		        };
			}
		}

	    // Full screen reads on when the bar is hidden and off when it is visible.
	    String fullScreenText = String.format(mContext.getString(R.string.full_screen_mode_is_),
				Common.isBarVisible(context) ? context.getString(R.string.off) : context.getString(R.string.on));
	    String mAirplane = String.format(mContext.getString(R.string.airplane_mode_is_), 
	    		(Common.isAirplaneTurnedOn(context) ? context.getString(R.string.on) : context.getString(R.string.off)));
	    String mobileSilent;
	    if (Common.hasMobileConnection(context)) {
	        mobileSilent = String.format(mContext.getString(R.string.mobile_data_is_), 
	    		(getMobileDataEnabled(mContext) ? context.getString(R.string.on) : context.getString(R.string.off)));	    	
	    }
	    else {
	        mobileSilent = String.format(mContext.getString(R.string.sound_is_), 
	    		(!Common.isMute(mContext) ? context.getString(R.string.on) : context.getString(R.string.off)));	    	
	    }
		// Positions 0 to 2 carry no status line; positions 3 to 5 hold the full screen, airplane
		// mode and sixth-row states.
		listItemsSecondRow = new String[] {"", "", "", fullScreenText, mAirplane, mobileSilent};
	}
	
	public int getCount() {
		return listItemsFirstRow.length;
	}

	public Object getItem(int position) {
		return listItemsFirstRow[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(mContext);
			convertView = li.inflate(R.layout.global_actions_item, null);
		}

    	convertView.setAlpha((float) 0.8);

		ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
		iconView.setImageResource(iconArray[position]);

		TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
		tv1.setText(listItemsFirstRow[position]);

		TextView tv2 = (TextView) convertView.findViewById(R.id.text2);
		// Recycled views keep their old visibility, so both branches set it explicitly.
		if (listItemsSecondRow[position].isEmpty()) {
			tv2.setVisibility(View.GONE);
		}
		else {
		    tv2.setText(listItemsSecondRow[position]);
		    tv2.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
	/**
     * Try to get data connection state.
     *
     * @return false if disabled or error occurs, otherwise {@code true}
     */
    private boolean getMobileDataEnabled(Context context) throws SecurityException {
        // Default returned when the lookup or the call fails.
        boolean mobileDataEnabled = false;

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class<? extends ConnectivityManager> mainClassOfConnectivityManager = mConnectivityManager
                    .getClass();
            // getDeclaredMethod searches only the exact runtime class of the service object, not
            // its superclasses, so a class that does not itself declare the method ends in the
            // catch.
            Method hiddenConnectivityManagerMethod = mainClassOfConnectivityManager
                    .getDeclaredMethod("getMobileDataEnabled");
            // The method is not public API, so access checks are turned off before invoking it.
            hiddenConnectivityManagerMethod.setAccessible(true);
            mobileDataEnabled = (Boolean) hiddenConnectivityManagerMethod
                    .invoke(mConnectivityManager);

        } catch (Exception e) {
        	// Any failure, such as a missing method or a refused call, is printed and leaves the
        	// result false.
        	e.printStackTrace();
        }

        return mobileDataEnabled;
    }
}
