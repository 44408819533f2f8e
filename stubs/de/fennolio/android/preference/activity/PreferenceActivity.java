// Stand-in for the preference-activity fork (not served): an AppCompatActivity with a list of headers on the left,
// the selected header's fragment on the right, an ad bar and a purchase bar below, and a floating action button.
package de.fennolio.android.preference.activity;

import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevia.aiogestures.R;
import com.melnykov.fab.FloatingActionButton;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class PreferenceActivity extends AppCompatActivity {
    private static final String SELECTED = "selected_preference_header";
    // Sorted by attribute id, as obtainStyledAttributes requires.
    private static final int[] HEADER_ATTRS = {android.R.attr.icon, android.R.attr.title, android.R.attr.fragment};
    private final List<PreferenceHeader> headers = new ArrayList<>();
    private ArrayAdapter<PreferenceHeader> adapter;
    private ListView navigation;
    private FloatingActionButton fab;
    private int selected = -1;

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout bar(int id, ViewGroup parent) {
        LinearLayout bar = new LinearLayout(this);
        bar.setId(id);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setVisibility(View.GONE);
        parent.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<PreferenceHeader>(this, 0, headers) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView row = (TextView) view;
                if (row == null) {
                    row = new TextView(PreferenceActivity.this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinHeight(dp(56));
                    row.setPadding(dp(16), 0, dp(16), 0);
                    row.setCompoundDrawablePadding(dp(16));
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    TypedValue background = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, background, true);
                    row.setBackgroundResource(background.resourceId);
                }
                PreferenceHeader header = getItem(position);
                row.setText(header.title);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(header.iconId, 0, 0, 0);
                return row;
            }
        };
        navigation = new ListView(this);
        navigation.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        navigation.setAdapter(adapter);
        navigation.setOnItemClickListener((list, view, position, id) -> selectPreferenceHeader(position));
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.preference_container);
        LinearLayout panes = new LinearLayout(this);
        panes.addView(navigation, new LinearLayout.LayoutParams(dp(240), ViewGroup.LayoutParams.MATCH_PARENT));
        panes.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.addView(panes, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bar(R.id.adLayout, main).setOrientation(LinearLayout.VERTICAL);
        LinearLayout snack = bar(R.id.snackView, main);
        snack.setPadding(dp(16), dp(8), dp(16), dp(8));
        TextView text = new TextView(this);
        text.setId(R.id.purchaseText);
        snack.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button button = new Button(this);
        button.setId(R.id.purchaseButton);
        button.setOnClickListener(this::doPurchase);
        snack.addView(button);

        CoordinatorLayout root = new CoordinatorLayout(this);
        root.setId(R.id.coordinatorLayoutView);
        root.addView(main, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fab = new FloatingActionButton(this);
        fab.setImageResource(android.R.drawable.ic_input_add);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(fab, params);
        setContentView(root);
    }

    // Headers are made here, after the subclass's onCreate, so onCreatePreferenceHeaders can use what it set up.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onCreatePreferenceHeaders();
        adapter.notifyDataSetChanged();
        selectPreferenceHeader(savedInstanceState == null ? 0 : savedInstanceState.getInt(SELECTED));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED, selected);
    }

    protected void onCreatePreferenceHeaders() {}

    // Called by the purchase button (purchaseButton).
    public void doPurchase(View view) {}

    public void addPreferenceHeadersFromResource(int resId) {
        try (XmlResourceParser parser = getResources().getXml(resId)) {
            for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG || !"header".equals(parser.getName())) continue;
                TypedArray a = obtainStyledAttributes(Xml.asAttributeSet(parser), HEADER_ATTRS);
                PreferenceHeader header = new PreferenceHeader();
                header.iconId = a.getResourceId(0, 0);
                header.title = a.getText(1);
                header.fragment = a.getString(2);
                a.recycle();
                headers.add(header);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad preference headers resource", e);
        }
    }

    public PreferenceHeader getPreferenceHeader(int position) {
        return headers.get(position);
    }

    public int getSelectedPreferenceHeaderPosition() {
        return selected;
    }

    public void selectPreferenceHeader(int position) {
        Fragment fragment = Fragment.instantiate(this, headers.get(position).fragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, fragment).commit();
        selected = position;
        navigation.setItemChecked(position, true);
        invalidateOptionsMenu();
    }

    // The width of the header list, in dp.
    public void setNavigationWidth(int width) {
        navigation.getLayoutParams().width = dp(width);
        navigation.requestLayout();
    }

    public FloatingActionButton getFab() {
        return fab;
    }
}
