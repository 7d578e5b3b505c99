/*
 * Runs password recovery in two server calls. The verify button requires a phone number and posts
 * it to the SMS endpoint. On error_code "0" it disables itself, enables submit and starts a
 * 30-second countdown on the button. The submit button posts the id card, phone, code and both
 * password fields. It saves any Cookie header of the sent request under "power"/"CK", and on
 * error_code "1" it saves the new password under "login"/"pw" and closes. Both requests show a
 * progress dialog that their callback removes first.
 */
package com.pellenex.medic.fm.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class FindBackActivity extends SmartActivity implements IInit {

	private Timer timer;
	private TimerTask timerTask;
	private Activity mContext;

	/**
	 * Seconds left in the countdown. The timer thread decrements it, the posted Runnables read it
	 * on the UI thread, and the verify callback resets it.
	 */
	int count = 30;
	private EditText phone;
	private EditText verifycode;
	private EditText qq;
	private EditText idCard;
	private EditText pw;
	private EditText pw2;

	private Button submitBtn;
	/**
	 * Holds the last Cookie header value seen on a submit request; the same value is also written
	 * to preferences.
	 */
	private String strCK;

	private Button verifybtn;

	/**
	 * Runs the task at once and then every 1000 ms on the Timer's own thread; button changes are
	 * posted with runOnUiThread because views may only be changed on the main thread.
	 */
	public void startCount() {

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Starting from 30, the ticks show 30 down to 1; the tick where count reaches 0
				// restores the "重新获取" label, enables the button and cancels the task.
				if (count > 0) {
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							verifybtn.setText(" " + count + " 秒 ");
						}
					});
				} else {
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							verifybtn.setText("重新获取");
							verifybtn.setEnabled(true);
						}
					});
					// countdown finished, stop this task so a new request starts a clean one
					cancel();
				}
				// This still runs on the final tick after cancel(), so count is left at -1 until
				// the next successful request resets it.
				count--;
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_find_back_new);
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("找回密码");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.getLogoView().setPadding(0, 0, 0, 0);
		titleBar.setTitleBarBackground(R.color.new_orange);
		titleBar.setTitleTextMargin(0, 0, 0, 0);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(false);

		mContext = this;

		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		phone = (EditText) findViewById(R.id.phone);
		verifycode = (EditText) findViewById(R.id.verifycode);
		qq = (EditText) findViewById(R.id.qq);
		idCard = (EditText) findViewById(R.id.idCard);
		pw = (EditText) findViewById(R.id.pw);
		pw2 = (EditText) findViewById(R.id.pw2);

		verifybtn = (Button) findViewById(R.id.verifybtn);
		submitBtn = (Button) findViewById(R.id.submitBtn);

	}

	@Override
	public void initEvent() {
		verifybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String phoneNum = String.valueOf(phone.getEditableText());
				// An empty field stops here: the alert's OK button only dismisses it, and no
				// request is sent.
				if (phoneNum.length() <= 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
							.setTitle("提示")
							.setMessage("请输入手机号码！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					alert.create().show();
					return;
				}
				
                showProgressDialog();
				
				Ion
						.with(FindBackActivity.this)
						.load(Tools.getServerUrl()+"/registerphone/sendPhoneMessage.do")
						.setBodyParameter("phoneMessage", phoneNum)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						
						// Removed before the reply is inspected, so the dialog closes on success,
						// server error and network failure alike.
						removeProgressDialog();
						
						if (result != null) {
							System.out.println("result:" + result);
							// A missing key or an unexpected value in the reply is caught here and
							// only printed, leaving the buttons as they were.
							try {
								String err_code = result.get("error_code")
										.getAsString();
								// "0" means the code was sent, "1" shows the server's message, "3"
								// means an unknown phone, and "2" means sending failed; any other
								// code changes nothing.
								if ("0".equals(err_code)) {
									verifybtn.setEnabled(false);
									submitBtn.setEnabled(true);
									// Reset before startCount so that each new countdown starts
									// again from 30 seconds.
									count = 30;
									startCount();
								} else if ("1".equals(err_code)) {
									showToast(result.get("error_msg").getAsString());
								} 
								else if ("3".equals(err_code)) {
									showToast("手机号不存在");
								}
								else if ("2".equals(err_code)) {
									showToast("手机号存在但发送验证码失败");
								}
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						} else {
							showToast("网络连接失败");
							e.printStackTrace();
						}
					}
				});

			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				showProgressDialog();

				Ion
						.with(FindBackActivity.this)
						.load(Tools.getServerUrl()+"/phoneRetrievePassword/doRetrievepassword.do")
						.setBodyParameter("identity_card", String.valueOf(idCard.getEditableText()))
						.setBodyParameter("mobile_num", String.valueOf(phone.getEditableText()))
						.setBodyParameter("check_code", String.valueOf(verifycode.getEditableText()))
						.setBodyParameter("pw", String.valueOf(pw.getEditableText()))
						.setBodyParameter("checkpassword", String.valueOf(pw2.getEditableText()))
						.asJsonObject().withResponse()
						.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						
						removeProgressDialog();

						if (result != null) {
							// These are the headers of the request this client sent, not of the
							// server's response, so any Cookie found is one this client attached.
							Header[] headers = result.getRequest().getHeaders()
									.toHeaderArray();
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								System.out.println("name ===" + header.getName());
								if (header.getName().equals("Cookie")) {
									strCK = header.getValue();
									// Stored under key "CK" in the private "power" preferences;
									// commit writes the value synchronously.
									SharedPreferences prefs = getSharedPreferences(
											"power", Context.MODE_PRIVATE);
									prefs.edit()
											.putString("CK", header.getValue())
											.commit();
								}

							}
						}

						if (result != null) {
							try {
								// The codes here differ from the SMS call: "1" is success, "0"
								// carries the server's message, and any other value shows a
								// generic error.
								String err_code = result.getResult()
										.get("error_code").getAsString();
								if ("1".equals(err_code)) {
									showToast("保存成功！");
									SharedPreferences prefs = getSharedPreferences(
											"login", Context.MODE_PRIVATE);
									// The password from the first field (pw, not pw2) is saved
									// under "pw" in the "login" preferences before the screen
									// closes.
									prefs.edit()
											.putString("pw",
													pw.getText().toString())
											.commit();
									mContext.finish();
								} else if ("0".equals(err_code)) {
									showToast(result.getResult().get("error_msg").getAsString());
								} else {
									showToast("未知错误，请联系管理员！");
								}
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						} else {
							// A null Response means the request itself failed, and e holds the
							// cause.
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
	}
}
