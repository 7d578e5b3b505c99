// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Bar at the foot of a SmartActivity. setBottomView replaces its content and shows it.
 */
public class SmartBottomBar extends LinearLayout {

	public SmartBottomBar(Context context) {
		super(context);
	}

	public void setBottomView(View view) {
		removeAllViews();
		addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setVisibility(VISIBLE);
	}
}
