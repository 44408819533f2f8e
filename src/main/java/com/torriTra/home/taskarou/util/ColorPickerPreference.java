/*
 * Shows a dialog with a color wheel and saturation-value and opacity bars for picking a color. The
 * wheel starts from the int saved under "myColor" in the default shared preferences. Each change
 * in the picker is sent to the supplied change listener as a live preview. OK saves the color
 * under "myColor" and makes it the picker's old center color. Any dismissal reports the old center
 * color to the listener, so after OK the listener receives the saved color, and after a cancel it
 * receives the starting color. The preference and listener are set only in newInstance and are not
 * saved with the fragment, so after the system re-creates it they are null and previews are not
 * reported.
 */
package com.torriTra.home.taskarou.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ScrollView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.lornevia.aiogestures.R;

public class ColorPickerPreference extends DialogFragment {
	
	protected ColorPicker mColorPicker;
	
	private Preference.OnPreferenceChangeListener mPrefChangeListener;
	private Preference mPreference;
	
	public static final String DEFAULT_COLOR = "default_color";
	
	public static ColorPickerPreference newInstance(Preference preference, 
			Bundle dialogArgs, Preference.OnPreferenceChangeListener changeListener) {
		ColorPickerPreference dialogPref = new ColorPickerPreference();
		
		dialogPref.mPreference = preference;
		dialogPref.mPrefChangeListener = changeListener;
		dialogPref.setArguments(dialogArgs);
		
		return dialogPref;
	}

	OpacityBar opacityBar;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceSate) {
		
		getArguments();

		// If nothing has been saved yet, the picker starts at 0x66FFFFFF.
		int defaultColor = PreferenceManager.
				getDefaultSharedPreferences(getActivity()).
				getInt("myColor",0x66FFFFFF);
		
		Activity activity = getActivity();
		View view = activity.getLayoutInflater().inflate(
				R.layout.color_picker_preference, null);
		final ScrollView scroll = (ScrollView) view.findViewById(R.id.scrollView1);
		// The scroll is posted so that it runs after layout, when the ScrollView knows its content
		// height; calling fullScroll directly here would find nothing to scroll yet.
		scroll.post(new Runnable() {
		    @Override
		    public void run() {
		        scroll.fullScroll(ScrollView.FOCUS_DOWN);
		    }
		});
		mColorPicker = (ColorPicker) view.findViewById(R.id.picker);
		
		SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
		opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);
		
		mColorPicker.setColor(defaultColor);
		// The starting color becomes the old center color, which onCancel and onDismiss later send
		// to the listener to undo any previews.
		mColorPicker.setOldCenterColor(defaultColor);
		// Linking the bars makes their changes adjust the picker's color, which in turn fires the
		// color-changed listener.
		mColorPicker.addSVBar(svBar);
		mColorPicker.addOpacityBar(opacityBar);
		
		mColorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(int color) {
				updatePreferenceColor(color);
			}
		});
		
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		
		dialogBuilder
			.setTitle(getResources().getString(R.string.transparency_and_color))
			.setView(view)
			.setNegativeButton(android.R.string.cancel, 	
					new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
							}
					
					})
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int id) 
							{
								
								int pickerColor = mColorPicker.getColor();
								// Updating the old center color before the dialog closes makes
								// onDismiss report the accepted color instead of reverting to the
								// starting one.
								mColorPicker.setOldCenterColor(pickerColor);

								SharedPreferences sharepref = PreferenceManager.getDefaultSharedPreferences(getActivity());
								// commit writes to disk synchronously on the UI thread and returns
								// whether the write succeeded; the result is ignored here.
								sharepref.edit().putInt("myColor",pickerColor).commit();
								dialog.dismiss();
							}
					});
					
		return dialogBuilder.create();
	}
	
	/**
	 * Cancelling also dismisses the dialog, so onDismiss then sends the same old color to the
	 * listener a second time.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
		// Revert the selected color
		updatePreferenceColor(mColorPicker.getOldCenterColor());
		
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// Revert the selected color
		updatePreferenceColor(mColorPicker.getOldCenterColor());
		
		super.onDismiss(dialog);
	}
	
	/**
	 * The color is passed to the listener boxed as an Integer. The listener's boolean result is
	 * ignored, and the preference's stored value is not changed here.
	 */
	private void updatePreferenceColor(int color) {
		
		if (null != mPrefChangeListener) {
			mPrefChangeListener.onPreferenceChange(mPreference, color);
		}				
	}
}
