/*
 * Finds the touchscreen input device with root shell commands, reads its raw input events, and
 * turns certain finger lifts near the screen edge into a back action plus a single-tap action.
 * When a root shell is running, onCreate computes the status-bar ratio and starts probing
 * /dev/input/eventN devices one at a time with getevent. The first device that reports
 * ABS_MT_POSITION_X is saved, and reading its X maximum starts the GetKeys thread. That thread
 * streams 16-byte records from the device through su and passes each one to the listeners, which
 * update the shared static coordinates and, on a lift, run touchDetector.
 */
package com.home.taskarou.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

public class NookTouchButtonService extends Service{
	public static boolean isServiceRunning = false;
	private List<LowLevelKeyEventListener> mLowLevelKeyEventListenerList;
	/**
	 * Latest X and Y positions and the uptime of the last lift, written by the reader thread and
	 * read by other classes through the static getters.
	 */
	private static long currentX, currentY, upTime;
	private static String deviceName = null;
	/**
	 * Axis maxima parsed from getevent output; they stay zero until parsed, and notSwipe returns
	 * false while either is zero.
	 */
	private static int xMax, yMax;
	/**
	 * Keeps the GetKeys loop running; cleared by onDestroy or through setmThreadRunning.
	 */
	private static boolean mThreadRunning;
	private Thread mGetKeysThread;
	private volatile Process mKeysProcess;
	public static boolean ismThreadRunning() {
		return mThreadRunning;
	}
	public static void setmThreadRunning(boolean mThreadRunning) {
		NookTouchButtonService.mThreadRunning = mThreadRunning;
	}
	/**
	 * keyGot stops probing once a device with ABS_MT_POSITION_X is found; hasButton is set when
	 * any probed device lists BTN_TOUCH, which enables the scan code 330 branch.
	 */
	private boolean keyGot;
	private boolean hasButton;
	/**
	 * Index of the next device to probe; starts at 0, and probing stops at 99.
	 */
	private int currentNumberOfDevice;
	private final String basicDeviceId = "/dev/input/event";
	private static final String TAG = 
			NookTouchButtonService.class.getSimpleName();
	/**
	 * Status bar height as a fraction of the shorter screen side; it sets the width of the edge
	 * band that notSwipe accepts.
	 */
	private static float statusBarRatio = 0f;
	private Handler mHandler;
	private ActionRunnable actionRunnable;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public static long getCurrentX() {
		return currentX;
	}
	public static long getCurrentY() {
		return currentY;
	}
	public static long getUpTime() {
		return upTime;
	}
	public static int getyMax() {
		return yMax;
	}
	public static String getDevice() {
		return deviceName;
	}
	
	/**
	 * Returns true only when the current point is within a tenth of each axis maximum of
	 * NotificationService.firstX/firstY and lies in the edge band, below statusBarRatio or above
	 * one minus it on some axis. It also returns false within 300 ms of a clicked event. Example:
	 * xMax 1080, yMax 1920, ratio 0.05, firstY 40, currentY 50, X unchanged and nonzero: the Y
	 * ratio of 0.026 is under 0.05, and both moves are under a tenth, so the result is true.
	 */
	public static boolean notSwipe(){
		boolean res = true;
    	{//precise near statusBar
    		if (Math.abs(NotificationService.firstX - currentX) < xMax/10 && 
    				Math.abs(NotificationService.firstY - currentY) < yMax/10){}
    		else res = false;
    	}
		float currentXRatio = (float)currentX/(float)xMax,
				currentYRatio = (float)currentY/(float)yMax;
		if ((currentXRatio > statusBarRatio && currentYRatio > statusBarRatio &&
				currentXRatio < 1f-statusBarRatio && currentYRatio < 1f-statusBarRatio)
				||(SystemClock.uptimeMillis()-NotificationEvents.getClickedEventTime() < 300)
				|| currentX == 0 || currentY == 0|| xMax == 0 || yMax == 0) 
			res = false;
		return res;
	}
	
	/**
	 * Any parse exception, including the one for null, yields false.
	 */
	private static boolean isNumber(String str) {
		  boolean res = false;
		  try {
		    Integer.parseInt(str);
		    res = true;
		  } catch (final Exception e) {
		  }
		  return res;
	}

	@Override
	public void onDestroy() {
		// Clearing the flags and removing pending callbacks keeps checkDeviceRunnable from probing
		// again once the service is gone.
		mThreadRunning = false;
		isServiceRunning = false;
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		Process keysProcess = mKeysProcess;
		if (keysProcess != null)
			keysProcess.destroy();
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The getevent and su commands need root, so the service stops at once without a running
		// root shell.
		if (!RootContext.isRootShellRunning()) stopSelf();
		else{
			setVariables();
			checkDeviceName();
		}
    }
	private void setVariables(){
		isServiceRunning = true;
		mHandler = new Handler();
		actionRunnable = new ActionRunnable(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// Vector synchronizes each add, contains and remove call; the reader thread iterates this
		// list in fireLowLevelKeyEvent.
		mLowLevelKeyEventListenerList = new Vector<LowLevelKeyEventListener>();
		float minHeight = Math.min(Common.getScreenHeight(this), Common.getScreenWidth(this));
		// Example: a 72-pixel status bar on a 1080 by 1920 screen gives 72/1080, about 0.067; a
		// height of zero falls back to 0.1.
		statusBarRatio = ((float)Common.getStatusBarHeight(this)) / minHeight;
		if (statusBarRatio == 0f) 
			statusBarRatio = 0.1f;
	}
	private void checkDeviceName(){
		// The removeCallbacks call before post keeps at most one probe pending.
		if (mGetKeysThread == null){
			mHandler.removeCallbacks(checkDeviceRunnable);
			mHandler.post(checkDeviceRunnable);
		}
	}
	private Runnable checkDeviceRunnable = new Runnable() {
		public void run() {
			// Probes event0, event1 and so on; the next run is scheduled from the output handler
			// in getDeviceName, not here.
			if (!keyGot){
				getDeviceName(currentNumberOfDevice, basicDeviceId + Integer.toString(currentNumberOfDevice));
				currentNumberOfDevice++;
			}
		}
	};
	private void runDetector(){
		// The thread is created only when none exists and the running flag is clear.
		if (!mThreadRunning && mGetKeysThread == null){
			mThreadRunning = true;
			mGetKeysThread = new Thread(new GetKeys());
			mGetKeysThread.start();
		}
		addLowLevelKeyEventListener(new LowLevelKeyEventListener() {
            void onKey(LowLevelKeyEvent evt) {
            	// Scan codes 0x35 and 0x36 carry the X and Y positions that notSwipe reads.
            	if (evt.getScanCode() == 0x35){
                	currentX = evt.getValue();
                } else if (evt.getScanCode() == 0x36){
                	currentY = evt.getValue();
                }
            	// A lift either completes a panel collapse that NotificationEvents requested or,
            	// if none was requested, records upTime and checks for a single tap.
            	if ((hasButton && evt.getScanCode() == 330 && evt.getValue() == 0)){
            		if (NotificationEvents.isShouldCollapsePanel()){
            			NotificationEvents.setShouldCollapsePanel(false);
                		RootContext.collapsePanels(getBaseContext());
            		}else{
            			upTime = SystemClock.uptimeMillis();
	                	touchDetector();
            		}
                }else if (evt.getScanCode() == 0x39 && evt.getValue() == 0xffffffffL){
                	if (NotificationEvents.isShouldCollapsePanel()){
                		NotificationEvents.setShouldCollapsePanel(false);
                		RootContext.collapsePanels(getBaseContext());
                	}else{
                		upTime = SystemClock.uptimeMillis();
	                	touchDetector();
                	}
                }
            }
        });
	}
	private void touchDetector(){
		// All five conditions must hold: the single-tap option is on, a notification event came
		// within 300 ms, notSwipe is true, the error down time is within 500 ms, and at least one
		// second has passed since ActionRunnable's pulled time. The back action then runs on the
		// reader thread, while SINGLE_TAP is posted to the handler created in onCreate.
		if ((Common.singleTapForLollipop(this) &&  (SystemClock.uptimeMillis()
					-NotificationService.getEventTime()<300) && notSwipe() &&
							(SystemClock.uptimeMillis()-NotificationEvents.getErrorDownTime()< 500) &&
                					(SystemClock.uptimeMillis()-ActionRunnable.getPulledTime()>1000)
						) ){
			CommonAction.performBack(getBaseContext());
			actionRunnable.setData("SINGLE_TAP", 0);
			mHandler.post(actionRunnable);
		}
	}
	private void addLowLevelKeyEventListener(
            LowLevelKeyEventListener l) {
        // contains uses equals, which for these anonymous listeners compares identity.
        if (!mLowLevelKeyEventListenerList.contains(l)) {
            mLowLevelKeyEventListenerList.add(l);
        }
    }

    /**
     * Removes a key event listener if it's there.
     *
     * @param l the listener to remove
     */
    public void removeKeyEventListener(
            LowLevelKeyEventListener l) {

        if (mLowLevelKeyEventListenerList.contains(l)) {
            mLowLevelKeyEventListenerList.remove(l);
        }
    }
    /**
     * This method fires a key event to all listeners
     *
     * @param evt the key event to fire
     */
    private void fireLowLevelKeyEvent(LowLevelKeyEvent evt) {
        // Called on the GetKeys thread, so every onKey callback runs there rather than on the main
        // thread.
        for (LowLevelKeyEventListener l : mLowLevelKeyEventListenerList) {
            l.onKey(evt);
        }
    }

    private class GetKeys implements Runnable {
        public void run() {
        	Process p = null;
			try {
				byte[]b = new byte[16];
	            // The cat runs inside su so the device is read with root rights; its output comes
	            // back on the process's stdout.
	            p = Runtime.getRuntime().exec("su");
	            mKeysProcess = p;
	            DataOutputStream os = new DataOutputStream(p.getOutputStream());
	            DataInputStream is = new DataInputStream(p.getInputStream());
	            os.writeBytes("cat " + deviceName + " &\n");
	            os.flush();
	            // readFully blocks, so clearing mThreadRunning alone ends the loop only after the
	            // next 16-byte event arrives; onDestroy also destroys the process to end the read.
	            while(mThreadRunning) { 
	            	is.readFully(b);
	            	// Each record is read as four-byte seconds and microseconds, a two-byte type
	            	// and code, and a four-byte value, all little-endian.
	            	long seconds = longFromBytes(b, 0);
	            	long microseconds = longFromBytes(b, 4);
	            	int type = intFromBytes(b, 8);
	            	int code = intFromBytes(b, 10);
	            	long value = longFromBytes(b, 12);
					
	            	// fire a new event
		            fireLowLevelKeyEvent(new LowLevelKeyEvent(this, seconds
		                        ,microseconds, type, code, value));
	            }
	        } catch (Exception e) {
				e.printStackTrace();
			} finally{
				// Ends the su process when the loop exits or a read throws.
				if (p != null)
					p.destroy();
			}
        }
    }
    /**
     * This interface defines the low level key event listener.
     */
    public abstract class LowLevelKeyEventListener
            implements EventListener {

        /**
         * This method is fired when a
         * key event is found
         *
         * @param evt a LowLevelKeyEvent that represents the event
         */
        abstract void onKey(LowLevelKeyEvent evt);
    }

    /**
     * This class represents the low level key event that is passed
     * to the low level key event listener
     */
    public class LowLevelKeyEvent extends EventObject {

        private static final long serialVersionUID = 1L;
        long mSeconds;
        long mMicroseconds;
        int mCode;
        long mValue;
        int mType;

        public LowLevelKeyEvent(Object source
                                ,long seconds, long microseconds, int type, int scanCode,long value) {
            super(source);
            mSeconds = seconds;
            mMicroseconds = microseconds;
            mCode = scanCode;
            mValue = value;
            mType = type;
        }

        public long getSeconds() {
            return mSeconds;
        }

        public long getMicroseconds() {
            return mMicroseconds;
        }

        public int getScanCode() {
            return mCode;
        }

        public int getType() {
            return mType;
        }

        public long getValue() {
            return mValue;
        }
    }
    /**
     * Two bytes, little-endian and unsigned: 0x35 then 0x00 give 53.
     */
    private int intFromBytes(byte[] b, int offset) {
        int x =         (b[offset + 1]&0xff);
        x = (x << 8) | (b[offset + 0]&0xff);
        return x;
    }
    /**
     * Four bytes, little-endian, into a long with no sign extension: ff ff ff ff gives 4294967295,
     * not -1.
     */
    private long longFromBytes(byte[] b, int offset) {
        long x =          (b[offset + 3]&0xff);
        x = (x << 8) | (b[offset + 2]&0xff);
        x = (x << 8) | (b[offset + 1]&0xff);
        x = (x << 8) | (b[offset + 0]&0xff);
        return x;
    }
	/**
	 * number becomes the command id. Each output line reschedules the next probe for 500 ms later,
	 * unless a device was already found or the index has reached 99. The next device is therefore
	 * probed 500 ms after the last output line.
	 */
	private void getDeviceName(int number, String mDevice){
		String mString = "getevent -il "+mDevice;
		Command command = null;
		command = new Command(number, mString){
	        @Override
	        public void commandOutput(int id, String line) {
	        	super.commandOutput(id, line);
	        	if (line.contains("BTN_TOUCH"))
	        		hasButton = true;
	        	if (keyGot)
	        		mHandler.removeCallbacks(checkDeviceRunnable);
	        	else if (currentNumberOfDevice>=99){
	    	        mHandler.removeCallbacks(checkDeviceRunnable);
	        	} else{
	        		mHandler.removeCallbacks(checkDeviceRunnable);
	    	        mHandler.postDelayed(checkDeviceRunnable, 500);
	        		
		        	if (line.contains("ABS_MT_POSITION_X")){
		        		// The first line that names ABS_MT_POSITION_X selects this device. Its
		        		// path is stored under input_device_name, and the model name is stored
		        		// under the path itself.
		        		if (mDevice != null) keyGot = true;
		        		deviceName = mDevice;
		        		if (Build.MODEL != null)
		        			editor.putString(deviceName, Build.MODEL).commit();
		        		editor.putString("input_device_name", deviceName).commit();
		        		getAxisMaxValue(deviceName, "ABS_MT_POSITION_X");
		        		getAxisMaxValue(deviceName, "ABS_MT_POSITION_Y");
		        	}
	        	}
	        }
	    };
		try {
			RootTools.getShell(true).add(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs getevent on the chosen device, filtered by grep, and reads the axis maximum from each
	 * matching line.
	 */
	private void getAxisMaxValue(String mDevice, String mCommand){
		String mString = "getevent -il "+mDevice+" | grep "+mCommand;
		Command command = null;
		command = new Command(0, mString){
	        @Override
	        public void commandOutput(int id, String line) {
	        	super.commandOutput(id, line);
	        	// A line ending ": value 0, min 0, max 1079, fuzz 0" splits so that the third
	        	// field is "max 1079", which gives 1079.
	        	List<String> axisFields = Arrays.asList(line.split("\\s*,\\s*"));
	        	if (axisFields.size() > 2){
		        	String[] max = axisFields.get(2).split(" ");
		        	String maxStr = max[0], values = max[1];
		        	if (maxStr.equals("max") && isNumber(values)){
		        		if (mCommand.equals("ABS_MT_POSITION_X")){
		        			// Only the X result starts the detector, so events can arrive before
		        			// yMax is set; notSwipe returns false until then.
		        			xMax = Integer.parseInt(values);
		        			runDetector();
		        		} else if (mCommand.equals("ABS_MT_POSITION_Y")){
		        			yMax = Integer.parseInt(values);
		        		}
		        	}
	        	}
	        }
	    };
		try {
			RootTools.getShell(true).add(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
