// Stand-in for the preference-activity fork (not served): a support Fragment that shows framework Preferences
// in a ListView, through PreferenceManager's hidden members reached by reflection.
package de.fennolio.android.preference.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {
    private PreferenceManager manager;
    private ListView list;

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(manager, args);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            manager = c.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        bind();
        return list;
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        call("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        call("dispatchActivityDestroy", new Class<?>[0]);
    }

    private void bind() {
        PreferenceScreen screen = getPreferenceScreen();
        if (list != null && screen != null) screen.bind(list);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        Object screen = call("inflateFromResource", new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        call("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        bind();
    }

    public Preference findPreference(CharSequence key) {
        return manager.findPreference(key);
    }

    public PreferenceManager getPreferenceManager() {
        return manager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
    }
}
