/*
 * Shows a color and opacity picker in an alert dialog, seeded from the "myColor" preference, and
 * sends the chosen color to a bound TaskarouService through its binder's updateEdgesColor. Picker
 * changes are debounced: each change cancels any pending colorRunnable and posts it again 300 ms
 * later, and that runnable sends newColor only when a binder is connected. OK stores the color and
 * makes it the picker's old center color, while cancel and dismiss send the old center color back.
 * The service is bound in onStart when Common.serviceEnabled allows it, and unbound in onStop.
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

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ColorPickerDialog extends DialogFragment {
	protected ColorPicker mColorPicker;
	public static final String DEFAULT_COLOR = "default_color";
	protected TaskarouService.TasKarouServiceBinder mBinder;
	/**
	 * Guards mBinder, so each connect or disconnect callback changes it only once.
	 */
	protected AtomicBoolean mBound = new AtomicBoolean(false);
	private Handler mHandler;
	/**
	 * The color colorRunnable sends, written just before each post or run.
	 */
	private int newColor;
	private int defaultColor;
	private SharedPreferences prefs;
	private OpacityBar opacityBar;
	private Preference.OnPreferenceChangeListener mPrefChangeListener;
	private Preference mPreference;
	/**
	 * True only after bindService succeeded, so binding is not repeated and unbindService is
	 * called only for a binding that exists.
	 */
	private boolean mBindRequested;

	public static ColorPickerDialog newInstance(Bundle dialogArgs) {
		ColorPickerDialog dialogPref = new ColorPickerDialog();
		dialogPref.setArguments(dialogArgs);
		return dialogPref;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceSate) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mHandler = new Handler();
		// With nothing stored, this falls back to white at alpha 0x88, about 53% opaque.
		defaultColor = prefs.getInt("myColor", 0x88FFFFFF);

		final Activity activity = getActivity();
		final View view = activity.getLayoutInflater().inflate(
				R.layout.color_picker_preference, null);
		// Posting the scroll delays it until after layout, when the full content height is known.
		scrollToBottom(view);

		mColorPicker = (ColorPicker) view.findViewById(R.id.picker);
		SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
		opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);

		mColorPicker.setColor(defaultColor);
		// The old center color keeps the entry color, which cancel and dismiss send back.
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
		// Get scroll view container
		final ScrollView scroll = (ScrollView) view
				.findViewById(R.id.scrollView1);
		scroll.post(new Runnable() {
			@Override
			public void run() {
				// scroll to the bottom
				scroll.fullScroll(View.FOCUS_DOWN);
			}
		});

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Drops any pending delayed send, then sends the entry color at once so the service
		// reverts without waiting 300 ms.
		updatePreferenceColor(mColorPicker.getOldCenterColor());
		mHandler.removeCallbacks(colorRunnable);
		newColor = mColorPicker.getOldCenterColor();
		colorRunnable.run();
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// After OK the old center color was set to the picked color, so here the listener receives
		// the new value rather than the entry one.
		updatePreferenceColor(mColorPicker.getOldCenterColor());
		super.onDismiss(dialog);
	}

	private ColorPicker.OnColorChangedListener mChangedListener = new ColorPicker.OnColorChangedListener() {
		@Override
		public void onColorChanged(int color) {
			newColor = color;
			// For example, three changes 100 ms apart cancel the earlier posts and lead to a
			// single send 300 ms after the last change.
			mHandler.removeCallbacks(colorRunnable);
			mHandler.postDelayed(colorRunnable, 300);
			updatePreferenceColor(color);
		}
	};

	private void updatePreferenceColor(int color) {
		// Listener and service are updated only when a preference change listener has been set.
		if (mPrefChangeListener != null) {
			mPrefChangeListener.onPreferenceChange(mPreference, color);
			mBinder.updateEdgesColor(color);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mBound.compareAndSet(false, true)) {
				mBinder = (TaskarouService.TasKarouServiceBinder) service;
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mBound.compareAndSet(true, false)) {
				mBinder = null;
			}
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
		// bindService returns false when binding fails, which leaves the flag false so the next
		// onStart tries again.
		if (!mBindRequested) {
			mBindRequested = getActivity().bindService(serviceIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	protected void unbindKM() {
		if (mBindRequested) {
			getActivity().unbindService(mConnection);
			mBindRequested = false;
			// Cleared here because onServiceDisconnected is not called for a deliberate unbind.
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
		if (Common.serviceEnabled(getActivity()))
			launchService();
		else
			stopService();
	}

	private Runnable colorRunnable = new Runnable() {
		@Override
		public void run() {
			// Before the connection completes the binder is null, and the color is then not sent.
			if (mBinder != null) {
				mBinder.updateEdgesColor(newColor);
			}
		}
	};

	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Cancel sends the color that was stored when the dialog opened, not the picker's
			// current one.
			newColor = defaultColor;
			mHandler.post(colorRunnable);
		}
	};

	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int pickerColor = mColorPicker.getColor();
			mColorPicker.setOldCenterColor(pickerColor);
			// commit writes synchronously, so the next onCreateDialog reads the new value.
			prefs.edit().putInt("myColor", pickerColor).commit();
			dialog.dismiss();
			newColor = pickerColor;
			mHandler.postDelayed(colorRunnable, 200);
		}
	};
}
