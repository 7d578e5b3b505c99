/*
 * Displays one message: the "title" intent extra becomes the title bar text, and the "content"
 * extra is rendered as HTML in a web view.
 */
package com.pellenex.medic.fm.main.msg;

import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class MessageInfoActivity extends SmartActivity implements IInit {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_msg_info);
		
		// MsgCF's list item click supplies both the title and content extras; getStringExtra
		// returns null when an extra is absent.
		String title = getIntent().getStringExtra("title");
		SmartTitleBar mSmartTitleBar = getTitleBar();
		mSmartTitleBar.setTitleText(title);
		mSmartTitleBar.setLogo(R.drawable.button_selector_back);
		mSmartTitleBar.setTitleBarBackground(R.color.plan_blue);
		mSmartTitleBar.setTitleTextMargin(10, 0, 0, 0);
		mSmartTitleBar.setLogoLine(R.drawable.line);
		mSmartTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		this.setTitleBarAbove(false);
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		webView = (WebView) findViewById(R.id.textView);
		String content = getIntent().getStringExtra("content");
		// The content is loaded as text/html in UTF-8 with no base URL, so its markup is rendered
		// rather than shown as plain text.
		webView.loadDataWithBaseURL(null,content,"text/html",
                "utf-8",null);
	}

	@Override
	public void initEvent() {

	}

	@Override
	public void initData() {

	}

}
