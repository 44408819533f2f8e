/*
 * Builds each drawer row in code, not from a layout: a LinearLayout holding an ImageView at child
 * 0 and a single-line TextView at child 1, sized and styled from the constructor's values.
 * Recycled rows keep that structure, so getView only sets the icon and label again.
 */
package com.welrovio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each drawer item as its icon and name: the icon above the name in the grid style (1),
 * beside it otherwise. Sizes are in dp (icon) and sp (text).
 */
public class CustomViewAdapter extends ArrayAdapter<DrawerItem> {

	private final String font;
	private final int fontColor, fontSize, iconSize, listStyle;

	public CustomViewAdapter(Context context, int resource, ArrayList<DrawerItem> items, String font,
			int fontColor, int fontSize, int iconSize, int listStyle, int mode) {
		super(context, resource, items);
		this.font = font;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
		this.iconSize = iconSize;
		this.listStyle = listStyle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context c = getContext();
		LinearLayout row = (LinearLayout) convertView;
		// Only a new row is styled here; a recycled row already has this adapter's orientation,
		// sizes and font.
		if (row == null) {
			row = new LinearLayout(c);
			row.setGravity(Gravity.CENTER);
			row.setOrientation(listStyle == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			// Converts the dp size to pixels for this screen: 48 dp at a density of 2.0 gives a 96
			// px square.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSize, c.getResources().getDisplayMetrics());
			row.addView(new ImageView(c), new LinearLayout.LayoutParams(px, px));
			TextView label = new TextView(c);
			label.setTextColor(fontColor);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			label.setTypeface(Typeface.create(font, Typeface.NORMAL));
			label.setSingleLine();
			row.addView(label);
		}
		// The children are looked up by position, so the icon must stay child 0 and the label
		// child 1.
		DrawerItem item = getItem(position);
		((ImageView) row.getChildAt(0)).setImageDrawable(item.icon);
		((TextView) row.getChildAt(1)).setText(item.name);
		return row;
	}
}
