// Stand-in written from the app's callers: only the members the app uses.
package com.smart.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.smart.view.titlebar.SmartBottomBar;
import com.smart.view.titlebar.SmartTitleBar;

/**
 * Base screen: a title bar row, the content area below it, and a bottom bar (hidden until a
 * view is set on it) at the foot. All built in code.
 */
public class SmartActivity extends FragmentActivity {

	public LayoutInflater mInflater;

	protected SmartBottomBar mAbBottomBar;

	private SmartTitleBar mAbTitleBar;
	private FrameLayout mContentLayout;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);

		LinearLayout base = new LinearLayout(this);
		base.setOrientation(LinearLayout.VERTICAL);

		mAbTitleBar = new SmartTitleBar(this);
		base.addView(mAbTitleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mContentLayout = new FrameLayout(this);
		base.addView(mContentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		mAbBottomBar = new SmartBottomBar(this);
		mAbBottomBar.setVisibility(View.GONE);
		base.addView(mAbBottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(base);
	}

	public SmartTitleBar getTitleBar() {
		return mAbTitleBar;
	}

	/**
	 * Inflates the layout into the content area, replacing what was there.
	 */
	public void setAbContentView(int layoutId) {
		mContentLayout.removeAllViews();
		View content = mInflater.inflate(layoutId, mContentLayout, false);
		mContentLayout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The title bar is always its own row above the content here, whatever the argument.
	 */
	public void setTitleBarAbove(boolean above) {
	}

	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.show();
	}

	public void removeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
