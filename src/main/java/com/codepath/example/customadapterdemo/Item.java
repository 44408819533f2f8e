/*
 * Builds the fixed list of seekbar rows, each a localized setting name with a unit, in display
 * order. The adapter tells rows apart by the name string alone, so these names must come from the
 * same string resources it checks.
 */
package com.codepath.example.customadapterdemo;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;

public class Item {
	/**
	 * Helper objects to maintain items (or rows) in CustomAdapter
	 *
	 */
		public String name;
		private String unit;
		
		private Item(String name, String unit) {
			this.name = name;
			this.unit = unit;
		}
		
		public static ArrayList<Item> getItem(){
			ArrayList<Item> items = new ArrayList<Item>();
			// Names are read through AppContext.getAppContext(), which must already return a
			// usable context when this runs.
			items.add(new Item(AppContext.getAppContext().getString(R.string.opacity), "%"));
			items.add(new Item(AppContext.getAppContext().getString(R.string.corner_size), "px"));
			items.add(new Item(AppContext.getAppContext().getString(R.string.edge_sensitivity), "px"));
			items.add(new Item(AppContext.getAppContext().getString(R.string.edge_length), "px"));
			items.add(new Item(AppContext.getAppContext().getString(R.string.horizontal_offset), "%"));
			items.add(new Item(AppContext.getAppContext().getString(R.string.vertical_offset), "%"));
			items.add(new Item(AppContext.getAppContext().getString(R.string.swipe_distance), "px"));
			return items;
		}
	}
