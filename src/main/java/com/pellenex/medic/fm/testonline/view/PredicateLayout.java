package com.pellenex.medic.fm.testonline.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lays its children left to right and starts a new row when the next one does not fit.
 */
public class PredicateLayout extends LinearLayout {

	public PredicateLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec);
		int[] size = rows(this, width, false);
		setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		rows(this, r - l, true);
	}

	/**
	 * Places the measured children of g in rows within the width (laying them out when layout is
	 * true) and gives the width and height the rows take, padding included.
	 */
	static int[] rows(ViewGroup g, int width, boolean layout) {
		int right = width - g.getPaddingRight();
		int x = g.getPaddingLeft(), y = g.getPaddingTop(), rowHeight = 0, maxX = 0;
		for (int i = 0; i < g.getChildCount(); i++) {
			View child = g.getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			if (x + child.getMeasuredWidth() > right && x > g.getPaddingLeft()) {
				x = g.getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
			x += child.getMeasuredWidth();
			maxX = Math.max(maxX, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		return new int[] { maxX + g.getPaddingRight(), y + rowHeight + g.getPaddingBottom() };
	}
}
