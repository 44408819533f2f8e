/*
 * show builds the whole dialog in code: a centred vertical layout holding a spinner and, when the
 * message is not empty, white text beneath it. The dialog is shown at once and returned so the
 * caller can dismiss it.
 */
package com.lornevia.aiogestures;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal spinner with a message, shown while a service starts or settings are applied.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context);
	}

	public static ProgressHUD show(Context context, CharSequence message, boolean cancelable) {
		ProgressHUD dialog = new ProgressHUD(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// 16 dp converted to pixels: a density of 2 gives 32 px of padding.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		if (message != null && message.length() > 0) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			layout.addView(text);
		}
		// The title feature has to be requested before setContentView, otherwise the window
		// rejects it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xA0000000));
		dialog.setCancelable(cancelable);
		// Outside touches never dismiss the dialog; back dismisses it only when cancelable is
		// true.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
