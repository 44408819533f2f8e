/*
 * Shows a dialog with a list of edge settings, each row carrying a seek bar, and sends changed
 * values to TaskarouService while the dialog is started. onStart binds to the service when
 * Common.serviceEnabled returns true, otherwise it stops it, and then registers for shared
 * preference changes; onStop unbinds and unregisters. Preference changes are sent through the
 * binder, which is null until the connection callback arrives, so every call checks it. Color
 * updates run through a Handler, and thickness and height changes delay them by 500 ms, so a run
 * of changes produces a single color update.
 */
package com.lornevia.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.codepath.example.customadapterdemo.EdgeSeekbarAdapter;
import com.codepath.example.customadapterdemo.Item;
import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SeekbarDialog extends DialogFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    private ListView listView;

    /**
     * Set when the service connects and cleared on disconnect or unbind; compareAndSet keeps the
     * binder from being set or cleared twice.
     */
    private AtomicBoolean mBound = new AtomicBoolean(false);

    private TaskarouService.TasKarouServiceBinder mBinder;

    private Handler mHandler;

    /**
     * Holds the result of bindService, so unbindKM also unbinds a request that has been made but
     * has not connected yet.
     */
    private boolean mBindRequested;

    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            if (mBound.compareAndSet(false, true))
                mBinder = ((TaskarouService.TasKarouServiceBinder) service);

        }

        public void onServiceDisconnected(ComponentName className) {
            if (mBound.compareAndSet(true, false))
                mBinder = null;

        }

    };



    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Enables the seek bar in the row that was clicked, so it takes focus and can be
            // dragged.
            SeekBar sb = ((SeekBar)view.findViewById(R.id.transparency_bar));

            sb.setFocusable(true);
            sb.setEnabled(true);

        }
    };

    /**
     * The arguments are kept with setArguments, so they come back when the system recreates the
     * fragment.
     */
    public static SeekbarDialog newInstance(Bundle dialogArgs) {
        SeekbarDialog dialogPref = new SeekbarDialog();
        dialogPref.setArguments(dialogArgs);
        return dialogPref;
    }


    private void populateItemList(View mView) {
        // Construct the data source
        ArrayList<Item> items = Item.getItem();
        // Create the adapter to convert the array to views
        EdgeSeekbarAdapter adapter = new EdgeSeekbarAdapter(getActivity(), items);
        // Attach the adapter to a ListView
        listView = (ListView) mView.findViewById(R.id.lvUsers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }


    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        // Must be set here because onStart and onStop use it to register and unregister this
        // listener.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = (getActivity().getLayoutInflater()).inflate(R.layout.seekbar_dialog, null);

        populateItemList(view);

        // Created on the thread that builds the dialog, so colorRunnable runs on that thread.
        mHandler = new Handler();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getString(R.string.edge_preference)).
                setView(view)
                .setPositiveButton(R.string.close, null);

        return dialogBuilder.create();
    }


    private void launchService() {
		Intent serviceIntent = new Intent(getActivity(), TaskarouService.class);
        bindKM(serviceIntent);
    }

    private void stopService() {

		unbindKM();
		getActivity().stopService(new Intent(getActivity(), TaskarouService.class));

    }

    private void bindKM(Intent serviceIntent) {
        // Skips a second bind while already connected; BIND_AUTO_CREATE starts the service if it
        // is not running.
        if (!mBound.get())
            mBindRequested = getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindKM() {
        if (mBound.get() || mBindRequested) {
            getActivity().unbindService(mConnection);
            // Resets both flags after unbinding, so a second call, for example from stopService
            // and then onStop, does not unbind again.
            mBound.compareAndSet(true, false);
            mBindRequested = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindKM();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same check decides on each start whether to bind, or to unbind and stop the service.
        if (Common.serviceEnabled(getActivity()))
            launchService();
        else
            stopService();

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean isColorKey = key.equals("myColor");
        boolean isCornerKey = key.equals("myCorner");
        boolean isThicknessKey = key.equals("myThickness");
        boolean isHeightKey = key.equals("myHeight");
        boolean isHorizontalOffsetKey = key.equals("myHorizontalOffset");
        boolean isVerticalOffsetKey = key.equals("myVerticalOffset");
        key.equals("swipe_distance");
        if (isColorKey) {
            // A color change is sent right away, through the handler.
            mHandler.post(colorRunnable);
        } else if (isCornerKey) {
            if (mBinder!=null){
                // The stored value is read with a default of 50 when the key is missing.
                mBinder.updateCornerSize(sharedPreferences.getInt(key, 50));
            }
        } else if (isThicknessKey) {
            if (mBinder!=null){
                mBinder.updateEdgesThickness(sharedPreferences.getInt(key, 50));
            }
            // Removing and reposting the runnable restarts the 500 ms delay; for example, changes
            // at 0, 200 and 400 ms give a single color update at 900 ms.
            mHandler.removeCallbacks(colorRunnable);
            mHandler.postDelayed(colorRunnable, 500);
        } else if (isHeightKey) {
            if (mBinder!=null){
                mBinder.updateEdgesHeight();
            }
            mHandler.removeCallbacks(colorRunnable);
            mHandler.postDelayed(colorRunnable, 500);
        } else if (isHorizontalOffsetKey) {
            if (mBinder!=null){
                // Both offset keys use the same call, which refreshes all edges.
                mBinder.updateAllEdges();
            }
        } else if (isVerticalOffsetKey) {
            if (mBinder!=null){
                mBinder.updateAllEdges();
            }
        }
    }

    private Runnable colorRunnable = new Runnable() {

        @Override
        public void run() {

            if (mBinder!=null){
                // Reads the current color when it runs, not the value at the time it was posted,
                // with 0 if the key is missing.
                mBinder.updateEdgesColor(prefs.getInt("myColor", 0));
            }

        }

    };

}
