package com.pellenex.medic.fm.testonline.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

/**
 * Shows a screen titled "未做题目" with the shared title bar style (back logo, blue background,
 * centered title) and the bottom bar hidden. It inflates the go_over_paper options menu. Its
 * initView, initEvent and initData hooks are empty, so only the layout and title bar appear.
 */
public class GoOverPaperActivity extends SmartActivity implements IInit {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_go_over_paper);
		
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("未做题目");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		this.setTitleBarAbove(true);
		
		mAbBottomBar.setVisibility(View.GONE);
		
		initView();
		initEvent();
		initData();
	}

	/**
	 * Returning true lets the inflated menu be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go_over_paper, menu);
		return true;
	}

	@Override
	public void initView() {
	}

	@Override
	public void initEvent() {
	}

	@Override
	public void initData() {
	}
}
