/*
 * Runs a card activation screen: the user enters a card number and password, the server checks the
 * card, and the returned card info decides which further fields (name, major, school) must be
 * filled before a binding request is sent. The card check runs when the password field loses
 * focus, or from the major row if no card info is held yet. A successful check stores the parsed
 * info in checkinfo and resets the form through loadpagae. The major and school pickers are
 * started for a result and write the chosen id into the TextView's tag and the name into its text,
 * which binding later posts. After a successful binding, if a password is saved in the "login"
 * preferences, the screen logs out and logs in again with the saved credentials, stores them with
 * the uid and traffic total, then finishes; otherwise it finishes at once.
 */
package com.pellenex.medic.fm.activation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.login.LoginActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in the views: the selected major and school ids sit in the tags of txt_major
 * and txt_school, and checkinfo holds the server's answer for the current card.
 */
public class CardActivationActivity extends SmartActivity implements IInit {
	
	Activity mContext;
	EditText txtcard_no; //卡号
    EditText txt_password; //密码
    EditText txt_name; //姓名
    LinearLayout lay_name;
    LinearLayout lay_major;
    LinearLayout lay_school;
    LinearLayout lay_class;
    ImageView img_major;
    ImageView img_school;
    ImageView img_class;
    TextView txt_major; //专业
    TextView txt_school; //所在学校
    TextView txt_class; //所在班级
    Button btncancel; //取消
    Button btnsubmit; //提交
    /**
     * Null until a card check succeeds; the major row, loadpagae and binding all read from it, and
     * each later successful check replaces it.
     */
    CheckCardInfo checkinfo;
	private String un;
	private String pw;
	int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_card_activation);
		mContext = this;
		SmartTitleBar titleBar = getTitleBar();
		// 标题栏标题
		titleBar.setTitleText("卡号激活");
		
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.getLogoView().setPadding(0, 0, 0, 0);
		titleBar.setTitleBarBackground(R.color.new_orange);

		// 设置标题文字缩进
		titleBar.setTitleTextMargin(0, 0, 0, 0);
		// 设置标题栏的居中方式
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		// 设置activity的布局是否出现在标题栏下面
		setTitleBarAbove(true);
		
		// initView must run first, because initEvent attaches listeners to the views that initView
		// looks up.
		initView();
		initEvent();
		initData();
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reg, menu);
		return true;
	}

	@Override
	public void initView() {
		txtcard_no = (EditText)findViewById(R.id.txtcard_no);
		txt_password = (EditText)findViewById(R.id.txt_password);
		txt_name = (EditText)findViewById(R.id.txt_name);
		lay_name = (LinearLayout)findViewById(R.id.lay_name);
		lay_major = (LinearLayout)findViewById(R.id.lay_major);
		lay_school = (LinearLayout)findViewById(R.id.lay_school);
		lay_class = (LinearLayout)findViewById(R.id.lay_class);
		img_major = (ImageView)findViewById(R.id.img_major);
		img_school = (ImageView)findViewById(R.id.img_school);
		img_class = (ImageView)findViewById(R.id.img_class);
		txt_major = (TextView)findViewById(R.id.txt_major);
		txt_school = (TextView)findViewById(R.id.txt_school);
		txt_class = (TextView)findViewById(R.id.txt_class);
		btncancel = (Button)findViewById(R.id.btncancel);
		btnsubmit = (Button)findViewById(R.id.btnsubmit);
	}

	@Override
	public void initEvent() {
		
		txtcard_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Checked only when focus leaves the field, and only the length is tested; a
					// 15-character entry gets the toast, but nothing stops the user from
					// continuing.
					if(!hasFocus)
					{
						String cardno = ((EditText)v).getText().toString();
						if(cardno.length() != 16)
						{
							showToast("卡号输入错误！");
						}
					}
				}
			});
		
		txt_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus)
					{
						String cardpassword = ((EditText)v).getText().toString();
						// Leaving the password field starts the server card check, but only when a
						// card number is present; the password itself may still be empty.
						if(!TextUtils.isEmpty(txtcard_no.getText().toString())){
							checkCardNo(txtcard_no.getText().toString(), cardpassword);
						}else{
							showToast("请输入卡号！");
						}
					}
				}
			});

		lay_major.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Without card info, a tap on the major row runs the card check instead of
					// opening the picker, so the user must tap again once the check succeeds.
					if(checkinfo != null){
						if(!TextUtils.isEmpty(txtcard_no.getText().toString())){
							Intent intent=new Intent();
							intent.setClass(mContext, MajorSelectActivity.class);
							// The major list from the card check goes to the picker as a JSON
							// string; request code 1 is matched in onActivityResult.
							intent.putExtra("majorinfolist",JSON.toJSONString(checkinfo.getMajorlist()));
							mContext.startActivityForResult(intent, 1);
						}else{
							showToast("请先填写卡号！");
						}
					}else
						checkCardNo(txtcard_no.getText().toString(), txt_password.getText().toString());
				}
			});
		
		btnsubmit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(validateInput()){
						binding();
					}
				}
			});
		
		btncancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.finish();
			}
		});
			
	}

	@Override
	public void initData() {
		
		
	}
	
	/**
	 * 校验输入是否完整
	 * @return
	 */
	public boolean validateInput(){ 
		// Each check runs only if the ones before it passed, so just the first missing field is
		// reported. The name and class fields are not checked here.
		boolean ischeckOK = true;
		if(TextUtils.isEmpty(txtcard_no.getText().toString())){
			showToast("请输入卡号");
			ischeckOK = false;
		}
		if(ischeckOK){
			if(TextUtils.isEmpty(txt_password.getText().toString())){
				showToast("请输入卡号密码");
				ischeckOK = false;
			}
		}
		if(ischeckOK){
			if(TextUtils.isEmpty(txt_major.getText().toString())){
				showToast("请选择专业");
				ischeckOK = false;
			}
		}
		if(ischeckOK){
			// School is required only while its row is VISIBLE, which loadpagae sets only when the
			// card info has school_must "1"; an INVISIBLE row skips the check.
			if(TextUtils.isEmpty(txt_school.getText().toString()) && lay_school.getVisibility() == View.VISIBLE){
				showToast("请选择所在学校");
				ischeckOK = false;
			}
		}
		return ischeckOK;
	}
	
	public void checkCardNo(String cardno,String cardpassword) {
		showProgressDialog();
		// Posts the card number and password as form fields. error_code "1" means the card is
		// valid, "0" shows the server's error_msg, and any other code shows the session-timeout
		// text; a null response or result shows a network failure toast.
		Ion.with(this)
		.load(Tools.getServerUrl()+"/phonecardBinding/phonecheckCardBinding.do")
		.setBodyParameter("card_no", cardno)
		.setBodyParameter("card_passpw", cardpassword)//密码
		.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
			
			@Override
			public void onCompleted(Exception e, Response<JsonObject> body) {
				removeProgressDialog();
				if(body != null && body.getResult()!=null){
					String errorcode =  body.getResult().get("error_code").getAsString();
					if ("1".equals(errorcode)) {
						// The whole response is parsed with fastjson into CheckCardInfo, replacing
						// any earlier info. loadpagae then clears earlier selections, so ids
						// chosen for a previous card are not sent with this one.
						CheckCardInfo result = JSON.parseObject(body.getResult().toString(),CheckCardInfo.class);
						checkinfo = result;
						loadpagae();
					}else if("0".equals(errorcode)){
						showToast(body.getResult().get("error_msg").getAsString());
					}else{
						showToast(R.string.sessionout);
					}
					
				}else{
					showToast("网络连接失败");
				}
			}
		});

	}
	
	public void binding() {
		// The saved login is read before the request and captured for the callback; both values
		// default to "" when nothing is saved.
		final SharedPreferences settings = getSharedPreferences("login", 0);
   	    final String username=settings.getString("un", "");
   	    final String pw=settings.getString("pw", "");
		showProgressDialog();
		Ion.with(this)
		.load(Tools.getServerUrl()+"/phonecardBinding/phoneCardBindingSava.do")
		.setBodyParameter("card_no", txtcard_no.getText().toString())
		.setBodyParameter("card_passpw", txt_password.getText().toString())//密码
		.setBodyParameter("major_id", txt_major.getTag().toString())//专业ID
		.setBodyParameter("user_name", txt_name.getText().toString())//用户名
		.setBodyParameter("join_school_id", txt_school.getTag().toString())//当前学校编号
		.setBodyParameter("card_id", checkinfo.getCard_id())//卡号id
		.setBodyParameter("school_must", checkinfo.getShcool_must())//是否必填学校 1为必填，0为不需要填
		.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
			
			@Override
			public void onCompleted(Exception e, Response<JsonObject> body) {
				removeProgressDialog();
				if(body != null && body.getResult()!=null){
					try {
						String errorcode =  body.getResult().get("error_code").getAsString();
						if ("1".equals(errorcode)) {
							JSONObject result = new JSONObject(body.getResult().toString());
							// On success the response is handed to LoginActivity.parseResources
							// before the screen decides how to close.
							LoginActivity.parseResources(result);
							// With no saved password the screen simply closes; otherwise logout
							// followed by login1 signs in again with the saved credentials.
							if (TextUtils.isEmpty(pw)) {
								mContext.finish();
							} else {
								logout(username, pw);
							}
						}else if("0".equals(errorcode)){
							showToast(body.getResult().get("error_msg").getAsString());
						}else{
							showToast(R.string.sessionout);
						}
						
					} catch (JSONException e1) {
						showToast("返回参数异常");
						e1.printStackTrace();
					}
				}else{
					showToast("网络连接失败");
				}
			}
		});
	}
	
	private void loadpagae(){
		// The school row keeps its space (INVISIBLE) while the class row is removed (GONE). Texts
		// and tags are cleared, and tags are set to "" so binding's getTag().toString() has a
		// value even when nothing is picked.
		lay_school.setVisibility(View.INVISIBLE);
    	lay_class.setVisibility(View.GONE);
    	img_school.setVisibility(View.INVISIBLE);
    	img_class.setVisibility(View.GONE);
		txt_name.setText("");
		txt_major.setText("");
		txt_major.setTag("");
		txt_school.setText("");
		txt_school.setTag("");
		txt_class.setText("");
		txt_class.setTag("");
		if(checkinfo!=null){
			txt_name.setText(checkinfo.getUser_name());
			if(checkinfo.getShcool_must().equals("1")){
				lay_school.setVisibility(View.VISIBLE);
				// With no school id from the server, tapping the school text opens the school
				// picker with request code 2; otherwise the school is fixed to the server's id and
				// name and its tap listener is removed.
				if(TextUtils.isEmpty(checkinfo.getSchool_id())){
					img_school.setVisibility(View.VISIBLE);
					txt_school.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!TextUtils.isEmpty(txtcard_no.getText().toString()) && checkinfo != null){
								Intent intent=new Intent();
								intent.setClass(mContext, School1Activity.class);
								mContext.startActivityForResult(intent, 2);
							}else{
								showToast("请先填写卡号！");
							}
						}
					});
				}else{
					txt_school.setOnClickListener(null);
					txt_school.setTag(checkinfo.getSchool_id());
					txt_school.setText(checkinfo.getSchool_name());
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both pickers return param_id and param_name. A result missing either one, or any
		// cancelled result, leaves the earlier selection in place.
		if (resultCode == RESULT_OK) {
			if(requestCode==1){
				String paramId = data.getStringExtra("param_id");
				String paramName = data.getStringExtra("param_name");
				if(!TextUtils.isEmpty(paramId) && !TextUtils.isEmpty(paramName)){
					txt_major.setTag(paramId);
					txt_major.setText(paramName);
				}
			}else if(requestCode==2){
				String paramId = data.getStringExtra("param_id");
				String paramName = data.getStringExtra("param_name");
				if(!TextUtils.isEmpty(paramId) && !TextUtils.isEmpty(paramName)){
					txt_school.setTag(paramId);
					txt_school.setText(paramName);
				}
			}
		}	
	}
	
	public void logout(final String un,final String pw) {
		showProgressDialog();
		// The logout response content is not examined; any non-null response moves on to login1
		// with the same credentials.
		Ion.with(this)
		.load(Tools.getServerUrl()+"/logout.do")
		.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
			
			@Override
			public void onCompleted(Exception e, Response<String> body) {
				removeProgressDialog();
				if(body != null) {
		
					login1(un, pw);
					
				} else {
					showToast("网络连接失败");
					e.printStackTrace();
				}
			}
		});
	
	}
	
	public void login1(final String un,final String pw) {
		showProgressDialog();
		Ion.with(this)
		.load(Tools.getServerUrl()+"/bus_syrj_security_check")
		.setBodyParameter("loginname",un)
		.setBodyParameter("password", pw)
		.setBodyParameter("isphone", "1")
		.setBodyParameter("code", "")
		.setBodyParameter("fromurl", "")
		.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
			
			@Override
			public void onCompleted(Exception e, Response<JsonObject> body) {
				removeProgressDialog();
				if(body != null) {
					try {
						Header[] head = body.getRequest().getHeaders().toHeaderArray(); 
						JSONObject result;
						String jsessionid = null;
						// Scans the request headers for Cookie; if several match, the last one is
						// kept.
						for(int i=0;i<head.length;i++){ 
							if(head[i].getName().equals("Cookie")){
								jsessionid = head[i].getValue();
							} 
						}
						// status "1" is success, "90" means wrong username or password, "91" and
						// "93" are silent, and anything else shows a generic failure. Any
						// exception while reading the response, such as a missing field, is
						// reported as a response parameter error.
						String status =  body.getResult().get("status").getAsString();
						if ("1".equals(status)) {
							result = new JSONObject(body.getResult().toString());
							LoginActivity.parseResources(result);
							// On success the user resources are parsed first, then go saves the
							// login and closes the screen.
							go(true,body.getResult().get("userUID").getAsString(), un, pw);
						} else if("90".equals(status)){
							showToast("用户名或密码错误");
						}else if("91".equals(status) || "93".equals(status)){
							// 91、93 不提示
						}else{
							showToast("登录失败！");
						}
						
					} catch (Exception e1) {
						showToast("返回参数异常");
						e1.printStackTrace();
					}
				} else {
					showToast("网络连接失败");
					e.printStackTrace();
				}
			}
		});
	
	}
	
	private void go(boolean isForceLogin,String userUID,String un,String pw) {
		//将登录信息保存到本地
		SharedPreferences settings = getSharedPreferences("login", Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("un", un);
		editor.putString("pw", pw);
		editor.putString("uid", userUID);
		editor.commit();
		
		float floatTxtTraffic = 0;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo("com.pellenex.medic", 
					PackageManager.GET_ACTIVITIES);
			// Sent plus received bytes for this app's uid, divided by 1048576 to get MB; for
			// example 3145728 bytes gives 3.0. If the package is not found the value stays 0.
			long bytes = TrafficStats.getUidTxBytes(info.uid)+TrafficStats.getUidRxBytes(info.uid);
			// 字节换算为MB
			floatTxtTraffic = bytes / 1048576.0F;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// A second commit is needed because the traffic value is written after the first commit.
		editor.putFloat("traffic", floatTxtTraffic);
		editor.commit();
		
		mContext.finish();
	}
	
	/**
	 * Fills the AppUser singleton from a login response: sets userUID, replaces the Resources
	 * object, sets index to two empty strings, then copies each named array in resources into a
	 * String array. An empty array leaves its field unset. Any exception, such as a missing key,
	 * is printed, and values set before it stay in place.
	 */
	private void parseResources(JSONObject result) {
		try {
			
			AppUser user = AppUser.getInstance();
			user.setUserUID(result.getString("userUID"));
			// A new Resources object drops all arrays from any earlier parse, so arrays not set
			// below stay at their defaults.
			user.setR(new AppUser.Resources());
			JSONObject r = result.getJSONObject("resources");
			String[] index = new String[2];
			index[0] = "";
			index[1] = "";
			user.getR().setIndex(index);
			JSONArray myPlanArr = r.getJSONArray("myPlan");
			// Only non-empty arrays are copied; the same pattern repeats for each key below.
			if(myPlanArr != null && myPlanArr.length() > 0) {
				String[] myPlan = new String[myPlanArr.length()];
				for(int i=0;i<myPlanArr.length();i++) {
					myPlan[i] = myPlanArr.getString(i);
				}
				user.getR().setMyPlan(myPlan);
			}
			
			JSONArray myFalseExamArr = r.getJSONArray("myFalseExam");
			if(myFalseExamArr != null && myFalseExamArr.length() > 0) {
				String[] myFalseExam = new String[myFalseExamArr.length()];
				for(int i=0;i<myFalseExamArr.length();i++) {
					myFalseExam[i] = myFalseExamArr.getString(i);
				}
				user.getR().setMyFalseExam(myFalseExam);
			}
			
			JSONArray messageArr = r.getJSONArray("message");
			if(messageArr != null && messageArr.length() > 0) {
				String[] message = new String[messageArr.length()];
				for(int i=0;i<messageArr.length();i++) {
					message[i] = messageArr.getString(i);
				}
				user.getR().setMessage(message);
			}
			
			JSONArray testOnlineArr = r.getJSONArray("testOnline");
			if(testOnlineArr != null && testOnlineArr.length() > 0) {
				String[] testOnline = new String[testOnlineArr.length()];
				for(int i=0;i<testOnlineArr.length();i++) {
					testOnline[i] = testOnlineArr.getString(i);
				}
				user.getR().setTestOnline(testOnline);
			}
			
			JSONArray weakKnolodgeArr = r.getJSONArray("weakKnolodge");
			if(weakKnolodgeArr != null && weakKnolodgeArr.length() > 0) {
				String[] weakKnolodge = new String[weakKnolodgeArr.length()];
				for(int i=0;i<weakKnolodgeArr.length();i++) {
					weakKnolodge[i] = weakKnolodgeArr.getString(i);
				}
				user.getR().setWeakKnolodge(weakKnolodge);
			}
			
			JSONArray scoresRankArr = r.getJSONArray("scoresRank");
			if(scoresRankArr != null && scoresRankArr.length() > 0) {
				String[] scoresRank = new String[scoresRankArr.length()];
				for(int i=0;i<scoresRankArr.length();i++) {
					scoresRank[i] = scoresRankArr.getString(i);
				}
				user.getR().setScoresRank(scoresRank);
			}
			
			JSONArray videoArr = r.getJSONArray("video");
			if(videoArr != null && videoArr.length() > 0) {
				String[] video = new String[videoArr.length()];
				for(int i=0;i<videoArr.length();i++) {
					video[i] = videoArr.getString(i);
				}
				user.getR().setVideo(video);
			}
			
			JSONArray userInfoArr = r.getJSONArray("userInfo");
			if(userInfoArr != null && userInfoArr.length() > 0) {
				String[] userInfo = new String[userInfoArr.length()];
				for(int i=0;i<userInfoArr.length();i++) {
					userInfo[i] = userInfoArr.getString(i);
				}
				user.getR().setUserInfo(userInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
}
