/*
 * Lets a user edit card details and save them to the server under the session cookie passed in.
 * initData reads the cookie, user, card and school ids from the launching intent. The save button
 * posts them together with the displayed school name. A reply containing "flag" returns the shown
 * school and class names to the caller with RESULT_OK. A reply with state "error" shows a failure
 * toast instead.
 */
package com.pellenex.medic.fm.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class ModifyCardActivity extends SmartActivity implements IInit {
	private TextView cardNum;
	private TextView school;
	private RelativeLayout schoolLayout;
	private TextView cls;
	private RelativeLayout clsLayout;
	private Button saveBtn;

	/**
	 * Session cookie from the caller, sent as the Cookie header on save.
	 */
	private String strCK;
	private String strUserId;
	private String strUserType;
	private String strSchoolId;
	private String mCardId;
	private String mUnitId;// 所在学校/科室ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_modify_card);
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("卡信息修改");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(false);
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		cardNum = (TextView) findViewById(R.id.cardNum);
		school = (TextView) findViewById(R.id.school);
		schoolLayout = (RelativeLayout) findViewById(R.id.schoolLayout);
		cls = (TextView) findViewById(R.id.cls);
		clsLayout = (RelativeLayout) findViewById(R.id.clsLayout);
		saveBtn = (Button) findViewById(R.id.saveBtn);
	}

	@Override
	public void initEvent() {
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// strSchoolId is sent as both join_school_id and school_id, and the school name
				// comes from the on-screen text.
				Ion.with(ModifyCardActivity.this).load(Tools.getServerUrl() + "/phoneloginservice/SaveeditCard.do").setHeader("Cookie", strCK).setBodyParameter("card_id", mCardId)
						.setBodyParameter("join_school_id", strSchoolId).setBodyParameter("join_school_name", school.getText().toString()).setBodyParameter("school_id", strSchoolId)
						.setBodyParameter("unit_id", mUnitId).setBodyParameter("user_id", strUserId).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
							@Override
							public void onCompleted(Exception e, Response<JsonObject> result) {
								removeProgressDialog();
								if (result != null) {
									System.out.println("result:" + result.getResult());
									try {
										// Only the presence of "flag" decides success; its value
										// is read but not checked, so any value closes the screen.
										if (result.getResult().has("flag")) {
											result.getResult().get("flag").getAsString();
											Intent intent = new Intent();
											intent.putExtra("join_school_name", school.getText().toString());
											intent.putExtra("join_cls_name", cls.getText().toString());
											// The caller receives the school and class texts as
											// shown here, not values echoed by the server.
											setResult(RESULT_OK, intent);
											finish();
										} else if (result.getResult().has("state")) {
											String state = result.getResult().get("state").getAsString();
											if ("error".equals(state)) {
												showToast("保存失败");
											}
										}
									} catch (Exception ee) {
										ee.printStackTrace();
									}
								} else {
									showToast("网络连接失败");
									e.printStackTrace();
								}
							}
						});
			}
		});
	}

	@Override
	public void initData() {
		// Missing extras leave these fields null, and Ion then receives null header or body
		// values.
		Intent intent = getIntent();
		strCK = intent.getStringExtra("ck");
		strUserId = intent.getStringExtra("user_id");
		strUserType = intent.getStringExtra("user_type");
		mCardId = intent.getStringExtra("card_id");
		strSchoolId = intent.getStringExtra("school_id");
	}
}
