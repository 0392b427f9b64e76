/* Stand-in for GraphView 3.x (only 4.x, with another API, is served here): only the members the app calls. */
package com.jjoe64.graphview;

import android.graphics.Color;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {
	public static class GraphViewSeriesStyle {
		public int color = Color.BLUE;
	}

	final String description;
	final GraphViewSeriesStyle style;
	final GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style != null ? style : new GraphViewSeriesStyle();
		this.values = values;
	}

	public GraphViewData[] getValues() {
		return values;
	}
}
