/*
 * Launches the app the way the launcher does and checks that the splash screen hands over to the
 * phone or tablet main screen. Each screen reached is drawn into a PNG and its visible texts are
 * printed. start() builds whatever activity an intent names, and collectTexts() walks that
 * screen's view tree.
 */
package com.lornevia.aiogestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fennolio.android.preference.sample.TabletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as Android does it: the MAIN/LAUNCHER activity of the manifest opens the screen for
 * this device. Run by the README's start command, it saves a PNG of each screen it reaches in
 * target/screens and prints the texts shown; -Dstart.tablet=true runs it as a tablet (sw600dp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensThePhoneOrTabletScreen() throws Exception {
        // The mode is read from the JVM system property, so it is false unless -Dstart.tablet=true
        // is given.
        boolean tablet = Boolean.getBoolean("start.tablet");
        if (tablet) {
            // The "+" adds these qualifiers to the current configuration: a smallest width of 600
            // dp with a 960×600 dp screen.
            RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp");
        }
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, not from a class named
        // in the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lornevia.aiogestures");
        Activity splash = start(launch);
        // The splash screen must finish itself and start the next screen, which is taken from its
        // started-activity queue.
        assertTrue(splash.isFinishing());
        Activity screen = start(shadowOf(splash).getNextStartedActivity());
        assertEquals(tablet ? TabletActivity.class : MainActivity.class, screen.getClass());
    }

    private static Activity start(Intent intent) throws Exception {
        // The class is loaded by the component name in the intent, so any activity the splash
        // starts can be built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A screenshot is taken only when the decor view has a positive size. A view with no size
        // would give an invalid bitmap.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file is named by the activity's simple name, so each run overwrites that
            // screen's previous PNG.
            try (FileOutputStream out = new FileOutputStream(new File(dir, type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + type.getSimpleName() + ":" + texts);
        return activity;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Views that are gone or invisible are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and texts are added in depth-first child order, each on its own
        // indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
