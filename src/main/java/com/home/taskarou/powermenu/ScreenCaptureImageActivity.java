/*
 * Captures one frame of the screen through the media projection API and hands it to a shared
 * GlobalScreenshot. On creation the activity asks the user for capture consent. On approval, the
 * result handler mirrors the full display into a single-image reader, and the first frame to
 * arrive stops the projection and is copied into a bitmap with its row padding cropped off. The
 * bitmap then goes by message to this activity's own handler, which tells GlobalScreenshot whether
 * a status bar and a navigation bar exist and finishes the activity from the completion callback.
 * onDestroy releases the bitmaps, image, projection and reader.
 */
package com.home.taskarou.powermenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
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
import android.util.DisplayMetrics;
import android.view.Display;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.BasicService;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class ScreenCaptureImageActivity extends Activity {

	/**
	 * Set in startProjection and used again in onActivityResult to turn the consent result into a
	 * projection.
	 */
	private MediaProjectionManager mProjectionManager;
	private static final int REQUEST_CODE = 100;
	private MediaProjection mProjection;
	private ImageReader mImageReader;
	private int flags;
	private int width;
	private int height;
	private DisplayMetrics mDisplayMetrics;
	private Bitmap screenshotBitmap;
	private Bitmap bmpWithBorder;
	private Image image;
	/**
	 * Set only by the first image callback.
	 */
	private boolean frameTaken;
	/**
	 * Static, so one instance is created lazily and shared by every activity instance.
	 */
	private static GlobalScreenshot mScreenshot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startProjection();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (screenshotBitmap != null) {
			screenshotBitmap.recycle();
			screenshotBitmap = null;
		}
		if (bmpWithBorder != null) {
			bmpWithBorder.recycle();
			bmpWithBorder = null;
		}
		if (image != null) {
			image.close();
			image = null;
		}
		if (mProjection != null) {
			mProjection.stop();
			mProjection = null;
		}
		if (mImageReader != null) {
			mImageReader.close();
			mImageReader = null;
		}
	}

	private void setVariables() {
		flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
		Display display = getWindowManager().getDefaultDisplay();
		mDisplayMetrics = new DisplayMetrics();
		// Real metrics include the system bar areas, so the capture covers the whole panel.
		display.getRealMetrics( mDisplayMetrics);
		width  = mDisplayMetrics.widthPixels;
		height = mDisplayMetrics.heightPixels;		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// A refused or cancelled consent dialog ends the activity with nothing captured.
			if (resultCode != RESULT_OK) {
				finish();
				return;
			}
			mProjection = mProjectionManager.getMediaProjection(resultCode, data);
			if (mProjection != null) {
			    setVariables();			
				// A capacity of one image is enough because only the first frame is used.
				mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
				// Android 14 and later refuse a capture without a registered callback.
				mProjection.registerCallback(new MediaProjection.Callback() {}, null);
				mProjection.createVirtualDisplay("screencap", width,height, getResources().getDisplayMetrics().densityDpi, 
						flags,
						mImageReader.getSurface(), null, null);
				// With a null handler, callbacks are delivered on this thread's looper.
				mImageReader.setOnImageAvailableListener(mListener, null);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private ImageReader.OnImageAvailableListener mListener = new ImageReader.OnImageAvailableListener(){
		@Override
		public void onImageAvailable(ImageReader reader) {
			// frameTaken lets only the first frame through. Later callbacks do nothing.
			if (!frameTaken) {
				frameTaken = true;
				stopProjection();	
				setImage();
			}
		}		
	};

	private void startProjection() {
		// Records the time in BasicService before the consent dialog opens.
		BasicService.setScreenOnTime(SystemClock.uptimeMillis());
		mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		Intent intent = mProjectionManager.createScreenCaptureIntent();
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void stopProjection() {
		runOnUiThread(new Runnable() {
			public void run() {
				mProjection.stop();
			}
		});

	}

	private void setImage() {
		// Buffer rows can be wider than the image, because rowStride also counts padding bytes
		// after each row's pixels.
		image = mImageReader.acquireLatestImage();
		if (image != null) {
			int actualHeight = image.getHeight();
			Image.Plane[] planes = image.getPlanes();
			ByteBuffer buffer = planes[0].getBuffer();
			int pixelStride = planes[0].getPixelStride();
			int rowStride = planes[0].getRowStride();
			int rowPadding = rowStride - pixelStride * width;
			// Example: width 1080, pixelStride 4 and rowStride 4352 give a rowPadding of 32 bytes
			// and a bitmap 1088 pixels wide, which is then cropped by 8 pixels back to 1080.
			screenshotBitmap = Bitmap.createBitmap(width + rowPadding/pixelStride, actualHeight, Bitmap.Config.ARGB_8888);
			screenshotBitmap.copyPixelsFromBuffer(buffer);
            if (rowPadding != 0) {
            	// crop the row padding off the right edge
            	screenshotBitmap = addBorder(screenshotBitmap, -(rowPadding/pixelStride));
	        }
			// Closed once its pixels are copied, since the bitmap no longer reads from it.
			image.close();
			takeScreenshot();
		}
	}

	private Bitmap addBorder(Bitmap bmp, int borderSize) {
		// A negative borderSize makes the new bitmap narrower, and drawing the source at the
		// origin clips off its rightmost columns; a positive one leaves the extra columns
		// transparent.
		bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize, bmp.getHeight(), bmp.getConfig());
		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(bmp, 0, 0, null);
		return bmpWithBorder;
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				final Messenger callback = msg.replyTo;
				// Message what 1 is the only case handled.
				if (mScreenshot == null) {
					 mScreenshot = new GlobalScreenshot(getBaseContext());
				}	 
				// The completion runnable replies to the sender and then finishes the activity, so
				// the activity stays open until GlobalScreenshot reports it is done.
				mScreenshot.takeScreenshot(screenshotBitmap, new Runnable() {
					public void run() {
						Message reply = Message.obtain(null, 1);
						try {
							callback.send(reply);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
		                finish();		
					}
				}, msg.arg1 > 0, msg.arg2 > 0);
				break;
			}
		}
	};

	private void takeScreenshot() {
		final Messenger messenger = new Messenger(mHandler);
		Message msg = Message.obtain(null, 1);
		// Replies go to a handler on the same looper that ignores them.
		Handler h = new Handler(mHandler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {

			}
		};
		msg.replyTo = new Messenger(h);
		// arg1 flags a status bar taller than zero and arg2 a navigation bar; both default to 0.
		msg.arg1 = msg.arg2 = 0;
		if (Common.getStatusBarHeight(this) > 0) {
			msg.arg1 = 1;
		}
		if (Common.hasNavigationBar(this)) {
			msg.arg2 = 1;
		}
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
	}

}
