// Stand-in written from the app's callers: only the members the app uses.
package com.smart.view.sliding;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tab labels over a ViewPager of the given fragments. A tap on a label shows its page
 * at once (no smooth scroll: that one moves only as frames are drawn);
 * the label of the shown page takes the select colour and the selected state. The pager gets
 * its adapter once the view is attached: then the fragments go to the child FragmentManager of
 * the fragment whose view holds this one, or to the activity's when no fragment does.
 */
public class SmartSlidingTabView extends LinearLayout {

	private LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private final List<TextView> mTabs = new ArrayList<TextView>();
	private final List<Fragment> mFragments = new ArrayList<Fragment>();
	private final List<Long> mIds = new ArrayList<Long>();
	private long mNextId;
	private FragmentPagerAdapter mAdapter;

	private int mTabTextColor = 0xff000000;
	private int mTabSelectColor = 0xff000000;
	private int mTabBackgroundResource;
	private int mSelected;
	private int[] mTabPadding;

	public SmartSlidingTabView(Context context) {
		this(context, null);
	}

	public SmartSlidingTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.setFillViewport(true);
		scroll.setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(HORIZONTAL);
		scroll.addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mViewPager = new ViewPager(context);
		mViewPager.setId(View.generateViewId());
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAdapter == null) {
			mAdapter = new FragmentPagerAdapter(findFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					return mFragments.get(position);
				}

				@Override
				public int getCount() {
					return mFragments.size();
				}

				// A page is known by its fragment, so a replaced fragment gets a page of its own.
				@Override
				public long getItemId(int position) {
					return mIds.get(position);
				}

				@Override
				public int getItemPosition(Object object) {
					int i = mFragments.indexOf(object);
					return i < 0 ? POSITION_NONE : i;
				}
			};
			mViewPager.setAdapter(mAdapter);
		}
	}

	private FragmentManager findFragmentManager() {
		FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
		boolean found = true;
		while (found) {
			found = false;
			for (Fragment f : fm.getFragments()) {
				if (f != null && f.getView() != null && holds(f.getView())) {
					fm = f.getChildFragmentManager();
					found = true;
					break;
				}
			}
		}
		return fm;
	}

	private boolean holds(View view) {
		if (this == view) {
			return true;
		}
		ViewParent p = getParent();
		while (p != null) {
			if (p == view) {
				return true;
			}
			p = p.getParent();
		}
		return false;
	}

	public void addItemView(String text, Fragment fragment) {
		final int index = mTabs.size();
		TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		if (mTabBackgroundResource != 0) {
			tab.setBackgroundResource(mTabBackgroundResource);
		}
		if (mTabPadding != null) {
			tab.setPadding(mTabPadding[0], mTabPadding[1], mTabPadding[2], mTabPadding[3]);
		}
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(index, false);
			}
		});
		mTabs.add(tab);
		mFragments.add(fragment);
		mIds.add(mNextId++);
		mTabLayout.addView(tab, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		selectTab(mSelected);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/** The whole set of tabs: it replaces the tabs there were (the callers call it again after a reload). */
	public void addItemViews(List<String> texts, List<Fragment> fragments) {
		mTabs.clear();
		mFragments.clear();
		mIds.clear();
		mTabLayout.removeAllViews();
		for (int i = 0; i < texts.size(); i++) {
			addItemView(texts.get(i), fragments.get(i));
		}
	}

	private void selectTab(int position) {
		mSelected = position;
		for (int i = 0; i < mTabs.size(); i++) {
			TextView tab = mTabs.get(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? mTabSelectColor : mTabTextColor);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPager.setOnPageChangeListener(listener);
	}

	public void setTabTextColor(int color) {
		mTabTextColor = color;
		selectTab(mSelected);
	}

	public void setTabSelectColor(int color) {
		mTabSelectColor = color;
		selectTab(mSelected);
	}

	public void setTabBackgroundResource(int resId) {
		mTabBackgroundResource = resId;
		for (TextView tab : mTabs) {
			tab.setBackgroundResource(resId);
		}
	}

	public void setTabLayoutBackgroundResource(int resId) {
		mTabLayout.setBackgroundResource(resId);
	}

	public void setTabPadding(int left, int top, int right, int bottom) {
		mTabPadding = new int[] { left, top, right, bottom };
		for (TextView tab : mTabs) {
			tab.setPadding(left, top, right, bottom);
		}
	}
}
