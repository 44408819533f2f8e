/*
 * Answers a launcher's create-shortcut request by returning a shortcut named "Pause Service" that
 * opens BlankActivity with the action "toggleService", then closes at once without showing any UI.
 */
package com.lornevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.lornevia.aiogestures.R;

public class FireShortcut extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent addShortcut = new Intent();
		
		// Only the create-shortcut action produces a shortcut; any other action returns
		// RESULT_CANCELED, so no shortcut is added.
		if (getIntent().getAction().equals("android.intent.action.CREATE_SHORTCUT")) {
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Pause Service");
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
					R.drawable.shortcut_media_play_pause);
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			Intent mIntent = new Intent (this, BlankActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("toggleService");
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mIntent);
			// The result has to be set before finish() for the calling launcher to receive it.
			setResult(RESULT_OK, addShortcut);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Closing the application dialog:
		finish();
				
	}
}
