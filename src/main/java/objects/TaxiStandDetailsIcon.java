/*
 * Draws a taxi-stand badge: a bundled background bitmap scaled into a square, with the stand's
 * name centred in a top band and its count in a middle band, in white anti-aliased text. Name and
 * count are captured once in the constructor, and each draw decodes the resource through the
 * delegate's Context.
 */
package objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import lanvorix.taxi.app.R;

public class TaxiStandDetailsIcon extends Drawable {
    private TaxiStandDetailsIconDelegate delegate;

    public interface TaxiStandDetailsIconDelegate {
        public Context taxiStandDetailsIconContext();
    }

    private Paint paint = new Paint();
    private Paint textPaint;

    private String name;
    private String count;


    public TaxiStandDetailsIcon(TaxiStand ts, TaxiStandDetailsIconDelegate delegate) {
        paint.setAntiAlias(true);

        this.textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(1);

        this.name = ts.getPiatsaName();
        this.count = String.valueOf(ts.getCount());

        this.delegate = delegate;

    }

    @Override
    public void draw(Canvas canvas) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float ratio = w / h;

        // The longer canvas side divided by three becomes the width, and the height keeps the
        // canvas ratio; e.g. a 300x150 canvas gives ratio 2, w 100, h 50 and dim 50.
        w = Math.max(w, h) / 3;
        h = w / ratio;
        float dim = Math.min(w, h);

        // Everything is shifted left by half the square side and up by a full side; in the 300x150
        // example the offsets are 25 and 50, so the background lands at left 0, top -50, right 50,
        // bottom 0.
        float offsetX = dim / 2;
        float offsetY = dim;

        // Draw background
        Bitmap bmp = BitmapFactory.decodeResource(delegate.taxiStandDetailsIconContext().getResources(), R.drawable.taxi_stand_details_icon);
        Bitmap temp = Bitmap.createScaledBitmap(bmp, (int) w, (int) h, false);
        if (bmp != temp) bmp.recycle(); // recycle bitmap only if has been re-created

        bmp = temp;

        Rect r = new Rect();
        r.left = (int) (((w - dim) / 2) - offsetX);
        r.top = (int) (((h - dim) / 2) - offsetY);
        r.bottom = (int) (r.top + dim);
        r.right = (int) (r.left + dim);

        canvas.drawBitmap(bmp, null, r, paint);


        // Draw name
        Rect text_container = new Rect();
        Rect bounds = new Rect();

        // The name must fit a band spanning the middle half of the width and 2% to 14% of the
        // height; resetting the size to 1 gives the fit the same starting size on every draw.
        textPaint.setTextSize(1);
        text_container.left = (int) (0.25F * w);
        text_container.top = (int) (0.02F * h);
        text_container.bottom = (int) (0.14F * h);
        text_container.right = (int) (0.75F * w);

        Friendly.adjustTextSizeToFitInside(name, textPaint, text_container, w / 2, h / 2);
        textPaint.getTextBounds(name, 0, name.length(), bounds);

        // A baseline at the band's middle plus half the text height centres the glyphs vertically,
        // and the same offsets as the background are subtracted.
        canvas.drawText(name, (w / 2) - offsetX, ((text_container.top + text_container.bottom + bounds.height()) / 2.0F) - offsetY, textPaint);

        // Draw count
        textPaint.setTextSize(1);

        Rect count_bounds = new Rect();
        Rect count_container = new Rect();
        count_container.left = 0;
        // The count may use the full width and 22% to 70% of the height, a band four times taller
        // than the name's.
        count_container.top = (int) (0.22F * h);
        count_container.bottom = (int) (0.7F * h);
        count_container.right = (int) w;

        Friendly.adjustTextSizeToFitInside(count, textPaint, count_container, w / 2, h / 2);
        textPaint.getTextBounds(count, 0, count.length(), count_bounds);

        canvas.drawText(count, (w / 2) - offsetX, ((count_container.top + count_container.bottom + count_bounds.height()) / 2) - offsetY, textPaint);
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
