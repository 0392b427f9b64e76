/* Stand-in for GraphView 3.x (only 4.x, with another API, is served here): only the members the app calls. */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** A plain view that draws its series as lines over the given labels, with a legend. */
public abstract class GraphView extends LinearLayout {

	public static class GraphViewData {
		public final double valueX, valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public enum LegendAlign {
		TOP, MIDDLE, BOTTOM
	}

	protected final String title;
	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	protected GraphViewStyle style = new GraphViewStyle();
	protected String[] horizontalLabels = new String[0], verticalLabels = new String[0];
	protected boolean showLegend;
	protected LegendAlign legendAlign = LegendAlign.MIDDLE;
	protected float legendWidth = 120;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setWillNotDraw(false);
		setMinimumHeight(300);
	}

	public void setGraphViewStyle(GraphViewStyle style) {
		this.style = style;
	}

	public void setHorizontalLabels(String[] labels) {
		horizontalLabels = labels;
	}

	public void setVerticalLabels(String[] labels) {
		verticalLabels = labels;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public List<GraphViewSeries> getSeries() {
		return series;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	/**
	 * The value is stored but onDraw never reads it, so the legend always starts near the top.
	 * GraphView places the legend at the top, middle or bottom by this value.
	 */
	public void setLegendAlign(LegendAlign align) {
		legendAlign = align;
	}

	public void setLegendWidth(float width) {
		legendWidth = width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), top = 30, bottom = h - 30, left = 60;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 0;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		paint.setTextSize(18);
		paint.setColor(style.horizontalLabelsColor);
		canvas.drawText(title, left, 20, paint);
		for (int i = 0; i < horizontalLabels.length; i++) {
			float x = left + (w - left) * i / Math.max(1, horizontalLabels.length - 1);
			canvas.drawText(horizontalLabels[i], Math.min(x, w - 60), h - 8, paint);
		}
		paint.setColor(style.verticalLabelsColor);
		for (int i = 0; i < verticalLabels.length; i++) {
			canvas.drawText(verticalLabels[i], 0, top + (bottom - top) * i / Math.max(1, verticalLabels.length - 1), paint);
		}
		for (int k = 0; k < series.size(); k++) {
			GraphViewSeries s = series.get(k);
			paint.setColor(s.style.color);
			paint.setStrokeWidth(3);
			drawSeries(canvas, s.values, left, top, w, bottom, minX, maxX, maxY);
			if (showLegend) {
				canvas.drawText(s.description, w - legendWidth, top + 20 * (k + 1), paint);
			}
		}
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top, float right,
			float bottom, double minX, double maxX, double maxY);
}
