/*
 * Builds the square icon view a menu entry shows: each constructor makes an ImageView from a
 * resource id or a Drawable, sizes it from qc_item_size and hands it to initPieItem, which keeps
 * the view and its context.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornevia.aiogestures.R;

public class PieItem {

    protected View mView;
    protected Context mContext;
    protected Ringtone mRingtone;

    public PieItem(Context c, int i, int level) {
        // getDimension returns pixels as a float and the cast truncates it; the same value sets
        // the minimum size and the layout params, so the icon is square.
        int dimen = (int) c.getResources().getDimension(R.dimen.qc_item_size);
        ImageView view = new ImageView(c);
        view.setImageResource(i);
        view.setMinimumWidth(dimen);
        view.setMinimumHeight(dimen);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new ViewGroup.LayoutParams(dimen, dimen));
        initPieItem(view);
    }

    public PieItem(Context c, Drawable d, int level) {
        int dimen = (int) c.getResources().getDimension(R.dimen.qc_item_size);
        ImageView view = new ImageView(c);
        view.setImageDrawable(d);
        view.setMinimumWidth(dimen);
        view.setMinimumHeight(dimen);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new ViewGroup.LayoutParams(dimen, dimen));
        initPieItem(view);
    }

    private void initPieItem(View v) {
        mView = v;
        // mContext stays null only if the view is null, which neither constructor produces.
        if (mView != null) {
            mContext = v.getContext();
        }
    }

    public View getView() {
        return mView;
    }
}
