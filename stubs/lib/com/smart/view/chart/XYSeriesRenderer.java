// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.chart;

/**
 * Keeps the colour and the value-label settings; fill, point style and line width are taken
 * and ignored.
 */
public class XYSeriesRenderer {

	private int mColor = 0xff0000ff;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setFillPoints(boolean fill) {
	}

	public void setPointStyle(PointStyle style) {
	}

	public void setLineWidth(float width) {
	}

	public void setChartValuesTextSize(float size) {
		mChartValuesTextSize = size;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}
}
