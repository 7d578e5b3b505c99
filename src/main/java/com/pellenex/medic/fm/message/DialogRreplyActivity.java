/*
 * Shows one student question and lets a teacher post an answer to it. initView reads the message
 * id and a states value from intent extras. initData then fetches the question by that id, and the
 * submit button posts the answer under the same id. Fetched data goes from the Gson reply, through
 * an org.json copy, into a fastjson DialogInfo that fills the question and its send time. An
 * accepted answer closes the screen, and a rejected one leaves it open with the typed text intact.
 */
package com.pellenex.medic.fm.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogRreplyActivity extends SmartActivity implements IInit {

	private Activity mActivity = null;
	private TextView txtquestion;
	private EditText txtanswer;
	private Button btnsubmit;
	private TextView txtsend_time;
	private LinearLayout layanswer;

	private String msg_id, states;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setAbContentView(R.layout.activity_dialog_rreply);

		final SmartTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("师生交流");
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.getLogoView().setPadding(0, 0, 0, 0);
		mAbTitleBar.setTitleBarBackground(R.color.new_orange);
		mAbTitleBar.setTitleTextMargin(0, 0, 0, 0);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		this.setTitleBarAbove(true);

		mActivity = DialogRreplyActivity.this;

		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		txtquestion = (TextView) mActivity.findViewById(R.id.txtquestion);
		txtanswer = (EditText) mActivity.findViewById(R.id.txtanswer);
		txtsend_time = (TextView) mActivity.findViewById(R.id.txtsend_time);
		btnsubmit = (Button) mActivity.findViewById(R.id.btnsubmit);
		layanswer = (LinearLayout) mActivity.findViewById(R.id.layanswer);

		// msg_id is sent as stid by both send and submit, so the launching intent must supply it
		// for either request to name a question.
		msg_id = getIntent().getStringExtra("msg_id");
		states = getIntent().getStringExtra("states");

		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void initEvent() {
		btnsubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (validateInput()) {
					submit();
				}
			}
		});
	}

	@Override
	public void initData() {
		send();
	}

	private void send() {
		// Shows the dialog built in initView directly, while submit uses the base class progress
		// helpers.
		progressDialog.show();

		Ion.with(this).load(Tools.getServerUrl() + "/Message/DialogContent.do").setBodyParameter("stid", msg_id).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						progressDialog.dismiss();
						if (result != null) {
							System.out.println("result:" + result);
							try {
								// Only code "1" loads the page; every other code, including an
								// expired session, just shows the server's error_msg.
								if ("1".equals(result.get("error_code").getAsString())) {
									// The Gson object is re-parsed from its JSON text into
									// org.json so setNetData can read it; a parse failure lands in
									// the catch below and is only printed.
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
			// getString returns the data value as JSON text, which fastjson then binds to
			// DialogInfo; a reply without a data key throws JSONException, and the page stays
			// unfilled.
			DialogInfo dialog = JSON.parseObject(jsonResponse.getString("data"), DialogInfo.class);
			if (dialog != null) {
				loadpage(dialog);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadpage(DialogInfo dialog) {
		// Only the question and its creation date are filled; the answer field is left for the
		// teacher to type.
		txtquestion.setText(dialog.getQuestion());
		txtsend_time.setText(dialog.getCreate_date());

	}

	public void submit() {
		showProgressDialog();
		// Posts the same stid as the fetch, together with the typed answer. error_code "1" shows
		// the message and closes the screen, and "0" shows it and stays open. Any other code is
		// reported as an expired session, and a missing response or body is reported as a network
		// failure.
		Ion.with(this).load(Tools.getServerUrl() + "/Message/DialogTeacherAnswer.do").setBodyParameter("stid", msg_id)
				.setBodyParameter("answer", txtanswer.getText().toString()).asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						removeProgressDialog();
						if (result != null && result.getResult() != null) {
							String error_code = result.getResult().get("error_code").getAsString();
							if ("1".equals(error_code)) {
								showToast(result.getResult().get("error_msg").getAsString());
								finish();
							} else if ("0".equals(error_code)) {
								showToast(result.getResult().get("error_msg").getAsString());
							} else {
								showToast(R.string.sessionout);
							}
						} else {
							showToast("网络连接失败");
						}
					}
				});

	}

	public boolean validateInput() {
		// Rejects only an empty field; text made only of spaces passes because isEmpty checks
		// length, not content.
		if (TextUtils.isEmpty(txtanswer.getText().toString())) {
			showToast("问题不能为空！");
			return false;
		}
		return true;
	}

}
