package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Stand-in for the StandOut floating-window library (not served): a Service whose windows are
 * views added through WindowManager. show starts the service with a window id; the subclass fills
 * the window's body in createAndAttachView and places it with getParams. closeAll, or the end of
 * the service (stopSelf), removes the windows after the subclass's close animation. Windows are
 * not dragged.
 */
public abstract class StandOutWindow extends Service {

	private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
	private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
	private final SparseArray<Window> windows = new SparseArray<Window>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public int getFlags(int id) {
		return 0;
	}

	public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
		return false;
	}

	public Animation getShowAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	public Animation getCloseAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_SHOW.equals(action)) {
			int id = intent.getIntExtra("id", 0);
			Window window = new Window(this, id);
			createAndAttachView(id, window.body);
			StandOutLayoutParams params = getParams(id, window);
			if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0)
				params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, params);
			windows.put(id, window);
			window.body.startAnimation(getShowAnimation(id));
		} else if (ACTION_CLOSE_ALL.equals(action)) {
			closeWindows();
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeWindows();
	}

	private void closeWindows() {
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		for (int i = 0; i < windows.size(); i++) {
			final Window window = windows.valueAt(i);
			Animation close = getCloseAnimation(windows.keyAt(i));
			close.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Removed after the frame that ends the animation has been drawn.
					window.post(new Runnable() {
						public void run() {
							wm.removeView(window);
						}
					});
				}
			});
			window.body.startAnimation(close);
		}
		windows.clear();
	}

	/**
	 * A window of w by h pixels at x, y from the top left corner, drawn over other apps.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {
		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
			super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			x = xpos;
			y = ypos;
		}
	}
}
