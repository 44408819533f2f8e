/*
 * Fragment that lists installed apps for picking and filters them through a search box. Each load
 * runs RetrieveAppsAsyncTask, which copies the shared app cache, keeps the labels that start with
 * the lowercased query, sorts them, and hands the list to a MenuActionAdapter on the UI thread. A
 * load starts when the view is created, 100 ms after each edit of the search text, and whenever a
 * local broadcast reports a cache update. mRetrieveApps holds the latest task, so the receiver and
 * onDestroy can cancel it. Tapping a row passes the chosen action to the hosting activity.
 */
package com.torriTra.home.taskarou.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.home.taskarou.common.ApplicationInfo;
import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.PieShortcut;
import com.home.taskarou.menu.actions.PieShortcutRoot;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppSelection extends Fragment implements TextWatcher, AbsListView.OnScrollListener{
	private RetrieveAppsAsyncTask mRetrieveApps;
	private ListView mAllAppsView;
	private SharedPreferences prefs;
	private ArrayAdapter<MenuAction> adapter;
	private ArrayList<MenuAction> appListAdapter;
	private Handler mHandler;
	private EditText searchEt;
	private String excludeText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View view = inflater.inflate(R.layout.list_view_app_tab, container, false);

		mHandler = new Handler();
		searchEt = (EditText) view.findViewById(R.id.searchEt);
		// The fragment is its own TextWatcher; only onTextChanged does work.
		searchEt.addTextChangedListener(this);
		searchEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cursor is shown again on tap after onScroll has hidden it.
				searchEt.setCursorVisible(true);
			}
		});
		mAllAppsView = (ListView) view.findViewById(R.id.list_view_app_tab_layout);
		mAllAppsView.setOnScrollListener(this);

		mRetrieveApps = new RetrieveAppsAsyncTask();
		mRetrieveApps.execute();
		// Registered for each created view and unregistered in onDestroy, which pairs with it.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mBroadcastReceiver,new IntentFilter(ConstantValues.ACTION_APP_CACHE_UPDATE));
		return view;
	}

	/*
	 * Listen to refreshed cache list (id. after install/uninstall new app)
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A running load is cancelled before reloading, so a cache update is never skipped.
			if( ConstantValues.ACTION_APP_CACHE_UPDATE.equals(action) )  {
				// cancel(true) also interrupts the background thread. A cancelled task skips
				// onPostExecute, so its stale list is never shown.
				if ( mRetrieveApps != null && mRetrieveApps.getStatus() != AsyncTask.Status.FINISHED ) mRetrieveApps.cancel(true);
				mRetrieveApps = new RetrieveAppsAsyncTask();
				mRetrieveApps.execute();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
		// Drops a debounced reload that has not run yet, so no task starts after the fragment is
		// gone.
		if (mHandler != null) mHandler.removeCallbacks(mRetrieveAppsRunnable);
		if ( mRetrieveApps != null && mRetrieveApps.getStatus() != AsyncTask.Status.FINISHED )  {
			mRetrieveApps.cancel(true);
		}
	}
	
	/* 
	 * Search in application list on every keyboard edits 
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		searchEt.setCursorVisible(true);
		// The query is lowercased here and the labels are lowercased in doInBackground, so
		// matching ignores case. For example, typing "Ma" keeps "Maps" and "mail" but not "Gmail".
		excludeText = s.toString().toLowerCase();
		// The list is emptied right away and stays empty until the delayed load delivers the
		// filtered result.
		mAllAppsView.setAdapter(null);
		mHandler.postDelayed(mRetrieveAppsRunnable, 100);
	}
	
	Runnable mRetrieveAppsRunnable = new Runnable() {
		
		public void run() {
			mRetrieveApps = new RetrieveAppsAsyncTask();
			mRetrieveApps.execute();	
		}
	};
	
	/*
	 * Async task for app list (Tab app fragment)
	 */
	private class RetrieveAppsAsyncTask extends AsyncTask<Void, Void, ArrayList<MenuAction>> {
		/**
		 * Captured when the task is built, on the UI thread, because getActivity() may return null
		 * later if the fragment detaches.
		 */
		protected final ActionSelection mActivity = (ActionSelection) getActivity();
		ProgressHUD mProgressHUD = new ProgressHUD(mActivity);

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<MenuAction> doInBackground(Void... url) {
			//Initialize vars
			Map<ComponentName, ApplicationInfo> updatedCache = Common.AppCache.getCacheSnapshot();
			ArrayList<ApplicationInfo> appList = new ArrayList<>(updatedCache.values());
			ArrayList<ApplicationInfo> appList2 = new ArrayList<>();

			// excludeText stays null until the first edit. After the field is cleared it becomes
			// "", and startsWith("") matches every label, so every app is listed again.
			if(excludeText != null){
				for(int i=0;i < appList.size(); i++){
					ApplicationInfo data = appList.get(i);
					if(data.getLabel().toLowerCase().startsWith(excludeText)){
						appList2.add(data);
					}
				}
				// Sorting uses ApplicationInfo's own ordering. The result is also stored in
				// appListAdapter before it is returned.
				Collections.sort(appList2);
				appListAdapter = new ArrayList<>(appList2);
			}else{		
				Collections.sort(appList);
				appListAdapter = new ArrayList<>(appList);
			}
			return appListAdapter;		
		}

		/**
		 * AsyncTask calls this instead of onPostExecute when the task is cancelled. Errors from
		 * dismissing the HUD are printed rather than thrown.
		 */
		public void onCancelled(ArrayList<MenuAction> result) {
			try{
				if(mProgressHUD != null) mProgressHUD.dismiss(); 
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<MenuAction> actionList) {

			// A new adapter is built for every completed load rather than the existing one being
			// updated.
			if(actionList != null)
				adapter = new MenuActionAdapter(mActivity, actionList);

			if (actionList != null && mAllAppsView != null){
				mAllAppsView.setAdapter(adapter);
			}

			if(mProgressHUD != null) mProgressHUD.dismiss();

			// commit() writes synchronously on the UI thread. After any load, firstLoad reads
			// false.
			prefs.edit().putBoolean("firstLoad", false).commit();

		}
	}

	/**
	 * Renders MenuAction rows for this fragment and for other pickers. The concrete activity type
	 * given to the constructor decides which onMenuActionSelected receives a tap.
	 */
	public static class MenuActionAdapter extends ArrayAdapter<MenuAction> implements Filterable{
		private SharedPreferences prefs;
		protected final FragmentActivity mActivity;
		public MenuActionAdapter(ActionSelection activity, List<MenuAction> menuActionList){
			super(activity.getApplicationContext(), 0, menuActionList);
			this.mActivity = activity;
		}

		public MenuActionAdapter(MenuActionsSelection activity, List<MenuAction> menuActionList){
			super(activity.getApplicationContext(), 0, menuActionList);
			this.mActivity = activity;
		}

		public MenuActionAdapter(ActionSelection activity, MenuAction[] menuActionList) {
			super(activity.getApplicationContext(), 0, menuActionList);
			this.mActivity = activity;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View menuActionView;
			// A recycled row is reused and rebound; only a missing row is inflated.
			if (convertView == null) {
				menuActionView = mActivity.getLayoutInflater().inflate(R.layout.pie_shortcut_dropdown_item, parent, false);
			} else {
				menuActionView = convertView;
			}
			final MenuAction menuAction = getItem(position);
			if (menuAction != null) {
				TextView actionLabel = (TextView) menuActionView.findViewById(R.id.pie_shortcut_label);
				actionLabel.setText(menuAction.getLabel());
				// The icon is taken from the action's pie item view, so the row shows the same
				// drawable the pie uses.
				ImageView menuActionImg = (ImageView) menuAction.getPieItem(getContext()).getView();
				ImageView actionImgView = (ImageView) menuActionView.findViewById(R.id.pie_shortcut_img);
				prefs=PreferenceManager.getDefaultSharedPreferences(getContext());

                actionImgView.setImageDrawable(menuActionImg.getDrawable());
				// With the light theme on, shortcut icons are recoloured dark grey; other actions
				// keep their own drawable.
				if(prefs.getBoolean("light_theme", false) && (menuAction instanceof PieShortcutRoot || menuAction instanceof PieShortcut)){
					Drawable mDrawable = BitmapUtils.colorize(getContext().getResources(),Color.DKGRAY,menuActionImg.getDrawable());
					actionImgView.setImageDrawable(mDrawable);
				}

                menuActionView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Dispatches by the activity's runtime type. Any activity that is not a
						// MenuActionsSelection is cast to ActionSelection.
						if (mActivity instanceof MenuActionsSelection) ((MenuActionsSelection) mActivity).onMenuActionSelected(menuAction);
						else ((ActionSelection) mActivity).onMenuActionSelected(menuAction);
					}
				});
			}
			return menuActionView;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The baseline is always 0, so the cursor is hidden whenever the list is scrolled past its
		// first row.
		if(view.getId() == mAllAppsView.getId()){
		      final int currentFirstVisibleItem = mAllAppsView.getFirstVisiblePosition();

		      int mLastFirstVisibleItem = 0;
			if(currentFirstVisibleItem > mLastFirstVisibleItem){
				searchEt.setCursorVisible(false);
		      }
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}




}
