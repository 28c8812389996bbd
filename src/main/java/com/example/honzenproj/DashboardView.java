/*
 * Draws a semicircular gauge: a grey 180-degree stripe with HighlightCR arcs over it, a pointer
 * set by the value's position between minValue and maxValue, and the value as text. Setters store
 * the new value and invalidate. setRadius also requests layout, because the measured size depends
 * on the radius. Sizes are kept in dp and converted to pixels at measure and draw time.
 */
package com.example.honzenproj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Half-circle dashboard: coloured stripe from 180 to 360 degrees, a pointer for the value, and the value as text.
public class DashboardView extends View
{
	private float minValue = 0f;
	private float maxValue = 100f;
	private int radiusDp = 60;
	private int pointerRadiusDp = 55;
	private float realTimeValue = 0f;
	private List<HighlightCR> highlights = new ArrayList<HighlightCR>();

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public DashboardView(Context context) {
		this(context, null);
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Only minValue and maxValue can come from XML; radii and highlights keep their
			// defaults until the setters are called.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardView);
			minValue = a.getFloat(R.styleable.DashboardView_minValue, 0f);
			maxValue = a.getFloat(R.styleable.DashboardView_maxValue, 100f);
			a.recycle();
		}
		arcPaint.setStyle(Paint.Style.STROKE);
		pointerPaint.setColor(Color.rgb(255, 140, 0));
		pointerPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setRadius(int dp) {
		radiusDp = dp;
		requestLayout();
		invalidate();
	}

	public void setPointerRadius(int dp) {
		pointerRadiusDp = dp;
		invalidate();
	}

	public void setStripeHighlightColorAndRange(List<HighlightCR> list) {
		// A null list becomes an empty one, so onDraw needs no null check; a given list is stored
		// by reference, so later changes to it show at the next draw.
		highlights = list != null ? list : new ArrayList<HighlightCR>();
		invalidate();
	}

	public void setRealTimeValue(float value) {
		realTimeValue = value;
		invalidate();
	}

	private float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float r = dp(radiusDp);
		int w = (int) (2 * r) + getPaddingLeft() + getPaddingRight();
		// The height is 1.5 r: the half circle takes r above the centre, and r/2 below it holds
		// the value text. For example, radiusDp 60 at density 2 gives r 120 and a size of 240 by
		// 180 px plus padding.
		int h = (int) (r + r / 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = dp(radiusDp);
		float stripe = Math.max(dp(4), r / 8);
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// The centre sits r below the top padding, so the upper half circle fits inside the view.
		float cy = getPaddingTop() + r;

		// stripe: grey base, then the given highlight segments
		float half = r - stripe / 2;
		// The oval is inset by half the stripe width because the stroke is centred on the arc,
		// which keeps the stripe's outer edge at r.
		oval.set(cx - half, cy - half, cx + half, cy + half);
		arcPaint.setStrokeWidth(stripe);
		arcPaint.setColor(Color.LTGRAY);
		// Angle 180 is the left end; the sweep runs clockwise through 270 at the top to the right
		// end, since screen y grows downward.
		canvas.drawArc(oval, 180, 180, false, arcPaint);
		for (HighlightCR h : highlights) {
			arcPaint.setColor(h.getColor());
			canvas.drawArc(oval, h.getStartAngle(), h.getSweepAngle(), false, arcPaint);
		}

		// pointer
		float range = maxValue - minValue;
		float fraction = range != 0 ? (realTimeValue - minValue) / range : 0f;
		// Values outside the range are clamped, so the pointer stops at either end, and a zero
		// range leaves it at the left. For example, min 0, max 100 and value 25 give fraction 0.25
		// and 225 degrees, which points up and to the left.
		fraction = Math.max(0f, Math.min(1f, fraction));
		double angle = Math.toRadians(180 + fraction * 180);
		float pr = dp(pointerRadiusDp);
		pointerPaint.setStrokeWidth(dp(3));
		canvas.drawLine(cx, cy, cx + (float) (pr * Math.cos(angle)), cy + (float) (pr * Math.sin(angle)), pointerPaint);
		canvas.drawCircle(cx, cy, dp(5), pointerPaint);

		// value text below the centre
		textPaint.setTextSize(r / 4);
		// The text baseline is r/3 below the centre, inside the half-r band that onMeasure
		// reserves.
		canvas.drawText(String.format(Locale.US, "%.1f", realTimeValue), cx, cy + r / 3, textPaint);
	}
}
