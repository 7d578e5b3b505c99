package com.pellenex.medic.base;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Footer shown under an XRefreshView list while more rows load.
 */
public class CustomerFooter extends LinearLayout {

	public CustomerFooter(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		TextView text = new TextView(context);
		text.setText("加载更多");
		addView(text);
	}
}
