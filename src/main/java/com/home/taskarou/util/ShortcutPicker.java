/*
 * The list is built once in onCreate from every activity that answers ACTION_CREATE_SHORTCUT,
 * sorted by label. A click launches that exact activity for a result, and onActivityResult
 * forwards the returned name and intent to the hosting activity. The fragment must be hosted by
 * ActionSelection, because the result is handed over through a cast.
 */
package com.home.taskarou.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevia.aiogestures.R;

import java.util.Collections;
import java.util.List;

/**
 * Lists the apps' shortcut makers (activities answering ACTION_CREATE_SHORTCUT). The picked one
 * is started for result and the shortcut it returns goes to ActionSelection.
 */
public class ShortcutPicker extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        // Sorting by display name makes the rows alphabetical by the label the user sees.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        // Resource 0 is passed because getView inflates its own rows, so the adapter's default row
        // view is never used.
        setListAdapter(new ArrayAdapter<ResolveInfo>(getActivity(), 0, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are, so the label and icon are bound again on
                // every call.
                View row = convertView != null ? convertView : getActivity().getLayoutInflater()
                        .inflate(R.layout.pie_shortcut_dropdown_item, parent, false);
                ResolveInfo info = getItem(position);
                ((TextView) row.findViewById(R.id.pie_shortcut_label)).setText(info.loadLabel(pm));
                ((ImageView) row.findViewById(R.id.pie_shortcut_img)).setImageDrawable(info.loadIcon(pm));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ActivityInfo info = ((ResolveInfo) l.getItemAtPosition(position)).activityInfo;
        // setClassName targets the picked activity directly, so no chooser appears; request code 0
        // is not checked when the result comes back.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(info.packageName, info.name), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the user backs out, so it is checked before the extra is read; a
        // result without EXTRA_SHORTCUT_INTENT is dropped silently.
        Intent shortcut = data == null ? null : (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (resultCode == Activity.RESULT_OK && shortcut != null)
            ((ActionSelection) getActivity()).onShortcutSelected(data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), shortcut);
    }
}
