/*
 * Holds the last known position, its time, orientation, id number and a status bitmask for one
 * friendly, and draws it as a bitmap tinted by the status color with the id number written across
 * its lower part. getState turns the mask into a State by bit precedence, and that State's color
 * drives the tint. The drawable is created once in the constructor and reads the object's fields
 * on each draw, so setMask and setId_number must be called before it is first drawn; getDrawable
 * invalidates it so later changes show. The delegate supplies the Context used to load the bitmap.
 */
package objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

import lanvorix.taxi.app.R;

import java.util.Date;

public class Friendly
{
    // ====================================================================================================
    // STATE ENUM
    // ====================================================================================================

    public enum State
    {
        /**
         * Each state carries the ARGB color used to tint the friendly's bitmap.
         */
        FREE(Color.GREEN),
        OCCUPIED(Color.BLUE),
        PUNISHED(Color.RED),
        NOCALLS(Color.CYAN),
        DIRECTING(Color.YELLOW),
        CALLQUEST(Color.parseColor("#F660AB")),
        OFF(Color.GRAY);

        private int color;

        private State(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    // ====================================================================================================
    // PRIVATE FIELDS
    // ====================================================================================================

    private Date    date_of_last_coordinate;
    private LatLng  last_coordinate;
    private Integer orientation;
    private String  id_number;
    /**
     * Status bits read by getState; this must be set before getState runs or the drawable draws,
     * because getState unboxes it.
     */
    private Byte    mask;

    // ====================================================================================================
    // DELEGATE (TO PROVIDE CONTEXT)
    // ====================================================================================================

    public interface FriendlyDelegate {
        Context getContext();
    }

    /**
     * Used only to get a Context for loading the bitmap resource in draw.
     */
    private FriendlyDelegate delegate;

    // ====================================================================================================
    // HELPER TO ADJUST THE TEXT SIZE BASED ON THE CONTAINER
    // ====================================================================================================

    public static void adjustTextSizeToFitInside(String text, Paint paint, Rect container, float w, float h)
    {
        // A blank text has no bounds to fit, however large.
        if (text.trim().length() == 0)
            return;
        // The size is fitted from 1 on each call, so a smaller box shrinks it at once.
        paint.setTextSize(1);
        boolean text_is_ok = true;
        Rect text_bounds = new Rect();
        float cw = container.width();
        float ch = container.height();

        // Grows by 1 until the text bounds no longer fit strictly inside the container, then steps
        // back 2, which leaves one size of margin: if 20 fits and 21 does not, the paint ends at
        // 19.
        do {
            paint.setTextSize(paint.getTextSize() + 1);
            paint.getTextBounds(text, 0, text.length(), text_bounds);
            float tw = text_bounds.width();
            float th = text_bounds.height();
            text_is_ok = (cw > tw && ch > th);
        } while (text_is_ok);
        paint.setTextSize(paint.getTextSize() - 2);
    }

    // ====================================================================================================
    // CLASS TO DRAW THE FRIENDLY
    // ====================================================================================================

    class FriendlyDrawable extends Drawable
    {
        private Paint paint;
        private Paint  textPaint;

        FriendlyDrawable()
        {
            // Initialize the main paint object

                paint = new Paint();
                paint.setAntiAlias(true);

            // Initialize the paint object to draw text

                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(Color.WHITE);
                // Starts at 1; draw refits it to the id number on every call.
                textPaint.setTextSize(1);
        }

        @Override
        public void draw(Canvas canvas)
        {
            // Compute the color

                int c = Friendly.getState(Friendly.this).getColor();
                paint.setColor(c);

            // Create the filter to tint the image

                ColorFilter filter = new LightingColorFilter(c, 1);
                // The lighting filter multiplies each bitmap pixel by the state color, so white
                // parts of the bitmap take that color and darker parts stay dark.
                paint.setColorFilter(filter);

            // Get canvas dimension

                float w = canvas.getWidth();
                float h = canvas.getHeight();

                float dim = Math.min(w, h);

            // Get the image

                Bitmap bmp = BitmapFactory.decodeResource(delegate.getContext().getResources(), R.drawable.friendly);

            // Create the dst rectangle

                Rect r = new Rect();
                // Largest centered square; on a 100 by 60 canvas it spans 20 to 80 across and 0 to
                // 60 down, and the bitmap is stretched to fill it.
                r.left   = (int)((w - dim) / 2);
                r.top    = (int)((h - dim) / 2);
                r.bottom = (int)(r.top + dim);
                r.right  = (int)(r.left + dim);

            // Draw the image

                canvas.drawBitmap(bmp, null, r, paint);

            // Draw the text on top

                Rect text_container = new Rect();
                // The id number goes in a band from 5% to 95% of the width and 64% to 86% of the
                // height, measured on the whole canvas rather than the square; for 100 by 100 that
                // is 5 to 95 across and 64 to 86 down.
                text_container.left   = (int)(0.05f * w);
                text_container.top    = (int)(0.64f * h);
                text_container.bottom = (int)(0.86f * h);
                text_container.right  = (int)(0.95f * w);
                adjustTextSizeToFitInside(id_number, textPaint, text_container, w / 2, h / 2);

                Rect bounds = new Rect();
                textPaint.getTextBounds(id_number, 0, id_number.length(), bounds);
                // The baseline is the band's middle plus half the text height, in integer
                // arithmetic; with the band 64 to 86 and a 14-pixel text it is (64 + 86 + 14) / 2
                // = 82, which centers the text bounds in the band.
                canvas.drawText(id_number, w / 2, (text_container.top + text_container.bottom + bounds.height()) / 2, textPaint);
        }

        @Override
        public void setAlpha(int alpha)
        {
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.OPAQUE;
        }
    }

    // ====================================================================================================
    // DRAWABLE
    // ====================================================================================================

    private FriendlyDrawable drawable;

    // ====================================================================================================
    // SETTERS
    // ====================================================================================================

    public void setDate_of_last_coordinate(Date date_of_last_coordinate) {
        this.date_of_last_coordinate = date_of_last_coordinate;
    }

    public void setLast_coordinate(LatLng last_coordinate) {
        this.last_coordinate = last_coordinate;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    public void setId_number(String id_number) {
        this.id_number = id_number;
    }

    // ====================================================================================================
    // GETTERS
    // ====================================================================================================

    public Date getDate_of_last_coordinate() {
        return date_of_last_coordinate;
    }

    public LatLng getLast_coordinate() {
        return last_coordinate;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public String getId_number() {
        return id_number;
    }

    public Byte getMask() {
        return mask;
    }

    // ====================================================================================================
    // SET MASK
    // ====================================================================================================

    public void setMask(Byte mask) {
        this.mask = mask;
    }

    // ====================================================================================================
    // GET THE STATUS
    // ====================================================================================================

    public static State getState(Friendly friend)
    {
        // Bits are checked from lowest up and the first set one decides: 1 occupied, 2 punished, 4
        // no calls, 8 directing. Bit 16 gives OFF when 32 is also set and CALLQUEST otherwise, and
        // a mask with none of bits 1 to 16 is FREE. Examples: 3 gives OCCUPIED, 48 gives OFF, and
        // 32 alone gives FREE.
        State result = State.CALLQUEST;

        if ((friend.mask & 1) == 1) {
            result = State.OCCUPIED;
        } else if ((friend.mask & 2) == 2) {
            result = State.PUNISHED;
        } else if ((friend.mask & 4) == 4) {
            result = State.NOCALLS;
        } else if ((friend.mask & 8) == 8) {
            result = State.DIRECTING;
        } else if ((friend.mask & 16) == 16) {
            if ((friend.mask & 32) == 32) {
                result = State.OFF;
            } else {
                result = State.CALLQUEST;
            }
        } else {
            result = State.FREE;
        }

        return result;
    }

    // ====================================================================================================
    // CONSTRUCTOR
    // ====================================================================================================

    public Friendly(FriendlyDelegate delegate) {
        this.delegate = delegate;
        // One drawable per Friendly, reused for every draw.
        drawable = new FriendlyDrawable();
    }

    // ====================================================================================================
    // GET THE DRAWABLE
    // ====================================================================================================

    public Drawable getDrawable()
    {
        // Invalidating before returning asks any host of the drawable to redraw it with the
        // current mask and id number.
        drawable.invalidateSelf();
        return drawable;
    }
}
