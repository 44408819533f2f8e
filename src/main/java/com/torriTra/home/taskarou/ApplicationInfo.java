/*
 * Wraps one launchable activity as a menu entry holding its label, component, launch intent and an
 * icon resized to the app drawer dimensions. The static getApplicationInfo factories look the
 * activity up through the PackageManager, scale its icon with setIcon and build the intent with
 * setLaunchIntent. After that, getPieItem and getLabel expose the icon and label to the menu.
 * Equality and hashing both use the title plus the launch component's class name, while sorting
 * uses the title alone.
 */
package com.torriTra.home.taskarou;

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

import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.torriTra.home.taskarou.menu.actions.PieItem;
import com.lornevia.aiogestures.R;

public class ApplicationInfo implements Comparable<ApplicationInfo>, MenuAction {
    
    /**
     * Package-private like the next two fields, so the static factories below fill it directly; it
     * stays null when only the icon could be found.
     */
    String applicationTitle;
    ComponentName mComponentName;
    Intent launchIntent;

    protected Drawable mIcon;
    
    public ApplicationInfo() {
    }

    /**
     * Assigns references, so the new entry shares the other entry's component, intent and icon
     * objects instead of holding its own.
     */
    public ApplicationInfo(ApplicationInfo info) {
        applicationTitle = info.applicationTitle;
        mComponentName = info.mComponentName;
        launchIntent = info.launchIntent;
        mIcon = info.getIcon();
    }


    /**
     * Builds the MAIN plus LAUNCHER intent a home screen would send. NEW_TASK lets it start from a
     * context that is not an activity, and RESET_TASK_IF_NEEDED brings an existing task back in
     * its launch state.
     */
    final void setLaunchIntent(ComponentName className){
        mComponentName=className;
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(className);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Scales the icon to fit the drawer cell while keeping its aspect ratio, and stores the result
     * in mIcon; an icon already at the target size, or a target dimension of zero, is kept
     * unchanged.
     */
    public void setIcon(Resources res, Drawable icon) {
        final int width = (int)res.getDimension(R.dimen.appDrawerWidth);
        final int height = (int)res.getDimension(R.dimen.appDrawerHeight);
        // Read before the PaintDrawable adjustment below, so the resize decision uses the
        // drawable's original intrinsic size.
        final int sourceWidth = icon.getIntrinsicWidth();
        final int sourceHeight = icon.getIntrinsicHeight();
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }
        if (width > 0 && height > 0 && (width != sourceWidth || height != sourceHeight)) {
            final float ratio = (float) sourceWidth / sourceHeight;
            final int dstWidth;
            final int dstHeight;
            // Example with a 48 by 48 target: a 96 by 64 icon has ratio 1.5 and becomes 48 by 32,
            // a 64 by 96 icon becomes (int)(48 × 0.667) = 32 by 48, and a square icon fills 48 by
            // 48.
            if (sourceWidth > sourceHeight) {
                dstHeight = (int) (width / ratio);
                dstWidth = width;
            } else if (sourceHeight > sourceWidth) {
                dstWidth = (int) (height * ratio);
                dstHeight = height;
            } else {
                dstWidth = width;
                dstHeight = height;
            }
            // Each side is clamped to at least 1 pixel because createBitmap rejects zero sizes;
            // the bitmap keeps an alpha channel unless the icon reports itself opaque.
            Bitmap icon2 = Bitmap.createBitmap(dstWidth > 0 ? dstWidth : 1, dstHeight > 0 ? dstHeight : 1,
                    icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(icon2);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
            Rect oldBounds = new Rect();
            // The drawable may be shared with other users, so its bounds are saved and restored
            // around drawing into the bitmap.
            oldBounds.set(icon.getBounds());
            icon.setBounds(0, 0, dstWidth > 0 ? dstWidth : 1, dstHeight > 0 ? dstHeight : 1);
            icon.draw(canvas);
            icon.setBounds(oldBounds);
            icon = new BitmapDrawable(res, icon2);
        }
        mIcon = icon;
    }
    
	public Drawable getIcon(){
		return mIcon;
	}
      
	public ComponentName getComponentName(){
		return mComponentName;
	}
	
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplicationInfo)) return false;

        ApplicationInfo that = (ApplicationInfo) o;

        // Two entries match when their titles are equal (both null counts as equal) and their
        // launch components have the same class name; the package name is not compared.
        if (applicationTitle != null ? !applicationTitle.equals(that.applicationTitle)
                : that.applicationTitle != null) return false;
        if (!launchIntent.getComponent().getClassName().equals(that.launchIntent.getComponent().getClassName())) return false;

        return true;
    }
    
    @Override
    public int compareTo(ApplicationInfo other) {
        if (applicationTitle == null)
            return other.applicationTitle == null ? 0 : -1;
        if (other.applicationTitle == null)
            return 1;
        return applicationTitle.compareTo(other.applicationTitle);
    }

    @Override
    public int hashCode() {
        int result;
        result = (applicationTitle != null ? applicationTitle.hashCode() : 0);
        final String flattenComponent = launchIntent.getComponent().getClassName();
        result = 31 * result + (flattenComponent != null ? flattenComponent.hashCode() : 0);
        return result;
    }


	@Override
	public PieItem getPieItem(Context context) {   	
		return new PieItem(context,mIcon,1);
	}

	@Override
	public String getLabel() {
		return applicationTitle;
	}
	
    /**
     * Looks the activity up by component. If that fails, it retries only for the icon and leaves
     * the title null. It returns null only when neither lookup finds the component, so callers
     * must handle null.
     */
    public static ApplicationInfo getApplicationInfo(ComponentName cn, Context c) {
        PackageManager pm = c.getPackageManager();
        Drawable icon;
    	ApplicationInfo mapp = new ApplicationInfo();
        try {
            ActivityInfo info = pm.getActivityInfo(cn, 0);
            mapp.applicationTitle = info.loadLabel(pm).toString();
            icon=Common.getFullResIcon(info, pm);
        } catch (PackageManager.NameNotFoundException nnfe) {
            try {
            	icon=pm.getActivityIcon(cn);
            } catch (PackageManager.NameNotFoundException nnfe2) {
                return null;
            }
        }
        mapp.setIcon(c.getResources(),icon);
        mapp.setLaunchIntent(cn);
        return mapp;
    }
    
    /**
     * Builds the entry from an ActivityInfo that is already loaded and falls back to the bundled
     * zeropixel64 drawable when no icon is found. The component is derived from the activity's
     * package and class name.
     */
    public static ApplicationInfo getApplicationInfo(ActivityInfo info, Context c) {
        PackageManager pm = c.getPackageManager();
        ApplicationInfo mapp = new ApplicationInfo();
        mapp.applicationTitle = info.loadLabel(pm).toString();

    	Drawable icon = null;
        
        if(info != null)icon=Common.getFullResIcon(info, pm);
        if(icon!=null)mapp.setIcon(c.getResources(),icon);
        else mapp.setIcon(c.getResources(), c.getResources().getDrawable(R.drawable.zeropixel64));
		
        ComponentName cn=new ComponentName(info.packageName,info.name);
        mapp.setLaunchIntent(cn);
        
        return mapp;
    }
}
