/*
 * Shows an agreement page in a web view, with a confirm button below it. onCreate styles the title
 * bar, then calls initView, initEvent and initData in that order. Pressing the button hands
 * RESULT_OK and an intent that names RegActivity back to the caller, then closes the screen.
 * initData sets up and loads the web view only when weburl is non-empty: it loads the server base
 * URL plus that path and keeps every followed link inside the same view.
 */
package com.pellenex.medic.fm.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class AgreementActivity extends SmartActivity implements IInit {

	Activity mContext;

	/**
	 * Path appended to Tools.getServerUrl(); when it is empty, initData skips all web view setup
	 * and loading.
	 */
	String weburl = "";
	String title = "";
	WebView webview;
	private Button btnOK;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_agreement);
		mContext = this;
		
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText(R.string.activity_agreement_title);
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
		btnOK = (Button) findViewById(R.id.btnOK);
	}

	@Override
	public void initEvent() {
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent data = new Intent();

				data.setClass(mContext, RegActivity.class);
				// The caller receives this intent in onActivityResult with RESULT_OK; the class
				// set on it is RegActivity.
				setResult(Activity.RESULT_OK, data);
				mContext.finish();
			}
		});
	}

	@Override
	public void initData() {
		if (!TextUtils.isEmpty(weburl)) {
			WebSettings settings = webview.getSettings();
			settings.setUseWideViewPort(true);
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);

			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);
			// A cached copy is served when one exists, and the network is used only when nothing
			// is cached.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			webview.loadUrl(Tools.getServerUrl()+weburl);

			// Both overrides only call super, so title and progress events get the default
			// handling.
			webview.setWebChromeClient(new WebChromeClient() {
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
				}
			});

			webview.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);

					return true;
				}
			});
		}
	}
}
