/*
 * Shows one dialog of seek bars for the edge corner size, thickness, height, vertical and
 * horizontal offsets and swipe distance. Each move is saved to shared preferences at once, and a
 * bound service is asked to redraw the edges. onCreateDialog loads the saved values into the bars
 * and labels and removes the corner or swipe row when that feature is off. onProgressChanged snaps
 * each value to a step, stores it and calls the service, then schedules setTextRunnable to refresh
 * the matching label from the seekBarId and newValue fields. Because values are stored while the
 * bars move, OK and Cancel only close the dialog.
 */
package com.lornevia.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class SeekbarPreference extends DialogFragment implements
		SeekBar.OnSeekBarChangeListener {
	protected TaskarouService.TasKarouServiceBinder mBinder;
	protected AtomicBoolean mBound = new AtomicBoolean(false);
	/**
	 * True from a successful bindService until unbindKM runs; it also blocks a second bind request
	 * while the first connection is still pending.
	 */
	private boolean mBindRequested;
	private SeekBar corner_size_bar, edge_thickness_bar, edge_height_bar, vertical_offset_bar, horizontal_offset_bar,swipe_distance_bar;
	private TextView corner_size_text, edge_thickness_text, edge_height_text, vertical_offset_text, horizontal_offset_text,swipe_distance_text;
	/**
	 * oldColor is the saved edge color; seekBarId and newValue remember the last bar that moved
	 * and the value it stored, for setTextRunnable.
	 */
	private int oldColor, seekBarId, newValue;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Handler mHandler;
	/**
	 * Thickness, height and offset bars snap to multiples of stepSize; the corner and swipe bars
	 * use stepSize10.
	 */
	private int stepSize = 5;
	private int stepSize10 = 10;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			if (mBound.compareAndSet(false, true)) {
				mBinder = (TaskarouService.TasKarouServiceBinder) service;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mBound.compareAndSet(true, false)) {
				mBinder = null;
			}
		}
	};
	/**
	 * Sends the saved color again 500 ms after the last height change; the bars themselves never
	 * change the color.
	 */
	Runnable colorRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBinder != null) {
				mBinder.updateEdgesColor(oldColor);
			}

		}
	};
	/**
	 * Runs later on the main Handler, so it reads the bar and value that onProgressChanged stored
	 * last, not those current when it was posted.
	 */
	Runnable setTextRunnable = new Runnable() {
		@Override
		public void run() {
			switch (seekBarId) {
			case R.id.corner_size_bar:
				corner_size_text.setText(String.valueOf(newValue).concat("px"));
				break;
			case R.id.edge_thickness_bar:
				edge_thickness_text.setText(String.valueOf(newValue).concat(
						"px"));
				break;
			case R.id.edge_height_bar:
				edge_height_text.setText(String.valueOf(newValue).concat("%"));
				break;
			case R.id.vertical_offset_bar:
				// Offsets are stored with 50 as the centre, so a stored 70 shows as "20%" and 35
				// as "-15%".
				vertical_offset_text.setText(String.valueOf(newValue - 50).concat("%"));
				break;
			case R.id.horizontal_offset_bar:
				horizontal_offset_text.setText(String.valueOf(newValue - 50).concat("%"));
				break;
			case R.id.swipe_distance_bar:
				swipe_distance_text.setText(String.valueOf(newValue).concat("px"));
				break;
			default:
				break;
			}

		}
	};

	public static SeekbarPreference newInstance(Bundle dialogArgs) {
		SeekbarPreference dialogPref = new SeekbarPreference();
		dialogPref.setArguments(dialogArgs);
		return dialogPref;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.activity_seekbar, null);

		mHandler = new Handler();
		// Same key and fallback as the color picker dialog, so a height preview redraws the edges
		// in the current color.
		oldColor = prefs.getInt("myColor", -1996488705);

		corner_size_bar = (SeekBar) view.findViewById(R.id.corner_size_bar);
		edge_thickness_bar = (SeekBar) view
				.findViewById(R.id.edge_thickness_bar);
		edge_height_bar = (SeekBar) view.findViewById(R.id.edge_height_bar);
		swipe_distance_bar = (SeekBar) view.findViewById(R.id.swipe_distance_bar);
		vertical_offset_bar = (SeekBar) view
				.findViewById(R.id.vertical_offset_bar);
		horizontal_offset_bar = (SeekBar) view
				.findViewById(R.id.horizontal_offset_bar);
		corner_size_text = (TextView) view
				.findViewById(R.id.corner_size_text);
		edge_thickness_text = (TextView) view
				.findViewById(R.id.edge_thickness_text);
		edge_height_text = (TextView) view.findViewById(R.id.edge_height_text);
		swipe_distance_text = (TextView) view.findViewById(R.id.swipe_distance_text);
		vertical_offset_text = (TextView) view
				.findViewById(R.id.vertical_offset_text);
		horizontal_offset_text = (TextView) view
				.findViewById(R.id.horizontal_offset_text);

		corner_size_bar.setOnSeekBarChangeListener(this);
		edge_thickness_bar.setOnSeekBarChangeListener(this);
		edge_height_bar.setOnSeekBarChangeListener(this);
		swipe_distance_bar.setOnSeekBarChangeListener(this);
		vertical_offset_bar.setOnSeekBarChangeListener(this);
		horizontal_offset_bar.setOnSeekBarChangeListener(this);

		int edgeSize = prefs.getInt("myThickness",
				ConstantValues.DEFAULT_EDGES_THICKNESS);
		int cornerSize = prefs.getInt("myCorner",
				ConstantValues.DEFAULT_CORNER_THICKNESS);
		int heightSize = prefs.getInt("myHeight", 25);
		int verticalOffset = prefs.getInt("myVerticalOffset", 50);
		int horizontalOffset = prefs.getInt("myHorizontalOffset", 50);

		corner_size_text.setText(String.valueOf(cornerSize).concat("px"));
		edge_thickness_text.setText(String.valueOf(edgeSize).concat("px"));
		edge_height_text.setText(String.valueOf(heightSize).concat("%"));
		// Swipe distance defaults to 30; with diagonal swipe on the tablet UI, the label shows
		// 50px for any stored value up to 50.
		swipe_distance_text.setText(String.valueOf(prefs.getInt("swipe_distance",30)).concat("px"));
		if( prefs.getBoolean("diagonal_swipe", true) && prefs.getBoolean("tablet_ui", false) && prefs.getInt("swipe_distance",30) <= 50 ){
			swipe_distance_text.setText(String.valueOf(50).concat("px"));
		}
		vertical_offset_text.setText(String.valueOf(verticalOffset - 50).concat("%"));
		horizontal_offset_text.setText(String.valueOf(horizontalOffset - 50).concat("%"));

		corner_size_bar.setProgress(cornerSize);
		edge_thickness_bar.setProgress(edgeSize);
		edge_height_bar.setProgress(heightSize);
		// In that mode the bar holds the stored distance minus 50, so a stored 80 puts the bar at
		// 30; onProgressChanged adds the 50 back before saving.
		if( prefs.getBoolean("diagonal_swipe", true) && prefs.getBoolean("tablet_ui", false) ){
			swipe_distance_bar.setProgress(prefs.getInt("swipe_distance",30) - 50);
		}
		else{
			swipe_distance_bar.setProgress(prefs.getInt("swipe_distance",30));
		}
		
		// Offsets default to 50, the centre, which shows as 0%.
		vertical_offset_bar.setProgress(verticalOffset);
		horizontal_offset_bar.setProgress(horizontalOffset);

		/*
		 * Hide corner settings unless basic UI is selected, and swipe
		 * distance settings unless touch start is enabled.
		 */
		
		LinearLayout corner, swipe, overall_layout ;
		corner = (LinearLayout) view.findViewById(R.id.corner_size_layout);
		swipe = (LinearLayout) view.findViewById(R.id.swipe_distance_layout);
		overall_layout = (LinearLayout) view.findViewById(R.id.overall_layout);
		// The null checks let a layout without these rows inflate without error; removal takes the
		// whole row, label and bar together.
		if ( (!prefs.getBoolean("basic_ui", true) ) && (corner != null) )  overall_layout.removeView(corner);
		if ( (!prefs.getBoolean("touch_startPref", false)) && (swipe != null) )  overall_layout.removeView(swipe);
		
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());
		// Both buttons have a null listener, so each one only closes the dialog; the settings were
		// already written while the bars moved.
		dialogBuilder
				.setTitle(
						getResources().getString(R.string.edge_preference))
				.setView(view).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, null);

		return dialogBuilder.create();
	}

	@Override
	public void onProgressChanged(SeekBar mSeekBar, int value, boolean fromUser) {
		if (mSeekBar.getId() == R.id.corner_size_bar) {
			// value / stepSize10 is integer division, so the value is truncated before Math.round
			// sees it: 27 becomes 2 and then 20, and 9 becomes 0.
			value = stepSize10 * Math.round(value / stepSize10);
			// Zero is replaced by 1, so any drag into 0 to 9 stores 1 rather than 0.
			if (value == 0)
				value = 1;
			// Moving the bar to the snapped value calls this method again; a snapped value snaps
			// to itself, so the second call stores the same number and the bar does not move
			// again.
			mSeekBar.setProgress(value);
			if (mBinder != null) {
				mBinder.updateCornerSize(value);
			}
			// set value
			editor.putInt("myCorner", value).apply();
		} else if (mSeekBar.getId() == R.id.edge_thickness_bar) {
			value = stepSize * Math.round(value / stepSize);
			if (value == 0)
				value = 1;
			mSeekBar.setProgress(value);
			if (mBinder != null) {
				mBinder.updateEdgesThickness(value);

			}
			editor.putInt("myThickness", value).apply();
		} else if (mSeekBar.getId() == R.id.edge_height_bar) {
			value = stepSize * Math.round(value / stepSize);
			if (value == 0)
				value = 1;
			mSeekBar.setProgress(value);
			if (mBinder != null) {
				mBinder.updateEdgesHeight();

			}
			editor.putInt("myHeight", value).apply();
			// The color refresh is debounced: each height step cancels the pending one and starts
			// a new 500 ms wait.
			mHandler.removeCallbacks(colorRunnable);
			mHandler.postDelayed(colorRunnable, 500);
		} else if (mSeekBar.getId() == R.id.vertical_offset_bar) {
			value = stepSize * Math.round(value / stepSize);
			mSeekBar.setProgress(value);
			editor.putInt("myVerticalOffset", value).apply();
			if (mBinder != null) {
				mBinder.updateAllEdges();
			}
		} else if (mSeekBar.getId() == R.id.horizontal_offset_bar) {
			value = stepSize * Math.round(value / stepSize);
			mSeekBar.setProgress(value);
			editor.putInt("myHorizontalOffset", value).apply();
			if (mBinder != null) {
				mBinder.updateAllEdges();
			}
		} else if (mSeekBar.getId() == R.id.swipe_distance_bar) {
			// The bar snaps to tens and shows that value, then in diagonal tablet mode 50 is
			// added, so bar position 30 is saved as 80; the service is not notified for this bar.
			value = stepSize10 * Math.round(value / stepSize10);
			mSeekBar.setProgress(value);
			if( prefs.getBoolean("diagonal_swipe", true) && prefs.getBoolean("tablet_ui", false) ){
				value = value + 50;
			}
			editor.putInt("swipe_distance", value).apply();
		}
		// This compares against the previous newValue before it is updated: a new value waits 500
		// ms and a repeated one 50 ms, and either way the pending refresh is replaced so only the
		// latest runs.
		if (newValue != value) {
			mHandler.removeCallbacks(setTextRunnable);
			mHandler.postDelayed(setTextRunnable, 500);
		} else {
			mHandler.removeCallbacks(setTextRunnable);
			mHandler.postDelayed(setTextRunnable, 50);
		}
		// Set after the post, yet the runnable still sees these values because it runs later on
		// the same main-thread Handler.
		seekBarId = mSeekBar.getId();
		newValue = value;

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	protected void launchService() {
		Intent serviceIntent = new Intent(getActivity(), TaskarouService.class);
		bindKM(serviceIntent);
	}

	protected void stopService() {
		unbindKM();

		getActivity().stopService(
				new Intent(getActivity(), TaskarouService.class));
	}

	protected void bindKM(Intent serviceIntent) {
		// Also refuses while a request is pending, so two starts before the connection arrives
		// produce only one bind.
		if (!mBound.get() && !mBindRequested) {
			mBindRequested = getActivity().bindService(serviceIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	protected void unbindKM() {
		if (mBindRequested) {
			mBindRequested = false;

			getActivity().unbindService(mConnection);

			// onServiceDisconnected is not delivered after an explicit unbind, so the bound flag
			// is reset here.
			mBound.compareAndSet(true, false);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		unbindKM();

	}

	@Override
	public void onStart() {

		super.onStart();
		// Each start checks the setting again: if the service is enabled it is bound, otherwise it
		// is unbound and stopped.
		if (Common.serviceEnabled(getActivity())) {

			launchService();

		} else {
			stopService();
		}

	}

}
