/*
 * Captures one frame of the whole screen through MediaProjection, blurs it and shows it as the
 * background of its layout, then acts on the launching intent's action. onCreate asks the system
 * for capture consent. onActivityResult turns a grant into a virtual display that renders into an
 * ImageReader. The reader's listener takes the first frame, stops the projection, builds and crops
 * the bitmap in setImage and calls chooseAction. Either of two broadcasts or a finger lifted from
 * the screen finishes the activity, and onDestroy releases the reader, projection and bitmaps that
 * the capture left in fields.
 */
package com.home.taskarou.powermenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.service.BasicService;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;
import com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class BlurActivity extends Activity {

    /**
     * Ties the consent intent launched in startProjection to its result in onActivityResult.
     */
    private static final int REQUEST_CODE = 100;

    private ImageReader mImageReader;
    private Bitmap bitmap;
    private MediaProjection mProjection;
    private MediaProjectionManager mProjectionManager;
    private Bitmap blurredBitmap;
    private int width;
    private int height;
    private DisplayMetrics mDisplayMetrics;
    private int flags;
    private Bitmap bmpWithBorder;
    private String action;
    /**
     * Static, so one GlobalScreenshot is created lazily by mHandler and then kept across instances
     * of this activity.
     */
    private static GlobalScreenshot mScreenshot;
    private Image image;
    /**
     * Set by the image listener on the first frame so that any later frames are ignored.
     */
    private boolean frameTaken;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Either registered broadcast finishes the activity; a dismiss plays the toast animations,
     * while a screenshot request closes with no animation.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            if ("com.home.taskarou.powermenu.dismissdialog".equals(intent.getAction()))
                overridePendingTransition(R.anim.toast_enter, R.anim.toast_exit);
            else if ("com.home.taskarou.powermenu.screenshot".equals(intent.getAction()))
                overridePendingTransition(0, 0);
        }
    };

    // Only the first captured frame is used
    private ImageReader.OnImageAvailableListener mListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The virtual display keeps producing frames until the stop posted by stopProjection
            // has run; without this flag each of those frames would rebuild the bitmap and
            // dispatch the action again.
            if (!frameTaken) {
                frameTaken = true;
                stopProjection();
                setImage();
                chooseAction();
            }
        }
    };

    /**
     * Message 1 passes the captured bitmap to the shared GlobalScreenshot, with arg1 and arg2 as
     * its two boolean flags; when it calls back, an empty message 1 goes to the sender's replyTo
     * messenger, and a failed send is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final Messenger callback = msg.replyTo;
                    if (mScreenshot == null) {
                        mScreenshot = new GlobalScreenshot(BlurActivity.this.getBaseContext());
                    }
                    mScreenshot.takeScreenshot(bitmap, new Runnable() {
                        @Override
                        public void run() {
                            Message reply = Message.obtain(null, 1);
                            try {
                                callback.send(reply);
                            } catch (RemoteException e) {
                            }
                        }
                    }, msg.arg1 > 0, msg.arg2 > 0);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blur_activity);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = prefs.edit();

        // Registered here and unregistered in onDestroy, so the receiver spans the whole activity
        // lifetime.
        registerIntentFilter();

        // Kept for setImage and chooseAction, which read it only after the first frame arrives.
        action = getIntent().getAction();
        startProjection();
    }

    private void registerIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.home.taskarou.powermenu.dismissdialog");
        intentFilter.addAction("com.home.taskarou.powermenu.screenshot");
        registerReceiver((mReceiver), intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);

        // The listener is detached before the projection stops and the reader closes, so no frame
        // callback can reach a closed reader.
        if (mImageReader != null)
            mImageReader.setOnImageAvailableListener(null, null);
        if (mProjection != null)
            mProjection.stop();
        if (mImageReader != null)
            mImageReader.close();

        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (bmpWithBorder != null) {
            bmpWithBorder.recycle();
            bmpWithBorder = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch anywhere that ends in ACTION_UP dismisses the activity with the toast
        // animations; the event still goes to the default handler.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
            overridePendingTransition(R.anim.toast_enter, R.anim.toast_exit);
        }
        return super.onTouchEvent(event);
    }

    private void setVariables() {
        flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
        Display display = getWindowManager().getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full physical size including system bars, so the reader and
        // virtual display cover the whole screen rather than the app window.
        display.getRealMetrics(mDisplayMetrics);
        width = mDisplayMetrics.widthPixels;
        height = mDisplayMetrics.heightPixels;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied consent finishes the activity and returns before super is called; a grant whose
        // projection comes back null leaves the activity open with nothing captured.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                mProjection = mProjectionManager.getMediaProjection(resultCode, data);
                if (mProjection != null) {
                    setVariables();

                    // Sized to the real display in RGBA_8888 and holding at most one image, which
                    // setImage closes after copying.
                    mImageReader = ImageReader.newInstance(width, height,
                            PixelFormat.RGBA_8888, 1);
                    // Android 14 and later refuse a capture without a registered callback.
                    mProjection.registerCallback(new MediaProjection.Callback() {}, null);
                    mProjection.createVirtualDisplay("screencap", width, height,
                            getResources().getDisplayMetrics().densityDpi,
                            flags, mImageReader.getSurface(), null, null);

                    // With a null handler the listener runs on the looper of the calling thread,
                    // here the main thread that delivers onActivityResult.
                    mImageReader.setOnImageAvailableListener(mListener, null);
                }
            } else {
                finish();
                overridePendingTransition(R.anim.toast_enter, R.anim.toast_exit);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startProjection() {
        // The current uptime is handed to BasicService before the system consent screen opens.
        BasicService.setScreenOnTime(SystemClock.uptimeMillis());
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    private void stopProjection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mProjection was set in onActivityResult before any frame could arrive, so it is
                // non-null here.
                mProjection.stop();
            }
        });
    }

    /**
     * "showDialog" starts TaskarouService with that action, "quickToggle" runs
     * CommonAction.customToggle and "killApp" opens a BoostDialog, each leaving this activity on
     * screen; any other action, null included, sets result 1 and finishes.
     */
    private void chooseAction() {
        if ("showDialog".equals(action))
            startService(new Intent(getBaseContext(), TaskarouService.class).setAction("showDialog"));
        else if ("quickToggle".equals(action)) {
            CommonAction.customToggle(this);
        } else if ("killApp".equals(action)) {
            new BoostDialog(this);
        } else {
            setResult(1);
            finish();
        }
    }

    private Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmp;
    }

    private void setImage() {
        try {
            // If reading the frame throws, the blur_effect preference is switched off with a
            // synchronous commit, the result is set to 0 and the activity finishes.
            image = mImageReader.acquireLatestImage();
        } catch (Exception e) {
            e.printStackTrace();
            editor.putBoolean("blur_effect", false).commit();
            setResult(0);
            finish();
            return;
        }
        // A null image means no frame was ready, and the activity just finishes.
        if (image != null) {
            int imgHeight = image.getHeight();
            final Image.Plane[] imgPlanes = image.getPlanes();
            final ByteBuffer imgBuffer = imgPlanes[0].getBuffer();
            final int pixelStride = imgPlanes[0].getPixelStride();
            final int rowStride = imgPlanes[0].getRowStride();
            // Rows may be wider than the visible width, and rowPadding is the extra bytes per row;
            // for width 1080, pixelStride 4 and rowStride 4352, it is 4352 - 4320 = 32 bytes.
            final int rowPadding = rowStride - pixelStride * width;

            // The bitmap is as wide as a full padded row so that copyPixelsFromBuffer matches the
            // buffer layout; in the example that is 1080 + 32 / 4 = 1088 pixels.
            bitmap = Bitmap.createBitmap(
                    width + rowPadding / pixelStride,
                    imgHeight, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(imgBuffer);

            // Crop away the row padding on the right side
            if (rowPadding != 0)
                bitmap = addBorder(bitmap, -(rowPadding / pixelStride));

            // The blurred copy is what the layout shows, while the sharp bitmap stays in its field
            // for mHandler.
            blurredBitmap = BlurBuilder.blur(this, bitmap);
            ImageView iv = (ImageView) findViewById(R.id.blurImageView);
            // A "startActivityResult" launch still captures and blurs, but leaves the image view's
            // background unset.
            if (!"startActivityResult".equals(action))
                iv.setBackground(new BitmapDrawable(blurredBitmap));

            // Closing hands the single buffer back to the reader, which can hold only one image.
            image.close();
        } else
            finish();
    }

    /**
     * A negative borderSize crops: the new bitmap is that many pixels narrower, and the source
     * drawn at 0,0 loses its rightmost columns, so 1088 with -8 gives 1080. The result is also
     * kept in bmpWithBorder so that onDestroy can recycle it.
     */
    private Bitmap addBorder(Bitmap bmp, int borderSize) {
        bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize, bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bmp, 0, 0, null);
        return bmpWithBorder;
    }

    private void takeScreenshot() {
        Messenger messenger = new Messenger(mHandler);
        Message msg = Message.obtain(null, 1);
        Handler h = new Handler(mHandler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        msg.replyTo = new Messenger(h);
        msg.arg2 = 0;
        msg.arg1 = 0;
        if (Common.getStatusBarHeight(this) > 0)
            msg.arg1 = 1;
        if (Common.hasNavigationBar(this))
            msg.arg2 = 1;

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
        }
    }
}
