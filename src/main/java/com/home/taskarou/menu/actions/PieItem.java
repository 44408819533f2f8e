/*
 * Wraps a single fixed-size icon view for a pie menu entry: either constructor builds a square
 * ImageView from a drawable resource ID or from a Drawable, sized by the qc_item_size dimension,
 * and getView hands back that view.
 */
package com.home.taskarou.menu.actions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornevia.aiogestures.R;

public class PieItem {

    private View mView;

    PieItem(Context ctx, int resId, int level) {

        // getDimension returns pixels as a float and the cast drops any fraction, so 48.7 becomes
        // 48.
        int qc_item_size = (int) ctx.getResources().getDimension(R.dimen.qc_item_size);

        ImageView view = new ImageView(ctx);
        view.setImageResource(resId);
        view.setMinimumWidth(qc_item_size);
        view.setMinimumHeight(qc_item_size);
        // FIT_XY stretches the image to fill the square without keeping its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(qc_item_size, qc_item_size);
        view.setLayoutParams(params);
        initPieItem(view);
    }

    public PieItem(Context ctx, Drawable resId, int level) {

        int qc_item_size = (int) ctx.getResources().getDimension(R.dimen.qc_item_size);

        ImageView view = new ImageView(ctx);
        view.setImageDrawable(resId);
        view.setMinimumWidth(qc_item_size);
        view.setMinimumHeight(qc_item_size);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(qc_item_size, qc_item_size);
        view.setLayoutParams(params);
        initPieItem(view);

    }

    private void initPieItem(View view) {
        mView = view;
    }
    /**
     * Returns the same view instance on every call.
     */
    public View getView() {
        return mView;
    }

}
