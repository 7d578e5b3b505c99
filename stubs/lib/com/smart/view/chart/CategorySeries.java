// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Values with a colour and a category name each.
 */
public class CategorySeries {

	private final String mTitle;
	private final List<Double> mValues = new ArrayList<Double>();
	private final List<Integer> mColors = new ArrayList<Integer>();
	private final List<String> mCategories = new ArrayList<String>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public void add(double value, int color, String category) {
		mValues.add(value);
		mColors.add(color);
		mCategories.add(category);
	}

	/**
	 * The values as points at x = 1, 2, 3... in the order they were added.
	 */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(mTitle);
		for (int i = 0; i < mValues.size(); i++) {
			series.add(i + 1, mValues.get(i));
		}
		return series;
	}
}
