/*
 * Keeps a rolling window of gyro and accelerometer samples and draws them as six line series in
 * one GraphView. All of the state is static, so every MwcGraph instance shares the same buffers,
 * series and view, and the constructor's arguments replace the size and Y bounds for all of them.
 * Call initSensorGraph once before updateSensorGraph or getGraphView, because it creates the
 * lists, arrays and view those methods use. Each update shifts one new sample into each window and
 * replaces all six plotted series.
 */
package net.lanlero.andmultiwiiconf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.LegendAlign;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.util.List;

public class MwcGraph {
	private static GraphView				graphView;
	private static List<Double> seriesAccX;
	private static List<Double> seriesAccY;
	private static List<Double> seriesAccZ;
	private static GraphViewSeries seriesAX;
	private static GraphViewSeries seriesAY;
	private static GraphViewSeries seriesAZ;
	private static GraphViewData[] dataAX;
	private static GraphViewData[] dataAY;
	private static GraphViewData[] dataAZ;
	private static List<Double> seriesGyroX;
	private static List<Double> seriesGyroY;
	private static List<Double> seriesGyroZ;
	private static GraphViewSeries seriesGX;
	private static GraphViewSeries seriesGY;
	private static GraphViewSeries seriesGZ;
	private static GraphViewData[] dataGX;
	private static GraphViewData[] dataGY;
	private static GraphViewData[] dataGZ;
	/**
	 * Number of samples kept per series; point t is plotted at x = t, so the x range is 0 to
	 * SENSOR_SERIES_SIZE - 1.
	 */
	private static int SENSOR_SERIES_SIZE     = 50;
	private static double SENSOR_SERIES_MAX_VALUE  = 500.0d;
	private static double SENSOR_SERIES_MIN_VALUE  = -500.0d;
	private Context mainContext;
	
	/**
	 * Writes the static size and bounds, so it must run before initSensorGraph, which sizes every
	 * list and array from them.
	 */
	public MwcGraph(Context mainCtx, int mwcSeriesSize, double mwcSeriesMinValue, double mwcSeriesMaxValue){
		mainContext = mainCtx;
		SENSOR_SERIES_SIZE = mwcSeriesSize;
		SENSOR_SERIES_MIN_VALUE = mwcSeriesMinValue;
		SENSOR_SERIES_MAX_VALUE = mwcSeriesMaxValue;
	}

	/* Initializes raw sensor GraphView display 	******************************************/
	public void initSensorGraph() {
		seriesGyroX = new CircularArrayList<Double>(SENSOR_SERIES_SIZE);
		seriesGyroY = new CircularArrayList<Double>(SENSOR_SERIES_SIZE);
		seriesGyroZ = new CircularArrayList<Double>(SENSOR_SERIES_SIZE);
		
		seriesAccX = new CircularArrayList<Double>(SENSOR_SERIES_SIZE);
		seriesAccY = new CircularArrayList<Double>(SENSOR_SERIES_SIZE);
		seriesAccZ = new CircularArrayList<Double>(SENSOR_SERIES_SIZE);
		
		dataGX = new GraphViewData[SENSOR_SERIES_SIZE];
		dataGY = new GraphViewData[SENSOR_SERIES_SIZE];
		dataGZ = new GraphViewData[SENSOR_SERIES_SIZE];
		
		dataAX = new GraphViewData[SENSOR_SERIES_SIZE];
		dataAY = new GraphViewData[SENSOR_SERIES_SIZE];
		dataAZ = new GraphViewData[SENSOR_SERIES_SIZE];
		
		GraphViewData[] dataDummy = new GraphViewData[SENSOR_SERIES_SIZE];
		
		
		// Prefills each list to exactly SENSOR_SERIES_SIZE placeholder values, so the first update
		// has an element to remove and get(t) is valid for every t.
		for (int t=0; t<SENSOR_SERIES_SIZE; t++) {
			dataDummy[t] = new GraphViewData(t, 10d);
			
			seriesGyroX.add(10.0d);
			seriesGyroY.add(20.0d);
			seriesGyroZ.add(30.0d);
			
			seriesAccX.add(30.0d);
			seriesAccY.add(30.0d);
			seriesAccZ.add(30.0d);
		}
		
		// initialize series
		GraphViewSeries seriesGX = new GraphViewSeries("GyroX", new GraphViewStyle(Color.rgb(201, 51, 52), 3), dataDummy);
		// These locals shadow the static series fields, and all six start from the same dataDummy
		// points, a flat line at 10.
		GraphViewSeries seriesGY = new GraphViewSeries("GyroY", new GraphViewStyle(Color.rgb(249, 147, 39), 3), dataDummy);
		GraphViewSeries seriesGZ = new GraphViewSeries("GyroZ", new GraphViewStyle(Color.rgb(252, 255, 71), 3), dataDummy);
		
		GraphViewSeries seriesAX = new GraphViewSeries("AccX", new GraphViewStyle(Color.rgb(0, 253, 59), 3), dataDummy);
		GraphViewSeries seriesAY = new GraphViewSeries("AccY", new GraphViewStyle(Color.rgb(11, 251, 248), 3), dataDummy);
		GraphViewSeries seriesAZ = new GraphViewSeries("AccZ", new GraphViewStyle(Color.rgb(255, 254, 252), 3), dataDummy);
		
		// graph with dynamically genereated horizontal and vertical labels
		graphView = new LineGraphView(mainContext , "Sensors Monitor");    	    
		
		// Data
		graphView.addSeries(seriesGX); // data
		// Series are added gyro X, Y, Z then acc X, Y, Z, giving indices 0 to 5; updateSensorGraph
		// removes by exactly these indices.
		graphView.addSeries(seriesGY); // data
		graphView.addSeries(seriesGZ); // data
		
		graphView.addSeries(seriesAX); // data
		graphView.addSeries(seriesAY); // data
		graphView.addSeries(seriesAZ); // data
		
		// Fixes the Y axis to the configured range, -500 to 500 by default, rather than scaling it
		// to the data.
		graphView.setManualYAxisBounds(SENSOR_SERIES_MAX_VALUE, SENSOR_SERIES_MIN_VALUE);
		// Styling
		graphView.setShowLegend(true);
		graphView.setLegendAlign(LegendAlign.BOTTOM);
		graphView.setLegendWidth(80);
		
		graphView.setHorizontalLabels(null);
		
	}

	/* Updates raw sensor GraphView display 	******************************************/
	public void updateSensorGraph(float[] sensors)
	{
		// Dropping the oldest sample before appending keeps each list at its fixed length; with
		// size 50, each list goes from 50 to 49 and back to 50 entries.
		seriesGyroX.remove(0);
		seriesGyroY.remove(0);
		seriesGyroZ.remove(0);
		
		seriesAccX.remove(0);
		seriesAccY.remove(0);
		seriesAccZ.remove(0);
		
		// The sensors array needs at least six values: indices 0 to 2 are gyro X, Y, Z and 3 to 5
		// are acc X, Y, Z.
		seriesGyroX.add((double)sensors[0]);
		seriesGyroY.add((double)sensors[1]);
		seriesGyroZ.add((double)sensors[2]);
		
		seriesAccX.add((double)sensors[3]);
		seriesAccY.add((double)sensors[4]);
		seriesAccZ.add((double)sensors[5]);
		
		// Rebuilding with x = t puts the newest sample at the right edge (x = 49 for size 50), so
		// the trace scrolls left by one point per update.
		for (int t = 0; t < SENSOR_SERIES_SIZE; t++)
		{
			dataGX[t] = new GraphViewData(t,seriesGyroX.get(t));
			dataGY[t] = new GraphViewData(t,seriesGyroY.get(t));
			dataGZ[t] = new GraphViewData(t,seriesGyroZ.get(t));
			
			dataAX[t] = new GraphViewData(t,seriesAccX.get(t));
			dataAY[t] = new GraphViewData(t,seriesAccY.get(t));
			dataAZ[t] = new GraphViewData(t,seriesAccZ.get(t));
		}

		// Recreate series
		seriesGX = new GraphViewSeries("GyroX", new GraphViewStyle(Color.rgb(201, 51, 52), 3), dataGX);
		// Fresh series get the same titles and colours as in initSensorGraph, so the legend does
		// not change between updates.
		seriesGY = new GraphViewSeries("GyroY", new GraphViewStyle(Color.rgb(249, 147, 39), 3), dataGY);
		seriesGZ = new GraphViewSeries("GyroZ", new GraphViewStyle(Color.rgb(252, 255, 71), 3), dataGZ);
		
		seriesAX = new GraphViewSeries("AccX", new GraphViewStyle(Color.rgb(0, 253, 59), 3), dataAX);
		seriesAY = new GraphViewSeries("AccY", new GraphViewStyle(Color.rgb(11, 251, 248), 3), dataAY);
		seriesAZ = new GraphViewSeries("AccZ", new GraphViewStyle(Color.rgb(255, 254, 252), 3), dataAZ);
		
		// Data
		graphView.removeSeries(5);
		// Removal runs from the highest index down so each index still names an existing series;
		// removing 0 first would shift the rest down.
		graphView.removeSeries(4);
		graphView.removeSeries(3);
		graphView.removeSeries(2);
		graphView.removeSeries(1);
		graphView.removeSeries(0);
		
		graphView.addSeries(seriesGX); // data
		graphView.addSeries(seriesGY); // data
		graphView.addSeries(seriesGZ); // data
		
		graphView.addSeries(seriesAX); // data
		graphView.addSeries(seriesAY); // data
		graphView.addSeries(seriesAZ); // data
		
		// Asks the view to redraw so the replaced series are shown.
		graphView.invalidate();
	}

	/* Returns raw sensor GraphView display 	******************************************/
	public View getGraphView() {
		// Returns null until initSensorGraph has run.
		return graphView;
	}

}
