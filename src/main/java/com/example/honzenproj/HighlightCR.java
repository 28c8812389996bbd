package com.example.honzenproj;

// One coloured arc segment of a DashboardView stripe, in Canvas.drawArc degrees.
public class HighlightCR
{
	private final int startAngle;
	private final int sweepAngle;
	private final int color;

	public HighlightCR(int startAngle, int sweepAngle, int color) {
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		this.color = color;
	}

	public int getStartAngle() {
		return startAngle;
	}

	public int getSweepAngle() {
		return sweepAngle;
	}

	public int getColor() {
		return color;
	}
}
