/*
 * Lets the user edit their profile (name, ID card number, sex, phone, QQ and education) and post
 * it to the server. onCreate sets up the title bar, then calls initView, initEvent and initData in
 * that order. Views must be found before listeners are attached, and the intent extras go into the
 * fields that the save and list-click handlers read later. Sex and education are picked from
 * dialogs that store codes in mSex and mEdu, which are sent with the text fields and the session
 * cookie. A reply with a flag closes the screen, and tapping a list row opens ModifyCardActivity
 * with the card and user ids.
 */
package com.pellenex.medic.fm.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.List;

public class FixAccountActivity extends SmartActivity implements IInit {

	private EditText name;	//用户名
	private EditText idcard;//身份证号
	private RelativeLayout sexLayout,eduLayout;
	private TextView sex;	//性别
	private EditText phone;	//联系方式
	private EditText qq;	//qq号
	private TextView edu;	//学历
	private ListView infoList;
	private List<FixAccountEntity> mFixAccountArray;
	private Button saveBtn;
	/**
	 * Session cookie from the "ck" extra, sent as is as the Cookie header of the save request.
	 */
	private String strCK;
	private String strCardNum;
	private String strCardId;
	private String strUserId;
	private String strSchoolId;
	private String strUserType;
	/**
	 * Sex code sent to the server is the index of the chosen dialog item as text, so 男 gives "0"
	 * and 女 gives "1". It stays null until a choice is made.
	 */
	private String mSex;	//性别
	/**
	 * Education code taken from indexs, one more than the dialog item index; for example 本科 at
	 * index 3 gives "4". It stays null until a choice is made.
	 */
	private String mEdu;	//学历
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setAbContentView(R.layout.activity_fix_account);
		SmartTitleBar titlebar = getTitleBar();
		titlebar.setTitleText("维护信息");
		titlebar.setLogo(R.drawable.button_selector_back);
		titlebar.setTitleBarBackground(R.color.plan_blue);
		titlebar.setTitleTextMargin(10, 0, 0, 0);
		titlebar.setLogoLine(R.drawable.line);
		titlebar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(false);
		initView();
		initEvent();
		initData();
	}
	@Override
	public void initView() {
		name = (EditText) findViewById(R.id.name);
		idcard = (EditText) findViewById(R.id.idcard);
		sexLayout = (RelativeLayout) findViewById(R.id.sexLayout);
		sex = (TextView) findViewById(R.id.sex);
		phone = (EditText) findViewById(R.id.phone);
		qq = (EditText) findViewById(R.id.qq);
		eduLayout = (RelativeLayout) findViewById(R.id.eduLayout);
		edu = (TextView) findViewById(R.id.edu);
		infoList = (ListView) findViewById(R.id.infoList);
		saveBtn = (Button) findViewById(R.id.saveBtn);
	}

	@Override
	public void initEvent() {
		sexLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FixAccountActivity.this); 
				builder.setTitle("选择性别");
				final String[] sexs = new String[]{"男","女"};
				builder.setItems(sexs, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sex.setText(sexs[which]);
						mSex = String.valueOf(which);
					}
				});
				builder.show();
			}
		});
		
		eduLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FixAccountActivity.this);
				builder.setTitle("选择学历");
				final String[] edus = new String[]{"高中","专科","大专","本科","硕士","博士"};
				final String[] indexs = new String[]{"1","2","3","4","5","6"};
				builder.setItems(edus, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// indexs runs parallel to edus, so the same which picks both the code that
						// is sent and the label that is shown.
						mEdu = indexs[which];
						edu.setText(edus[which]);
					}
				});
				builder.show();
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The progress dialog is removed at the start of the callback, before the reply is
				// looked at, so it closes on success and on failure alike.
				showProgressDialog();
				// Posts the form as body parameters to the save endpoint and parses the reply as
				// JSON. The callback gets the Response wrapper, and the code treats a null
				// Response as a connection failure.
				Ion.with(FixAccountActivity.this)
				.load(Tools.getServerUrl()+"/phoneloginservice/SavemaintainUserInfo.do")
				.setHeader("Cookie", strCK)//添加cookie
				.setBodyParameter("education_type",mEdu)
				.setBodyParameter("identity_card", idcard.getText().toString())
				.setBodyParameter("mobile_num", phone.getText().toString())
				.setBodyParameter("qq", qq.getText().toString())
				.setBodyParameter("sex", mSex)
				.setBodyParameter("user_id", strUserId)
				.setBodyParameter("user_name", name.getText().toString())
				.setBodyParameter("user_type", strUserType)
				.asJsonObject()
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {
					
					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						removeProgressDialog();
						if(result!=null){
							System.out.println("result:" + result.getResult());
							try{
								// Any reply with a "flag" key counts as success and closes the
								// screen, whatever the flag holds. A "state" of "error" shows a
								// failure toast, and any other reply does nothing. Exceptions
								// while reading the JSON are caught and only logged, so the screen
								// stays open.
								if(result.getResult().has("flag")){
									result.getResult().get("flag").getAsString();
									finish();
								}else if(result.getResult().has("state") && "error".equals(result.getResult().get("state").getAsString())){
									showToast("保存失败");
								}
							}catch(Exception e1){
								e1.printStackTrace();
							}
						}else{
							showToast("网络连接失败");
							e.printStackTrace();
						}
					}
				});
			}
		});
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The card number, card id, user id and school id are passed on as extras. The row
				// position is not used, so every row opens ModifyCardActivity with the same
				// values.
				Intent intent = new Intent(FixAccountActivity.this, ModifyCardActivity.class);
				intent.putExtra("cardNum", strCardNum);
				intent.putExtra("card_id", strCardId);
				intent.putExtra("user_id", strUserId);
				intent.putExtra("school_id", strSchoolId);
				startActivityForResult(intent, -1);
			}
		});
	}

	@Override
	public void initData() {
		// The card number, the cookie and the user's id and type are read from the intent. The
		// cookie is sent as the Cookie header on save.
		Intent intent = getIntent();
		strCardNum = intent.getStringExtra("cardNum");
		strCK = intent.getStringExtra("ck");
		strUserId = intent.getStringExtra("user_id");
		strUserType = intent.getStringExtra("user_type");
	}
	
	/**
	 * Holds the cardNum, school, cls, money, infoCode and infoStatus values of one list row, all
	 * kept as strings.
	 */
	private class FixAccountEntity{
		String cardNum;
		String school;
		String cls;
		String money;
		String infoCode;
		String infoStatus;
	}
	/**
	 * Adapter for infoList rows built from list_item_account_info. It inflates a row only when no
	 * recycled view is offered and keeps that row's TextViews in a GirdHolder tag, so a reused row
	 * skips the findViewById lookups.
	 */
	private class FixAccountAdapter extends BaseListAdapter<FixAccountEntity>{

		private List<FixAccountEntity> mArrayList;
		public FixAccountAdapter(Context context, List<FixAccountEntity> list) {
			super(context, list);
			mArrayList = list;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = FixAccountActivity.this.mInflater.inflate(R.layout.list_item_account_info, null);
				GirdHolder holder = new GirdHolder();
				holder.cardNum = (TextView) convertView.findViewById(R.id.cardNum);
				holder.school = (TextView) convertView.findViewById(R.id.school);
				holder.cls = (TextView) convertView.findViewById(R.id.cls);
				holder.money = (TextView) convertView.findViewById(R.id.money);
				holder.infoCode = (TextView) convertView.findViewById(R.id.infoCode);
				holder.infoStatus = (TextView) convertView.findViewById(R.id.infoStatus);
				convertView.setTag(holder);
			}else{
				GirdHolder holder = (GirdHolder) convertView.getTag();
			}
			return convertView;
		}
		private class GirdHolder{
			TextView cardNum;
			TextView school;
			TextView cls;
			TextView money;
			TextView infoCode;
			TextView infoStatus;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
