/*
 * Stand-in for the GraphView 3.x library (com.jjoe64.graphview), which is not served in the 3.x
 * API that MwcGraph calls. Only the members MwcGraph uses; it draws its series for real.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This GraphView is a single View that draws title, series and legend in onDraw, whereas the
 * library's GraphView 3.x is a LinearLayout holding separate label and graph views.
 */
public abstract class GraphView extends View {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public enum LegendAlign { TOP, MIDDLE, BOTTOM }

	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final String title;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Y bounds stay 0 to 1 until setManualYAxisBounds is called, whereas the library fits Y to the
	 * data when no manual bounds are set.
	 */
	private double maxY = 1, minY = 0;
	private boolean showLegend = false;
	private LegendAlign legendAlign = LegendAlign.MIDDLE;
	private float legendWidth = 120;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title == null ? "" : title;
		setMinimumHeight(200);
	}

	public void addSeries(GraphViewSeries newSeries) {
		series.add(newSeries);
		invalidate();
	}

	public void removeSeries(int index) {
		series.remove(index);
		invalidate();
	}

	public void setManualYAxisBounds(double max, double min) {
		maxY = max;
		minY = min;
	}

	public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
	public void setLegendAlign(LegendAlign legendAlign) { this.legendAlign = legendAlign; }
	public void setLegendWidth(float legendWidth) { this.legendWidth = legendWidth; }
	/** No labels are drawn under the graph. */
	public void setHorizontalLabels(String[] horizontalLabels) {}

	/** Draws one series inside the given area, x and y mapped from the given bounds. */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint, float left, float top,
			float width, float height, double minX, double maxX, double minY, double maxY);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				Math.max(getSuggestedMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = 14 * getResources().getDisplayMetrics().density;
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawColor(Color.BLACK);
		paint.setColor(Color.WHITE);
		canvas.drawText(title, 4, textSize, paint);

		float top = textSize * 1.5f;
		float legendHeight = showLegend ? series.size() * textSize * 1.2f + 8 : 0;
		float height = getHeight() - top - legendHeight;
		float width = getWidth();
		if (height <= 0 || width <= 0) return;

		if (series.isEmpty()) return;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
			}
		}

		paint.setColor(Color.DKGRAY);
		float zeroY = (float) (top + height - (0 - minY) / (maxY - minY) * height);
		if (zeroY >= top && zeroY <= top + height) canvas.drawLine(0, zeroY, width, zeroY, paint);

		canvas.save();
		canvas.clipRect(0, top, width, top + height);
		for (GraphViewSeries s : series) {
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			drawSeries(canvas, s.values, paint, 0, top, width, height, minX, maxX, minY, maxY);
		}
		canvas.restore();

		if (showLegend) {
			float legendTop = legendAlign == LegendAlign.TOP ? top
					: legendAlign == LegendAlign.MIDDLE ? top + (height - legendHeight) / 2 : getHeight() - legendHeight;
			float left = width - legendWidth - 4;
			paint.setColor(Color.argb(180, 100, 100, 100));
			canvas.drawRect(left, legendTop, width - 4, legendTop + legendHeight, paint);
			for (int i = 0; i < series.size(); i++) {
				float y = legendTop + 4 + (i + 1) * textSize * 1.2f;
				paint.setColor(series.get(i).style.color);
				canvas.drawRect(left + 4, y - textSize * 0.8f, left + 4 + textSize * 0.8f, y, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(series.get(i).description, left + 8 + textSize, y, paint);
			}
		}
	}
}
