/*
 * Shows the detail of one exam point. onCreate styles the title bar, reads the "examPoint" intent
 * extra, then calls initView, initEvent and initData in that order. initData posts the user id and
 * the exam point to the server's detail endpoint through Ion. A reply with status "1" fills the
 * title, year and analysis views from its "data" object. Any other status shows the reply's "msg"
 * as a toast, and no reply at all shows a network-failure toast.
 */
package com.pellenex.medic.fm.exampoint;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class ExampointInfoActivity extends SmartActivity implements IInit {

	private Activity mActivity = null;
	TextView tv_title, tv_time, tv_content;
	String examPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		
		setAbContentView(R.layout.activity_exampoint_info);
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("我的考点");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(false);
		// Read before initData runs so the request body carries it; if the extra is absent this is
		// null.
		examPoint = getIntent().getStringExtra("examPoint");
		// Views must be bound before the request is sent, because the callback's setNetData writes
		// straight into them.
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
	}

	@Override
	public void initEvent() {
	}

	@Override
	public void initData() {
		getExampointInfo();
	}
	
	private void getExampointInfo() {
		
		Ion
				.with(mActivity)
				.load(Tools.getServerUrl() +"/phone_exampoint/exam_point_dtl.do")
				.setBodyParameter("userUID", Tools.getUserId(this))
				.setBodyParameter("examPoint", examPoint)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// Only when result is null is the exception e used, so e is assumed to be set in
				// that case.
				if (result != null) {
					System.out.println("result:" + result);
					// Status is compared as a string, so both a JSON string "1" and a JSON number
					// 1 match, since getAsString turns a number into its text.
					String status = result.get("status").getAsString();
					if ("1".equals(status)) {
						JsonObject data = result.get("data").getAsJsonObject();
						setNetData(data);
					} else {
						Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * All three keys must be present in data, because get returns null for a missing member and
	 * getAsString would then throw.
	 */
	private void setNetData(JsonObject data){
		tv_title.setText(data.get("mode_name").getAsString());
		// Puts the "年份：" label in front of the server's history_years text.
		tv_time.setText("年份：" + data.get("history_years").getAsString());
		tv_content.setText(data.get("ep_analysis").getAsString());
	}


}
