/*
 * Builds the rows of a power menu grid: four items, or five when the device has a flashlight, each
 * with an icon, a title and an optional status line. The constructor fills three parallel arrays
 * indexed by row position and queues a list refresh 500 ms later. When the menu is opened in the
 * locked state, the screenshot row at position 1 is drawn struck through and reported disabled by
 * isEnabled. A delayed runnable later clears the strike and both flags, which re-enables the row.
 */
package com.home.taskarou.powermenu;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

public class PowerAdapterNonRoot extends BaseAdapter {
	/**
	 * Titles, status texts and icons are parallel arrays of equal length, because getView indexes
	 * all three by the same position while getCount reads only this one.
	 */
	private String[] listItemsFirstRow;
	private String[] listItemsSecondRow;
	private int[] iconArray;
	private Context mContext;
	private boolean screenshotDisabled;
	/**
	 * Cleared together with screenshotDisabled by lightTextRunnable, so views bound after that
	 * draw the screenshot row normally.
	 */
	private boolean isLocked;
	private Handler mHandler;
	/**
	 * Last title view bound for the screenshot row; lightTextRunnable edits its paint flags
	 * directly instead of rebinding the list.
	 */
	private TextView tv;
	private Runnable lightTextRunnable = new Runnable() {
		public void run() {
			if (tv != null) {
				screenshotDisabled = isLocked = false;
				tv.setPaintFlags(tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
		}
	};
	private Runnable notifyRunnable = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	@Override
	public boolean isEnabled(int position) {
		// Position 1 is the screenshot row in both layouts; returning false blocks clicks on it
		// until lightTextRunnable resets screenshotDisabled.
		if (position == 1 && screenshotDisabled) {
			return false;
		}
		return super.isEnabled(position);
	}
	
	public PowerAdapterNonRoot(Context context, boolean isLocked) {
		this.isLocked = isLocked;
		mContext = context;
		mHandler = new Handler();
		
		if (CommonAction.hasFlashlight(context)) {
			listItemsFirstRow = new String[] {context.getString(R.string.power),
					context.getString(R.string.screen_shot),
					context.getString(R.string.full_screen),
					context.getString(R.string.sound),
					context.getString(R.string.flashlight)
			};	
		}
		else {
		listItemsFirstRow = new String[] {context.getString(R.string.power),
				context.getString(R.string.screen_shot),
				context.getString(R.string.full_screen),
				context.getString(R.string.sound)
		};
		}
		
		if (CommonAction.hasFlashlight(context)) {
			// The fourth icon follows the current ringer state: the mute icon when muted, the
			// sound icon otherwise.
			if (Common.isMute(mContext)) {
				iconArray = new int[] {R.drawable.shortcut_powermenu,
						R.drawable.shortcut_screenshot,
						R.drawable.shortcut_fullscreen,
						R.drawable.shortcut_mute,
						R.drawable.shortcut_torch,
				};
			}
			else {
		        iconArray = new int[] {R.drawable.shortcut_powermenu,
		        		R.drawable.shortcut_screenshot,
		        		R.drawable.shortcut_fullscreen,
		        		R.drawable.shortcut_sound,
		        		R.drawable.shortcut_torch,
		        };
			}
		}
		else {
			if (Common.isMute(mContext)) {
			    iconArray = new int[] {R.drawable.shortcut_powermenu,
			    		R.drawable.shortcut_screenshot,
			    		R.drawable.shortcut_fullscreen,
			    		R.drawable.shortcut_mute
			    };
			}
			else {
		        iconArray = new int[] {R.drawable.shortcut_powermenu,
		        		R.drawable.shortcut_screenshot,
		        		R.drawable.shortcut_fullscreen,
		        		R.drawable.shortcut_sound
		        };
			}
		}

		// Sound reads on when the device is not muted; full screen reads on when the bar is not
		// visible.
		String mobileSilent = String.format(mContext.getString(R.string.sound_is_), 
				(!Common.isMute(mContext) ? context.getString(R.string.on) : context.getString(R.string.off)));
	    String fullScreenText = String.format(mContext.getString(R.string.full_screen_mode_is_),
				Common.isBarVisible(context) ? context.getString(R.string.off) : context.getString(R.string.on));
	    if (CommonAction.hasFlashlight(context)) {
		    // Empty strings mark rows with no status line, and getView hides the second text view
		    // for them.
		    listItemsSecondRow = new String[] {"", "", fullScreenText, mobileSilent, ""};
	    }
	    else {	    
            listItemsSecondRow = new String[] {"", "", fullScreenText, mobileSilent};
	    }
		
	    // reload list adapter again after 500 ms
		mHandler.removeCallbacks(notifyRunnable);
		mHandler.postDelayed(notifyRunnable, 500);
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

    	// Every row is drawn at 0.8 opacity.
    	convertView.setAlpha((float) 0.8);

		ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
		iconView.setImageResource(iconArray[position]);

		TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
		tv1.setText(listItemsFirstRow[position]);
		// A recycled view may still carry the strike from an earlier bind, so it is cleared before
		// deciding again.
		tv1.setPaintFlags(tv1.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		if (position == 1 && tv1.getText().equals(mContext.getString(R.string.screen_shot))) {
		    // Time since the last home press as recorded by TaskarouService. Example: a press 1200
		    // ms ago gives a 600 ms delay before the row is re-enabled; at 5000 ms or more no
		    // reset is scheduled here.
		    long waitTime  = SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime();
			if (isLocked) {
				screenshotDisabled = true;
				tv = tv1;
				tv1.setPaintFlags(tv1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				if (waitTime < 5000) {
					// Removing any pending reset first keeps only one queued, timed from the
					// latest bind.
					mHandler.removeCallbacks(lightTextRunnable);
				    mHandler.postDelayed(lightTextRunnable, waitTime / 2);
				}
			}
		} 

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
}
