/*
 * Sends input, power, navigation-bar and status-bar commands through a root shell that runs a
 * bundled jar under app_process, and runs one-off root commands such as permission grants through
 * RootTools. acquireRoot copies the jar from the assets, starts the shell and then sets
 * hasRootAccess, which most public entry points check before choosing a root path. Each command is
 * one text line written to the shell's stdin. A failed write is retried once in the system_app
 * SELinux context, and a second failure is reported as unsupported. The static flags are shared by
 * every caller and last for the whole process.
 */
package com.home.taskarou.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.service.NookTouchButtonService;
import com.home.taskarou.service.TaskarouService;
import com.torriTra.home.taskarou.util.Utils;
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
   
   private static final String TAG = "RootContext";
   /**
    * Set only after the input shell has been created; isRootShellRunning reports this value.
    */
   private static boolean hasRootAccess = false;
   /**
    * Null until getInputShell succeeds; every command method dereferences it, so acquireRoot must
    * have finished first.
    */
   private static InputShell mInputShell = null;
   /**
    * Spans all shells: only the first write failure in the process gets a retry.
    */
   private static boolean firstCatch = true;
   /**
    * Once true, getInputShell starts su with the system_app context instead of plain su.
    */
   private static boolean useSupersu = false;
   private static boolean acquiringRoot = false;
   /**
    * Once true, commandCapture switches the RootTools default shell context to SYSTEM_APP before
    * each command.
    */
   private static boolean useSystemContext = false;
   /**
    * Remembers that the 1<<25 value was sent, so that a later 0 is forwarded only once.
    */
   private static boolean shouldRestore = false;

   // Root shell running the input jar through app_process; commands are written line by line to its stdin.
   private static class InputShell
   {
       private Process process;
       private OutputStream outputStream;
       private InputShell(String shellCommand, String path) throws Exception
       {

           // The process is the su binary, so every line written below runs as root.
           process = Runtime.getRuntime().exec(shellCommand);
           outputStream = process.getOutputStream();
           // API 22 and up loads a different jar; the name must match the file that getInputShell
           // copied.
           if(Build.VERSION.SDK_INT >= 22){
               String exportCommand = "export CLASSPATH=" + path + "/input_lollipop_mr1.jar";
               system(exportCommand);
           } else {
               String exportCommand = "export CLASSPATH=" + path + "/input_lollipop.jar";
               system(exportCommand);
           }
           // exec replaces the shell with the jar's main class, so later lines go to that
           // program's stdin rather than to sh.
           String execCommand = "exec app_process " + path + " com.lornevia.aiogestures.input";
           system(execCommand);
       }
       private void system(String command) throws Exception
       {
           // Each command is terminated by a newline because the receiving side reads one line per
           // command.
           outputStream.write((command+"\n").getBytes("ASCII"));
           outputStream.flush();
       }
       private void close() throws Exception
       {
           try {
               outputStream.flush();
           } finally {
               try {
                   outputStream.close();
               } finally {
                   process.destroy();
               }
           }
       }
         
       /**
        * Failures are not rethrown; a failed write hands over to catchJarError, and the command
        * that failed is not resent.
        */
       private void runCommand(Context context,String command){
           try {
               system(command);
           } catch (Exception e) {
               try {
                   catchJarError(context,command);
               } catch (Exception ex) {
                   ex.printStackTrace();
               }
               e.printStackTrace();
           }
       }

       // First failure retries with the system_app SELinux context; a second failure reports the device as unsupported.
       private void catchJarError(Context context, String command){
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
           final SharedPreferences.Editor editor = prefs.edit();
           // On the first failure the device model is stored under first_jar_error, the shell is
           // closed and a new one is built with useSupersu set.
           if(firstCatch){
                firstCatch = false;
                if (Build.MODEL != null){
                   editor.putString("first_jar_error", Build.MODEL).commit();
                }
               // The keycode 0 probe that acquireRoot schedules fails without a toast, so the user
               // sees nothing on that path.
               if(!command.equals("keycode 0"))AppContext.makeToast(context.getString(R.string.please_try_again_later_));
               useSupersu = true;
               // The old process has to be destroyed before getInputShell replaces mInputShell, or
               // it would be left running.
               try {close();}catch (Exception e){e.printStackTrace();};
               try {getInputShell(context);}catch (Exception e){e.printStackTrace();};
           } else {
               AppContext.makeToast(context.getString(R.string.your_device_is_not_supported));
                if (Build.MODEL != null){
                    editor.putString("second_jar_error", Build.MODEL).commit();
                }
           }
       }
   }

    /**
     * Runs on its own thread because the RootTools check and the shell startup block. The two
     * flags turn a second call made while one is running, or after success, into a no-op.
     */
    public static void acquireRoot(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!hasRootAccess && !acquiringRoot){
                   acquiringRoot = true;
                   // If root is not granted nothing changes, and acquiringRoot is reset below so
                   // that a later call can try again.
                   if(RootTools.isAccessGiven()){
                       try {
                           getInputShell(context);
                           hasRootAccess = true;
                           startEventDetector(context);
                           Timer t = new Timer();
                           // Five seconds after startup keycode 0 is sent, and a write failure at
                           // that point goes through the same fallback in catchJarError.
                           t.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   keycodeCommand(context, 0);
                               }
                           }, 5000L);
                       } catch (Exception e) {
                           hasRootAccess = false;
                           e.printStackTrace();
                       }
                   }
                    // Reset on both success and failure, so only the hasRootAccess check keeps
                    // later calls from starting a second shell.
                    acquiringRoot = false;
                }
            }
        }).start();
    }

    public static void getPermissionForNonRoot(final Context context){
           Log.d(TAG, "getPermissionForNonRoot");
            Common.hasAnimationPermission(context);
            Common.hasPermission(context);
            final String permission = "android.permission.WRITE_SECURE_SETTINGS";
            int res = context.checkCallingOrSelfPermission(permission);
           // The grants run only when WRITE_SECURE_SETTINGS is missing; both go through
           // commandCapture in the current shell context.
           if (res != PackageManager.PERMISSION_GRANTED) {
               RootContext.commandCapture(context,"pm grant com.lornevia.aiogestures android.permission.WRITE_SECURE_SETTINGS");
               RootContext.commandCapture(context,"pm grant com.lornevia.aiogestures android.permission.SET_ANIMATION_SCALE");
               Timer t = new Timer();
               t.schedule(new TimerTask() {
                   @Override
                   public void run() {
                       // The delayed retry forces the system_app context first, so the second
                       // grant runs under SYSTEM_APP even if the first produced no error output.
                       useSystemContext = true;
                       RootContext.commandCapture(context,"pm grant com.lornevia.aiogestures android.permission.WRITE_SECURE_SETTINGS");
                   }
               }, 5000);

           }
    }

    private static void startEventDetector(final Context context) {
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
       // Records that root worked on this device, so other code can read device_has_root later.
       prefs.edit().putBoolean("device_has_root", true).commit();
        // The service starts only when a trigger condition holds, status_startPref is on and the
        // service is not already running.
        boolean longPressTop = Common.singleTapForLollipop(context) || prefs.getBoolean("long_press_top",false);
        if (longPressTop) {
            if(!NookTouchButtonService.isServiceRunning){
                if (prefs.getBoolean("status_startPref",false))
                    context.startService(new Intent(context, NookTouchButtonService.class));
            }
        }
    }


    public static boolean isRootShellRunning() {
        return hasRootAccess;
    }

   // Copies the input jar from the assets into the files dir and starts the root input shell on it.
   private static void getInputShell(Context context) throws Exception
   {
            String APP_PATH = context.getFilesDir().getAbsolutePath();
            File file;
            byte[] buffer = new byte[4096];
            int read;
            InputStream fis;
            FileOutputStream fos;
            AssetManager assetManager = context.getResources().getAssets();
            // Asset and file names follow the same API 22 split as the InputShell constructor,
            // which builds CLASSPATH from the same names.
            if(Build.VERSION.SDK_INT >= 22){
                file = new File(APP_PATH + "/input_lollipop_mr1.jar");
                fis = assetManager.open("input_lollipop_mr1.jar");
            } else {
                file = new File(APP_PATH + "/input_lollipop.jar");
                fis = assetManager.open("input_lollipop.jar");
            }
            fos = new FileOutputStream(file);
            try {
                read = fis.read(buffer);
                // An empty asset gives a file with no content, and no shell is started, so
                // mInputShell keeps its previous value.
                if (read == -1) {
                    fos.close();
                } else {
                    while (read != -1)
                    {
                        fos.write(buffer,0,read);
                        read = fis.read(buffer);
                    }
                    fos.close();
                    fis.close();
                    // Whether plain su or the system_app context is used depends on useSupersu,
                    // which catchJarError sets.
                    if(useSupersu){
                        mInputShell = new InputShell("su -cn u:r:system_app:s0",APP_PATH);
                    }  else {
                        mInputShell = new InputShell("su",APP_PATH);
                    }
                }
            } finally {
                fos.close();
                fis.close();
            }
   }
   public static void commandCapture(Context context, String... commandString) {
       // The context is set on the RootTools Shell class before the shell is fetched, so it also
       // affects other RootTools users.
       if(useSystemContext) Shell.defaultContext = Shell.ShellContext.SYSTEM_APP;
            Command command = new Command(99,commandString) {
                @Override
                public void commandOutput(int id, String line) {
                    super.commandOutput(id, line);
                    // Only the first line containing Error or Exception triggers the switch and
                    // toast; once the flag is set, later output is ignored.
                    if (!useSystemContext)
                        if(line.contains("Error") || line.contains("Exception")){
                            useSystemContext = true;
                            AppContext.makeToast(AppContext.getAppContext().getString(R.string.please_try_again_later_));
                        }
                }
            };
            try {
                // getShell(true) asks RootTools for a root shell; add queues the command and
                // returns without waiting for output.
                Shell shell = RootTools.getShell(true);
                shell.add(command);
            } catch (IOException | TimeoutException | RootDeniedException e) {
                e.printStackTrace();
            }
   }
   private static void sendDownTouchKeys(int keyCode,Context context)
   {
       String command="keyDown " + keyCode;
       mInputShell.runCommand(context,command);
   }
   private static void sendUpTouchKeys(int keyCode,Context context)
   {
       String command="keyUp " + keyCode;
       mInputShell.runCommand(context,command);
   }
   static void sleepCommand(Context context){
       String command = "sleep";
       mInputShell.runCommand(context,command);
   }
   public static void keycodeCommand(Context context,int keyCode){
       String command = "keycode "+keyCode;
       mInputShell.runCommand(context,command);
   }
   public static void dataCommand(Context context, int state){
       String command = "toggleData "+state;
       mInputShell.runCommand(context,command);
   }
    private static  void scrollCommand(Context context,int startX,int startY, int endX,long startTime){
        // Sent as "point x y <third> <time>". tapCommand sends 0 and then 1 in the third field for
        // down and up; performSwipe also sends 2 there.
        mInputShell.runCommand(context, "point " + startX + " " + startY + " " + endX + " " +startTime);
    }

   private static void navBar(Context context, int displayId,int shouldShow){
       mInputShell.runCommand(context, "navbar " + displayId+" " + shouldShow);
   }
   public static void unlock(Context context){
       mInputShell.runCommand(context, "unlock");
   }
   public static void hideStock(Context context,boolean hide){
       WindowManager windowManager = (WindowManager) context
         .getSystemService(Context.WINDOW_SERVICE);
       Display display = windowManager.getDefaultDisplay();
         // A true hide sends 1 for the default display and false sends 0; no other values are
         // passed.
         if (hide) navBar(context,display.getDisplayId(), 1);
         else  navBar(context,display.getDisplayId(), 0);
   }
    public static void backToTop(final Context context){
        // Without the root shell only a toast is shown; the swipe needs mInputShell.
        if(!isRootShellRunning()){
            AppContext.makeToast(context.getString(R.string.failed_to_acquire_root_access));
        } else {
            // The sleeps between steps would block the caller, so the sequence runs on a new
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    performSwipe(context);
                    Common.sleepThread(100);
                    keycodeCommand(context, KeyEvent.KEYCODE_MOVE_HOME);
                    Common.sleepThread(100);
                    performSwipe(context);
                }
            }).start();
        }
    }
    private static void performSwipe(Context context) {
        // All three points share one start time. For example, on a 1080x1920 screen x is 540 and
        // startY is 384, so the points sit at y 768, 1152 and 1536.
        long startTime = SystemClock.uptimeMillis();
        int startX = Common.getScreenWidth(context) / 2;
        int startY = Common.getScreenHeight(context) / 5;
        scrollCommand(context, startX, startY*2, 0 , startTime);
        scrollCommand(context, startX, startY*3, 2 , startTime);
        scrollCommand(context, startX, startY*4, 1, startTime );
    }
    public static void screenCapture(Context context){
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
       // The root path sends KEYCODE_SYSRQ. Without root, a capture within 4000 ms of the last
       // home press only shows a toast; otherwise the capture activity is launched.
       if(isRootShellRunning()){
           keycodeCommand(context,KeyEvent.KEYCODE_SYSRQ);
       } else if (SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 4000) {
           AppContext.makeToast(context.getString(R.string.please_try_again_later_));
        } else {
           // FLAG_ACTIVITY_NEW_TASK is required because the Context passed in need not be an
           // Activity.
           context.startActivity(new Intent(context, ScreenCaptureImageActivity.class)
                       .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
       }
    }
    public static void customPowerMenu(Context context){
        context.startService(new Intent(context, TaskarouService.class).setAction("showDialog"));
    }
    public static void powerLongPress(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The custom dialog takes priority only when both preferences are on; otherwise the
        // accessibility service, then root, then a service dialog is tried in that order.
        final boolean openDialog = prefs.getBoolean("show_power",false) && prefs.getBoolean("hard_startPref",false);
        if (openDialog) {
            customPowerMenu(context);
            return;
        }
        if(Common.isAccessibilityServiceEnabled()){
            Utils.openPowerMenu(context);
        } else if(isRootShellRunning()) {
            openPowerMenuByRoot(context);
        } else {
            CommonAction.serviceDialog(context);
        }
    }
    private static void openPowerMenuByRoot(final Context context){
        // Holding the key for 1600 ms between down and up makes this a long press; the up event is
        // sent from onPostExecute after the background sleep.
        sendDownTouchKeys(KeyEvent.KEYCODE_POWER, context);
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                Common.sleepThread(1600);
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                sendUpTouchKeys(KeyEvent.KEYCODE_POWER, context);
            }
        }.execute();
    }
    public static void tapCommand(Context context, int x1, int y1){
       // The up event's timestamp is 20 ms after the down event's, which makes a short tap at one
       // point.
       String downCommand  = "point " + x1 + " "+ y1 + " "  +0 + " " + SystemClock.uptimeMillis();
       String upCommand = "point " + x1 + " "+ y1 + " "  +1 + " " + (SystemClock.uptimeMillis()+ 20);
       mInputShell.runCommand(context,downCommand);
       mInputShell.runCommand(context,upCommand);
   }
   public static void setEvent(Context context, int event){
       String command = "setEvent " + event;
       mInputShell.runCommand(context, command);
   }
    public static void shutDownCommand(Context context){
       String command="goShutDown";
       mInputShell.runCommand(context, command);
   }
   public static void rebootCommand(Context context, String reason){
       String command = "goReboot " + reason;
       mInputShell.runCommand(context,command);
   }

   public static void collapsePanels(Context context){
       String command = "collapsePanels";
       mInputShell.runCommand(context,command);
   }
   public static void setDisabled(Context context, int disabled){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // Only on API 23 and up. Sending 1<<25 arms shouldRestore; a 0 is forwarded only if it
          // was armed and then clears it, so repeated zeros after one restore are dropped. Any
          // other value is sent unchanged.
          if(disabled == 1<<25) shouldRestore = true;
          else if (disabled == 0){
              if(!shouldRestore) return;
              shouldRestore = false;
          }
          String command = "disabled " + disabled;
          mInputShell.runCommand(context,command);
      }
   }
}
