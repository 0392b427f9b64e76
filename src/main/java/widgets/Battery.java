package widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import lanvorix.taxi.app.R;

/**
 * Level indicator: a bar filled from the bottom up to percentage of the height, with a mask bitmap
 * drawn over it.
 */
public class Battery extends Drawable
{

	private Bitmap mask; 
	private int aspect_ratio;
	private Paint maskPaint;
	private Paint main_color ;
	private float percentage;
	private static final int BASE_RED = 255 ,BASE_GREEN = 255 , BASE_BLUE  = 0; 
	public Battery(float percentage,Context ctx)
	{
		mask = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.battery_mask_inv);
		this.percentage = percentage;
		// Integer division: a 120x50 mask gives 2, and a mask taller than it is wide gives 0,
		// which draws the mask with no width.
		aspect_ratio = mask.getWidth()/mask.getHeight();
		maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		main_color = new Paint();
		// Percentage is taken as 0..1: 0 gives red (255,0,0), 1 gives green (0,255,0), 0.5 gives
		// (127,127,0).
		main_color.setARGB(255, (int)((1.0f-percentage)*255), (int)((255)*percentage) , 0);
		main_color.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
	}
	
	int max = PorterDuff.Mode.values().length;
	int c = 0 ;
	int counter1 = 0 ;
	int counter2 = 0 ;
	
	private void update()
	{
		Mode duff1 =Mode.values()[counter1] ;
		Mode duff2 =Mode.values()[counter2] ;
		main_color.setXfermode(new PorterDuffXfermode(duff2));
		counter1 = c/max;
		counter2 = c%max;
		invalidateSelf();
		Log.d("UPDATING_MODES", "UPDATING_MODES "+duff1+ " "+ duff2 );
		c++;
	}
	public void setPercentage(float percentage)
	{
		main_color.setARGB(255, (int)((1.0f-percentage)*255), (int)((255)*percentage) , 0);
		this.percentage = percentage;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Path p = new Path();
		p.moveTo(0, canvas.getHeight());
		// Covers the bottom share of the height; 0.25 on a 100 px canvas spans y 75 to 100.
		p.addRect(0, canvas.getHeight()*(1.0f-percentage), canvas.getWidth(), canvas.getHeight(), Path.Direction.CW);
		p.close();

			// Clears the DST_OVER mode set in the constructor, so the fill is painted normally.
			main_color.setXfermode(null);
			canvas.drawPath(p, main_color);

			// The mask is scaled to the canvas height and centred horizontally.
			int width = aspect_ratio * canvas.getHeight() ;
			int left = (canvas.getWidth()/2)-(width/2); 
			Rect rect = new Rect(left,0,left+width, canvas.getHeight());

			canvas.drawBitmap(mask,null, rect,maskPaint);
		
	}

	@Override
	public void setAlpha(int alpha) {}
	@Override
	public void setColorFilter(ColorFilter cf) {}
	@Override
	public int getOpacity() {return PixelFormat.OPAQUE;}
}
