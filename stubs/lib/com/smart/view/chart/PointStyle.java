// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.chart;

public enum PointStyle {
	CIRCLE
}
