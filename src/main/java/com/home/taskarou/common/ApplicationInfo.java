/*
 * Builds launcher entries for installed activities. The two factory methods read each activity's
 * label and icon through PackageManager. The icon is scaled to the app drawer size, and a
 * MAIN/LAUNCHER intent is built for the component. Instances sort by title and are equal when
 * title and activity class name match. They supply a pie menu item and label through MenuAction.
 * equals and hashCode read launchIntent, so setLaunchIntent must run first, and both factories
 * call it.
 */
package com.home.taskarou.common;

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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.torriTra.home.taskarou.menu.actions.PieItem;
import com.lornevia.aiogestures.R;

public class ApplicationInfo implements Comparable<ApplicationInfo>, MenuAction {

    private String applicationTitle;
        private Intent launchIntent;
    private Drawable mIcon;
    ComponentName mComponentName;

    /**
     * If the activity info lookup fails, it retries with getActivityIcon alone, leaving the title
     * null. It returns null when neither lookup finds the component, so callers must check for
     * null.
     */
    public static com.home.taskarou.common.ApplicationInfo getApplicationInfo(ComponentName componentName, Context context) {
        final PackageManager packageManager = context.getPackageManager();
        com.home.taskarou.common.ApplicationInfo applicationInfo = new com.home.taskarou.common.ApplicationInfo();

        Drawable icon;
        try {
            final ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);

        applicationInfo.applicationTitle =  activityInfo.loadLabel(packageManager).toString();
            icon = Common.getFullResIcon(context, activityInfo, packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                icon = packageManager.getActivityIcon(componentName);
            } catch (PackageManager.NameNotFoundException e1) {
                return null;
            }

        }

        applicationInfo.setIcon(context.getResources(),icon);

        applicationInfo.setLaunchIntent(componentName);

        return applicationInfo;
    }

    /**
     * A factory method for creating an ApplicationInfo from an ActivityInfo.
     */
    public static com.home.taskarou.common.ApplicationInfo getApplicationInfo(ActivityInfo activityInfo, Context context) {
        final PackageManager packageManager = context.getPackageManager();
        com.home.taskarou.common.ApplicationInfo applicationInfo = new com.home.taskarou.common.ApplicationInfo();

        applicationInfo.applicationTitle = activityInfo.loadLabel(packageManager).toString();
        Drawable icon = null;

        // Any failure while loading the icon is printed and ignored, and the bundled fallback
        // drawable below is used instead.
        try {
            icon = Common.getFullResIcon(context,activityInfo,packageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A non-null drawable is always passed on, because setIcon reads its intrinsic size
        // without a null check.
        if(icon!=null)
            applicationInfo.setIcon(context.getResources(),icon);
        else applicationInfo.setIcon(context.getResources(),
                ContextCompat.getDrawable(context, R.drawable.zeropixel64));

        ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        applicationInfo.setLaunchIntent(componentName);



        return applicationInfo;
    }

    /**
     * Also records the component, so getComponentName only has a value after this call.
     */
    final void setLaunchIntent(ComponentName componentName) {

        mComponentName = componentName;
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(componentName);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
        // context. RESET_TASK_IF_NEEDED brings an existing task forward the way a home screen
        // launch does.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Renders the icon into a new bitmap unless the target box is not positive or the icon already
     * has the exact box size. For a 64x64 box and a 128x96 icon, the ratio is 1.333 and width
     * wins, so sheight = 64 / 1.333 = 48, giving a 64x48 bitmap. A square icon keeps the full box.
     */
    public void setIcon(Resources resources, Drawable icon) {

        int swidth=(int) resources.getDimension(R.dimen.appDrawerWidth);
        int sheight=(int) resources.getDimension(R.dimen.appDrawerHeight);

        // Scale the icon to the app drawer size, keeping its aspect ratio
        int iwidth = icon.getIntrinsicWidth();
        int iheight = icon.getIntrinsicHeight();
        // The intrinsic size was already read above, so these setters do not change the scaling
        // done here.
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(swidth);
            painter.setIntrinsicHeight(sheight);
        }
        if (swidth > 0 && sheight > 0) {
            if (swidth != iwidth || sheight != iheight) {
                final float ratio = (float) iwidth / iheight;
                if (iwidth > iheight) {
                    sheight = (int) (swidth / ratio);
                } else if (iheight > iwidth) {
                    swidth = (int) (sheight * ratio);
                }
                // A very wide or tall icon can round one side down to zero, and
                // Bitmap.createBitmap rejects zero dimensions.
                if(swidth < 1) {
                    swidth = 1;
                }
                if(sheight < 1) {
                    sheight = 1;
                }
                // Opaque icons use RGB_565, which has no alpha and uses half the memory. Others
                // need ARGB_8888 to keep transparency.
                final Bitmap.Config c = icon.getOpacity() != android.graphics.PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565;
                final Bitmap thumb = Bitmap.createBitmap(swidth, sheight, c);
                final Canvas canvas = new Canvas(thumb);
                // Dithering softens colour banding, which is most visible with RGB_565.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                // Copy the old bounds to restore them later
                // If we were to do oldBounds = icon.getBounds(),
                // the call to setBounds() that follows would
                // change the same instance and we would lose the
                // old bounds
                final Rect oldBounds = new Rect();
                oldBounds.set(icon.getBounds());
                // The icon is stretched to fill the bitmap while drawing, then its old bounds are
                // put back for anyone else holding the drawable.
                icon.setBounds(0, 0, swidth, sheight);
                icon.draw(canvas);
                icon.setBounds(oldBounds);
                icon = new BitmapDrawable(resources, thumb);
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
     * Only the class name of the component is compared, not its package. Two null titles count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (!(o instanceof com.home.taskarou.common.ApplicationInfo)){
            result = false;
        } else {
            com.home.taskarou.common.ApplicationInfo that = (com.home.taskarou.common.ApplicationInfo) o;
            result = ((this.applicationTitle == null ? that.applicationTitle == null : this.applicationTitle.equals(that.applicationTitle)) &&
                    this.launchIntent.getComponent().getClassName().equals(that.launchIntent.getComponent().getClassName()));
        }
        return result;
    }

    /**
     * Null titles sort first. Otherwise the order is String.compareTo, which is case-sensitive, so
     * "Zoo" sorts before "apple".
     */
    @Override
    public int compareTo(@NonNull com.home.taskarou.common.ApplicationInfo another) {
        if (this.applicationTitle == null) {
            return another.applicationTitle == null ? 0 : -1;
        }
        if (another.applicationTitle == null) {
            return 1;
        }
        return this.applicationTitle.compareTo(another.applicationTitle);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal objects get equal hash codes.
        int result = (this.applicationTitle == null ? 0 : this.applicationTitle.hashCode());
        String className = this.launchIntent.getComponent().getClassName();
        result = 31 * result + (className != null ? className.hashCode() : 0);
        return result;
    }

    @Override
    public PieItem getPieItem(Context context) {
        // Uses the already scaled icon stored by setIcon.
        return new PieItem(context, mIcon, 1);
    }

    @Override
    public String getLabel(Context context) {
        // Returns null for entries built from a ComponentName whose activity info could not be
        // loaded.
        return applicationTitle;
    }
}
