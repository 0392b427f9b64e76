/* Stand-in for GraphView 3.x (only 4.x, with another API, is served here): only the members the app calls. */
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
	int horizontalLabelsColor = Color.WHITE, verticalLabelsColor = Color.WHITE;

	public void setHorizontalLabelsColor(int color) {
		horizontalLabelsColor = color;
	}

	public void setVerticalLabelsColor(int color) {
		verticalLabelsColor = color;
	}
}
