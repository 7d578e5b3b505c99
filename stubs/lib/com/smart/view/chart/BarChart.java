// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.chart;

/**
 * Only the bar type; the drawing is GraphicalView's.
 */
public class BarChart {

	public enum Type {
		DEFAULT
	}
}
