/*
 * A worker thread builds a timestamped file name, inserts a MediaStore image row for it, streams
 * the bitmap into that row as PNG and shows a toast for the outcome. Any exception in that
 * sequence deletes the row if it was already inserted, so no empty image entry is left behind. The
 * finisher is posted back to the main looper after either the success or the failure path.
 */
package com.home.taskarou.powermenu;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves a captured screen as a PNG in Pictures/Screenshots through MediaStore, off the main thread.
 */
public class GlobalScreenshot {

    private final Context mContext;

    public GlobalScreenshot(Context context) {
        mContext = context;
    }

    /**
     * The bar flags are accepted for the callers' sake; the bitmap is saved as captured. The
     * finisher runs on the main thread once the file is written (or the write failed).
     */
    public void takeScreenshot(final Bitmap bitmap, final Runnable finisher, boolean statusBarVisible, boolean navBarVisible) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locale.US keeps the formatted digits ASCII whatever the device locale is, so the
                // name always has the same shape.
                String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // RELATIVE_PATH exists only from API 29; on older versions the column is left out
                // and the provider chooses where the file goes.
                if (Build.VERSION.SDK_INT >= 29)
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");
                ContentResolver resolver = mContext.getContentResolver();
                Uri uri = null;
                try {
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    OutputStream out = resolver.openOutputStream(uri);
                    boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // The stream is closed first, then a false result from compress is turned into
                    // an exception so it takes the same delete-and-error-toast path as an I/O
                    // failure.
                    if (!written) throw new IllegalStateException("PNG compress failed");
                    AppContext.makeToast(mContext.getString(R.string.screenshot_saved));
                } catch (Exception e) {
                    // The insert may have succeeded before the failure, so the half-written row is
                    // removed.
                    if (uri != null) resolver.delete(uri, null, null);
                    AppContext.makeToast(mContext.getString(R.string.cannot_take_screenshot));
                }
                // Posted after both paths, so callers can wait on the finisher to clean up whether
                // or not the save worked.
                new Handler(Looper.getMainLooper()).post(finisher);
            }
        }).start();
    }
}
