package com.home.taskarou.menu.actions;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * Returns a copy of d tinted with the opaque part of color; callers set the alpha themselves.
     */
    public static Drawable colorize(Resources res, int color, Drawable d) {
        Drawable.ConstantState state = d.getConstantState();
        Drawable copy = (state != null ? state.newDrawable(res) : d).mutate();
        copy.setColorFilter(color | 0xff000000, PorterDuff.Mode.SRC_ATOP);
        return copy;
    }
}
