/*
 * Paints each SeekBarBean as a 6 dp tall rectangle centred on the track, then calls SeekBar's own
 * drawing so the progress and thumb appear on top.
 */
package subsectionseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

// SeekBar that paints coloured sections across its track, under the normal progress and thumb.
public class SubsectionSeekBar extends SeekBar
{
	private List<SeekBarBean> seekBarBeans = new ArrayList<SeekBarBean>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SubsectionSeekBar(Context context) {
		super(context);
	}

	public SubsectionSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubsectionSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSeekBarBeans(List<SeekBarBean> beans) {
		// A null list becomes an empty one; a given list is stored by reference, not copied.
		seekBarBeans = beans != null ? beans : new ArrayList<SeekBarBean>();
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int max = getMax();
		if (max > 0) {
			float left = getPaddingLeft();
			float width = getWidth() - getPaddingLeft() - getPaddingRight();
			float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
			float half = 3 * getResources().getDisplayMetrics().density;
			for (SeekBarBean bean : seekBarBeans) {
				// Bounds are clamped to 0..max and mapped in proportion to the track width; the
				// max > 0 check keeps the division safe. For example, width 300 px, max 100 and a
				// bean from 20 to 50 draw from left + 60 to left + 150.
				int start = Math.max(0, Math.min(max, bean.getStart()));
				int end = Math.max(0, Math.min(max, bean.getEnd()));
				paint.setColor(bean.getColor());
				canvas.drawRect(left + width * start / max, cy - half, left + width * end / max, cy + half, paint);
			}
		}
		super.onDraw(canvas);
	}
}
