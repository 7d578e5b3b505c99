/*
 * Splash screen that waits about two seconds on a timer, then opens LoginActivity and finishes
 * itself. onCreate runs initView, initEvent and initData in that order, and initData starts the
 * countdown. It also holds a login path. checkLogin reads saved credentials and either calls
 * login1 or moves on at once. login1 posts the credentials to the server, records the outcome in
 * the "login" preferences, fills the AppUser singleton through parseResources on success, and then
 * opens the login screen.
 */
package com.pellenex.medic.fm.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.smart.activity.SmartActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends SmartActivity implements IInit {
	/**
	 * Lets loadMain, which the timer task calls, finish this screen.
	 */
	Activity activity;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Ticks left before the login screen opens. initData sets it, the timer task decrements it and
	 * stopTimer zeroes it.
	 */
	int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		activity = this;
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		Tools.setApplication(getApplication());
	}

	@Override
	public void initEvent() {
	}

	@Override
	public void initData() {
		// Ticks come at 0 s, 1 s and 2 s. The first two only decrement, from 2 to 1 and then from
		// 1 to 0. The tick at 2 s sees 0 and opens the login screen.
		count = 2;
		startCount();
	}

	private void loadMain() {
		// Finishing after the start means this screen is not left behind the login screen.
		Intent mainIntent = new Intent();
		mainIntent.setClass(this, LoginActivity.class);
		startActivity(mainIntent);
		activity.finish();
	}

	/**
	 * 定时器
	 */
	public void startCount() {
		timer = new Timer();
		// The task runs on the Timer's own background thread.
		timerTask = new TimerTask() {
			public void run() {
				if (count <= 0) {
					stopTimer();
					loadMain();
				}
				// This still runs on the final tick after stopTimer, so count ends at -1.
				count--;
			}
		};
		// Starts with no delay and repeats every 1000 ms.
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * 停止定时器
	 */
	private void stopTimer() {
		if (timer != null) {
			// When called from inside the task, cancel lets the current run complete, so loadMain
			// and the decrement still execute.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		count = 0;
	}

	private void checkLogin() {
		// Missing keys give empty strings.
		SharedPreferences loginpre = getSharedPreferences("login",Context.MODE_PRIVATE);
		String userName = loginpre.getString("un", "");
		String passWord = loginpre.getString("pw", "");
		// Only the user name decides. A stored name is sent even with an empty password.
		if (!TextUtils.isEmpty(userName)) {
			login1(userName, passWord);
		} else {
			loadMain();
		}

	}

	public void login1(String name, String pw) {
		showProgressDialog();

		Builders.Any.U builder = Ion
				.with(this)
				.load(Tools.getServerUrl() + "/bus_syrj_security_check")
				.setBodyParameter("loginname",
						name)
				.setBodyParameter("password",
						pw)
				.setBodyParameter("isphone", "1")
				.setBodyParameter("code", "")
				.setBodyParameter("fromurl", "");

		/**
		 * asjsonobject()将返回的值转换成json对象
		 * withrespones()将故户端发送的信息包含进去服务器会返回客户端头一些验证信息等等
		 */
		builder.asJsonObject().withResponse()
				.setCallback(
						new FutureCallback<Response<JsonObject>>() {
							@Override
							public void onCompleted(Exception e,
													Response<JsonObject> response) {
								removeProgressDialog();

								if (response != null ) {
									try {
										String status = response
												.getResult().get("status").getAsString();
										// Status "1" means success, which stores islogin as 1. Any
										// other status stores 2.
										if ("1".equals(status)) {
											JSONObject jsonobject = new JSONObject(response.getResult().toString());
											parseResources(jsonobject);
											//登录成功 标记为已登录
											SharedPreferences.Editor editorPre = getSharedPreferences(
													"login",Context.MODE_PRIVATE).edit();
											editorPre.putString("islogin", "1");
											editorPre.commit();
										} else {
											//登录失败 标记为离线模式
											SharedPreferences.Editor editorPre = getSharedPreferences(
													"login",Context.MODE_PRIVATE).edit();
											editorPre.putString("islogin", "2");
											editorPre.commit();
										}
									} catch (JSONException e1) {
										showToast("返回参数异常");
										e1.printStackTrace();
									} finally {
										// Runs whenever a response arrived, whether login
										// succeeded, failed or its body could not be parsed.
										loadMain();
									}
								} else {
									// A null response shows a toast and leaves the user on this
									// screen.
									showToast("网络连接失败");
									e.printStackTrace();
								}
							}
						});
	}

	/**
	 * Copies the login result into AppUser: the user id, a fresh Resources, an index of two empty
	 * strings, and each named array under resources. getJSONArray throws when a key is missing,
	 * and the catch then ends the copy. So arrays before the missing key are set, and the rest
	 * keep their Resources defaults.
	 */
	private void parseResources(JSONObject reObj) {
		try {
			AppUser appUser = AppUser.getInstance();
			appUser.setUserUID(reObj.getString("userUID"));
			appUser.setR(new AppUser.Resources());
			JSONObject reSour = reObj.getJSONObject("resources");
			String[] indexarray = new String[2];
			indexarray[0] = "";
			indexarray[1] = "";
			appUser.getR().setIndex(indexarray);
			JSONArray myplan = reSour.getJSONArray("myPlan");
			// An empty array calls no setter, so its field keeps the new Resources default.
			if (myplan != null && myplan.length() > 0) {
				String[] myPlanArr = new String[myplan.length()];
				for (int k = 0; k < myplan.length(); k++) {
					myPlanArr[k] = myplan.getString(k);
				}
				appUser.getR().setMyPlan(myPlanArr);
			}

			JSONArray myFalseExam = reSour.getJSONArray("myFalseExam");
			if (myFalseExam != null && myFalseExam.length() > 0) {
				String[] falseExamArr = new String[myFalseExam.length()];
				for (int a = 0; a < myFalseExam.length(); a++) {
					falseExamArr[a] = myFalseExam.getString(a);
				}
				appUser.getR().setMyFalseExam(falseExamArr);
			}

			JSONArray message = reSour.getJSONArray("message");
			if (message != null && message.length() > 0) {
				String[] messageArr = new String[message.length()];
				for (int b = 0; b < message.length(); b++) {
					messageArr[b] = message.getString(b);
				}
				appUser.getR().setMessage(messageArr);
			}
			JSONArray testOnline = reSour.getJSONArray("testOnline");
			if (testOnline != null && testOnline.length() > 0) {
				String[] testOnlineArr = new String[testOnline.length()];
				for (int k = 0; k < testOnline.length(); k++) {
					testOnlineArr[k] = testOnline.getString(k);
				}
				appUser.getR().setTestOnline(testOnlineArr);
			}
			JSONArray weakKnolodge = reSour.getJSONArray("weakKnolodge");
			if (weakKnolodge != null && weakKnolodge.length() > 0) {
				String[] weakKnolodgeArr = new String[weakKnolodge.length()];
				for (int k = 0; k < weakKnolodge.length(); k++) {
					weakKnolodgeArr[k] = weakKnolodge.getString(k);
				}
				appUser.getR().setWeakKnolodge(weakKnolodgeArr);
			}
			JSONArray scoresRank = reSour.getJSONArray("scoresRank");
			if (scoresRank != null && scoresRank.length() > 0) {
				String[] scoresRankArr = new String[scoresRank.length()];
				for (int k = 0; k < scoresRank.length(); k++) {
					scoresRankArr[k] = scoresRank.getString(k);
				}
				appUser.getR().setScoresRank(scoresRankArr);
			}
			JSONArray video = reSour.getJSONArray("video");
			if (video != null && video.length() > 0) {
				String[] videoArr = new String[video.length()];
				for (int k = 0; k < video.length(); k++) {
					videoArr[k] = video.getString(k);
				}
				appUser.getR().setVideo(videoArr);
			}
			JSONArray videoAnswer = reSour.getJSONArray("videoAnswer");
			if (videoAnswer != null && videoAnswer.length() > 0) {
				String[] videoAnswerArr = new String[videoAnswer.length()];
				for (int k = 0; k < videoAnswer.length(); k++) {
					videoAnswerArr[k] = videoAnswer.getString(k);
				}
				appUser.getR().setVideoAnswer(videoAnswerArr);
			}
			JSONArray userInfo = reSour.getJSONArray("userInfo");
			if (userInfo != null && userInfo.length() > 0) {
				String[] userInfoArr = new String[userInfo.length()];
				for (int k = 0; k < userInfo.length(); k++) {
					userInfoArr[k] = userInfo.getString(k);
				}
				appUser.getR().setUserInfo(userInfoArr);
			}

		} catch (Exception e) {
			// Errors are only logged, and login1 still stores islogin as 1.
			e.printStackTrace();
		}
	}
}
