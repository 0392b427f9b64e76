package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import objects.CustomButtonRelativeLayout;

/**
 * ImageView showing an unread-message badge through its own drawable; nothing is drawn while the
 * count is 0 or less.
 */
public class UnreadMessagesImageView extends ImageView {

    private int messages = 0;

    public UnreadMessagesImageView(Context context) {
        super(context);
        init();
    }

    public UnreadMessagesImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnreadMessagesImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImageDrawable(new UnreadMessagesImageViewDrawable());
    }

    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
        // Forces a redraw so the badge shows the new count.
        invalidate();
    }

    /**
     * Reads the outer view's messages on every draw, so a count change only needs an invalidate.
     */
    class UnreadMessagesImageViewDrawable extends Drawable {

        private Paint paint, textPaint;

        UnreadMessagesImageViewDrawable() {
            paint = new Paint();
            paint.setColor(0xffff0000);
            paint.setAntiAlias(true);

            textPaint = new Paint();
            textPaint.setColor(0xffffffff);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = canvas.getWidth();
            float h = canvas.getHeight();
            // Badge diameter is half the smaller side: a 100x60 view gives dim 30, a circle of
            // radius 15 at the centre.
            float dim = Math.min(w, h) * 0.5f;
            if (messages > 0) {
                canvas.drawCircle(w / 2f, h / 2f, dim / 2f, paint);
                String str = String.valueOf(messages);
                Rect textContainer = new Rect();
                // Fit box is dim/2 square; for 100x60 it starts at left 17, top 7 and is 15 px per
                // side.
                textContainer.left = (int) ((w - dim) / 4);
                textContainer.top = (int) ((h - dim) / 4);
                textContainer.bottom = (int) (textContainer.top + dim / 2f);
                textContainer.right = (int) (textContainer.left + dim / 2f);
                CustomButtonRelativeLayout.adjustTextSizeToFitInside(str, textPaint, textContainer, w / 2f, h / 2f);
                Rect bounds = new Rect();
                textPaint.getTextBounds(str, 0, str.length(), bounds);
                // Lowers the baseline by half the text height so the digits sit vertically centred
                // on the circle.
                canvas.drawText(str, w / 2f, (bounds.height() + h) / 2f, textPaint);
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

    }

}
