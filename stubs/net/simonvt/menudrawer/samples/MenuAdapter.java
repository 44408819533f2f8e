// Stand-in for the MenuDrawer sample adapter (not in the served aar): drawer rows of items and category titles;
// the listener is told which row view is the active one.
package net.simonvt.menudrawer.samples;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    public interface MenuListener {
        void onActiveViewChanged(View v);
    }

    public static class Item {
        final CharSequence title;
        final int iconRes;

        public Item(CharSequence title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public static class Category {
        final CharSequence title;

        public Category(CharSequence title) {
            this.title = title;
        }
    }

    private final Context context;
    private final List<Object> items;
    private MenuListener listener;
    private int activePosition = -1;

    public MenuAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof Item ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position) instanceof Item;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        float dp = context.getResources().getDisplayMetrics().density;
        Object entry = items.get(position);
        TextView row = (TextView) convertView;
        // Rows are built in code here, where the MenuDrawer sample inflates a row layout for each
        // item type.
        if (row == null) {
            row = new TextView(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int) (16 * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));
            row.setCompoundDrawablePadding((int) (16 * dp));
        }
        if (entry instanceof Item) {
            Item item = (Item) entry;
            row.setText(item.title);
            row.setMinHeight((int) (48 * dp));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        } else {
            row.setText(((Category) entry).title);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            row.setTypeface(Typeface.DEFAULT_BOLD);
        }
        row.setTag(net.simonvt.menudrawer.R.id.mdActiveViewPosition, position);
        if (position == activePosition && listener != null) listener.onActiveViewChanged(row);
        return row;
    }
}
