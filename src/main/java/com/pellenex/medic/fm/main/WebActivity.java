/*
 * Displays a web page and copies its title into the title bar. onCreate styles the title bar, then
 * runs initView, initEvent and initData in that order. The chrome client needs the WebView to be
 * found first, and it must be attached before loadUrl so that the first title the page reports
 * reaches the bar.
 */
package com.pellenex.medic.fm.main;

import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

/**
 * Shows the page of the extra "url"; the title bar takes the page's title.
 */
public class WebActivity extends SmartActivity implements IInit {

	private WebView webview;
	private SmartTitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_web);
		titleBar = getTitleBar();
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.getLogoView().setPadding(0, 0, 0, 0);
		titleBar.setTitleBarBackground(R.color.new_orange);
		titleBar.setTitleTextMargin(0, 0, 0, 0);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		webview = (WebView) findViewById(R.id.webview);
	}

	@Override
	public void initEvent() {
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// This runs each time the WebView reports a title, so the bar follows later pages
				// too. titleBar is assigned in onCreate before any load starts.
				titleBar.setTitleText(title);
			}
		});
	}

	@Override
	public void initData() {
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
