/*
 * Shrinks a text view's font after each layout until its text, measured on one line, fits the
 * width inside its paddings.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line text view whose text shrinks until it fits its width.
 */
public class TextViewAR extends TextView {

	public TextViewAR(Context context) {
		super(context);
	}

	public TextViewAR(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewAR(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getPaddingLeft() - getPaddingRight();
		// One pixel per pass, stopping at 8 px or on a zero width; the size is never raised again
		// for shorter text.
		while (width > 0 && getTextSize() > 8 && getPaint().measureText(getText().toString()) > width) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
		}
	}
}
