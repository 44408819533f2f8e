/*
 * Drives ScreenCaptureImageActivity from the screenshot shortcut through MediaProjection consent
 * to a saved PNG, with the consent answer and the frame supplied by hand. requestCapture opens the
 * activity through ShortcutControlActivity and keeps its consent request; each test answers that
 * request. On success the test delivers one frame and waits with untilFinished, because the
 * picture is written on another thread. The shadow content resolver records the inserted row, the
 * written bytes and any deletion. consent and frame are also used by BlurActivityTest.
 */
package com.home.taskarou.powermenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.lornevia.activities.ShortcutControlActivity;
import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity's consent request, kept so each test can answer it with receiveResult.
     */
    private Intent consentScreen;

    /** The consent screen's answer: a projection token that grants every request. */
    static Intent consent() {
        // queryLocalInterface returns a dynamic IMediaProjection proxy, so a caller that looks up
        // the interface on this binder gets the proxy in-process.
        final Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                        new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                            // Boolean methods answer true and int methods 0; asBinder returns the
                            // binder, since this inside the lambda is the anonymous Binder, and
                            // any other method returns null.
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return true;
                            if (type == int.class) return 0;
                            return method.getName().equals("asBinder") ? this : null;
                        });
            }
        };
        Bundle extras = new Bundle();
        // The token goes under the extra key from which a consent result's projection binder is
        // read.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The virtual display hands its first frame to the activity's reader. */
    static void frame(Activity activity) {
        // The reader and its listener are private fields read by name, so renaming mImageReader or
        // mListener in the activity breaks these tests.
        ImageReader reader = ReflectionHelpers.getField(activity, "mImageReader");
        ((ImageReader.OnImageAvailableListener) ReflectionHelpers.getField(activity, "mListener")).onImageAvailable(reader);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the activity finishes (the picture is written on a thread). */
    static void untilFinished(Activity activity) throws InterruptedException {
        // Gives the writer thread up to about two seconds, 200 tries of 10 ms, idling the looper
        // each time so the finishing step posted there can run.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    private ScreenCaptureImageActivity requestCapture() {
        // The overlay permission, WRITE_SETTINGS and touch_startPref are set before the shortcut
        // runs; the test then expects the shortcut to have started the capture activity.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("touch_startPref", true).commit();
        // The capture activity is built from the intent ShortcutControlActivity started for the
        // SCREENSHOT key-event extra.
        Robolectric.buildActivity(ShortcutControlActivity.class, new Intent(app, ShortcutControlActivity.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, "SCREENSHOT")).create();
        ScreenCaptureImageActivity activity = Robolectric.buildActivity(ScreenCaptureImageActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The consent request must use request code 100.
        assertEquals(100, request.requestCode);
        consentScreen = request.intent;
        return activity;
    }

    @Test
    public void screenshotShortcutSavesThePictureInScreenshots() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The stream is registered for id 1 of the external images URI, where the first insert is
        // expected to land, so the PNG bytes are captured.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);

        ScreenCaptureImageActivity activity = requestCapture();
        shadowOf(activity).receiveResult(consentScreen, Activity.RESULT_OK, consent());
        frame(activity);
        untilFinished(activity);

        assertEquals(app.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        // The row files the picture under Pictures/Screenshots as image/png, and the decoded
        // bitmap must be as wide as the display.
        assertEquals("Pictures/Screenshots", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
    }

    @Test
    public void aFailedWriteIsReportedAndLeavesNoPicture() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        android.net.Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // Every write throws, as a full disk would.
        resolver.registerOutputStream(uri, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        ScreenCaptureImageActivity activity = requestCapture();
        shadowOf(activity).receiveResult(consentScreen, Activity.RESULT_OK, consent());
        frame(activity);
        untilFinished(activity);
        // A failed write toasts cannot_take_screenshot and deletes the inserted row, so no
        // half-written picture remains.
        assertEquals(app.getString(R.string.cannot_take_screenshot), ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getDeletedUris().contains(uri));
    }

    @Test
    public void refusedConsentEndsWithoutCapture() {
        ScreenCaptureImageActivity activity = requestCapture();
        // A refused consent finishes the activity before any ImageReader is created.
        shadowOf(activity).receiveResult(consentScreen, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(ReflectionHelpers.getField(activity, "mImageReader"));
    }
}
