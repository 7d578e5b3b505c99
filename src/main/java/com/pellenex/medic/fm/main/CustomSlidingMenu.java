/*
 * Subclass of SlidingMenu that passes each of its four constructors straight to the superclass and
 * adds no behaviour of its own. It also declares a nested MenuListener callback that receives the
 * newly active view.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.smart.view.slidingmenu.SlidingMenu;

public class CustomSlidingMenu extends SlidingMenu {

	public CustomSlidingMenu(Activity activity, int slideStyle) {
		super(activity, slideStyle);
	}

	public CustomSlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public CustomSlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSlidingMenu(Context context) {
		super(context);
	}

	public interface MenuListener {

		public void onActiveViewChanged(View arg0);

	}

}
