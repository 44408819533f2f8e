package wei.mark.standout.ui;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

/**
 * Stand-in for StandOut's window (library not served): the root view of one floating window. Its
 * only child is the body that the service fills; touches that the body's views leave go to the
 * service's onTouchBody.
 */
public class Window extends FrameLayout {

	public final FrameLayout body;
	private final StandOutWindow service;
	private final int id;

	public Window(StandOutWindow service, int id) {
		super(service);
		this.service = service;
		this.id = id;
		body = new FrameLayout(service);
		addView(body);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return service.onTouchBody(id, this, body, event);
	}
}
