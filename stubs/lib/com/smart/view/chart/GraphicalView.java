// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the chart title, the x axis and one plain bar per value of each series, scaled to the
 * renderer's axis ranges (when a range is empty, to the data), in the series renderer's colour,
 * with the value above the bar when the series renderer asks for it.
 */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float density = getResources().getDisplayMetrics().density;
		canvas.drawColor(mRenderer.isApplyBackgroundColor() ? mRenderer.getBackgroundColor() : mRenderer.getMarginsColor());

		float titleSize = mRenderer.getChartTitleTextSize() * density;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(titleSize);
		mPaint.setColor(0xff000000);
		canvas.drawText(mRenderer.getChartTitle(), w / 2f, titleSize, mPaint);

		float top = titleSize * 2;
		float bottom = h - 10 * density;
		float left = 10 * density;
		float right = w - 10 * density;
		mPaint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, mPaint);

		double xMin = mRenderer.getXAxisMin();
		double xMax = mRenderer.getXAxisMax();
		double yMin = mRenderer.getYAxisMin();
		double yMax = mRenderer.getYAxisMax();
		if (xMax <= xMin || yMax <= yMin) {
			xMin = 0;
			xMax = 1;
			yMin = 0;
			yMax = 1;
			for (int s = 0; s < mDataset.getSeriesCount(); s++) {
				XYSeries series = mDataset.getSeriesAt(s);
				for (int i = 0; i < series.getItemCount(); i++) {
					xMax = Math.max(xMax, series.getX(i) + 1);
					yMax = Math.max(yMax, series.getY(i));
				}
			}
		}
		float unit = (float) ((right - left) / (xMax - xMin));
		float barWidth = (float) (unit / (1 + mRenderer.getBarSpacing()));

		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer r = mRenderer.getSeriesRendererAt(Math.min(s, mRenderer.getSeriesRendererCount() - 1));
			for (int i = 0; i < series.getItemCount(); i++) {
				float cx = (float) (left + (series.getX(i) - xMin) * unit);
				float y = (float) (bottom - (series.getY(i) - yMin) / (yMax - yMin) * (bottom - top));
				mPaint.setColor(r.getColor());
				canvas.drawRect(cx - barWidth / 2, y, cx + barWidth / 2, bottom, mPaint);
				if (r.isDisplayChartValues()) {
					mPaint.setTextSize(r.getChartValuesTextSize() * density);
					canvas.drawText(String.valueOf(series.getY(i)), cx, y - 2 * density, mPaint);
				}
			}
		}
	}
}
