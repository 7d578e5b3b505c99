// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.chart;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what GraphicalView draws with (axis ranges, bar spacing, colours, chart title); the
 * other settings are taken and ignored.
 */
public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private double mXMin = 0;
	private double mXMax = 0;
	private double mYMin = 0;
	private double mYMax = 0;
	private double mBarSpacing = 0;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = 0xffffffff;
	private int mMarginsColor = 0xffffffff;
	private int mAxesColor = 0xff808080;
	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setXAxisMin(double min) {
		mXMin = min;
	}

	public double getXAxisMin() {
		return mXMin;
	}

	public void setXAxisMax(double max) {
		mXMax = max;
	}

	public double getXAxisMax() {
		return mXMax;
	}

	public void setYAxisMin(double min) {
		mYMin = min;
	}

	public double getYAxisMin() {
		return mYMin;
	}

	public void setYAxisMax(double max) {
		mYMax = max;
	}

	public double getYAxisMax() {
		return mYMax;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setPointSize(float size) {
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setLegendTextSize(float size) {
	}

	public void setXLabelsColor(int color) {
	}

	public void setYLabelsColor(int index, int color) {
	}

	public void setLabelsColor(int color) {
	}

	public void setTextTypeface(String typefaceName, int style) {
	}

	public void setXLabels(int count) {
	}

	public void setYLabels(int count) {
	}

	public void setXLabelsAlign(Paint.Align align) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomRate(float rate) {
	}

	public void setScaleLineEnabled(boolean enabled) {
	}

	public void setScaleRectHeight(int height) {
	}

	public void setScaleRectWidth(int width) {
	}

	public void setScaleCircleRadius(int radius) {
	}

	public void setExplainTextSize1(int size) {
	}

	public void setExplainTextSize2(int size) {
	}

	public void setShowGrid(boolean show) {
	}

	public void setDisplayValue0(boolean display) {
	}
}
