package com.torriTra.home.taskarou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.home.taskarou.service.TaskarouService;

/**
 * Launcher that starts the {@link TaskarouService TaskarouService} at boot
 * of the device.
 *
 */
public class BootLauncher extends BroadcastReceiver {

	/**
	 * The "hideAtBoot" action lets the service tell a boot start apart from other starts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, TaskarouService.class);
		i.setAction("hideAtBoot");
		context.startService(i);
	}

}
