/*
 * Replaces the checkbox's button image with a drawable that scales a frame bitmap, plus a tick
 * bitmap when checked, into the largest centered square of its canvas, tinted by whether the view
 * is enabled. The setEnabled and setChecked overrides invalidate that drawable so it redraws with
 * the new state.
 */
package objects;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import lanvorix.taxi.app.R;

public class CustomCheckbox extends CheckBox {

    // CUSTOM DRAWABLE

    class CustomCheckBoxDrawable extends Drawable {
        private Paint paint;

        public CustomCheckBoxDrawable() {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = canvas.getWidth();
            float h = canvas.getHeight();

            float dim = Math.min(w, h);

            Rect r = new Rect();
            // Example: a 120 by 80 canvas gives an 80-pixel square starting at left 20, top 0.
            r.left   = (int)(w / 2 - dim / 2.0f);
            r.top    = (int)(h / 2 - dim / 2.0f);
            r.right  = (int)(r.left + dim);
            r.bottom = (int)(r.top + dim);

            // Create the filter to tint the image
            
            ColorFilter filter = new LightingColorFilter(isEnabled() ? Color.WHITE : Color.GRAY, 1);
            // Multiplying by white keeps the bitmap colors, so an enabled box draws as is, while
            // gray darkens a disabled one. Both bitmaps are decoded from resources on every draw.
            paint.setColorFilter(filter);

            // Draw the frame

            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.custom_checkbox_frame), null, r, paint);

            // Draw the tick

            if (isChecked()) {
                canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.custom_checkbox_tick), null, r, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    private CustomCheckBoxDrawable d;

    public CustomCheckbox(Context context) {
        super(context);
        init();
    }

    public CustomCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        d = new CustomCheckBoxDrawable();

        setButtonDrawable(d);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Redraws so the tint switches between white and gray.
        if (d != null)
            d.invalidateSelf();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // CompoundButton's constructor calls setChecked with the XML checked value before init has
        // run, so d can still be null here.
        if (d != null)
            d.invalidateSelf();
    }
}
