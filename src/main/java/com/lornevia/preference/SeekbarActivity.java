package com.lornevia.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.home.taskarou.ConstantValues;

/**
 * The "seekbar_edge" row of EdgePreference: a bar each for the corner size, the edge thickness and
 * the edge height. A move is stored under its key, then passed to the change listener as the value
 * plus a tenth that names the bar (1 corner size, 2 thickness, 3 height), as EdgePreference reads it.
 */
public class SeekbarActivity extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final String[] KEYS = {"myCorner", "myThickness", "myHeight"};
	private static final int[] DEFAULTS = {ConstantValues.DEFAULT_CORNER_THICKNESS,
			ConstantValues.DEFAULT_EDGES_THICKNESS, 25};

	public SeekbarActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		for (int i = 0; i < KEYS.length; i++) {
			SeekBar bar = new SeekBar(getContext());
			bar.setProgress(getSharedPreferences().getInt(KEYS[i], DEFAULTS[i]));
			bar.setTag(i + 1);
			bar.setOnSeekBarChangeListener(this);
			layout.addView(bar);
		}
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
		int code = (Integer) bar.getTag();
		getSharedPreferences().edit().putInt(KEYS[code - 1], value).commit();
		callChangeListener(value + code / 10f);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
