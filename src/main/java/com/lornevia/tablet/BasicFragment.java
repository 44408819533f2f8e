/*
 * Keeps TaskarouService in step with the enabled setting for any preference screen built on this
 * class. onCreate either starts the service with the "acquireRoot" action and binds to it, or
 * stops and unbinds it. mBindRequested pairs each bindService with exactly one unbindService.
 * mBound and mBinder track the live connection reported by mConnection; mBinder is set on the
 * first connection and cleared on disconnect.
 */
package com.lornevia.tablet;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.home.taskarou.Common;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.ProgressHUD;

import de.fennolio.android.preference.activity.PreferenceFragment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base preference fragment that starts or stops TaskarouService and binds to it.
 */
@SuppressLint("ValidFragment")
public class BasicFragment extends PreferenceFragment {

	protected TaskarouService.TasKarouServiceBinder mBinder;
	protected ProgressHUD mProgressHUD;
	protected AtomicBoolean mBound = new AtomicBoolean(false);
	/**
	 * Records that bindService was called, which can happen before any connection arrives.
	 * unbindService on a connection that was never bound throws, so unbindKM checks this flag
	 * first.
	 */
	private volatile boolean mBindRequested;
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();
		
        /* Start and bind TaskarouService when it is enabled, otherwise stop it */
        if (Common.serviceEnabled(getActivity())) launchService();
        else stopService();
	}
	
	protected void launchService(){
		Intent serviceIntent = new Intent(getActivity(), TaskarouService.class);
		serviceIntent.setAction("acquireRoot");
		getActivity().startService(serviceIntent);
		bindKM(serviceIntent);
	}
	
	protected void stopService() {
		getActivity().stopService(new Intent(getActivity(),TaskarouService.class));
		unbindKM();
	}
	
	protected void bindKM(Intent serviceIntent){
		if (!mBindRequested) {
			getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			mBindRequested = true;
		}
	}
	
	protected void unbindKM(){
		if (mBindRequested) {
			getActivity().unbindService(mConnection);
			mBindRequested = false;
			// Unbinding does not trigger onServiceDisconnected, so the flag is cleared here;
			// mBinder keeps its last value.
			mBound.compareAndSet(true, false);
		}
	}
	
	protected final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// compareAndSet stops the binder from being replaced if another connection callback
			// arrives while already bound.
			if (mBound.compareAndSet(false, true)) mBinder = (TaskarouService.TasKarouServiceBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mBound.compareAndSet(true, false)) mBinder = null;
		}
	};
}
