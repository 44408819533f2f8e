/*
 * A list fragment that lets the user choose a built-in menu action. It offers the root set of
 * actions when the root shell is running and the plain set otherwise, then removes entries that do
 * not apply. Those are the shutter button, "No action" outside the main tab or when a launcher
 * asks for a shortcut, and alt-tab below Android N. Rows are shown with
 * AppPicker.MenuActionAdapter, and each click is handed to the host activity, which must implement
 * ActionSelection.
 */
package com.home.taskarou.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.PieShortcut;
import com.home.taskarou.menu.actions.PieShortcutRoot;
import com.lornevia.aiogestures.R;

import de.fennolio.android.preference.sample.TabletActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionPicker extends ListFragment {

    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    /**
     * Walks backward, so removing an entry never shifts an index that has not been checked yet.
     * Every entry whose label equals title is removed, duplicates included.
     */
    private static void removalLoop(Context context, ArrayList<MenuAction> al, String title) {
        for (int i = al.size() - 1; i >= 0; i--) {
            if (al.get(i).getLabel(context).equals(title)) {
                al.remove(i);
            }
        }
    }

    /**
     * Stores the input source and the first pointer's tool type of each touch-down as strings. It
     * returns false, so the list still scrolls and delivers clicks.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                editor.putString("getSource", Integer.toString(event.getSource())).commit();
                editor.putString("getToolType", Integer.toString(event.getToolType(0))).commit();
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        // A local variable that shadows the field; both refer to the same default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        MenuAction[] mMenuAction;
        if (RootContext.isRootShellRunning()) {
            mMenuAction = PieShortcutRoot.values();
        } else {
            mMenuAction = PieShortcut.values();
        }
        ArrayList<MenuAction> mList = new ArrayList<>(Arrays.asList(mMenuAction));
        removalLoop(getActivity(), mList, getActivity().getString(R.string.shutter_button));

        // "No action" is offered only on the main tab: page 2 on tablets, or pageNumber 0 on
        // phones; never to a launcher asking for a shortcut.
        boolean mainTab;
        if (Common.isTablet(getActivity())) {
            mainTab = (TabletActivity.getCurrentPage() == 2);
        } else {
            mainTab = (prefs.getInt("pageNumber", 1) == 0);
        }
        if (!mainTab || Intent.ACTION_CREATE_SHORTCUT.equals(getActivity().getIntent().getAction())) {
            removalLoop(getActivity(), mList, getActivity().getString(R.string.no_action));
        }

        // Alt-tab is offered only on API 24 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            removalLoop(getActivity(), mList, getActivity().getString(R.string.alt_tab));
        }

        // Casting the host activity fails if it does not implement ActionSelection.
        ListAdapter adapter = new AppPicker.MenuActionAdapter((ActionSelection) getActivity(), mList);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ActionSelection mSlection = (ActionSelection) getActivity();
        mSlection.onMenuActionSelected((MenuAction) l.getItemAtPosition(position));
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached here rather than in onCreate, because the list view only exists once the view
        // has been created.
        getListView().setOnTouchListener(mTouchListener);
    }
}
