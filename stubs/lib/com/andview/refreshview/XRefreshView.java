// Stand-in written from the app's callers: only the members the app uses.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Holds the list declared inside it and, once set, a footer below it. No pull gestures:
 * startRefresh calls onRefresh at once unless a refresh is already running (until stopRefresh),
 * and a click on the footer calls onLoadMore(false) while pull-load is enabled (the footer is
 * shown only then). Auto-refresh, auto-load-more and the pinned time are taken and ignored;
 * stopLoadMore has nothing to stop.
 */
public class XRefreshView extends LinearLayout {

	private XRefreshViewListener mListener;
	private View mFooter;
	private boolean mPullLoadEnable;
	private boolean mRefreshing;

	public XRefreshView(Context context) {
		this(context, null);
	}

	public XRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
	}

	public void setPinnedTime(int time) {
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		if (mFooter != null) {
			mFooter.setVisibility(enable ? VISIBLE : GONE);
		}
	}

	/**
	 * Puts the footer under the content; the content children share the height left above it.
	 */
	public void setCustomFooterView(View footer) {
		if (mFooter != null) {
			removeView(mFooter);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			lp.height = 0;
			lp.weight = 1f;
			child.setLayoutParams(lp);
		}
		mFooter = footer;
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPullLoadEnable && mListener != null) {
					mListener.onLoadMore(false);
				}
			}
		});
		footer.setVisibility(mPullLoadEnable ? VISIBLE : GONE);
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setXRefreshViewListener(XRefreshViewListener listener) {
		mListener = listener;
	}

	public void startRefresh() {
		if (mListener != null && !mRefreshing) {
			mRefreshing = true;
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
	}

	public void stopLoadMore() {
	}

	public interface XRefreshViewListener {
		void onRefresh();

		void onLoadMore(boolean isSilence);
	}

	public static class SimpleXRefreshListener implements XRefreshViewListener {
		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore(boolean isSilence) {
		}
	}
}
