package com.home.taskarou.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.lornevia.aiogestures.R;

/**
 * Hides the gesture service's foreground notification: it takes the same id (777) before the
 * gesture service does (BasicService waits 1000 ms), then stops after it, which removes the shared
 * notification while the gesture service stays in the foreground.
 */
public class TemporaryService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(777, new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_note_arrow_left_normal)
                .setPriority(Notification.PRIORITY_MIN).build());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopForeground(true);
                stopSelf();
            }
        }, 2000);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
