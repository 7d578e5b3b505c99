/*
 * Shows a question and, depending on its state, the answer to it, with no input fields. initView
 * reads the message id and the states value from intent extras. initData then fetches the record
 * once by that id, and loadpage fills the texts and decides whether the answer block is visible.
 * initEvent registers nothing because the screen has no controls of its own.
 */
package com.pellenex.medic.fm.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.message.entity.DialogInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogViewActivity extends SmartActivity implements IInit {

	private Activity mActivity = null;
	private TextView txtquestion;
	private TextView txtanswer;
	private TextView txtsend_time, txtsend_time1;
	private LinearLayout layanswer;

	private String msg_id, states;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setAbContentView(R.layout.activity_dialog_view);

		final SmartTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("师生交流");
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.getLogoView().setPadding(0, 0, 0, 0);
		mAbTitleBar.setTitleBarBackground(R.color.new_orange);
		mAbTitleBar.setTitleTextMargin(0, 0, 0, 0);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		this.setTitleBarAbove(true);

		mActivity = DialogViewActivity.this;

		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		txtquestion = (TextView) mActivity.findViewById(R.id.txtquestion);
		txtanswer = (TextView) mActivity.findViewById(R.id.txtanswer);
		txtsend_time = (TextView) mActivity.findViewById(R.id.txtsend_time);
		txtsend_time1 = (TextView) mActivity.findViewById(R.id.txtsend_time1);
		layanswer = (LinearLayout) mActivity.findViewById(R.id.layanswer);

		msg_id = getIntent().getStringExtra("msg_id");
		states = getIntent().getStringExtra("states");

		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void initEvent() {
	}

	@Override
	public void initData() {
		send();
	}

	private void send() {
		progressDialog.show();

		// Ion calls back on the main thread, so the toasts and view updates below need no extra
		// posting; a null result means the request or its JSON parsing failed.
		Ion.with(this).load(Tools.getServerUrl() + "/Message/DialogContent.do").setBodyParameter("stid", msg_id).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						progressDialog.dismiss();
						if (result != null) {
							System.out.println("result:" + result);
							try {
								// Any code other than "1" only shows error_msg, and the texts are
								// never set.
								if ("1".equals(result.get("error_code").getAsString())) {
									JSONObject jsonResponse = new JSONObject(result.toString());
									setNetData(jsonResponse);
								} else {

									Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();

								}

							} catch (JSONException e2) {
								e2.printStackTrace();
							}
						} else {
							Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});

	}

	private void setNetData(JSONObject jsonResponse) {

		try {
			// getString returns the data value as JSON text, which fastjson binds to DialogInfo; a
			// missing data key throws, and the exception is only printed.
			DialogInfo dialog = JSON.parseObject(jsonResponse.getString("data"), DialogInfo.class);
			if (dialog != null) {

				loadpage(dialog);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadpage(DialogInfo dialog) {
		txtquestion.setText(dialog.getQuestion());

		txtanswer.setText(dialog.getAnswer());
		// Both time fields show the record's creation date, so the question and answer rows
		// display the same time.
		txtsend_time.setText(dialog.getCreate_date());
		txtsend_time1.setText(dialog.getCreate_date());
		// the answer block is shown only for states "2" and "3"
		if (states.equals("2") || states.equals("3")) {
			layanswer.setVisibility(View.VISIBLE);
		} else {

			layanswer.setVisibility(View.GONE);
		}
	}

}
