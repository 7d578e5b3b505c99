/*
 * Provides the same two-tab message centre as a fragment inside a SmartActivity host, using the
 * host's title bar and inflater instead of its own. The add button that opens DialogAddActivity is
 * built once. It is attached to the host's title bar only while the dialog tab is selected and
 * cleared from it otherwise. Tab labels and fragments are kept in parallel lists that are handed
 * together to the sliding tab view.
 */
package com.pellenex.medic.fm.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.message.fmt.DialogListFragment;
import com.pellenex.medic.fm.message.fmt.SysMessageListFragment;
import com.smart.activity.SmartActivity;
import com.smart.view.sliding.SmartSlidingTabView;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class MessageCF extends Fragment implements IInit {
	private SmartActivity mActivity = null;
	private View myView;
	private SmartTitleBar mAbTitleBar;
	private SmartSlidingTabView mAbSlidingTabView;
	private String menu_type;
	public View rightview;

	private List<Fragment> mFragments;
	private List<String> tabTexts;

	@Nullable
	@Override
	public View onCreateView(final @NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// The cast requires the host to be a SmartActivity; the title bar and inflater below both
		// come from it.
		mActivity = (SmartActivity) getActivity();
		// Inflated without a container; the fragment manager attaches the returned view.
		myView = inflater.inflate(R.layout.cf_message, null);

		mAbTitleBar = mActivity.getTitleBar();
		rightview = mActivity.mInflater.inflate(R.layout.view_add, null);
		rightview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent myIntent = new Intent(mActivity, DialogAddActivity.class);
			    // The host activity starts DialogAddActivity with request code 0, so any result is
			    // delivered to the host, not to this fragment.
			    mActivity.startActivityForResult(myIntent, 0);

			}
		});
		rightview.setVisibility(View.INVISIBLE);


		menu_type = "0";

		// Created before initView, which appends a label and a fragment to each.
		tabTexts = new ArrayList<String>();
		mFragments = new ArrayList<Fragment>();

		initView();
		initEvent();
		initData();
		return myView;
	}

	@Override
	public void initView() {
		mAbSlidingTabView = (SmartSlidingTabView) myView.findViewById(R.id.mAbSlidingTabView);

		mAbSlidingTabView.setTabTextColor(Color.rgb(0x56, 0x56, 0x56));
		mAbSlidingTabView.setTabSelectColor(Color.rgb(0xd3, 0x0a, 0x18));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		mAbSlidingTabView.setTabPadding(getResources().getDimensionPixelSize(R.dimen.new_pading_28), getResources().getDimensionPixelSize(R.dimen.new_padding20),
				getResources().getDimensionPixelSize(R.dimen.new_pading_28), getResources().getDimensionPixelSize(R.dimen.new_padding20));

		tabTexts.add("系统消息");
		SysMessageListFragment fragment1 = new SysMessageListFragment();
		mFragments.add(fragment1);

		tabTexts.add("师生交流");
		DialogListFragment fragment2 = new DialogListFragment();
		mFragments.add(fragment2);
		mAbSlidingTabView.addItemViews(tabTexts, mFragments);

		mAbSlidingTabView.setOnPageChangeListener(new OnPageChangeListener() {

			// the add button lives in the host's title bar only while the dialog tab is shown
			@Override
			public void onPageSelected(int idx) {
				// The view is added on entering the dialog tab, and clearRightView runs on every
				// other selection, so moving from tab 1 to 0 and back to 1 clears it before adding
				// it again.
				if (idx == 1) {
					rightview.setVisibility(View.VISIBLE);
					mAbTitleBar.addRightView(rightview);
				} else {
					rightview.setVisibility(View.INVISIBLE);
					mAbTitleBar.clearRightView();
				}
				// Gravity is set again after each add or clear of the right view.
				mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
		});

	}

	@Override
	public void initData() {

	}

	@Override
	public void initEvent() {

	}

}
