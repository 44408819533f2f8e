/*
 * Wraps one launchable activity as an entry with a display title, a scaled icon and a launcher
 * intent, and exposes it as a menu action. Each of the two static factories asks the
 * PackageManager for the activity's label and icon, passes the icon through setIcon to fit the
 * app-drawer size, and then calls setLaunchIntent to fix the component. equals and hashCode both
 * combine the title with the launch intent's component class name, so they rely on setLaunchIntent
 * having run first. Sorting uses the title alone.
 */
package com.home.taskarou;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import com.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.PieItem;
import com.lornevia.aiogestures.R;

public class ApplicationInfo implements Comparable<ApplicationInfo>, MenuAction {

    /**
     * Stays null until setLaunchIntent runs. equals and hashCode read its component, so an
     * instance that skipped setLaunchIntent cannot be compared or hashed.
     */
    private Intent launchIntent;
    private Drawable mIcon;
    private String applicationTitle;

    /**
     * Package-private and set only by setLaunchIntent, so it always names the same component as
     * launchIntent.
     */
    ComponentName mComponentName;

    /**
     * Builds the same kind of intent a home screen uses: ACTION_MAIN with CATEGORY_LAUNCHER aimed
     * at the exact component.
     */
    final void setLaunchIntent(ComponentName className) {
        mComponentName = className;
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(className);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
        // context. RESET_TASK_IF_NEEDED brings an existing task for the app forward in its launch
        // state.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * @params r: this resource is used to determine the desired icon size;
     *         icon: the drawable object to adjust
     */
    public void setIcon(Resources r, Drawable icon) {
        // Target box for every icon, in pixels, taken from dimension resources. The float values
        // are truncated to int.
        int width = (int) r.getDimension(R.dimen.appDrawerWidth);
        int height = (int) r.getDimension(R.dimen.appDrawerHeight);

        // Read before any PaintDrawable override below, so the aspect ratio comes from the icon's
        // own size.
        final int iconWidth = icon.getIntrinsicWidth();
        final int iconHeight = icon.getIntrinsicHeight();

        // A PaintDrawable has no real intrinsic size of its own, so it is given the target size
        // directly.
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }

        // Icons already exactly the target size, or a target with a zero or negative side, pass
        // through unchanged. Only other icons are redrawn into a new bitmap.
        if (width > 0 && height > 0) {
            if (width != iconWidth || height != iconHeight) {
                // The longer side fills the box and the shorter side is scaled to keep the aspect
                // ratio. For example, a 96x64 icon has ratio 1.5, so a 48x48 target gives height
                // 48 / 1.5 = 32 and a 48x32 bitmap. A square icon hits neither branch and is
                // stretched to the full box.
                final float ratio = (float) iconWidth / iconHeight;

                if (iconWidth > iconHeight) {
                    height = (int) (width / ratio);
                } else if (iconHeight > iconWidth) {
                    width = (int) (height * ratio);
                }

                // A very thin icon can truncate one side to 0, and createBitmap rejects a zero
                // dimension, so each side is clamped to at least 1 pixel.
                if (width < 1) {
                    width = 1;
                }

                if (height < 1) {
                    height = 1;
                }

                // Any non-opaque icon keeps an alpha channel (ARGB_8888). Opaque icons use the
                // smaller 16-bit RGB_565 format.
                final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                final Bitmap thumb = Bitmap.createBitmap(width, height, c);
                final Canvas canvas = new Canvas(thumb);
                // Clears the dither flag on every paint used while drawing into this canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

                // The drawable's bounds are borrowed for the draw and then restored, so anyone
                // else holding the same drawable still sees its old bounds.
                final Rect oldBounds = new Rect();
                oldBounds.set(icon.getBounds());
                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);
                icon.setBounds(oldBounds);
                // From here on the entry holds the scaled bitmap copy rather than the drawable
                // passed in.
                icon = new BitmapDrawable(r, thumb);
            }
        }

        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    /**
     * Two entries are equal when both titles are null or equal, and their launch components have
     * the same class name. The package name is not compared.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof ApplicationInfo)) {
            result = false;
        } else {
            ApplicationInfo that = (ApplicationInfo) o;
            if (applicationTitle != null ? !applicationTitle.equals(that.applicationTitle)
                    : that.applicationTitle != null)
                result = false;
            else if (!launchIntent.getComponent().getClassName()
                    .equals(that.launchIntent.getComponent().getClassName()))
                result = false;
        }
        return result;
    }

    /**
     * Null titles sort before all others, and two null titles compare as 0. Otherwise the order is
     * the String order of the titles.
     */
    @Override
    public int compareTo(ApplicationInfo other) {
        if (applicationTitle == null)
            return other.applicationTitle == null ? 0 : -1;
        if (other.applicationTitle == null)
            return 1;
        return applicationTitle.compareTo(other.applicationTitle);
    }

    /**
     * Uses the same two fields as equals, title and component class name, combined with the usual
     * 31 multiplier. A null title contributes 0.
     */
    @Override
    public int hashCode() {
        int result;
        result = applicationTitle != null ? applicationTitle.hashCode() : 0;
        String launchIntentClassName = launchIntent.getComponent().getClassName();
        result = 31 * result + (launchIntentClassName != null ? launchIntentClassName.hashCode() : 0);
        return result;
    }

    @Override
    public PieItem getPieItem(Context context) {
        PieItem appAction;
        // The pie entry shows only the scaled icon. The title is served separately through
        // getLabel.
        appAction = new PieItem(context, mIcon, 1);
        return appAction;
    }

    @Override
    public String getLabel(Context context) {
        return applicationTitle;
    }

    /**
     * Looks up the activity by component. If getActivityInfo fails, it falls back to the
     * PackageManager's activity icon and leaves the title null. If that lookup also fails, it
     * returns null, so callers must handle a null result.
     */
    public static ApplicationInfo getApplicationInfo(ComponentName mComponentName, Context context) {
        final PackageManager mPackageManager = context.getPackageManager();
        ApplicationInfo application = new ApplicationInfo();
        Drawable mIcon;

        ActivityInfo activityInfo;
        try {
            activityInfo = mPackageManager.getActivityInfo(mComponentName, 0);
            String applicationTitle = activityInfo.loadLabel(mPackageManager).toString();
            application.applicationTitle = applicationTitle;

            mIcon = Common.getFullResIcon(activityInfo, mPackageManager);

        } catch (PackageManager.NameNotFoundException e) {
            try {
                mIcon = mPackageManager.getActivityIcon(mComponentName);
            } catch (PackageManager.NameNotFoundException ex) {
                // Neither lookup found the component, so no entry is produced.
                return null;
            }
        }

        Resources resources = context.getResources();
        // The icon is scaled against the caller's resources before the launch intent is set. Both
        // paths reach here with some icon.
        application.setIcon(resources, mIcon);
        application.setLaunchIntent(mComponentName);

        return application;
    }

    /**
     * Builds an entry from an already-resolved ActivityInfo. Here the title is always loaded, and
     * icon lookup errors are swallowed instead of ending the call.
     */
    public static ApplicationInfo getApplicationInfo(ActivityInfo info, Context context) {
        final PackageManager mPackageManager = context.getPackageManager();
        ApplicationInfo application = new ApplicationInfo();

        String applicationTitle = info.loadLabel(mPackageManager).toString();
        application.applicationTitle = applicationTitle;

        // Starts as null so that a failed lookup, or an exception from it, leads to the fallback
        // drawable below.
        Drawable mIcon = null;
        if (info != null){
            try {
                mIcon = Common.getFullResIcon(info, mPackageManager);

            } catch (Exception e) {
                mIcon = null;
                e.printStackTrace();
            }
        }
        
        Resources resources = context.getResources();
        
        // When no icon could be loaded, a bundled drawable resource stands in. That drawable is
        // still passed through setIcon for sizing.
        if (mIcon != null)
        	application.setIcon(resources, mIcon);
        else
        	application.setIcon(resources, resources.getDrawable(R.drawable.zeropixel64));
        
        // The launch component is rebuilt from the package name and class name recorded in the
        // ActivityInfo.
        ComponentName mComponentName = new ComponentName(info.packageName, info.name);
        application.setLaunchIntent(mComponentName);

        return application;
    }


}
