/*
 * Runs one action chosen by the launching intent's action string and then finishes without showing
 * any content of its own. The actions are sending a broadcast, opening the camera, requesting
 * device admin, setting this window's brightness, launching an app or shortcut saved in default
 * preferences, and preparing alt-tab. A null or unmatched action does nothing and only finishes.
 */
package com.lornevia.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.receiver.AdminReceiver;

/**
 * Helper activity that performs the single action named by its intent's
 * action and then finishes right away.
 */
public class BlankActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read only by the parseApp and parseShortcut cases.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String action = getIntent().getAction();
        if (action != null) {
            switch (action) {
                case "toggleService":
                    sendBroadcast(new Intent("com.lornevia.aiogestures.MINIMIZE_TRIGGERS"));
                    break;

                case "takePhoto":
                    Intent takePhotoIntent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePhotoIntent1, 0);
                    break;

                case "acquireLock":
                    ComponentName componentName = new ComponentName(this, AdminReceiver.class);
                    startActivityForResult(Common.devicePolicyIntent(componentName), 0);
                    break;

                case "changeBrightness":
                    Intent intent1 = getIntent();
                    // If the extra is missing, this falls back to 0, which is the dimmest value in
                    // the window's 0 to 1 brightness range.
                    float brightness = intent1.getFloatExtra("brightnessValue", 0);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = brightness;
                    getWindow().setAttributes(lp);
                    break;

                case "parseApp":
                    // Comes back null if no application has been saved under this key, and that
                    // null is passed on as it is.
                    CommonAction.runApplication(mPrefs.getString("parsed_application", null), this);
                    break;

                case "parseShortcut":
                    CommonAction.runShortcut(mPrefs.getString("parsed_shortcut", null), this);
                    break;

                case "altTab":
                    CommonAction.prepareAltTab(this);
                    break;

            }
            // This runs after every case, including an action that matches no case.
            finish();
        } else
            finish();
    }

}
