/*
 * Stand-in for the GraphView 3.x library (com.jjoe64.graphview): a named, styled series of points.
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {

	public static class GraphViewStyle {
		public final int color;
		public final int thickness;

		public GraphViewStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewStyle style;
	final GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values.clone();
	}
}
