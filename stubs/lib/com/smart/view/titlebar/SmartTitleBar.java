// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.titlebar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One horizontal row: logo (hidden until setLogo; a click finishes the activity unless the
 * caller sets its own listener), logo line (hidden until setLogoLine), the title (takes the free
 * width) and the right area.
 */
public class SmartTitleBar extends LinearLayout {

	private ImageView mLogoView;
	private ImageView mLogoLine;
	private TextView mTitleText;
	private LinearLayout mRightLayout;

	public SmartTitleBar(final Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics()));

		mLogoView = new ImageView(context);
		mLogoView.setVisibility(GONE);
		mLogoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		addView(mLogoView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mLogoLine = new ImageView(context);
		mLogoLine.setVisibility(GONE);
		addView(mLogoLine, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mTitleText = new TextView(context);
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleText.setGravity(Gravity.CENTER_VERTICAL);
		mTitleText.setSingleLine(true);
		addView(mTitleText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		mRightLayout = new LinearLayout(context);
		mRightLayout.setOrientation(HORIZONTAL);
		mRightLayout.setGravity(Gravity.CENTER_VERTICAL);
		addView(mRightLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ImageView getLogoView() {
		return mLogoView;
	}

	public void setLogo(int drawableId) {
		mLogoView.setImageResource(drawableId);
		mLogoView.setVisibility(VISIBLE);
	}

	public void setLogoLine(int drawableId) {
		mLogoLine.setImageResource(drawableId);
		mLogoLine.setVisibility(VISIBLE);
	}

	public void setTitleText(String text) {
		mTitleText.setText(text);
	}

	public void setTitleText(int resId) {
		mTitleText.setText(resId);
	}

	public void setTitleTextMargin(int left, int top, int right, int bottom) {
		LayoutParams lp = (LayoutParams) mTitleText.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		mTitleText.setLayoutParams(lp);
	}

	/**
	 * gravity1 places the title text, gravity2 the views of the right area.
	 */
	public void setTitleBarGravity(int gravity1, int gravity2) {
		mTitleText.setGravity(gravity1);
		mRightLayout.setGravity(gravity2);
	}

	/**
	 * Takes a colour or a drawable resource id.
	 */
	public void setTitleBarBackground(int resId) {
		setBackgroundResource(resId);
	}

	public void addRightView(View view) {
		mRightLayout.addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void clearRightView() {
		mRightLayout.removeAllViews();
	}
}
