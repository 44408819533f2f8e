/*
 * Runs privileged device actions through one of two channels: a long-lived root shell that hosts
 * an input helper jar, or one-shot commands on RootTools' shared root shell. acquireRoot works on
 * a background thread. It copies the jar for the API level from the assets into the files
 * directory, launches it with app_process, and only then marks root as available. Most command
 * methods write one text line to that helper's stdin and require that mInputShell has already been
 * created. Each channel gets one recovery: the first write error restarts the helper under su with
 * a system_app context, and the first error line from a captured command switches later commands
 * to the system app context.
 */
package com.home.taskarou;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.home.taskarou.powermenu.BlurActivity;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.service.NookTouchButtonService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.Utils;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class RootContext {

    /**
     * Set to true only after the helper shell has started without throwing, and read by
     * isRootShellRunning; it reflects setup success, not whether the process is still alive.
     */
    private static boolean hasRootAccess;
    /**
     * Replaced by each successful getInputShell call, including the restart in catchJarError, so
     * every command method always writes to the newest helper.
     */
    private static InputShell mInputShell = null;
    /**
     * Static, so the one restart attempt is allowed once per process, not once per shell.
     */
    private static boolean firstCatch = true;
    /**
     * Once true, getInputShell starts su with the system_app context argument instead of plain
     * "su"; it is set only by catchJarError.
     */
    private static boolean useSupersu = false;
    /**
     * Flipped once by the first error line seen in commandCapture output and never reset.
     */
    private static boolean useSystemContext = false;
    private static int OP_PROJECT_MEDIA = 46;
    private static int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * Returns immediately on the calling thread; the root check, jar copy and shell start all run
     * on a new thread, so callers must not expect isRootShellRunning to be true right after this
     * returns.
     */
    public static void acquireRoot(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips all work once root was obtained, so repeated calls do not start a second
                // helper.
                if (!hasRootAccess) {
                    if (RootTools.isAccessGiven()) {
                        try {
                            getInputShell(context);
                            // Only reached if getInputShell did not throw, so a failed jar copy or
                            // shell start leaves the flag false.
                            hasRootAccess = true;

                            startEventDetector(context);
                        } catch (Exception e) {
                            hasRootAccess = false;
                            e.printStackTrace();
                        }

                        // Send a harmless keycode to check that the input shell works
                        final Timer timer = new Timer();
                        // The probe runs 5 s later whenever mInputShell exists. If writing
                        // "keycode 0" fails, runCommand goes to catchJarError, which restarts the
                        // shell without showing a toast for this specific command.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (mInputShell != null)
                                    keycodeCommand(context, 0);
                            }
                        }, 5000);
                    } else {
                        // Without su access, falls back to Common's permission checks.
                        Common.hasAnimationPermission(context);
                        Common.hasPermission(context);
                    }
                }
            }
        }).start();
    }

    private static void startEventDetector(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the flag is stored before the service may be started
        // below.
        sharedPreferences.edit().putBoolean("device_has_root", true).commit();
        // Example: on API 21+, with "long_press_top" true, the service not running and
        // "status_startPref" true, NookTouchButtonService is started; if any one of these
        // conditions fails, nothing is started.
        if ((Common.singleTapForLollipop(context) || sharedPreferences.getBoolean("long_press_top", false)) && Build.VERSION.SDK_INT >= 21 && !NookTouchButtonService.isServiceRunning) {
            if (sharedPreferences.getBoolean("status_startPref", false)) {
                context.startService(new Intent(context, NookTouchButtonService.class));
            }
        }
    }

    public static boolean isRootShellRunning() {
        return hasRootAccess;
    }

    // Copies the input jar for this API level from the assets and starts it in a root shell
    private static void getInputShell(Context context) throws Exception {
        // The copy moves at most 4096 bytes per read.
        int n = 4096;
        byte[] buff = new byte[n];
        AssetManager assets = context.getResources().getAssets();
        String path = context.getFilesDir().getAbsolutePath();

        File input = null;
        InputStream in = null;

        String jarPaths = context.getFilesDir().getAbsolutePath();
        // API 22 and up uses the lollipop_mr1 jar, 21 uses the lollipop jar, and anything lower
        // uses the jb2 jar; InputShell's CLASSPATH choice repeats this split, so the two must stay
        // in step.
        if (Build.VERSION.SDK_INT >= 22) {
            input = new File(jarPaths + "/input_lollipop_mr1.jar");
            in = assets.open("input_lollipop_mr1.jar");
        } else if (Build.VERSION.SDK_INT == 21) {
            input = new File(jarPaths + "/input_lollipop.jar");
            in = assets.open("input_lollipop.jar");
        } else {
            input = new File(jarPaths + "/input2_jb2.jar");
            in = assets.open("input2_jb2.jar");
        }

        // Overwrites any earlier copy in the files directory on every call, including restarts.
        FileOutputStream out = new FileOutputStream(input);
        try {
            int i = in.read(buff);
            // An empty asset closes the output and returns without starting a shell or throwing.
            if (i == -1) {
                out.close();
            } else {
                while (i != -1) {
                    out.write(buff, 0, i);
                    i = in.read(buff);
                }
                out.close();
                in.close();
                // The shell is started only after the jar is fully written and closed, because the
                // helper loads it from disk.
                if (useSupersu)
                    mInputShell = new InputShell("su -cn u:r:system_app:s0", path);
                else
                    mInputShell = new InputShell("su", path);
            }
        } finally {
            // Runs on every path, so both streams are closed even when a read, write or shell
            // start throws.
            out.close();
            in.close();
        }
    }

    /**
     * Queues each argument as a command on RootTools' shared root shell, separate from the input
     * helper; nothing is returned and output is only inspected for errors.
     */
    public static void commandCapture(Context context, String... command) {
        // Once the error flag is set, the RootShell default context is changed before this command
        // is queued, so this and later commands use the system app context.
        if (useSystemContext)
            Shell.defaultContext = Shell.ShellContext.SYSTEM_APP;

        Command commandCapture = new Command(99, command) {
            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                // On the first failure switch to the system app context for later commands
                if (!useSystemContext && (line.contains("Error") || line.contains("Exception"))) {
                    useSystemContext = true;
                    AppContext.makeToast(AppContext.getAppContext().getString(R.string.please_try_again_later_));
                }
            }
        };

        try {
            // Exceptions from getting the shell are printed and the command is dropped.
            RootTools.getShell(true).add(commandCapture);
        } catch (IOException | TimeoutException | RootDeniedException e) {
            e.printStackTrace();
        }
    }

    /**
     * keyDown and keyUp are sent as separate lines so that openPowerMenuByRoot can hold a key
     * between them.
     */
    private static void sendDownTouchKeys(int keyCode, Context context) {
        final String down = "keyDown " + keyCode;
        mInputShell.runCommand(context, down);
    }

    private static void sendUpTouchKeys(int keyCode, Context context) {
        final String up = "keyUp " + keyCode;
        mInputShell.runCommand(context, up);
    }

    static void sleepCommand(Context context) {
        final String command = "sleep";
        mInputShell.runCommand(context, command);
    }

    public static void keycodeCommand(Context context, int keycode) {
        final String input = "keycode " + keycode;
        mInputShell.runCommand(context, input);
    }

    public static void dataCommand(Context context, int b) {
        final String input = "toggleData " + b;
        mInputShell.runCommand(context, input);
    }

    /**
     * Sends one touch event as "point x y b time". backToTop sends b values 0, 2, 1 and tapCommand
     * sends 0 then 1, which match MotionEvent's down, move and up codes.
     */
    private static void scrollCommand(Context context, int x, int y, int b, long time) {
        final String input = "point " + x + " " + y + " " + b + " " + time;
        mInputShell.runCommand(context, input);
    }

    private static void navBar(Context context, int i, int im) {
        final String input = "navbar " + i + " " + im;
        mInputShell.runCommand(context, input);
    }

    public static void unlock(Context context) {
        final String unlockCommand = "unlock";
        mInputShell.runCommand(context, unlockCommand);
    }

    /**
     * Sends the default display's id with 1 when b is true and 0 otherwise.
     */
    public static void hideStock(Context context, boolean b) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (b) {
            navBar(context, display.getDisplayId(), 1);
        } else {
            navBar(context, display.getDisplayId(), 0);
        }
    }

    public static void backToTop(Context context) {
        // Without a running helper, only a toast is shown and nothing is sent.
        if (!isRootShellRunning()) {
            AppContext.makeToast(context.getString(R.string.failed_to_acquire_root_access));
        } else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Example: on a 1080x1920 screen, x is 540 and the step is 384, so each
                    // gesture is a drag from y 768 through 1152 to 1536 that shares one down time.
                    int width = Common.getScreenWidth(context) / 2;
                    int height = Common.getScreenHeight(context) / 5;
                    long down = SystemClock.uptimeMillis();
                    scrollCommand(context, width, height * 2, 0, down);
                    scrollCommand(context, width, height * 3, 2, down);
                    scrollCommand(context, width, height * 4, 1, down);
                    // A 100 ms pause separates the first drag from the pair of keycodes, and a
                    // second drag with a fresh down time follows them.
                    Common.sleepThread(100);
                    keycodeCommand(context, 122);
                    keycodeCommand(context, 122);
                    long down1 = SystemClock.uptimeMillis();
                    scrollCommand(context, width, height * 2, 0, down1);
                    scrollCommand(context, width, height * 3, 2, down1);
                    scrollCommand(context, width, height * 4, 1, down1);
                }
            }, 100);
        }
    }

    /**
     * Tries the capture paths in a fixed order: the annotate service if "spen_style" is set, then
     * the root helper, then a try-again toast if home was pressed under 4000 ms ago, then
     * ScreenCaptureImageActivity on API 21 and up, and otherwise a no-root toast.
     */
    public static void screenCapture(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("spen_style", false)) {
            final Timer timer = new Timer();
            // The service is started 100 ms later on the timer's thread, not on the caller's
            // thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    screenshotSpen(context);
                }
            }, 100);
        } else if (isRootShellRunning()) {
            keycodeCommand(context, 120);
        } else if (SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 4000) {
            AppContext.makeToast(context.getString(R.string.please_try_again_later_));
        } else if (Build.VERSION.SDK_INT >= 21) {
            context.startActivity(new Intent(context, ScreenCaptureImageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            AppContext.makeToast(context.getString(R.string.failed_to_acquire_root_access));
        }
    }

    /**
     * Targets the flash-annotate service by explicit package and class and asks for a
     * non-free-style capture.
     */
    private static void screenshotSpen(Context context) {
        Intent serviceIntent = new Intent("com.sec.spen.flashannotatesvc.FLASH_ANNOTATE_ANIMATION_SERVICE");
        serviceIntent.setClassName("com.sec.spen.flashannotatesvc", "com.sec.spen.flashannotatesvc.flashannotateservice");
        serviceIntent.putExtra("IsFreeStyle", false);
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.makeToast(context.getString(R.string.cannot_take_screenshot));
        }
    }

    public static void customPowerMenu(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With "blur_effect" on, the blur activity is opened either by an am start command over
        // root, when CommonAction.homePressed() is true, or directly; with it off, TaskarouService
        // gets a "showDialog" action.
        if (sharedPreferences.getBoolean("blur_effect", false)) {
            if (CommonAction.homePressed()) {
                // The component in this string is written out by hand, so it has to match the real
                // package and activity class name.
                commandCapture(context, "am start -n com.lornevia.aiogestures/"
                        + "com.home.taskarou.powermenu.BlurActivity -a showDialog");
            } else {
                context.startActivity(new Intent(context, BlurActivity.class).setAction("showDialog")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else
            context.startService(new Intent(context, TaskarouService.class).setAction("showDialog"));
    }

    public static void powerLongPress(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The custom menu needs both "show_power" and "hard_startPref"; otherwise API 21 and up
        // prefer the accessibility service, then root, then CommonAction's service dialog, while
        // older APIs use root only and do nothing without it.
        if (sharedPreferences.getBoolean("show_power", false) && sharedPreferences.getBoolean("hard_startPref", false)) {
            Log.d("RootContext", "12");
            customPowerMenu(context);
        } else if (Build.VERSION.SDK_INT >= 21) {
            if (Common.isAccessibilityServiceEnabled())
                Utils.openPowerMenu(context);
            else if (isRootShellRunning()) {
                openPowerMenuByRoot(context);
            } else {
                CommonAction.serviceDialog(context);
            }
        } else if (isRootShellRunning()) {
            openPowerMenuByRoot(context);
        }
    }

    // Simulates a long press of the power key
    private static void openPowerMenuByRoot(final Context context) {
        // The key goes down now and is released 1600 ms later; onPostExecute runs on the main
        // thread, so the key-up is written from there.
        sendDownTouchKeys(26, context);
        new AsyncTask<Integer, Integer, String>() {

            @Override
            protected String doInBackground(Integer... params) {
                Common.sleepThread(1600);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                sendUpTouchKeys(26, context);
            }
        }.execute();
    }

    /**
     * The up event is stamped about 20 ms after the down event. Example: a down stamped at 1000 ms
     * gets an up stamped near 1020 ms, with both at the same point.
     */
    public static void tapCommand(Context context, int x, int y) {
        String down = "point " + x + " " + y + " 0 " + SystemClock.uptimeMillis();
        String up = "point " + x + " " + y + " 1 " + (SystemClock.uptimeMillis() + 20);
        mInputShell.runCommand(context, down);
        mInputShell.runCommand(context, up);
    }

    public static void setEvent(Context context, int i) {
        final String input = "setEvent " + i;
        mInputShell.runCommand(context, input);
    }

    public static void shutDownCommand(Context context) {
        final String shutDownCommand = "goShutDown";
        mInputShell.runCommand(context, shutDownCommand);
    }

    public static void rebootCommand(Context context, String reason) {
        final String command = "goReboot " + reason;
        mInputShell.runCommand(context, command);
    }

    public static void animateCollapsePanels(Context context) {
        final String command = "animateCollapsePanels";
        mInputShell.runCommand(context, command);
    }

    public static void collapsePanels(Context context) {
        final String command = "collapsePanels";
        mInputShell.runCommand(context, command);
    }

    /**
     * The same value is sent twice as both arguments of setVisibility.
     */
    public static void setVisibility(Context context, int b) {
        final String setVisibility = "setVisibility " + b + " " + b;
        mInputShell.runCommand(context, setVisibility);
    }

    public static void startFreezingScreen(Context context, int val) {
        final String startFreezingScreen = "startFreezingScreen " + val;
        mInputShell.runCommand(context, startFreezingScreen);
    }

    public static void setMode(Context context) {
        final String setMode = "setMode";
        mInputShell.runCommand(context, setMode);
    }

    /**
     * Fields are joined with single spaces and name is not quoted, so a space in name splits it
     * into extra fields.
     */
    public static void createProjection(Context context, int start, int uid, String name, int type) {
        final String input = "createProjection " + start + " " + uid + " " + name + " " + type;
        mInputShell.runCommand(context, input);
    }

    // Root shell running the input jar through app_process; commands are written to its stdin
    private static class InputShell {
        /**
         * The su process; it is destroyed only by close().
         */
        private Process process;
        /**
         * The su process's stdin; after the exec line in the constructor, everything written here
         * goes to the helper.
         */
        private OutputStream output;

        /**
         * Starts prog, points CLASSPATH at the copied jar, then execs app_process so the helper
         * replaces the shell and reads later lines as commands; path is reused as app_process's
         * directory argument.
         */
        private InputShell(String prog, String path) throws Exception {
            process = Runtime.getRuntime().exec(prog);
            output = process.getOutputStream();
            if (Build.VERSION.SDK_INT >= 22) {
                String cmd1 = "export CLASSPATH=" + path + "/input_lollipop_mr1.jar";
                system(cmd1);
            } else if (Build.VERSION.SDK_INT == 21) {
                String cmd1 = "export CLASSPATH=" + path + "/input_lollipop.jar";
                system(cmd1);
            } else {
                String cmd1 = "export CLASSPATH=" + path + "/input2_jb2.jar";
                system(cmd1);
            }

            String cmd2 = "exec app_process " + path + " com.lornevia.aiogestures.input";
            system(cmd2);
        }

        private void system(String prog) throws Exception {
            // Each command ends with a newline and is flushed at once so the helper sees it
            // without buffering; characters outside ASCII are encoded as '?' by getBytes.
            output.write((prog + "\n").getBytes("ASCII"));
            output.flush();
        }

        /**
         * The nested finally blocks make sure the process is destroyed even if flushing or closing
         * the stream throws.
         */
        private void close() throws Exception {
            try {
                output.flush();
            } finally {
                try {
                    output.close();
                } finally {
                    process.destroy();
                }
            }
        }

        /**
         * Failures are never passed to the caller; the failing command is not re-sent after a
         * restart.
         */
        private void runCommand(Context context, String command) {
            try {
                system(command);
            } catch (Exception e) {
                try {
                    catchJarError(context, command);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        // On the first failure restart the shell in the system app context, afterwards report the device as unsupported
        private void catchJarError(Context context, String command) {
            // Example: the first write failure clears the flag, switches to the system_app su,
            // closes this shell and starts a fresh one; every later failure only shows the
            // not-supported toast.
            if (firstCatch) {
                firstCatch = false;
                // The "keycode 0" probe from acquireRoot fails silently, so users get no toast for
                // the startup check.
                if (!command.equals("keycode 0")) {
                    AppContext.makeToast(context.getString(R.string.please_try_again_later_));
                }
                // Set before getInputShell so the replacement shell is started with the system_app
                // context.
                useSupersu = true;
                try {
                    close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // getInputShell replaces the static mInputShell, so later commands go to the
                    // new shell and this closed one is no longer used.
                    getInputShell(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppContext.makeToast(context.getString(R.string.your_device_is_not_supported));
            }
        }

    }
}
