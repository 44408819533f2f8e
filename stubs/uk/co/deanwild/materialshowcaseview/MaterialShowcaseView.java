// Stand-in for the MaterialShowcaseView library (not served): a hint with a dismiss button, popped up under the
// target view in the given dialog after a delay; with singleUse it is shown once per id (kept in SharedPreferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MaterialShowcaseView extends LinearLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    MaterialShowcaseView(Context context, String contentText, String dismissText, final PopupWindow popup) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TextView content = new TextView(context);
        content.setTextColor(Color.WHITE);
        content.setText(contentText);
        addView(content);
        Button dismiss = new Button(context);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(v -> popup.dismiss());
        addView(dismiss);
    }

    public static class Builder {
        private final Context context;
        private View target;
        private String dismissText;
        private String contentText;
        private int delay;
        private String id;

        public Builder(Context context) { this.context = context; }

        public Builder setTarget(View target) { this.target = target; return this; }

        public Builder setDismissText(String dismissText) { this.dismissText = dismissText; return this; }

        public Builder setContentText(String contentText) { this.contentText = contentText; return this; }

        public Builder setDelay(int delay) { this.delay = delay; return this; }

        public Builder singleUse(String id) { this.id = id; return this; }

        public Builder show(final AlertDialog dialog) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (id != null && prefs.getBoolean(id, false)) return this;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!dialog.isShowing() || !target.isShown()) return;
                PopupWindow popup = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setContentView(new MaterialShowcaseView(context, contentText, dismissText, popup));
                popup.setBackgroundDrawable(new ColorDrawable(0xE0000000));
                popup.setOutsideTouchable(true);
                // The hint is a plain popup under the target and nothing is drawn around the
                // target, unlike the MaterialShowcaseView library, which covers the screen with a
                // dark overlay and cuts a highlight shape around the target.
                popup.showAsDropDown(target);
                if (id != null) prefs.edit().putBoolean(id, true).apply();
            }, delay);
            return this;
        }
    }
}
