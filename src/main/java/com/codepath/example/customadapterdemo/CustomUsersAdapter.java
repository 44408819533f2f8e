/*
 * Binds a list of named settings to rows that each hold a title, a value label and a seek bar,
 * reading each setting's stored number from the default shared preferences and writing it back as
 * the bar moves. getView picks the setting by comparing the item's name with localized strings,
 * converts the stored number into bar progress and fills the label. The bar's listener hands user
 * changes to seekBarValue, which snaps progress to steps of ten, converts it back and saves it.
 * The item name travels as the seek bar tag so seekBarValue can tell the settings apart, and the
 * fields newValue and newText are scratch state shared by both methods.
 */
package com.codepath.example.customadapterdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class CustomUsersAdapter extends ArrayAdapter<Item> {

	/**
	 * Overwritten on every getView call, so it only holds the row bound most recently.
	 */
	private Item mItem;
	String newText;
	private int newValue;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Context mContext;
	private int ratio;
	private boolean mBinding;
	
    public CustomUsersAdapter(Context context, ArrayList<Item> users) {
       super(context, 0, users);
       prefs = PreferenceManager.getDefaultSharedPreferences(context);
       editor = prefs.edit();
       mContext = context;
       
       // Scale factor for swipe distance: a quarter of the shorter screen side in whole hundreds,
       // never below 1. Example: 1080x1920 gives 270, 270/100 = 2 by integer division, 2*10 = 20,
       // max(20,10)/10 = 2; a 320-wide screen gives 80/100 = 0, raised to 10, so the ratio is 1.
       int minQuarter = Math.min(Common.getScreenWidth(context),Common.getScreenHeight(context)) / 4;
       ratio = Math.max(Math.round(minQuarter / 100) * 10,10) / 10;
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
    	mItem = getItem(position);    
       // Check if an existing view is being reused, otherwise inflate the view
       if (convertView == null) {
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user, parent, false);
       }
       // Lookup view for data population
       TextView tvName = (TextView) convertView.findViewById(R.id.transparency_title);
       final TextView tvValue = (TextView) convertView.findViewById(R.id.transparency_text);
       final SeekBar mSeekbar = (SeekBar) convertView.findViewById(R.id.transparency_bar);
       // Populate the data into the template view using the data object
       tvName.setText(mItem.name);
       // seekBarValue reads this tag rather than mItem, because by the time the user drags, mItem
       // points at whichever row was bound last.
       mSeekbar.setTag(mItem.name);
       
       // A listener is set on every bind because recycled rows still carry the previous one; the
       // new one captures this row's label.
       mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
   		@Override public void onStopTrackingTouch(SeekBar seekBar) { }
   		@Override public void onStartTrackingTouch(SeekBar seekBar) { }
   		@Override
   		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
   			if (!mBinding) seekBarValue(tvValue, seekBar, progress);
   		}
       });
       
       final boolean isOpacity = mItem.name.equals(mContext.getString(R.string.opacity));
       final boolean isCornerSize = mItem.name.equals(mContext.getString(R.string.corner_size));
       final boolean isEdgeSensitivity = mItem.name.equals(mContext.getString(R.string.edge_sensitivity));
       final boolean isEdgeLength = mItem.name.equals(mContext.getString(R.string.edge_length));
       final boolean isHorizontalOffset = mItem.name.equals(mContext.getString(R.string.horizontal_offset));
       final boolean isVerticalOffset = mItem.name.equals(mContext.getString(R.string.vertical_offset));
       final boolean isSwipeDistance = mItem.name.equals(mContext.getString(R.string.swipe_distance));

       if (isOpacity) newValue = prefs.getInt("myTransparency", 100);
       else if (isCornerSize) {
    	   // The stored corner size is 1.5 times the progress, so it is divided back here: a
    	   // stored 30 becomes progress 20. Zero is raised to 1, as seekBarValue does when saving.
    	   newValue = (int) (prefs.getInt("myCorner",ConstantValues.DEFAULT_CORNER_THICKNESS) / 1.5);
    	   if (newValue == 0) newValue = 1;
       }
       else if (isEdgeSensitivity) {
    	   newValue = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
    	   if (newValue == 0) newValue = 1;
       }
       else if (isEdgeLength) {
    	   newValue = prefs.getInt("myHeight", 25);
    	   if (newValue == 0) newValue = 1;
       }
       else if (isHorizontalOffset) newValue = prefs.getInt("myVerticalOffset", 50);
       else if (isVerticalOffset) newValue = prefs.getInt("myHorizontalOffset", 50);
       else if (isSwipeDistance) newValue = prefs.getInt("swipe_distance", 30) / ratio;
        
       String endString = "px";
       if (isOpacity || isEdgeLength || isHorizontalOffset || isVerticalOffset) endString = "%";
       
       // Changing the progress in code calls onProgressChanged when the value differs; mBinding
       // keeps that call from saving the value back through seekBarValue.
       mBinding = true;
       mSeekbar.setProgress(newValue);
       mBinding = false;
       newText = String.valueOf(newValue).concat(endString);
       // Offset labels show the stored value minus 50, so a stored 70 reads "20%". Horizontal
       // offset reads "myVerticalOffset" and vertical offset reads "myHorizontalOffset", the same
       // keys seekBarValue writes for each.
       if (isHorizontalOffset) tvValue.setText(String.valueOf(prefs.getInt("myVerticalOffset", 50) - 50) + "%");
       else if (isVerticalOffset) tvValue.setText(String.valueOf(prefs.getInt("myHorizontalOffset", 50) - 50) + "%");
       else tvValue.setText(newText);
       return convertView;
   }
    
   private void seekBarValue(TextView tvValue, SeekBar seekBar, int progress) {
       // Integer division floors progress to a multiple of ten, so 47 becomes 40. setProgress(40)
       // fires onProgressChanged again outside mBinding, and that nested call with 40 does the
       // saving. This outer call with 47 fails the % 10 test and only snaps the bar.
       newValue = Math.round(progress / 10) * 10;
       seekBar.setProgress(newValue);
       if (progress % 10 == 0) {
    	   String endString = "px";
    	   String mTag = seekBar.getTag().toString();
    	   
    	   final boolean isOpacity = mTag.equals(mContext.getString(R.string.opacity));
    	   final boolean isCornerSize = mTag.equals(mContext.getString(R.string.corner_size));
    	   final boolean isEdgeSensitivity = mTag.equals(mContext.getString(R.string.edge_sensitivity));
    	   final boolean isEdgeLength = mTag.equals(mContext.getString(R.string.edge_length));
    	   final boolean isHorizontalOffset = mTag.equals(mContext.getString(R.string.horizontal_offset));
    	   final boolean isVerticalOffset = mTag.equals(mContext.getString(R.string.vertical_offset));
    	   final boolean isSwipeDistance = mTag.equals(mContext.getString(R.string.swipe_distance));
    	   
           if (isOpacity || isEdgeLength || isHorizontalOffset || isVerticalOffset) endString = "%";

           if (isOpacity) {
        	   // Besides the percentage, a colour is saved: the fixed grey with this alpha in
        	   // front.
        	   int oldColor = addAlpha("#cccccc", newValue);
        	   editor.putInt("myTransparency", newValue).apply();
        	   editor.putInt("myColor", oldColor).apply();
           }
           else if (isCornerSize) {
        	   // The label then shows the stored value. Progress 20 saves and shows 30px, while
        	   // getView shows 20px for the same setting.
        	   newValue = (int) (newValue * 1.5);
        	   if (newValue == 0) newValue = 1;
        	   editor.putInt("myCorner", newValue).apply();
           }
           else if (isEdgeSensitivity) {
        	   if (newValue == 0) newValue = 1;
        	   editor.putInt("myThickness", newValue).apply();
           }
           else if (isEdgeLength) {
        	   if (newValue == 0) newValue = 1;
        	   editor.putInt("myHeight", newValue).apply();
           }
           else if (isHorizontalOffset) {
        	   editor.putInt("myVerticalOffset", newValue).apply();
        	   // Saved as the raw progress but shown centred on zero: 70 saves 70 and displays
        	   // 20%.
        	   newValue -= 50;
           }
           else if (isVerticalOffset) {
        	   editor.putInt("myHorizontalOffset", newValue).apply();
        	   newValue -= 50;
           }
           else if (isSwipeDistance) {
        	   // This is the inverse of the division in getView: progress 30 with ratio 2 stores
        	   // 60. Below 50, with both diagonal_swipe and tablet_ui on, 50 is added, so 20
        	   // stores and shows 70px.
        	   newValue = newValue * ratio;
        	   if (newValue < 50 && prefs.getBoolean("diagonal_swipe", false) && prefs.getBoolean("tablet_ui", false)) newValue += 50;
        	   editor.putInt("swipe_distance", newValue).apply();
           }
           
           newText = String.valueOf(newValue).concat(endString);
           if (!tvValue.getText().equals(newText)) tvValue.setText(newText);
       }
   }
   
   /**
    * Turns a 0–100 percentage into a two-digit hex alpha and inserts it after '#', giving an ARGB
    * string for Color.parseColor. Example: 40 gives round(100) = "64", so "#64cccccc"; 5 gives
    * 12.5, rounded to 13 = "d", padded to "0d"; 100 gives 250 = "fa". A percentage of 0 returns 0
    * without parsing.
    */
   private static int addAlpha(String originalColor, double alpha) {
	   if (alpha == 0) return 0;
	   alpha = Math.round(2.5 * alpha);
	   String alphaFixed = Long.toHexString((long) alpha);
	   if (alphaFixed.length() == 1) alphaFixed = "0" + alphaFixed;
	   originalColor = originalColor.replace("#", "#" + alphaFixed);
	   return Color.parseColor(originalColor);
	}
    
}
