package com.velraria.apps.quicksettings.utils;

import android.content.Context;

/**
 * Shares its simple name with android.media.AudioManager, so the platform service type is written
 * out in full below.
 */
public class AudioManager {

    private Context mContext;

    public AudioManager(Context context) {
        mContext = context;
    }

    // Returns whether a context is set; the looked-up audio service is not used.
    public boolean set() {
        if (mContext == null) return false;
        android.media.AudioManager audioManager = (android.media.AudioManager)
                mContext.getSystemService(android.content.Context.AUDIO_SERVICE);
        return true;
    }
}
