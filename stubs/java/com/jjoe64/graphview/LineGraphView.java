/*
 * Stand-in for the GraphView 3.x library (com.jjoe64.graphview): draws each series as a line
 * through its points.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint, float left, float top,
			float width, float height, double minX, double maxX, double minY, double maxY) {
		double spanX = maxX - minX == 0 ? 1 : maxX - minX;
		double spanY = maxY - minY == 0 ? 1 : maxY - minY;
		for (int i = 1; i < values.length; i++) {
			canvas.drawLine(
					(float) (left + (values[i - 1].valueX - minX) / spanX * width),
					(float) (top + height - (values[i - 1].valueY - minY) / spanY * height),
					(float) (left + (values[i].valueX - minX) / spanX * width),
					(float) (top + height - (values[i].valueY - minY) / spanY * height), paint);
		}
	}
}
