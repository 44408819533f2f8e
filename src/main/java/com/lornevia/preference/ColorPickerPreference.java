/*
 * Lets the user pick the edge color in a dialog with a color wheel, a saturation/value bar and an
 * opacity bar, and previews each change on a bound service before it is saved. The dialog starts
 * from the color stored under "myColor", which is also set as the picker's old center color.
 * Cancel and dismiss report that old color, while OK first replaces it with the chosen one and
 * writes it back. Color pushes to the service go through colorRunnable on the main Handler, which
 * reads the shared newColor field, so newColor is set before each post. onStart binds or stops the
 * service, and onStop unbinds it.
 */
package com.lornevia.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ScrollView;

import com.larswerkman.colorpicker.ColorPicker;
import com.larswerkman.colorpicker.OpacityBar;
import com.larswerkman.colorpicker.SVBar;
import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ColorPickerPreference extends DialogFragment {
	public static final String DEFAULT_COLOR = "default_color";
	protected ColorPicker mColorPicker;
	private OpacityBar opacityBar;
	private SharedPreferences prefs;
	private Handler mHandler;
	private Preference mPreference;
	private int defaultColor;
	private Preference.OnPreferenceChangeListener mPrefChangeListener;

	protected TaskarouService.TasKarouServiceBinder mBinder;
	/**
	 * The connection callback sets this once a binder arrives, and a disconnect or unbind clears
	 * it; compareAndSet lets the binder field change only on a real transition.
	 */
	protected AtomicBoolean mBound = new AtomicBoolean(false);
	/**
	 * Holds the result of bindService, so unbindKM only unbinds a connection that was actually
	 * requested.
	 */
	private boolean mBindCalled;

	public static ColorPickerPreference newInstance(Bundle dialogArgs) {
		ColorPickerPreference dialogPref = new ColorPickerPreference();
		dialogPref.setArguments(dialogArgs);
		return dialogPref;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceSate) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mHandler = new Handler();
		// The saved color, or this fallback when none is stored; it is both the starting color and
		// what the Cancel button pushes back to the service.
		defaultColor = prefs.getInt("myColor", -1996488705);

		Activity activity = getActivity();

		View view = activity.getLayoutInflater().inflate(
				R.layout.color_picker_preference, null);
		scrollToBottom(view);
		mColorPicker = (ColorPicker) view.findViewById(R.id.picker);
		SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
		opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);

		mColorPicker.setColor(defaultColor);
		// Giving the old center the same color makes getOldCenterColor the revert target for
		// onCancel and onDismiss until OK replaces it.
		mColorPicker.setOldCenterColor(defaultColor);
		mColorPicker.addSVBar(svBar);
		mColorPicker.addOpacityBar(opacityBar);

		mColorPicker.setOnColorChangedListener(mChangedListener);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder
				.setTitle(getResources().getString(R.string.transparency_and_color))
				.setView(view)
				.setNegativeButton(android.R.string.cancel, negativeListener)
				.setPositiveButton(android.R.string.ok, positiveListener);

		return dialogBuilder.create();
	}

	private void scrollToBottom(View view) {
		// fullScroll is posted so it runs after the inflated view has been laid out and has a
		// height to scroll through.
		final ScrollView scroll = (ScrollView) view.findViewById(R.id.scrollView1);
		scroll.post(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		updatePreferenceColor(mColorPicker.getOldCenterColor());
		// Sends the old color to the service at once, after removing any delayed push of a newer
		// color that is still pending.
		newColor = mColorPicker.getOldCenterColor();
		mHandler.removeCallbacks(colorRunnable);
		mHandler.post(colorRunnable);

		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		updatePreferenceColor(mColorPicker.getOldCenterColor());

		super.onDismiss(dialog);
	}

	/**
	 * Each wheel or bar move restarts a 300 ms delay, so the service gets only the last color once
	 * the user pauses; three moves 100 ms apart send one update 300 ms after the third.
	 */
	private ColorPicker.OnColorChangedListener mChangedListener = new ColorPicker.OnColorChangedListener() {
		@Override
		public void onColorChanged(int color) {

			newColor = color;
			mHandler.removeCallbacks(colorRunnable);
			mHandler.postDelayed(colorRunnable, 300);
			updatePreferenceColor(color);
		}
	};

	/**
	 * Shared with colorRunnable, which reads it only when it runs, so the last assignment before
	 * it runs wins.
	 */
	private int newColor;

	private void updatePreferenceColor(int color) {

		// Does nothing unless a change listener is set; when one is set, the color goes to both
		// that listener and the service binder.
		if (mPrefChangeListener != null) {
			mPrefChangeListener.onPreferenceChange(mPreference, color);
			mBinder.updateEdgesColor(color);

		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			if (mBound.compareAndSet(false, true)) {
				mBinder = (TaskarouService.TasKarouServiceBinder) service;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mBound.compareAndSet(true, false)) {
				mBinder = null;
			}
		}
	};
	private Runnable colorRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBinder != null) {
				mBinder.updateEdgesColor(newColor);
			}

		}
	};
	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Restores the color that was saved when the dialog opened, not whatever the picker
			// shows now.
			newColor = defaultColor;
			mHandler.post(colorRunnable);
		}
	};

	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final int pickerColor = mColorPicker.getColor();
			// Moving the chosen color into the old center before dismiss makes onDismiss report
			// the new color instead of the one the dialog opened with.
			mColorPicker.setOldCenterColor(pickerColor);
			prefs.edit().putInt("myColor", pickerColor).commit();
			dialog.dismiss();
			newColor = pickerColor;
			// The 200 ms delay lets the dialog finish closing before the service receives the
			// committed color.
			mHandler.postDelayed(colorRunnable, 200);
		}

	};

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
		// Skips binding while a connection is live; bindService returns false if the service
		// cannot be bound, which leaves mBindCalled false.
		if (!mBound.get()) {
			mBindCalled = getActivity().bindService(serviceIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	protected void unbindKM() {
		if (mBindCalled) {
			mBindCalled = false;

			getActivity().unbindService(mConnection);

			// An explicit unbind does not deliver onServiceDisconnected, so the bound flag is
			// cleared here instead.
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
		// Every start checks the service-enabled setting again, and this binding pairs with the
		// unbind in onStop.
		if (Common.serviceEnabled(getActivity())) {

			launchService();

		} else {
			stopService();
		}

	}

}
