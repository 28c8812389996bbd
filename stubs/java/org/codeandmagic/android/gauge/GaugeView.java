// Stand-in for the outside gauge view (org.codeandmagic.android.gauge.GaugeView), which no package registry serves: a plain round gauge with only the members this app calls.
package org.codeandmagic.android.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a gray ring, a red needle and a centred text line. setTargetValue clamps its value to 0–15
 * and then redraws, and the needle sweeps 270 degrees across that range.
 */
public class GaugeView extends View
{
	private static final float MAX_VALUE = 15f;
	private float targetValue = 0f;
	private String displayValue = "";
	private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GaugeView(Context context) {
		this(context, null, 0);
	}

	public GaugeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setColor(Color.GRAY);
		needlePaint.setColor(Color.RED);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTargetValue(float value) {
		targetValue = Math.max(0f, Math.min(MAX_VALUE, value));
		invalidate();
	}

	public void setDisplayValue(String text) {
		displayValue = text != null ? text : "";
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float r = Math.min(w, h) / 2f * 0.95f;
		if (r <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;

		facePaint.setStrokeWidth(r / 20);
		canvas.drawCircle(cx, cy, r, facePaint);

		// needle sweeps 270 degrees clockwise from lower left (0) to lower right (15)
		double angle = Math.toRadians(135 + targetValue / MAX_VALUE * 270);
		float len = r * 0.8f;
		needlePaint.setStrokeWidth(r / 25);
		canvas.drawLine(cx, cy, cx + (float) (len * Math.cos(angle)), cy + (float) (len * Math.sin(angle)), needlePaint);
		canvas.drawCircle(cx, cy, r / 12, needlePaint);

		textPaint.setTextSize(r / 5);
		canvas.drawText(displayValue, cx, cy + r / 2, textPaint);
	}
}
