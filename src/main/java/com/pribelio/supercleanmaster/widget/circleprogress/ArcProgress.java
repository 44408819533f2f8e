/*
 * setProgress clamps the value into 0..max and asks for a redraw. onDraw draws the full arc
 * faintly as a track, then the filled part over it in full colour, then the number and suffix
 * centred in the view.
 */
package com.pribelio.supercleanmaster.widget.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open arc (270 degrees, gap at the bottom) filled up to the progress, with the percentage
 * and its suffix in the middle.
 */
public class ArcProgress extends View {

	private static final float ARC_ANGLE = 270f;
	private static final int COLOR = 0xFF33B5E5;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int progress;
	private int max = 100;
	private String suffixText = "%";

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(8 * density);
		textPaint.setColor(COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Out-of-range values are clamped: with max 100, 150 becomes 100 and -5 becomes 0.
		this.progress = Math.min(Math.max(progress, 0), max);
		invalidate();
	}

	public void setSuffixText(String suffixText) {
		this.suffixText = suffixText;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by half the stroke width so the thick stroke is not clipped at the
		// view's edges.
		float half = arcPaint.getStrokeWidth() / 2;
		rect.set(half, half, getWidth() - half, getHeight() - half);
		// Canvas angles run clockwise from three o'clock, so 270 - 135 = 135. The arc sweeps from
		// lower left over the top to lower right, leaving a 90-degree gap centred at the bottom.
		float start = 270 - ARC_ANGLE / 2;
		// Same colour with alpha cut to 0x40 for the background track.
		arcPaint.setColor(COLOR & 0x40FFFFFF);
		canvas.drawArc(rect, start, ARC_ANGLE, false, arcPaint);
		arcPaint.setColor(COLOR);
		// The sweep scales with progress: 50 of 100 gives 135 degrees, half the arc.
		canvas.drawArc(rect, start, ARC_ANGLE * progress / max, false, arcPaint);
		textPaint.setTextSize(Math.min(getWidth(), getHeight()) / 4f);
		// Shifting the baseline by half of ascent plus descent centres the text vertically around
		// the middle.
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(progress + suffixText, getWidth() / 2f, y, textPaint);
	}
}
