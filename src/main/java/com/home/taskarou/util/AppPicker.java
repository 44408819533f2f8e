/*
 * A searchable list fragment for choosing an installed app as a menu action. Each time its view is
 * created, it loads a sorted snapshot of Common.AppCache on a background AsyncTask. A local
 * broadcast for a cache update cancels any unfinished load and starts a new one. The result is
 * kept in two static lists: appList holds the full sorted set, and appListAdapter is the list
 * behind the shown adapter. Typing in the search header refills appListAdapter from appList.
 * Selections go to the static mActivity. MenuActionAdapter is shared with ActionPicker.
 */
package com.home.taskarou.util;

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
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppPicker extends ListFragment implements TextWatcher, AbsListView.OnScrollListener {

    /**
     * The full sorted list from the last completed load; filter always rebuilds from it.
     */
    private static ArrayList<ApplicationInfo> appList;
    /**
     * The very list handed to the adapter, so clearing or adding to it in filter changes the rows
     * shown.
     */
    private static ArrayList<MenuAction> appListAdapter;
    /**
     * Static, so it is shared by every AppPicker and MenuActionAdapter. It is set in onPreExecute,
     * and in the adapter constructor when still null.
     */
    private static ActionSelection mActivity;
    private EditText searchEt;
    private SharedPreferences prefs;
    private RetrieveAppsAsyncTask mRetrieveApps;
    private MenuActionAdapter adapter;

    /**
     * Set on a row's touch-down in getView. Click handlers take the clicked row instead, as a
     * click need not follow a touch-down.
     */
    public static MenuAction passedMenuAction;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cancels a running load before reloading, so a cache update is never skipped.
            if (ConstantValues.ACTION_APP_CACHE_UPDATE.equals(action)) {
                if (mRetrieveApps != null && mRetrieveApps.getStatus() != AsyncTask.Status.FINISHED) {
                    mRetrieveApps.cancel(true);
                }
                // Reload app list
                mRetrieveApps = new RetrieveAppsAsyncTask();
                mRetrieveApps.execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Built before the view exists and added later as the list header in onViewCreated.
        searchEt = new EditText(getActivity());
        searchEt.addTextChangedListener(this);
        searchEt.setCursorVisible(true);
        searchEt.setHint(" " + getString(R.string.search_));
        searchEt.setSingleLine();
        searchEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchEt.setCursorVisible(true);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnScrollListener(this);

        // Keeps the search field from being added as a header a second time.
        if (getListView().getHeaderViewsCount() == 0) {
            getListView().addHeaderView(searchEt);
        }

        mRetrieveApps = new RetrieveAppsAsyncTask();
        mRetrieveApps.execute();

        // Only broadcasts sent through LocalBroadcastManager inside this process reach the
        // receiver; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mBroadcastReceiver, new IntentFilter(ConstantValues.ACTION_APP_CACHE_UPDATE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        // Cancelling means onPostExecute is not called, so a late result cannot reach the fragment
        // once it is being destroyed.
        if (mRetrieveApps != null && mRetrieveApps.getStatus() != AsyncTask.Status.FINISHED) {
            mRetrieveApps.cancel(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchEt.setCursorVisible(true);

        // Typing before the first load has created the adapter does nothing.
        if (adapter != null && s != null) {
            adapter.filter(s.toString());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With a header present, ListView wraps the adapter, so getItemAtPosition already accounts
        // for the search row.
        mActivity.onMenuActionSelected((MenuAction) l.getItemAtPosition(position));
        super.onListItemClick(l, v, position, id);
    }

    private class RetrieveAppsAsyncTask extends AsyncTask<Void, Void, ArrayList<MenuAction>> {
        private ArrayList<ApplicationInfo> mLoadedApps;

        @Override
        protected void onPreExecute() {
            mActivity = (ActionSelection) getActivity();
        }

        @Override
        protected ArrayList<MenuAction> doInBackground(Void... params) {
            // The values are copied into a new list, so sorting never touches the cache map.
            Map<ComponentName, ApplicationInfo> updatedCache = Common.AppCache.getCacheSnapshot();

            mLoadedApps = new ArrayList<>(updatedCache.values());
            // Uses ApplicationInfo's natural ordering.
            Collections.sort(mLoadedApps);

            // Returns a second list with the same elements. mLoadedApps becomes appList and this
            // result becomes appListAdapter, so filter can clear one list while refilling it from
            // the other.
            return new ArrayList<MenuAction>(mLoadedApps);
        }

        /**
         * The task is cancelled in the fragment's onDestroy(), or when a cache update starts a
         * new load. Do nothing.
         */
        @Override
        public void onCancelled(ArrayList<MenuAction> result) {
        }

        @Override
        protected void onPostExecute(ArrayList<MenuAction> result) {
            // A new adapter is built for each load, and "firstLoad" is set to false after the
            // first load that completes.
            if (result != null && mActivity != null) {
                appList = mLoadedApps;
                appListAdapter = result;
                adapter = new MenuActionAdapter(mActivity, result);
                setListAdapter(adapter);
                prefs.edit().putBoolean("firstLoad", false).commit();
            }
        }
    }

    /**
     * The layout resource passed to ArrayAdapter is 0, because getView inflates its own row
     * layout.
     */
    public static class MenuActionAdapter extends ArrayAdapter<MenuAction> implements Filterable {

        private SharedPreferences prefs;

        public MenuActionAdapter(ActionSelection parentActivity, List<MenuAction> menuActionList) {
            super(parentActivity, 0, menuActionList);

            // Only do the following once.
            if (mActivity == null) {
                mActivity = parentActivity;
            }
        }

        /**
         * Lowercases both the query and each label with the default locale and keeps any label
         * that contains the query. For example, "ma" keeps "Maps" and "Gmail", while an empty
         * query restores the full list. It works on the static lists, whichever adapter instance
         * calls it.
         */
        public void filter(String charText) {
            String s = charText.toLowerCase(Locale.getDefault());
            appListAdapter.clear();

            if (s.length() == 0) {
                appListAdapter.addAll(appList);
            } else {
                for (ApplicationInfo wp : appList) {
                    if (wp.getLabel(mActivity).toLowerCase(Locale.getDefault()).contains(s)) {
                        appListAdapter.add(wp);
                    }
                }
            }
            // Needed because the backing list was changed directly rather than through the
            // adapter's own add and clear methods.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View menuActionView;
            // Inflates a row only when there is no recycled view to reuse.
            if (null == convertView) {
                menuActionView = mActivity.getLayoutInflater()
                        .inflate(R.layout.pie_shortcut_dropdown_item, parent, false);
            } else {
                menuActionView = convertView;
            }

            final MenuAction menuAction = getItem(position);
            if (menuAction != null) {
                TextView actionLabel = (TextView) menuActionView.findViewById(R.id.pie_shortcut_label);
                actionLabel.setText(menuAction.getLabel(mActivity));

                // The icon is taken from the drawable of the action's own pie item view.
                ImageView menuActionImg = (ImageView) menuAction.getPieItem(getContext())
                        .getView();

                ImageView actionImgView = (ImageView) menuActionView.findViewById(R.id.pie_shortcut_img);
                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Show the action's own icon; built-in actions are tinted dark gray in the light theme
                actionImgView.setImageDrawable(menuActionImg.getDrawable());
                // The light theme defaults to on for tablets and off for phones.
                boolean light_theme = prefs.getBoolean("light_theme", Common.isTablet(getContext()));

                if (light_theme && (menuAction instanceof PieShortcutRoot || menuAction instanceof PieShortcut)) {
                    Drawable mDrawable = BitmapUtils.colorize(getContext().getResources(), Color.DKGRAY, menuActionImg.getDrawable());
                    actionImgView.setImageDrawable(mDrawable);
                }

                // Records the row's action on touch-down and returns false, so the row's click
                // still fires.
                menuActionView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            passedMenuAction = menuAction;
                        }
                        return false;
                    }
                });
            }
            return menuActionView;
        }
    }

}
