/*
 * Draws a button look behind a RelativeLayout through a StateListDrawable of four background
 * drawables. Each background paints a padded rectangle, a filled shape at the left holding an
 * optional icon, and centered text, and adds a translucent fill on pressed, focused or activated.
 * init reads the icon, text, text size, text color and border flag from the XML attributes before
 * it builds those backgrounds. The setters change the shared fields and paints and then invalidate
 * the background so the next draw uses them.
 */
package objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomButtonRelativeLayout extends RelativeLayout
{
    // ===========================================================================
    // INNER CLASS DRAWING THE BUTTON LAYOUT ITSELF
    // ===========================================================================

    class CustomButtonRelativeLayoutBackground extends Drawable
    {
        // ====================================================================================================
        // CONSTANTS
        // ====================================================================================================

        private static final float PADDING              = 5.0f;
        private static final float LINE_WIDTH           = 2.0f;
        private static final float CORNER_RADIUS        = 4.0f;

        // ====================================================================================================
        // PRIVATE FIELDS
        // ====================================================================================================

        private int state;

        // ====================================================================================================
        // CONSTRUCTOR
        // ====================================================================================================

        CustomButtonRelativeLayoutBackground(int the_state)
        {
            // Only state_pressed, state_focused and state_activated change the background fill;
            // any other value, including -1, draws no fill.
            state = the_state;

            // Each background instance assigns the outer paint fields here, so after init all four
            // state backgrounds draw with the Paint objects created by the last one, the -1
            // default; the setters recolor exactly those.
            int color = (textColor == null) ? Color.WHITE : textColor;

            paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(LINE_WIDTH);

            bg_paint = new Paint();
            bg_paint.setColor(Color.argb(63, 255, 255, 255));

            bg_paint_stroke = new Paint();
            bg_paint_stroke.setColor(color);
            bg_paint_stroke.setStrokeWidth(LINE_WIDTH);
            bg_paint_stroke.setStyle(Paint.Style.STROKE);

            icon_paint = new Paint();
            icon_paint.setColor(Color.BLACK);
            // Multiplying every channel by black and adding 1 turns the icon into a near-black
            // silhouette that keeps its own alpha.
            ColorFilter filter1 = new LightingColorFilter(Color.BLACK, 1);
            icon_paint.setColorFilter(filter1);
            icon_paint.setAntiAlias(true);

            text_paint = new Paint();
            text_paint.setTextAlign(Paint.Align.CENTER);
            text_paint.setColor(color);
            text_paint.setAntiAlias(true);
            // Starts at 1, the size that adjustTextSizeToFitInside fits upward from.
            text_paint.setTextSize(1);
        }

        // ====================================================================================================
        // OVERRIDE
        // ====================================================================================================

        @Override
        public void draw(Canvas canvas)
        {
            // Get the canvas dimensions

                float w = canvas.getWidth();
                float h = canvas.getHeight();

            // Calculate the main 'axiom'

                float triangle_side = h;
                float triangle_half_side = triangle_side / 2;

                Path p = new Path();
                // Rectangle inset by PADDING on each side, for example 5 to 295 across and 5 to 95
                // down on a 300 by 100 canvas; pressed fills and strokes it, focused or activated
                // only fill it, and showBorder strokes it in any state.
                p.addRect(PADDING, PADDING, w - PADDING, h - PADDING, Path.Direction.CCW);

                if (state == android.R.attr.state_pressed) {
                    canvas.drawPath(p, bg_paint);
                    canvas.drawPath(p, bg_paint_stroke);
                } else if (state == android.R.attr.state_focused || state == android.R.attr.state_activated) {
                    canvas.drawPath(p, bg_paint);
                }
                if (showBorder) {
                    canvas.drawPath(p, bg_paint_stroke);
                }

            // Calculate the triangle coordinates

                float p1_x = PADDING;
                float p1_y = PADDING;

                // The shape is sized from the height only: with h = 100 its corners are (5,5),
                // (100,5), (50,50) and (5,50), a quadrilateral in the upper left that holds the
                // icon.
                float p2_x = triangle_side;
                float p2_y = p1_y;

                float p3_x = triangle_half_side;
                float p3_y = h / 2;

                float p4_x = p1_x;
                float p4_y = h / 2;

            // Create the text container

                Rect text_container = new Rect();
                // Spans from the shape's right edge to w - h/2 across and from PADDING to h/2
                // down; for 300 by 100 that is left 100, right 250, top 5, bottom 50. It only
                // bounds the auto-fitted text size, since the text is drawn centered on the whole
                // canvas.
                text_container.left   = (int)p2_x;
                text_container.top    = (int)p1_y;
                text_container.bottom = (int)p3_y;
                text_container.right  = (int)(w - h / 2);

            // Draw the triangle

                Path p1 = new Path();

                p1.moveTo(p1_x, p1_y);
                p1.lineTo(p2_x, p2_y);
                p1.lineTo(p3_x, p3_y);
                p1.lineTo(p4_x, p4_y);
                p1.close();

                canvas.drawPath(p1, paint);

            // Draw the icon

                if (icon != null)
                {
                    Bitmap bitmap = drawableToBitmap(icon);

                    // The icon area is the box from p1 to p3 inset by PADDING again; with h = 100
                    // it runs from 10 to 45 each way.
                    float i_l = p1_x + PADDING;
                    float i_t = p1_y + PADDING;
                    float i_r = p3_x - PADDING;
                    float i_b = p3_y - PADDING;

                    float i_w = Math.abs(i_l - i_r);
                    float i_h = Math.abs(i_t - i_b);

                    // The icon goes into the largest centered square of that area and is scaled to
                    // it whatever its own aspect ratio.
                    float i_dim = Math.min(i_w, i_h);

                    Rect dst = new Rect();
                    dst.left   = (int)(i_l + (i_w - i_dim) / 2);
                    dst.top    = (int)(i_t + (i_h - i_dim) / 2);
                    dst.bottom = (int)(dst.top + i_dim);
                    dst.right  = (int)(dst.left + i_dim);

                    canvas.drawBitmap(bitmap, null, dst, icon_paint);
                }

            // Draw text

                if (text != null) {
                    // A size read from XML wins; otherwise the size is refit to the container on
                    // each draw, so new text or a resized view takes effect.
                    if (textSize == null) {
                        adjustTextSizeToFitInside(text, text_paint, text_container, w / 2, h / 2);
                    } else {
                        text_paint.setTextSize(textSize);
                    }
                    Rect bounds = new Rect();
                    text_paint.getTextBounds(text, 0, text.length(), bounds);
                    // The baseline sits at (text height + h) / 2, which roughly centers the text
                    // bounds around h/2; for h = 100 and a 30-pixel-high text it is 65.
                    canvas.drawText(text, w / 2, (bounds.height() + h) / 2, text_paint);
                }
        }

        // ====================================================================================================
        // OVERRIDE
        // ====================================================================================================

        @Override
        public void setAlpha(int alpha)
        {

        }

        // ====================================================================================================
        // OVERRIDE
        // ====================================================================================================

        @Override
        public void setColorFilter(ColorFilter cf)
        {

        }

        // ====================================================================================================
        // OVERRIDE
        // ====================================================================================================

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // ====================================================================================================
    // PRIVATE FIELDS
    // ====================================================================================================

    private String text;
    private Integer textColor;
    private Integer textSize;
    private Drawable icon;
    private Paint paint;
    private Paint bg_paint;
    private Paint bg_paint_stroke;
    private Paint icon_paint;
    private Paint text_paint;
    private boolean showBorder;

    // ====================================================================================================
    // HELPER TO CONVERT FROM DRAWABLE TO BITMAP
    // ====================================================================================================

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap;

        // A BitmapDrawable hands back its own bitmap; any other drawable is rendered into a new
        // ARGB_8888 bitmap at its intrinsic size, and a size of 0 or less, such as the -1 of a
        // drawable with no intrinsic size, is raised to 1 pixel.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    // ====================================================================================================
    // CONSTRUCTORS
    // ====================================================================================================

    public CustomButtonRelativeLayout(Context context)
    {
        super(context);
        // Passing null skips attribute parsing, so a button made in code starts with no icon or
        // text, white color and no border until the setters are used.
        init(null);
    }

    public CustomButtonRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public CustomButtonRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    // ====================================================================================================
    // INIT
    // ====================================================================================================

    private void init(AttributeSet attrs)
    {
        if (attrs != null)
        {
            // Parse icon

                String icon_name = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
                if (icon_name != null) {
                    try {
                        // A resource reference comes through the AttributeSet as '@' followed by
                        // the numeric id, so stripping '@' leaves a number for Integer.valueOf.
                        // Any other form or an unknown id throws and is ignored, which leaves the
                        // icon null. The background attribute supplies the icon because the
                        // layout's real background is replaced below.
                        icon = getContext().getResources().getDrawable(Integer.valueOf(icon_name.replace("@", "")));
                    } catch (Exception ex) {
                    }
                }

            // Parse text

                String text_name = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
                if (text_name != null) {
                    try {
                        text = getContext().getResources().getString(Integer.valueOf(text_name.replace("@", "")));
                    } catch (Exception ex) {
                    }
                }

            // Parse text size

                String text_size = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
                // Only resource references are used for size and color; a literal value is skipped
                // and the field stays null, so the text is auto-fitted and white.
                if (text_size != null && text_size.contains("@")) {
                    try {
                        textSize = getContext().getResources().getDimensionPixelSize(Integer.valueOf(text_size.replace("@", "")));
                    } catch (Exception ex) {
                    }
                }

            // Parse text color

                String text_color = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor");
                if (text_color != null && text_color.contains("@")) {
                    try {
                        textColor = getContext().getResources().getColor(Integer.valueOf(text_color.replace("@", "")));
                    } catch (Exception ex) {
                    }
                }

                String scrollbars = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scrollbars");
                // Any value at all given for android:scrollbars turns on the permanent border.
                showBorder = scrollbars != null;

        }

        // Parsing must finish before these are built, since each background reads textColor in its
        // constructor. A StateListDrawable uses the first entry whose states match, so pressed
        // wins over focused and activated, and the empty set matches every state and has to come
        // last. This also replaces any background the superclass constructor applied.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, new CustomButtonRelativeLayoutBackground(android.R.attr.state_pressed));
        states.addState(new int[] {android.R.attr.state_focused}, new CustomButtonRelativeLayoutBackground(android.R.attr.state_focused));
        states.addState(new int[] {android.R.attr.state_activated}, new CustomButtonRelativeLayoutBackground(android.R.attr.state_activated));
        states.addState(new int[] { }, new CustomButtonRelativeLayoutBackground(-1));
        setBackgroundDrawable(states);
    }

    // ====================================================================================================

    public void setText(String text)
    {
        this.text = text;
        // getBackground() is the StateListDrawable set in init; invalidating it redraws the view
        // with the new text, which draw refits when no fixed size is set.
        getBackground().invalidateSelf();
    }

    // ====================================================================================================

    public static void adjustTextSizeToFitInside(String text, Paint paint, Rect container, float w, float h)
    {
        // A blank text has no bounds to fit, however large.
        if (text.trim().length() == 0)
            return;
        // The size is fitted from 1 on each call, so a longer text or a smaller box shrinks it.
        paint.setTextSize(1);
        boolean text_is_ok = true;
        Rect text_bounds = new Rect();

        // Grows the size by 1 until the text bounds are no longer strictly smaller than the
        // container in both width and height, then steps back one size. If 30 fits a 150 by 45
        // container and 31 does not, the paint ends at 30. The smallest result is 1, and text must
        // not be null.
        do {
            paint.setTextSize(paint.getTextSize() + 1);
            paint.getTextBounds(text, 0, text.length(), text_bounds);
            float cw = container.width();
            float ch = container.height();
            float tw = text_bounds.width();
            float th = text_bounds.height();
            text_is_ok = (cw > tw && ch > th);
        } while (text_is_ok);
        paint.setTextSize(paint.getTextSize() - 1);
    }

    // ====================================================================================================

    public void setTextColor(Integer textColor)
    {
        // Null falls back to white. Only the shape, border stroke and text paints follow the
        // color, while the translucent fill and the icon tint stay as they are.
        this.textColor = (textColor == null) ? Color.WHITE : textColor;
        paint.setColor(this.textColor);
        bg_paint_stroke.setColor(this.textColor);
        text_paint.setColor(this.textColor);
        getBackground().invalidateSelf();
    }

    // ====================================================================================================

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
        getBackground().invalidateSelf();
    }

    // ====================================================================================================

    public void setAll(String text, Drawable icon, Integer textColor)
    {
        // Sets all three with a single redraw; a null textColor means white, as in setTextColor.
        this.text = text;

        this.textColor = (textColor == null) ? Color.WHITE : textColor;
        paint.setColor(this.textColor);
        bg_paint_stroke.setColor(this.textColor);
        text_paint.setColor(this.textColor);

        this.icon = icon;

        getBackground().invalidateSelf();
    }
}
