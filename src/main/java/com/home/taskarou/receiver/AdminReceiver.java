package com.home.taskarou.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component (policy in res/xml/device_admin.xml) that lets CommonAction lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
