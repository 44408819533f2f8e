package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.home.taskarou.common.RootContext;

/**
 * Mobile data state and switch through TelephonyManager's hidden data methods.
 */
public class DataConManager {

    private final Context mContext;
    private final TelephonyManager mTelephonyManager;

    public DataConManager(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * False when the state cannot be read.
     */
    public boolean getMobileDataEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= 26)
                return mTelephonyManager.isDataEnabled();
            return (Boolean) TelephonyManager.class.getMethod("getDataEnabled").invoke(mTelephonyManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The hidden setter needs MODIFY_PHONE_STATE, which only system apps hold; otherwise the root
     * shell switches data, if it is running.
     */
    public void switchMobileEnableState(boolean enable) {
        try {
            TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(mTelephonyManager, enable);
        } catch (Exception e) {
            if (RootContext.isRootShellRunning())
                RootContext.dataCommand(mContext, enable ? 1 : 0);
        }
    }
}
