package org.zennolor.notifyme;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.lornevia.aiogestures.AppContext;

/**
 * Shows one stored notification, the slot given by the "location" extra, on its own: its expanded
 * view when it has one. A tap clears the slot and sends the notification's intent. An empty slot,
 * or a view that cannot be built, closes the popup at once.
 */
public class PopupNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(true);
		final int location = getIntent().getIntExtra("location", 1);
		final AppContext store = (AppContext) getApplicationContext();
		final Notification notif = (Notification) store.getStoredParcelable(location);
		try {
			RemoteViews remView = notif.bigContentView != null ? notif.bigContentView : notif.contentView;
			View view = remView.apply(this, null);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					store.clearParcelable(location);
					finish();
					try {
						notif.contentIntent.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			setContentView(view);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
}
