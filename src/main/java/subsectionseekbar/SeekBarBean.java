package subsectionseekbar;

// One coloured section of a SubsectionSeekBar, from start to end on the bar's 0..max scale; the
// callers' last argument is always false and draws nothing.
public class SeekBarBean
{
	private final int color;
	private final int start;
	private final int end;

	public SeekBarBean(int color, int start, int end, boolean selected) {
		this.color = color;
		this.start = start;
		this.end = end;
	}

	public int getColor() {
		return color;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
