// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Holds the content and, over it, the menu. showMenu shows the menu from the left edge, with
 * the behind offset (setBehindOffsetRes) left as a dimmed strip of the content at the right; a
 * tap on that strip calls showContent. No sliding, no touch gestures: mode, touch mode, shadow
 * and fade are taken and ignored.
 */
public class SlidingMenu extends FrameLayout {

	private View mContent;
	private LinearLayout mMenuHolder;
	private FrameLayout mMenu;
	private View mStrip;

	public SlidingMenu(Activity activity, int slideStyle) {
		this(activity, null);
		attachToActivity(activity, slideStyle);
	}

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMenuHolder = new LinearLayout(context);
		mMenuHolder.setOrientation(LinearLayout.HORIZONTAL);
		mMenuHolder.setVisibility(INVISIBLE);

		mMenu = new FrameLayout(context);
		mMenu.setBackgroundColor(Color.WHITE);
		mMenu.setClickable(true);
		mMenuHolder.addView(mMenu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		mStrip = new View(context);
		mStrip.setBackgroundColor(0x59000000);
		mStrip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		mMenuHolder.addView(mStrip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

		addView(mMenuHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the activity's content view into this as the content, and puts this in its place.
	 * The slide style is not looked at.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		if (content != null) {
			addView(content, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mStrip.getLayoutParams();
		lp.width = getResources().getDimensionPixelSize(resId);
		mStrip.setLayoutParams(lp);
	}

	public void setFadeDegree(float degree) {
	}

	/**
	 * Inflates the menu layout into the (hidden) menu area.
	 */
	public void setMenu(int layoutRes) {
		mMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, mMenu, true);
	}

	public boolean isMenuShowing() {
		return mMenuHolder.getVisibility() == VISIBLE;
	}

	public void showContent() {
		mMenuHolder.setVisibility(INVISIBLE);
	}

	public void showMenu() {
		mMenuHolder.setVisibility(VISIBLE);
	}
}
