/*
 * List adapter that shows one seekbar row per edge setting and keeps each row in step with shared
 * preferences. getView matches the row name against string resources, reads the stored value and
 * converts it to seekbar units. It sets the bar with mBinding raised so the listener ignores that
 * change. User moves go through seekBarValue, which snaps progress to steps of 10, converts back
 * to stored units and writes the preference. It then updates the label through a short delayed
 * runnable. newValue, newText and newTextView are fields shared by all rows, so they hold whatever
 * row was handled last.
 */
package com.codepath.example.customadapterdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;

public class EdgeSeekbarAdapter extends ArrayAdapter<Item> {

		private static final String		TAG	= "EdgeSeekbarAdapter";
		private Item					mItem;
		private SharedPreferences		prefs2;
		private SharedPreferences.Editor	editor2;
		private TextView				newTextView;

		private int						newValue;

		private String					newText;
		private Handler					mHandler;
		private int						ratio;
		private Context				mContext;
		private boolean				mBinding;
	
		@SuppressLint ("CommitPrefEdits")
		public EdgeSeekbarAdapter(Context context, ArrayList<Item> users) {
			super(context, 0, users);
			prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
			editor2 = prefs2.edit();
			mContext = context;
			mHandler = new Handler();
			int screenHalf = Math.min(Common.getScreenWidth(context), Common.getScreenHeight(context))/4;
			// Example: with a smaller screen side of 1080, screenHalf is 270. Integer division by
			// 100 gives 2, times 10 gives 20, so ratio is 2. A smaller side under 400 pixels gives
			// the floor value of 1.
			ratio = Math.max(Math.round(screenHalf / 100) * 10, 10)/10;

		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// mItem is a field and ends up holding the last row bound; the listener relies on the
			// bar's tag instead.
			mItem = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_item, parent, false);
			}
			final TextView tvName = (TextView) convertView.findViewById(R.id.transparency_title);
			final TextView tvValue = (TextView) convertView.findViewById(R.id.transparency_text);
			final SeekBar mSeekbar = (SeekBar) convertView.findViewById(R.id.transparency_bar);
			// Populate the data into the template view using the data object
			tvName.setText(mItem.name);
			// The tag carries the row name, so seekBarValue can tell which setting a bar controls
			// even after views are recycled.
			mSeekbar.setTag(mItem.name);
			mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// progress restored while the row is drawn is not a user choice
					if (mBinding) return;
					// check which seekbar and inserts value of each user choice
					seekBarValue(tvValue, seekBar, progress);
							
				}
			});
			
			boolean opacity = mItem.name.equals(mContext.getString(R.string.opacity));
			boolean corner = mItem.name.equals(mContext.getString(R.string.corner_size));
			boolean sensitivity = mItem.name.equals(mContext.getString(R.string.edge_sensitivity));
			boolean height = mItem.name.equals(mContext.getString(R.string.edge_length));
			boolean horizontal = mItem.name.equals(mContext.getString(R.string.horizontal_offset));
			boolean vertical = mItem.name.equals(mContext.getString(R.string.vertical_offset));
			boolean swipe = mItem.name.equals(mContext.getString(R.string.swipe_distance));
			if (opacity) {
				newValue = prefs2.getInt("myTransparency", 100);
			} else if (corner) {
				// The stored corner size is 1.5 times the bar value, so a stored 30 shows as 20.
				// Here and in the next two settings, zero is raised to 1.
				newValue = (int) (prefs2.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS)/1.5);
				if (newValue == 0) newValue = 1;
			} else if (sensitivity) {
				newValue = prefs2.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
				if (newValue == 0) newValue = 1;
			} else if (height) {
				newValue =  prefs2.getInt("myHeight", 25);
				if (newValue == 0) newValue = 1;
			} else if (horizontal) {
				newValue = prefs2.getInt("myHorizontalOffset", 50);
			} else if (vertical) {
				newValue = prefs2.getInt("myVerticalOffset", 50);
			} else if (swipe) {
				// Swipe distance is stored in pixels and shown divided by ratio; a stored 40 with
				// ratio 2 sets the bar to 20.
				newValue = prefs2.getInt("swipe_distance", 30)/ratio;
			}
			String newString = "px";
			if (opacity || height || horizontal || vertical) newString = "%";
	
			// Raising mBinding around setProgress keeps the restored value from being written back
			// to preferences.
			mBinding = true;
			mSeekbar.setProgress(newValue);
			mBinding = false;
			newText = String.valueOf(newValue).concat(newString);
			if (horizontal) {
				// Offsets are stored on a 0 to 100 scale with 50 as the centre, so a stored 70
				// shows as 20% and a stored 50 as 0%.
				newText = String.valueOf(prefs2.getInt("myHorizontalOffset", 50) - 50) + "%";
				tvValue.setText(newText);
			} else if (vertical) {
				newText = String.valueOf(prefs2.getInt("myVerticalOffset", 50) - 50) + "%";
				tvValue.setText(newText);
			} else {
				tvValue.setText(newText);
			}
			return convertView;
			
		}


		/**
		 * Turns a 0 to 100 alpha into a two-digit hex byte placed after the '#'. For example, 100
		 * gives 250, "fa" and "#fa888888"; 4 gives 10, padded to "0a"; 0 returns 0 without
		 * parsing.
		 */
		private static int addAlpha(String color, double alpha) {
	        int colorValue;
	        if (alpha == 0) {
	            colorValue = 0;
	        } else {
	        	long changeColor = Math.round(2.5*alpha);
	            String alphaHex = Long.toHexString(changeColor);
	            if (alphaHex.length() == 1) {
	                    alphaHex = "0" + alphaHex;
	            }
	           
	            String resultColor = color.replace("#", "#" + alphaHex);
	            colorValue = Color.parseColor(resultColor);
	        }
	        return colorValue;
	    }
		
		private void seekBarValue(TextView tvValue, SeekBar seekBar, int progress) {		
			newTextView = tvValue;
			// Snapping re-enters through the listener. Progress 37 becomes 30, and setProgress(30)
			// calls back with 30, which passes the check below and writes. The first call with 37
			// then returns without writing.
			newValue = (Math.round(progress / 10) * 10);
			// prevent seekbar follow exactly user touch, instead of this it moves following calculated positions
			seekBar.setProgress(newValue);
			if (progress%10 != 0) return;
	
			String newString = "px";
			// check seekbar and select string format
			String mTag = seekBar.getTag().toString();
			boolean opacity = mTag.equals(mContext.getString(R.string.opacity));
			boolean corner = mTag.equals(mContext.getString(R.string.corner_size));
			boolean sensitivity = mTag.equals(mContext.getString(R.string.edge_sensitivity));
			boolean height = mTag.equals(mContext.getString(R.string.edge_length));
			boolean horizontal = mTag.equals(mContext.getString(R.string.horizontal_offset));
			boolean vertical = mTag.equals(mContext.getString(R.string.vertical_offset));
			boolean swipe = mTag.equals(mContext.getString(R.string.swipe_distance));
			
			if (opacity || height || horizontal || vertical) {
				newString = "%";
			}
			// insert user choice into preferences
			if (opacity) {
				String color = "#888888";
				// Opacity also stores a grey carrying the matching alpha in myColor.
				int changeColor = addAlpha(color, newValue);
				
				editor2.putInt("myTransparency", newValue).apply();
				editor2.putInt("myColor", changeColor).apply();
			} else if (corner) {
				// The stored corner size is the bar value times 1.5, so 20 saves 30 and 0 saves 1.
				newValue = (int) (newValue * 1.5);
				if (newValue == 0) newValue = 1;

				editor2.putInt("myCorner", newValue).apply();
			} else if (sensitivity) {
				if (newValue == 0) newValue = 1;

				editor2.putInt("myThickness", newValue).apply();
			} else if (height) {
				if (newValue == 0) newValue = 1;
	
				editor2.putInt("myHeight", newValue).apply();
			} else if (horizontal) {
				editor2.putInt("myHorizontalOffset", newValue).apply();
				// The saved value keeps the 0 to 100 scale; only the label is shifted by 50.
				newValue = newValue - 50;
			} else if (vertical) {
				editor2.putInt("myVerticalOffset", newValue).apply();
				newValue = newValue - 50;
			} else if (swipe) {
				// Converts back to pixels with ratio; ratio 2 and bar 20 give 40. With both
				// diagonal_swipe and tablet_ui on, values under 50 get 50 added, so 40 saves 90.
				newValue = newValue*ratio;
				if (newValue < 50) {
					if (prefs2.getBoolean("diagonal_swipe", false) && prefs2.getBoolean("tablet_ui", false)) {
						// if distance is too low when it is on tablet
						newValue = newValue + 50;
					}
				}
				editor2.putInt("swipe_distance", newValue).apply();
			}
	
			newText = String.valueOf(newValue).concat(newString);
			// The label update is posted 10 ms later and any pending one is cancelled, so rapid
			// moves leave only the latest text.
			if (!tvValue.getText().equals(newText)) {
				mHandler.removeCallbacks(textRunnable);
				mHandler.postDelayed(textRunnable, 10);
			}
		}
		
		private Runnable textRunnable = new Runnable() {
			
			@Override
			public void run() {
				// calls TextView for new and valid value
				newTextView.setText(newText);
			}
		};
}
