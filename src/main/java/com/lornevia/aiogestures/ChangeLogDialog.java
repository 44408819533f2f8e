package com.lornevia.aiogestures;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows what changed in this version (the text of R.string.changelog).
 */
public class ChangeLogDialog {

	private final Context context;

	public ChangeLogDialog(Context context) {
		this.context = context;
	}

	public void show() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.changelog)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
