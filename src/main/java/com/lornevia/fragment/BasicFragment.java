/*
 * Base preference page that loads the default SharedPreferences and an editor, and caches the
 * PreferenceManager for subclasses. On create it checks Common.serviceEnabled and either starts
 * and binds TaskarouService or stops and unbinds it. Two flags pair the calls: mBindRequested
 * records that bindService was issued, so unbindService runs only after a bind. mBound follows the
 * connection callbacks, which fill or clear mBinder for subclasses. onCreateView keeps the list
 * view the parent builds in lv, and onDestroy unbinds.
 */
package com.lornevia.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.ProgressHUD;

import de.fennolio.android.preference.activity.PreferenceFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class BasicFragment extends PreferenceFragment {
    /**
     * Null until the service connects, so subclasses must check it before use.
     */
    protected TaskarouService.TasKarouServiceBinder mBinder;
    /**
     * Only the first connect callback sets the binder, since compareAndSet keeps a repeated
     * connect from replacing it; a disconnect clears it only while bound.
     */
    private AtomicBoolean mBound = new AtomicBoolean(false);
    /**
     * Repeated launchService calls bind only once, and unbindKM does nothing unless a bind was
     * issued.
     */
    private volatile boolean mBindRequested;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;
    protected ProgressHUD mProgressHUD;
    // The older pages (Fragment*) inflate xmlId and reach the list and the manager directly.
    protected int xmlId;
    protected ListView lv;
    protected PreferenceManager mPreferenceManager;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();
        mPreferenceManager = getPreferenceManager();
        // On the first create nothing is bound yet, so the stop path only stops the service.
        if (Common.serviceEnabled(getActivity()))
            launchService();
        else
            stopService();
    }

    @Override
    public void onDestroy() {
        // Unbinds before super.onDestroy, while getActivity still returns the host activity.
        unbindKM();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The view from the parent fragment is cast to a ListView, so its root must be one.
        lv = (ListView) super.onCreateView(inflater, container, b);
        return lv;
    }

    protected void launchService() {
        Intent serviceIntent = new Intent(getActivity(), TaskarouService.class);
        getActivity().startService(serviceIntent);
        bindKM(serviceIntent);
    }

    protected void stopService() {
        getActivity().stopService(new Intent(getActivity(), TaskarouService.class));
        unbindKM();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (mBound.compareAndSet(false, true))
                mBinder = (TaskarouService.TasKarouServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mBound.compareAndSet(true, false))
                mBinder = null;
        }
    };

    private void bindKM(Intent serviceIntent) {
        if (!mBindRequested) {
            getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            mBindRequested = true;
        }
    }

    protected void unbindKM() {
        if (mBindRequested) {
            getActivity().unbindService(mConnection);
            mBindRequested = false;
            // Unbinding brings no disconnect callback, so mBound is reset here directly.
            mBound.compareAndSet(true, false);
        }
    }
}
