// Stand-in for the MessageBar library (not served): a bar at the foot of the activity with a message and an
// optional action button; it hides itself after a while, and a click on the action hands its token to the listener.
package net.simonvt.messagebar;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageBar {
    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    private static final long DURATION = 5000;
    private final View container;
    private final TextView message;
    private final TextView button;
    private final Handler handler = new Handler();
    private final Runnable hide;
    private OnMessageClickListener listener;
    private Parcelable token;

    public MessageBar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View bar = activity.getLayoutInflater().inflate(R.layout.mb__messagebar, content, false);
        content.addView(bar);
        container = bar.findViewById(R.id.mbContainer);
        message = (TextView) bar.findViewById(R.id.mbMessage);
        button = (TextView) bar.findViewById(R.id.mbButton);
        hide = () -> container.setVisibility(View.GONE);
        hide.run();
        button.setOnClickListener(v -> {
            clear();
            if (listener != null) listener.onMessageClick(token);
        });
    }

    public void show(String text) {
        show(text, null, 0, null);
    }

    /**
     * A call while a message shows replaces it at once and restarts the timer, whereas the
     * MessageBar library queues it until the current one hides, and fades the bar in and out,
     * which this stub does not.
     */
    public void show(String text, String action, int actionIcon, Parcelable token) {
        this.token = token;
        message.setText(text);
        button.setText(action);
        button.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);
        button.setVisibility(action == null ? View.GONE : View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, DURATION);
    }

    public void clear() {
        handler.removeCallbacks(hide);
        hide.run();
    }

    public void setOnClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }
}
