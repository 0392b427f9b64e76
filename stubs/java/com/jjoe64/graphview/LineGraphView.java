/* Stand-in for GraphView 3.x (only 4.x, with another API, is served here): only the members the app calls. */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;

public class LineGraphView extends GraphView {
	private boolean drawBackground;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	/**
	 * drawSeries never reads drawBackground in this stub, unlike GraphView 3.x, which then fills
	 * the area under the line.
	 */
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top, float right, float bottom,
			double minX, double maxX, double maxY) {
		double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > 0 ? maxY : 1;
		float lastX = 0, lastY = 0;
		for (int i = 0; i < values.length; i++) {
			float x = (float) (left + (right - left) * (values[i].valueX - minX) / spanX);
			float y = (float) (bottom - (bottom - top) * values[i].valueY / spanY);
			if (i > 0) {
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			lastX = x;
			lastY = y;
		}
	}
}
