package widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView using the same regular Lucida asset with a bold style.
 */
public class LucidaBold extends TextView{
	    public LucidaBold(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        // Skips loading the asset font in the layout editor preview.
	        if (!isInEditMode()) {
	            setCustomTypeface(context);
	        }
	    }

	    public LucidaBold(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        if (!isInEditMode()) {
	            setCustomTypeface(context);
	        }
	    }

	    public LucidaBold(Context context) {
	        super(context);
	        if (!isInEditMode()) {
	            setCustomTypeface(context);
	        }
	    }

	    /**
	     * The font file has no bold face of its own, so the BOLD style is synthesized by the
	     * platform.
	     */
	    private void setCustomTypeface(Context context) {
	            setTypeface(Typeface.createFromAsset(context.getAssets(),
	                            "fonts/Lucida Sans Unicode.ttf"),Typeface.BOLD);
	    }

}
