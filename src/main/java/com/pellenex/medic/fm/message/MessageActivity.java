/*
 * Hosts a message centre with two swipeable tabs, one for system messages and one for
 * teacher-student dialogs, in its own screen with a title bar. The title bar carries an add button
 * that opens DialogAddActivity. The button starts hidden, and the page listener shows it when the
 * dialog tab is selected. Tab labels and fragments are collected in two parallel lists and handed
 * together to the sliding tab view, which pairs them by position.
 */
package com.pellenex.medic.fm.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.message.fmt.DialogListFragment;
import com.pellenex.medic.fm.message.fmt.SysMessageListFragment;
import com.smart.activity.SmartActivity;
import com.smart.view.sliding.SmartSlidingTabView;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends SmartActivity implements IInit {
	private Activity mActivity = null;
	private SmartSlidingTabView mAbSlidingTabView;
	private String menu_type;
	public View rightview;
	private List<Fragment> mFragments;
	private List<String> tabTexts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setAbContentView(R.layout.activity_message);

		final SmartTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("消息中心");
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.getLogoView().setPadding(0, 0, 0, 0);
		mAbTitleBar.setTitleBarBackground(R.color.new_orange);
		mAbTitleBar.setTitleTextMargin(0, 0, 0, 0);
		// Inflated without a parent, so the add view takes no layout params from its XML root and
		// is placed by the title bar's addRightView.
		rightview = mInflater.inflate(R.layout.view_add, null);
		rightview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent myIntent = new Intent(mActivity, DialogAddActivity.class);
				mActivity.startActivityForResult(myIntent, 0);

			}
		});
		mAbTitleBar.addRightView(rightview);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		this.setTitleBarAbove(true);
		// INVISIBLE keeps the button's space reserved in the title bar while the first tab is
		// showing.
		rightview.setVisibility(View.INVISIBLE);
		// Falls back to "0" when the launching intent has no menu_type extra.
		menu_type = getIntent().getStringExtra("menu_type") != null ? getIntent().getStringExtra("menu_type") : "0";

		// Both lists must exist before initView, which fills them.
		tabTexts = new ArrayList<String>();
		mFragments = new ArrayList<Fragment>();

		mActivity = MessageActivity.this;

		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		mAbSlidingTabView = (SmartSlidingTabView) findViewById(R.id.mAbSlidingTabView);

		mAbSlidingTabView.setTabTextColor(Color.rgb(0x56, 0x56, 0x56));
		mAbSlidingTabView.setTabSelectColor(Color.rgb(0xd3, 0x0a, 0x18));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		mAbSlidingTabView.setTabPadding(this.getResources().getDimensionPixelSize(R.dimen.new_pading_28),
				this.getResources().getDimensionPixelSize(R.dimen.new_padding20), this.getResources().getDimensionPixelSize(R.dimen.new_pading_28),
				this.getResources().getDimensionPixelSize(R.dimen.new_padding20));

		// Labels and fragments are added in matching order, so index 0 is system messages and
		// index 1 is the dialog list; the page listener below relies on these positions.
		tabTexts.add("系统消息");
		SysMessageListFragment fragment1 = new SysMessageListFragment();
		mFragments.add(fragment1);
		tabTexts.add("师生交流");
		DialogListFragment fragment2 = new DialogListFragment();

		mFragments.add(fragment2);
		mAbSlidingTabView.addItemViews(tabTexts, mFragments);

		mAbSlidingTabView.setOnPageChangeListener(new OnPageChangeListener() {

			// the add button is only offered on the dialog tab
			@Override
			public void onPageSelected(int idx) {
				// Tests for index 0 rather than 1, so every page after the first shows the button.
				if (idx == 0) {
					rightview.setVisibility(View.INVISIBLE);
				} else {
					rightview.setVisibility(View.VISIBLE);
				}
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps the options menu enabled, though nothing is added to it.
		return true;
	}

}
