package org.zennolor.notifyme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways out of its list. Past the touch slop the view follows the finger
 * and fades; released beyond half its width, or flung that way, it slides out and onDismiss runs,
 * otherwise it slides back. Taps and long presses still reach the view's own listeners.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(Object token);

		void onDismiss(View view, Object token);
	}

	private final View mView;
	private final Object mToken;
	private final DismissCallbacks mCallbacks;
	private final int mSlop, mMinFlingVelocity;
	private float mDownX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
		mView = view;
		mToken = token;
		mCallbacks = callbacks;
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float deltaX = event.getRawX() - mDownX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			if (mCallbacks.canDismiss(mToken)) {
				mVelocityTracker = VelocityTracker.obtain();
				trackRaw(event);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null)
				return false;
			trackRaw(event);
			if (!mSwiping && Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				mView.getParent().requestDisallowInterceptTouchEvent(true);
				// The press is cancelled, so no click or long press follows the swipe.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mView.setTranslationX(deltaX);
				mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mView.getWidth()));
			}
			return mSwiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null)
				return false;
			trackRaw(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			boolean swiped = mSwiping;
			boolean dismiss = swiped && event.getActionMasked() == MotionEvent.ACTION_UP
					&& (Math.abs(deltaX) > mView.getWidth() / 2
							|| (Math.abs(velocityX) > mMinFlingVelocity && velocityX * deltaX > 0));
			mView.animate().translationX(dismiss ? Math.signum(deltaX) * mView.getWidth() : 0)
					.alpha(dismiss ? 0 : 1).setDuration(200)
					.setListener(!dismiss ? null : new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mCallbacks.onDismiss(mView, mToken);
						}
					});
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mSwiping = false;
			return swiped;
		}
		return false;
	}

	private void trackRaw(MotionEvent event) {
		MotionEvent raw = MotionEvent.obtain(event);
		raw.setLocation(event.getRawX(), event.getRawY());
		mVelocityTracker.addMovement(raw);
		raw.recycle();
	}
}
