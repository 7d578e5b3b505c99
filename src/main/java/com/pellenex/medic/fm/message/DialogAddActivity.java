/*
 * Lets a student write a question and post it to the server, closing the screen once the server
 * accepts it. onCreate sets up the title bar, then runs initView, initEvent and initData in that
 * order. The views are looked up first because the click handler registered next reads them, and
 * initData does nothing here. A tap on the submit button posts only when validateInput accepts the
 * text, and the server's reply decides whether the screen closes or stays open for another try.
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

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class DialogAddActivity extends SmartActivity implements IInit {

	private Activity mActivity = null;
	private EditText txtmsg_question;
	private Button btnsubmit;

	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setAbContentView(R.layout.activity_dialog_add);

		final SmartTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("学生提问");
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.getLogoView().setPadding(0, 0, 0, 0);
		mAbTitleBar.setTitleBarBackground(R.color.new_orange);
		mAbTitleBar.setTitleTextMargin(0, 0, 0, 0);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		this.setTitleBarAbove(true);

		// Assigned before initView, which looks up its views through this reference; the content
		// view set above must already be in place for those lookups to find anything.
		mActivity = DialogAddActivity.this;

		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		txtmsg_question = (EditText) mActivity.findViewById(R.id.txtmsg_question);
		btnsubmit = (Button) mActivity.findViewById(R.id.btnsubmit);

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

	}

	/**
	 * Posts the text as msg_question. If error_code is "1", it shows the server message and closes
	 * the screen. If it is "0", it shows the message and stays open so the user can try again. Any
	 * other code is treated as an expired session. A failed request or a null response body is
	 * reported as a network failure.
	 */
	public void submit() {
		// Progress is shown before the request starts and removed first thing in the callback, so
		// it is cleared on success, on server errors and on failure.
		showProgressDialog();
		// The text is sent untrimmed as a form body field; Ion calls back on the main thread,
		// which lets the callback toast and finish directly.
		Ion.with(this).load(Tools.getServerUrl() + "/Message/DialogStudentQuestion.do").setBodyParameter("msg_question", txtmsg_question.getText().toString())
				.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {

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
		// Only a zero-length field is rejected: a question of three spaces has length 3 and is
		// posted as is.
		if (TextUtils.isEmpty(txtmsg_question.getText().toString())) {
			showToast("问题不能为空！");
			return false;
		}
		return true;
	}

}
