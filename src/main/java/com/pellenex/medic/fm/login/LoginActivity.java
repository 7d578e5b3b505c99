/*
 * Signs a user in and routes them according to the server's status code. initView and onResume
 * prefill the two edit texts from the "login" preferences, and the login button posts the entered
 * values through login1. On status "1", login1 fills the AppUser singleton with parseResources and
 * then calls go, which saves credentials, uid and a traffic baseline before opening Main2Activity.
 * Other statuses show a message or hand off to BindAccountActivity. The GET-based login and the
 * Gson-based authorize follow the same status "1" rule but are not called from the flows shown
 * here.
 */
package com.pellenex.medic.fm.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.testonline.activity.QuestionActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.http.JsonHttpResponseHandler;
import com.smart.view.titlebar.SmartTitleBar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls into the IInit contract from onCreate in view, event, data order, so mProgressDialog and
 * mAbHttpUtil exist only after initData has run.
 */
public class LoginActivity extends SmartActivity implements IInit {
	private CheckBox cBoxAutoLog;
	private Button btnLogin;
	private Button btnTestQR;
	private TextView findBackBtn;
	private TextView viewforgetreg;
	private Entity loginEntity;
	private EditText un, pw;

	/**
	 * Shared HTTP client obtained in initData, used only by the GET login path.
	 */
	private AsyncHttpUtil mAbHttpUtil = null;
	private ProgressDialog mProgressDialog;
	private Context mContext;

	/**
	 * The title bar is configured but then hidden with View.GONE, so the layout itself carries the
	 * header.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_login_new);
		mContext = this;
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("用户登录");
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		titleBar.setVisibility(View.GONE);
		setTitleBarAbove(true);
		initView();
		initEvent();
		initData();
	}

	/**
	 * Only RESULT_OK results are handled, and any such result is treated as a scan whose "qrcode"
	 * extra is forwarded to showQR; data is dereferenced without a null check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			System.out.println("onActivityResult:" + data.getStringExtra("qrcode"));
			showQR(data.getStringExtra("qrcode"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void initView() {
		cBoxAutoLog = (CheckBox) findViewById(R.id.cBoxAutoLog);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		findBackBtn = (TextView) findViewById(R.id.txtViewForgetPW);
		viewforgetreg = (TextView) findViewById(R.id.txtViewForgetReg);
		un = (EditText) findViewById(R.id.un);
		pw = (EditText) findViewById(R.id.pw);
		// Prefills from the private "login" file; go writes empty strings there when auto-login is
		// unchecked, so the fields then come up blank.
		SharedPreferences p = getSharedPreferences("login", Context.MODE_PRIVATE);
		String lastUn = p.getString("un", "");
		String lastPw = p.getString("pw", "");
		un.setText(lastUn);
		pw.setText(lastPw);
	}

	@Override
	public void initEvent() {

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// String.valueOf turns a null Editable into the text "null" rather than throwing.
				String userName = String.valueOf(un.getEditableText());
				String password = String.valueOf(pw.getEditableText());
				login1(userName, password);
			}
		});

		findBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, FindBackActivity.class);
				startActivity(intent);
			}
		});
		viewforgetreg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Repeats the initView prefill so the fields show the saved preferences whenever the screen
	 * returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences p = getSharedPreferences("login", Context.MODE_PRIVATE);
		String lastUn = p.getString("un", "");
		String lastPw = p.getString("pw", "");
		un.setText(lastUn);
		pw.setText(lastPw);
	}

	/**
	 * Opens QuestionActivity with the scanned code and a fixed "class" marker of "MainActivity".
	 */
	public void showQR(String qrcode) {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, QuestionActivity.class);

		intent.putExtra("qrcode", qrcode);
		intent.putExtra("class", "MainActivity");
		startActivity(intent);
	}

	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void checkUpdata() {
	}

	/**
	 * Persists the session and leaves the login screen; callers invoke it only after a status "1"
	 * reply.
	 */
	private void go(boolean remember, String uid) {
		String un = "";
		String pw = "";
		// With remember false the stored un/pw are overwritten with empty strings, clearing any
		// earlier saved login, while uid is always stored.
		if (remember) {
			un = String.valueOf(this.un.getEditableText());
			pw = String.valueOf(this.pw.getEditableText());
		}
		SharedPreferences.Editor e = getSharedPreferences("login", Context.MODE_PRIVATE).edit();
		e.putString("un", un);
		e.putString("pw", pw);
		e.putString("uid", uid);
		e.commit();
		// 获得应用的uid
		int appUid = 0;
		float traffic = 0;
		try {
			// Looks up this package's Linux uid so traffic counters can be read per app.
			appUid = getPackageManager().getApplicationInfo("com.pellenex.medic", PackageManager.GET_ACTIVITIES).uid;
			// Sent plus received bytes converted to MiB, e.g. 3,145,728 + 1,048,576 bytes gives
			// 4.0; if the package lookup throws, traffic stays 0.
			traffic = (TrafficStats.getUidTxBytes(appUid) + TrafficStats.getUidRxBytes(appUid)) / (float) (1024 * 1024);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// 保存初始流量
		e.putFloat("traffic", traffic);
		// Second commit on the same editor, needed because traffic is put after the first commit.
		e.commit();

		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, Main2Activity.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack so Back from Main2Activity does
		// not return here.
		finish();
	}

	/**
	 * Returns true only when the JSON maps to Entity with status "1"; malformed JSON or any
	 * exception yields false, and loginEntity is replaced even when the status is not "1".
	 */
	private boolean authorize(String result) {
		try {
			Gson gson = new Gson();
			Object obj = gson.fromJson(result, Entity.class);
			if (obj instanceof Entity) {
				loginEntity = (Entity) obj;
				if ("1".equals(loginEntity.status)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Gson fills these fields by matching JSON keys to the field names.
	 */
	private class Entity {
		String status;
		String msg;
		String userUID;
	}

	/**
	 * Sends the credentials as raw query parameters appended to the configured base URL, without
	 * encoding.
	 */
	private void login(String un, String pw) {

		String url = Tools.getPropertiesURL(this) + "webService/login.action?loginName=" + un + "&passwd=" + pw;

		mAbHttpUtil.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				// A status other than "1" ends silently, with no message to the user.
				try {
					// status=1,登录成功
					if ("1".equals(response.getString("status"))) {
						go(cBoxAutoLog.isChecked(), response.getString("userUID"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			};

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {

				showToast(error.getMessage());

			};

			// onStart and onFinish bracket the request so the progress dialog is removed on
			// success and failure alike.
			@Override
			public void onStart() {
				showProgressDialog();
			};

			@Override
			public void onFinish() {
				removeProgressDialog();
			};

		});
	}

	/**
	 * Copies the reply's userUID and resource lists into the AppUser singleton.
	 */
	public static void parseResources(JSONObject result) {
		try {
			AppUser user = AppUser.getInstance();
			user.setUserUID(result.getString("userUID"));
			AppUser.Resources r = new AppUser.Resources();
			// The Resources object is attached before it is filled, so arrays set before an
			// exception stay visible.
			user.setR(r);
			JSONObject resources = result.getJSONObject("resources");
			// index is always set to a fixed two-element array of empty strings, independent of
			// the reply.
			String[] index = new String[] { "", "" };
			r.setIndex(index);

			// getJSONArray throws when a key is absent, so a missing list aborts every later list;
			// the null check never triggers. Empty lists leave that setter uncalled.
			JSONArray myPlan = resources.getJSONArray("myPlan");
			if (myPlan != null && myPlan.length() > 0) {
				String[] myPlanArray = new String[myPlan.length()];
				for (int i = 0; i < myPlan.length(); i++) {
					myPlanArray[i] = myPlan.getString(i);
				}
				r.setMyPlan(myPlanArray);
			}

			JSONArray myFalseExam = resources.getJSONArray("myFalseExam");
			if (myFalseExam != null && myFalseExam.length() > 0) {
				String[] myFalseExamArray = new String[myFalseExam.length()];
				for (int i = 0; i < myFalseExam.length(); i++) {
					myFalseExamArray[i] = myFalseExam.getString(i);
				}
				r.setMyFalseExam(myFalseExamArray);
			}

			JSONArray message = resources.getJSONArray("message");
			if (message != null && message.length() > 0) {
				String[] messageArray = new String[message.length()];
				for (int i = 0; i < message.length(); i++) {
					messageArray[i] = message.getString(i);
				}
				r.setMessage(messageArray);
			}

			JSONArray testOnline = resources.getJSONArray("testOnline");
			if (testOnline != null && testOnline.length() > 0) {
				String[] testOnlineArray = new String[testOnline.length()];
				for (int i = 0; i < testOnline.length(); i++) {
					testOnlineArray[i] = testOnline.getString(i);
				}
				r.setTestOnline(testOnlineArray);
			}

			JSONArray weakKnolodge = resources.getJSONArray("weakKnolodge");
			if (weakKnolodge != null && weakKnolodge.length() > 0) {
				String[] weakKnolodgeArray = new String[weakKnolodge.length()];
				for (int i = 0; i < weakKnolodge.length(); i++) {
					weakKnolodgeArray[i] = weakKnolodge.getString(i);
				}
				r.setWeakKnolodge(weakKnolodgeArray);
			}

			JSONArray scoresRank = resources.getJSONArray("scoresRank");
			if (scoresRank != null && scoresRank.length() > 0) {
				String[] scoresRankArray = new String[scoresRank.length()];
				for (int i = 0; i < scoresRank.length(); i++) {
					scoresRankArray[i] = scoresRank.getString(i);
				}
				r.setScoresRank(scoresRankArray);
			}

			JSONArray video = resources.getJSONArray("video");
			if (video != null && video.length() > 0) {
				String[] videoArray = new String[video.length()];
				for (int i = 0; i < video.length(); i++) {
					videoArray[i] = video.getString(i);
				}
				r.setVideo(videoArray);
			}

			JSONArray videoAnswer = resources.getJSONArray("videoAnswer");
			if (videoAnswer != null && videoAnswer.length() > 0) {
				String[] videoAnswerArray = new String[videoAnswer.length()];
				for (int i = 0; i < videoAnswer.length(); i++) {
					videoAnswerArray[i] = videoAnswer.getString(i);
				}
				r.setVideoAnswer(videoAnswerArray);
			}

			JSONArray userInfo = resources.getJSONArray("userInfo");
			if (userInfo != null && userInfo.length() > 0) {
				String[] userInfoArray = new String[userInfo.length()];
				for (int i = 0; i < userInfo.length(); i++) {
					userInfoArray[i] = userInfo.getString(i);
				}
				r.setUserInfo(userInfoArray);
			}

			JSONArray examPoint = resources.getJSONArray("examPoint");
			if (examPoint != null && examPoint.length() > 0) {
				String[] examPointArray = new String[examPoint.length()];
				for (int i = 0; i < examPoint.length(); i++) {
					examPointArray[i] = examPoint.getString(i);
				}
				r.setExamPoint(examPointArray);
			}

			JSONArray qaOnline = resources.getJSONArray("qaOnline");
			if (qaOnline != null && qaOnline.length() > 0) {
				String[] qaOnlineArray = new String[qaOnline.length()];
				for (int i = 0; i < qaOnline.length(); i++) {
					qaOnlineArray[i] = qaOnline.getString(i);
				}
				r.setQaOnline(qaOnlineArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the login form through Ion and dispatches on the reply's "status" string.
	 */
	public void login1(String username, String password) {
		showProgressDialog();
		Ion.with(this).load(Tools.getServerUrl() + "/bus_syrj_security_check").setBodyParameter("loginname", username).setBodyParameter("password", password)
				.setBodyParameter("isphone", "1").setBodyParameter("code", "").setBodyParameter("fromurl", "").asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						// Dismissed first so every branch below, including errors, leaves no
						// dialog behind.
						removeProgressDialog();
						// A null Response means the request itself failed, so the error path uses
						// e instead.
						if (result != null) {
							try {
								Header[] headers = result.getRequest().getHeaders().toHeaderArray();
								String strCK = null;
								// Scans the request headers, not the response headers; if several
								// "Cookie" headers exist, the last value wins, and strCK stays
								// null if none does.
								for (int i = 0; i < headers.length; i++) {
									Header header = headers[i];
									if (header.getName().equals("Cookie")) {
										strCK = header.getValue();
									}
								}
								String status = result.getResult().get("status").getAsString();
								if ("1".equals(status)) {
									// The Gson tree is re-serialized into an org.json object
									// because parseResources works on JSONObject.
									JSONObject jsonResult = new JSONObject(result.getResult().toString());
									parseResources(jsonResult);
									// Resources are parsed before go, so AppUser is populated by
									// the time Main2Activity starts.
									go(cBoxAutoLog.isChecked(), result.getResult().get("userUID").getAsString());
								} else if ("90".equals(status)) {
									showToast("用户名或密码错误");
								} else if ("91".equals(status)) {
									// 未绑定
									Intent intent = new Intent();
									intent.setClass(LoginActivity.this, BindAccountActivity.class);
									// Passes the entered login text, the raw reply and the cookie
									// so the bind screen can continue the session; this screen
									// then finishes.
									intent.putExtra("cardNum", un.getText().toString());
									intent.putExtra("result", result.getResult().toString());
									intent.putExtra("ck", strCK);
									startActivity(intent);
									finish();
								} else if ("93".equals(status)) {
									// Status "93" shows a modal notice that only dismisses itself
									// and stays on this screen.
									AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
									builder.setMessage("您的信息没有维护正确，请去网站进行维护！网站地址:www.training-portal.example");
									builder.setTitle("提示");
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.create().show();
								} else {
									showToast("登录失败！");
								}
							} catch (Exception ee) {
								showToast("返回参数异常");
								ee.printStackTrace();
							}
						} else {
							showToast("网络连接失败");
							e.printStackTrace();
						}
					}
				});
	}
}
