/*
 * Runs a card-binding screen with two tabs: tab 0 registers a new account for the card holder, and
 * tab 1 links an account that already exists. onCreate builds the views, attaches listeners and
 * then reads the intent extras, in that order, because the listeners and initData both use the
 * view fields. Major, school and class pickers fill parallel key/value arrays and leave the chosen
 * ids in mMajor, mSchool and strUnitId. Each save posts one JSON "param" to SaveCardbinding.do,
 * and a success hands the credentials to login1, which opens the main screen. The cookie in strCK
 * is shared by most requests and is refreshed from the headers of sent requests.
 */
package com.pellenex.medic.fm.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.Main2Activity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three init methods come from IInit and are called only from onCreate.
 */
public class BindAccountActivity extends SmartActivity implements IInit{

	private Button unbindTab;
	private Button bindTab;
	private Button verifybtn;
	private ScrollView unbindScrollView;
	private ScrollView bindScrollView;
	private TextView carNum;
	private EditText un;
	private EditText pw;
	private EditText pw2;
	private EditText name;
	private EditText idcard;
	private RelativeLayout sexLayout;
	private TextView sex;
	private EditText phone;
	private EditText verifyCode;
	private EditText qq;
	private RelativeLayout  eduLayout;
	private TextView edu;
	private RelativeLayout subLayout;
	private TextView sub;
	private RelativeLayout schoolLayout;
	private TextView school;
	private RelativeLayout clsLayout;
	private TextView cls;
	private EditText bindun;
	private EditText bindpw;
	private RelativeLayout subLayout2;
	private TextView sub2;
	private RelativeLayout schoolLayout2;
	private TextView school2;
	private RelativeLayout clsLayout2;
	private TextView cls2;
	private Button tab1SaveBtn;
	private Button tab2SaveBtn;
	/**
	 * The six arrays below are parallel pairs: index i of a keys array is the server id for the
	 * label at index i of the matching values array, so a dialog's "which" reads both.
	 */
	private String[] majorKeys;
	private String[] majorValues;
	private String[] schKeys;
	private String[] schValues;
	private String[] clsKeys;
	private String[] clsValues;
	/**
	 * Holds the sex picker's index as text, "0" for the first item and "1" for the second. It is
	 * sent as "sex" only by the tab 0 save.
	 */
	private String mSex;
	/**
	 * Holds "1" to "6", one for each education item, and is sent as education_type.
	 */
	private String mEdu;
	private String mMajor;
	/**
	 * The chosen school id. It is sent as join_school_id only when school_must is "1", and
	 * clsClicked refuses to run while it is null.
	 */
	private String mSchool;
	/**
	 * The card's own school id. It is sent as school_id whether or not a school is required, and
	 * is "" when the card info has none.
	 */
	private String mSchool_id;
	private String strCardId;
	/**
	 * "1" makes school and class required on both tabs; "0" hides those rows in initData.
	 */
	private String strSchoolMust;
	/**
	 * Starts as the unit_id from the intent result. A class pick or a successful lookup for an
	 * existing account overwrites it.
	 */
	private String strUnitId;
	private String strCardNum;
	private String strResult;
	private String strUserType;
	private String strRoleId;
	/**
	 * Session cookie taken from the "ck" extra. It is sent as the Cookie header so the
	 * verification-code request and the save share one server session.
	 */
	private String strCK;
	private String mSessionId;
	private int mTabIndex;//定义选项卡的当前座标
	/**
	 * Major entries read from the intent result; subClicked rebuilds the picker arrays from it on
	 * every click.
	 */
	private JSONArray  majorlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_bind_account); 
		
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("绑定用户");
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
		unbindTab = (Button)this.findViewById(R.id.unbindTab);
		unbindTab.setTextColor(Color.BLUE);
		
		bindTab = (Button)this.findViewById(R.id.bindTab);
		unbindScrollView = (ScrollView)this.findViewById(R.id.unbindScrollView);
		carNum = (TextView)this.findViewById(R.id.carNum);
		un = (EditText)this.findViewById(R.id.un);
		pw = (EditText)this.findViewById(R.id.pw);
		pw2 = (EditText)this.findViewById(R.id.pw2);
		name = (EditText)this.findViewById(R.id.name);
		idcard = (EditText)this.findViewById(R.id.idcard);
		sexLayout = (RelativeLayout)this.findViewById(R.id.sexLayout);
		sex = (TextView)this.findViewById(R.id.sex);
		phone = (EditText)this.findViewById(R.id.phone);
		verifybtn = (Button)this.findViewById(R.id.verifybtn);
		verifyCode = (EditText)this.findViewById(R.id.verifyCode);
		qq = (EditText)this.findViewById(R.id.qq);
		eduLayout = (RelativeLayout)this.findViewById(R.id.eduLayout);
		edu = (TextView)this.findViewById(R.id.edu);
		subLayout = (RelativeLayout)this.findViewById(R.id.subLayout);
		sub = (TextView)this.findViewById(R.id.sub);
		schoolLayout = (RelativeLayout)this.findViewById(R.id.schoolLayout);
		school = (TextView)this.findViewById(R.id.school);
		clsLayout = (RelativeLayout)this.findViewById(R.id.clsLayout);
		cls = (TextView)this.findViewById(R.id.cls);
		bindScrollView = (ScrollView)this.findViewById(R.id.bindScrollView);
		bindun = (EditText)this.findViewById(R.id.bindun);
		bindpw = (EditText)this.findViewById(R.id.bindpw);
		subLayout2 = (RelativeLayout)this.findViewById(R.id.subLayout2);
		sub2 = (TextView)this.findViewById(R.id.sub2);
		schoolLayout2 = (RelativeLayout)this.findViewById(R.id.schoolLayout2);
		school2 = (TextView)this.findViewById(R.id.school2);
		clsLayout2 = (RelativeLayout)this.findViewById(R.id.clsLayout2);
		cls2 = (TextView)this.findViewById(R.id.cls2);
		tab1SaveBtn = (Button)this.findViewById(R.id.tab1SaveBtn);
		tab2SaveBtn = (Button)this.findViewById(R.id.tab2SaveBtn);
		
	}
    /**
     * Set true once the lookup for an existing account returns a class. While it is true, the tab
     * 1 school and class rows ignore clicks, so the school and class the server returned stay in
     * place.
     */
    private boolean isHasUnit=false;
	@Override
	public void initEvent() {
		
		// When the account field loses focus, the password field becomes focusable again. The tab
		// 1 major row turns that focusability off.
		bindun.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					bindpw.setFocusable(true);
				}
				
			}
		});
	    
		// Losing focus on the existing-account password starts a lookup of that account's school
		// and class. Turning focusability off in the tab 1 major row's click handler also takes
		// away focus, so opening the major picker from the password field runs this lookup.
		bindpw.setOnFocusChangeListener(new OnFocusChangeListener() {
            
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus){
			       showProgressDialog();
				
					Ion.with(BindAccountActivity.this)
					.load(Tools.getServerUrl() + "/phoneloginservice/querySchoolAndClass.do")
					.setHeader("Cookie", strCK)
					.setBodyParameter("relationName", bindun.getText().toString())
					.setBodyParameter("relationPassword", bindpw.getText().toString())
					.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
						
							@Override
							public void onCompleted(Exception e, Response<JsonObject> result) {
								
								removeProgressDialog();
								// A null reply sets isHasUnit false. A reply without class_id
								// leaves the flag and the picker arrays as they were.
								if(result != null && result.getResult() != null){
								if(result.getResult().get("class_id")!=null){
									isHasUnit = true;
									String classId = result.getResult().get("class_id").getAsString();
									String className = result.getResult().get("class_name").getAsString();
									String schoolId = result.getResult().get("school_id").getAsString();
									String schoolName = result.getResult().get("school_name").getAsString();
									
									// Replaces the picker arrays with one entry each, so a later
									// schoolClicked shows only this school instead of fetching the
									// full list.
									schKeys = new String[1];
									schValues = new String[1];
									schKeys[0] = schoolId;
									schValues[0] = schoolName;
									
									clsKeys = new String[1];
									clsValues = new String[1];
									clsKeys[0] = classId;
									clsValues[0] = className;
									
									school2.setText(schoolName);
									cls2.setText(className);
									// Copies both ids into the fields that the tab 1 save sends,
									// so the account's own school and class are saved without a
									// pick.
									mSchool=schoolId;
									strUnitId=classId;
								}
								
							}else{
								isHasUnit = false;
							}

							}
						});
			
				
				
				}
				
				
			}
		});

		
		// Switching tabs clears the school and class arrays, so the next school click fetches the
		// full list instead of reusing the single entry from the lookup. mSchool, strUnitId and
		// isHasUnit keep their values.
		unbindTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unbindScrollView.setVisibility(View.VISIBLE);
				bindScrollView.setVisibility(View.INVISIBLE);
				
				unbindTab.setTextColor(Color.BLUE);
				bindTab.setTextColor(Color.BLACK);
				
				mTabIndex = 0;
				schKeys = null;
				schValues = null;
				clsKeys = null;
				clsValues = null;
			}
		});
		bindTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unbindScrollView.setVisibility(View.INVISIBLE);
				bindScrollView.setVisibility(View.VISIBLE);
				
				unbindTab.setTextColor(Color.BLACK);
				bindTab.setTextColor(Color.BLUE);
				
				mTabIndex = 1;
				schKeys = null;
				schValues = null;
				clsKeys = null;
				clsValues = null;
			}
		});
		
		sexLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BindAccountActivity.this);
				builder.setTitle("选择性别");
				//    指定下拉列表的显示数据
				final String[] sexs = {"男", "女"};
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
		
		// Asks the server to text a code to the phone. A Chinese name and a phone number are
		// required first, checked in that order, and the first missing one stops the request with
		// a toast.
		verifybtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(name.getText().length() == 0){
							showToast("请输入姓名");
							return;
						}
				else if(!isChineseCharacter(name.getText().toString())){
					      showToast("姓名必须输入中文");
				          return;
				        }
				else if(phone.getText().length() == 0){
					    showToast("请输入手机号");
					   return;
					}
				else{
					showProgressDialog();
					Ion.with(BindAccountActivity.this)
					.load(Tools.getServerUrl() + "/phonePassword/shortmessagesend.do")
					.setHeader("Cookie", strCK)
					.setBodyParameter("username", name.getText().toString())
					.setBodyParameter("mobile_num", phone.getText().toString())
					.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							removeProgressDialog();
							if(result != null){
							// Reads the headers of the request that was sent, not of the response,
							// and keeps the last Cookie header found. That way the save that later
							// carries the code goes out with the same cookie.
							System.out.println(result.getRequest().toString());
							Header[] headers = result.getRequest().getHeaders().toHeaderArray();
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								System.out.println("name ===" + header.getName());
								if (header.getName().equals("Cookie")) {
									strCK = header.getValue();
								}
							}
							
							
							      System.out.println("result:" + result.getResult());
							 try{
								// Status "1" means sent, "2" means sending failed and "3" means
								// the phone is already registered. A missing status lands in the
								// catch without a toast.
								String state=result.getResult().get("status").getAsString();
								
								if("1".equals(state)){
									showToast("发送成功！");
								}else if("2".equals(state)){
									showToast("发送失败！");
								}else if("3".equals(state)){
									showToast("手机号码已经存在！");
								}else{
									showToast("未知错误，请联系管理员！");
								}
							 }catch(Exception e1){
								 e1.printStackTrace();
								 }
								}
							
							else{
								showToast("网络连接失败");
								 e.printStackTrace();
							}
						}
					});	
				
				
				}
				
			}
		});
		
		// The item position maps to a code one higher. For example, picking the fourth item stores
		// "4" in mEdu and shows that item's label.
		eduLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BindAccountActivity.this);
				builder.setTitle("选择学历");
				//    指定下拉列表的显示数据
				final String[] edus = {"高中", "专科", "大专", "本科", "硕士", "博士"};
				final String[] indexs = {"1", "2", "3", "4", "5", "6"};
				builder.setItems(edus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEdu = indexs[which];
						edu.setText(edus[which]);
					}
				});
				builder.show();
			}
		});
		
		subLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				subClicked();
			}
		});

		schoolLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				schoolClicked();
			}
		});

		clsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clsClicked();
			}
		});

		// Turning focusability off here also triggers the password field's focus-loss lookup if
		// that field held focus.
		subLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bindpw.setFocusable(false);
				subClicked();
			}
		});

		// Once the lookup has supplied a school and class, these rows stop opening their pickers.
		schoolLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			if(!isHasUnit){
				schoolClicked();
			   }
			}
		});
		
		clsLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isHasUnit){
				clsClicked();
				}
			}
		});
		
		// Validates the registration tab top to bottom and stops at the first failure with its
		// toast. Only when every check passes does it ask the server whether the identifiers are
		// still free.
		tab1SaveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(un.getText().length() == 0){
					showToast("请输入帐号");
					return;
				}else if(matches(un.getText().toString(), "^[0-9]*$")){
					showToast("账号不能为全数字");
					return;
				}else if(pw.getText().length() == 0){
					showToast("请输入密码");
					return;
				}else if(!(pw.getText().length()>0&& pw2.getText().length()>0&&pw.getText().toString().equals(pw2.getText().toString()))){
					showToast("两次输入的密码不一致");
					return;
				} else{
					if(name.getText().length() == 0){
						showToast("请输入姓名");
						return;
					}else if(!isChineseCharacter(name.getText().toString())){
						showToast("姓名必须输入中文");
						return;
				} else if(idcard.getText().length() == 0){
					showToast("请填写身份证号");
					return;
				}else if(sex.getText().length() == 0){
					showToast("请选择性别");
					return;
				}else if(phone.getText().length() == 0){
					showToast("请输入手机号");
					return;
				}else if(verifyCode.getText().length() == 0){
					showToast("请填写验证码");
					return;
				}else if(qq.getText().length() == 0){
					showToast("请填写QQ号码");
					return;
				}else if(edu.getText().length() == 0){
					showToast("请选择学历");
					return;
				}else if(sub.getText().length() == 0){
					showToast("请选择专业");
					return;
				}else{
			     // School and class are checked only when the card requires a school. An unset
			     // strSchoolMust would throw here, not show a toast.
			     if(strSchoolMust.equals("1")){
			    	 
			    	 if(school.getText().length() == 0){
			    		 
			    		 showToast("请选择学校");
			    		 return;
			    	 
			    	        } else if(cls.getText().length() == 0){
			    	
			    	        showToast("请选择班级");
			    	        return;
			    	                }
			        }
				// CheckuserInfo.do reports which of login name, phone, QQ and ID card are taken.
				showProgressDialog();
				Ion.with(BindAccountActivity.this)
					.load(Tools.getServerUrl() + "/phoneloginservice/CheckuserInfo.do")
					.setHeader("Cookie", strCK)
					.setBodyParameter("loginname", un.getText().toString())
					.setBodyParameter("qq", qq.getText().toString())
					.setBodyParameter("idcard", idcard.getText().toString())
					.setBodyParameter("mobil", phone.getText().toString())
					.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							
							removeProgressDialog();
							String logindata, mobiledata, qqdata, idcarddata;
							try{
								logindata = result.getResult().get("loginnamedata").getAsString();
								mobiledata = result.getResult().get("mobildata").getAsString();
								qqdata  = result.getResult().get("qqdata").getAsString();
								idcarddata  = result.getResult().get("idcarddata").getAsString();
							}catch(Exception e1){
								// A failed request, or a reply without the four fields, stops the save.
								showToast(result == null ? "网络连接失败" : "返回参数异常");
								e1.printStackTrace();
								return;
							}
							// Each field is "" when free and non-empty when taken. They are
							// checked in the order login, phone, QQ, ID card, so only the first
							// clash is reported, and saveBindingData runs only when all four are
							// empty.
							if(!logindata.equals("")){
								showToast("登录名已经存在");
								return;
							}
							if(!mobiledata.equals("")){
								showToast("电话号码已经存在");
								return;
							}
							
							if(!qqdata.equals("")){
								showToast("QQ号码已经存在");
								return;
							}
							 
							if(!idcarddata.equals("")){
								showToast("身份证号码已经存在");
								return;
							}
							
						   saveBindingData();
								
						 }
					});
				}
			}
				
			}
		});
		
		// Saves the link to an existing account. The registration fields go out as empty strings,
		// the relation fields carry the entered account and password, and binding_type comes from
		// mTabIndex.
		tab2SaveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bindun.getText().length() == 0) {
					showToast("请输入帐号");
					return;
				}else if(matches(bindun.getText().toString(), "^[0-9]*$")){
					showToast("账号不能为全数字");
					return;
				} else if (bindpw.getText().length() == 0) {
					showToast("请输入密码");
					return;
				} else if (sub2.getText().length() == 0) {
					showToast("请选择专业");
					return;
				}else{
					// Only the school and class checks depend on strSchoolMust. The earlier checks
					// return on their own.
					if(strSchoolMust.equals("1")){
				    	 if(school2.getText().length() == 0){
				    		 showToast("请选择学校");
				    		 return;
				        }
				    	
				    	 else if(cls2.getText().length() == 0){
				    	        showToast("请选择班级");
				    	        return;
				                }
		        }	
				}	
					JSONObject infoObj = new JSONObject();
					try{
						
						infoObj.put("binding_type", String.valueOf(mTabIndex));
						infoObj.put("user_type", strUserType);
						infoObj.put("logname", "");
						infoObj.put("pw", "");
						infoObj.put("relation_name", bindun.getText().toString());
						infoObj.put("relation_password", bindpw.getText().toString());
						infoObj.put("card_id", strCardId);
						infoObj.put("major_id", mMajor);
						infoObj.put("mobile_num", "");
						infoObj.put("user_name", "");
						infoObj.put("sex", "");
						infoObj.put("identity_card", "");
						infoObj.put("education_type", "");
						infoObj.put("check_code", "");
						infoObj.put("qq", "");
						infoObj.put("role_id", strRoleId);
						infoObj.put("school_must", strSchoolMust);
						infoObj.put("examTypeIds", "");
						
						     // join_school_id carries the picked school only when a school is
						     // required. school_id always carries the card's school.
						     if(strSchoolMust.equals("1")){
						    	 infoObj.put("join_school_id", mSchool);
						       infoObj.put("school_id", mSchool_id);
						                           }
						     else{
						    	 infoObj.put("join_school_id", "");
						         infoObj.put("school_id", mSchool_id);
						                               }
						infoObj.put("unit_id", strUnitId);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showProgressDialog();
				Ion.with(BindAccountActivity.this)
						.load(Tools.getServerUrl() + "/phoneloginservice/SaveCardbinding.do")
						.setHeader("Cookie", strCK)
						.setBodyParameter("param", infoObj.toString())
						.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								removeProgressDialog();
								if(result != null){
								      System.out.println("result:" + result);
								try{ 
								   // A "flag" of "0" means the account was not found, "error"
								   // means the save failed and "2" means phone verification
								   // failed. Any other value counts as success and logs in with
								   // the existing account's credentials. A reply without "flag" is
								   // checked only for state "error".
								   if(result.has("flag")){
									String str = result.get("flag").getAsString();
									if ("0".equals(str)) {
										showToast("帐号不存在");
										return;
									} else if ("error".equals(str)) {
										showToast("保存失败");
										return;
									} else if("2".equals(str)){
										showToast("手机验证不成功");
										return;
									}else {
										showToast("保存成功");
										String loginName =bindun.getText().toString();
										String password = bindpw.getText().toString();
										login1(loginName,password);						
									}
							       }else{
							    	   if(result.has("state")){
								    	 String state=   result.get("state").getAsString();
								    	 if("error".equals(state)){
								    		 showToast("保存失败");
								    		 return;
								    		 }
							    	   }
							       }
							  } catch (Exception e1) {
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
		
	}
	
	/**
	 * Loads the classes of the chosen school on every click, with no caching, and lists them by
	 * name. If no school is chosen, it shows a toast and sends no request.
	 */
	private void clsClicked() {
		if (mSchool != null) {
			showProgressDialog();
			Ion.with(this)
			.load(Tools.getServerUrl() + "/phoneloginservice/SelClass.do")
			.setBodyParameter("schoolid", mSchool)
			.asJsonArray().setCallback(new FutureCallback<JsonArray>() {
				@Override
				public void onCompleted(Exception e, JsonArray result) {
					
					removeProgressDialog();
					if(result != null){
					    // The arrays are sized to the reply before they are filled. An item
					    // without unit_id or unit_name throws into the catch, and then no dialog
					    // is shown.
					    clsKeys = new String[result.size()];
					    clsValues = new String[result.size()];
					    System.out.println("result:" + result);
					try{
					for(int i = 0; i < result.size(); i ++){
						JsonObject jsonObj = result.get(i).getAsJsonObject();
						clsKeys[i] = jsonObj.get("unit_id").getAsString();
						clsValues[i] = jsonObj.get("unit_name").getAsString();
					}	
					
					AlertDialog.Builder builder = new AlertDialog.Builder(BindAccountActivity.this);
					builder.setTitle("选择班级");
					// Writes the class name into the row of the current tab and stores the class's
					// unit id in strUnitId.
					builder.setItems(clsValues, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 if(mTabIndex==0){
								 cls.setText(String.valueOf(clsValues[which]));
							}else{
								cls2.setText(String.valueOf(clsValues[which]));
								
							}
							strUnitId = clsKeys[which];
						}
					});
					builder.show();
				 } catch (Exception e1) {
					e1.printStackTrace();
				} 
					}else{
						showToast("网络连接失败");
						 e.printStackTrace();
					}
				}
			});
		} else {
			showToast("请选择学校");
		}
	}
	
	/**
	 * Builds the major picker from majorlist each time it is opened. An entry without both
	 * major_id and major_name leaves nulls at its index, and a null majorlist keeps whatever
	 * arrays were there before.
	 */
	private void subClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BindAccountActivity.this);
		builder.setTitle("选择专业");
		//    指定下拉列表的显示数据
		    if( majorlist != null){

		    	majorKeys = new String[majorlist.length()];
		    	majorValues = new String[majorlist.length()];
		        for (int i = 0; i < majorlist.length(); i++) {
		    		JSONObject majorJson;
		    		 try{
		    			majorJson = majorlist.getJSONObject(i);  		    	
			    	if (majorJson.has("major_id") && majorJson.has("major_name")) {
			    	majorKeys[i] = majorJson.getString("major_id");
			    	majorValues[i] = majorJson.getString("major_name");
		    	        } 
		    	        }catch(JSONException e){
		    		       e.printStackTrace();
		    	                                }
		                                      }
		         }
		           
		    // The pick writes the major name into the current tab's row and stores its id in
		    // mMajor, which both saves send as major_id.
		    builder.setItems(majorValues, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		if(mTabIndex ==0){
		    			sub.setText(String.valueOf(majorValues[which]));
		    		}else{
		    		sub2.setText(String.valueOf(majorValues[which]));
		    		}
		    		mMajor = majorKeys[which];
		    	    }
		        });
		        builder.show();
		
		
		
	}

	/**
	 * If schKeys is null, it fetches the full school list grouped by province. Otherwise it shows
	 * the cached list, which the lookup for an existing account fills with a single school. The
	 * fetched path never fills schKeys, so each click with no cache fetches again.
	 */
	private void schoolClicked() {
		if (schKeys == null) {
			showProgressDialog();
			Ion.with(this)
			.load(Tools.getServerUrl() + "/phoneloginservice/SelSchool2.do")
			.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject json) {
					// The answer is {error_code, data: [...]}, as School1Activity reads it.
					JsonArray result = json == null ? null : json.getAsJsonArray("data");
					removeProgressDialog();
					if(result != null){
					      System.out.println("result:" + result);	
					try{
					// provinceList and schoolList are parallel: the province name at index i
					// belongs to the school list at index i. Each school becomes a JSONObject with
					// school_name and school_id.
					ArrayList<String> provinceList = new ArrayList<String>();
					ArrayList<ArrayList<JSONObject>> schoolList = new ArrayList<ArrayList<JSONObject>>();
					for(int i = 0; i < result.size(); i ++){
						JsonObject provinceObj = result.get(i).getAsJsonObject();
						JsonArray schoolArray = provinceObj.get("list").getAsJsonArray();
						ArrayList<JSONObject> list = new ArrayList<JSONObject>();
						for(int j = 0; j < schoolArray.size(); j ++){
							JsonObject jsonObj = schoolArray.get(j).getAsJsonObject();
							String schoolName = jsonObj.get("unit_name").getAsString();
							String schoolId = jsonObj.get("unit_id").getAsString();
							JSONObject obj = new JSONObject();
							obj.put("school_name", schoolName);
							obj.put("school_id", schoolId);
							list.add(obj);
						}
						schoolList.add(list);
						provinceList.add(provinceObj.get("unit_name").getAsString());
					}
					final SchoolChooseDialog dialog = new SchoolChooseDialog(BindAccountActivity.this);
					dialog.setProvinceList(provinceList);
	        		dialog.setSchoolList(schoolList);
	        		dialog.setSchoolListener(new OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				// The clicked view's tag holds one of the JSONObjects built above. Its
	        				// school_id becomes mSchool, and the name goes to the current tab's
	        				// row.
	        				JSONObject jsonObject = (JSONObject) v.getTag();
	        				if(mTabIndex == 0){
	        					school.setText(jsonObject.optString("school_name"));
	        				}else{
	        					school2.setText(jsonObject.optString("school_name"));
	        				}
	        				mSchool = jsonObject.optString("school_id");
	        				dialog.dismiss();
	        			}
	        		});
		        		dialog.show();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					}else{
						showToast("网络连接失败");
						 e.printStackTrace();
					}
				}
			});
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(BindAccountActivity.this);
			builder.setTitle("选择学校");
			//    指定下拉列表的显示数据
			
			builder.setItems(schValues, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(mTabIndex == 0){
						school.setText(String.valueOf(schValues[which]));
					}else{
						school2.setText(String.valueOf(schValues[which]));
					}
					mSchool = schKeys[which];
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Reads the intent extras and parses "result". Any missing key jumps to the catch and leaves
	 * the later fields null, so a missing school_must makes the equals call below throw.
	 */
	@Override
	public void initData() {
		mTabIndex = 0;//默认tab为第一个
		Intent intent = this.getIntent();
		strCardNum = intent.getStringExtra("cardNum");
		strResult = intent.getStringExtra("result");
		strCK = intent.getStringExtra("ck");
		
		 try{
		      JSONObject resultObj = new JSONObject(strResult);
		      majorlist = resultObj.getJSONArray("majorlist");
	        JSONObject cardinfolist = resultObj.getJSONObject("cardinfolist");
	        strCardId = cardinfolist.getString("card_id");
	        strSchoolMust = cardinfolist.getString("school_must");
		      // A card without school_id gets "" so both saves can send school_id without a null
		      // check.
		      if(cardinfolist.has("school_id")){
		      mSchool_id = cardinfolist.getString("school_id");
		      }else{
		    	  mSchool_id ="";
		      }
		      strRoleId = resultObj.getString("role_id");
		      strUnitId = resultObj.getString("unit_id");
		      strUserType = resultObj.getString("user_type");
		 }catch(JSONException e){
          e.printStackTrace();	
     	}
		if(strCardNum != null){
			carNum.setText(strCardNum);
		}
		    
		// A card that needs no school hides the school and class rows on both tabs. The save
		// handlers then skip those checks because strSchoolMust is not "1".
		if(strSchoolMust.equals("0")){
			schoolLayout.setVisibility(View.GONE);
			clsLayout.setVisibility(View.GONE);
			schoolLayout2.setVisibility(View.GONE);
			clsLayout2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Logs in with the given credentials using the phone flag. It branches on "status": "1" stores
	 * the user and opens the main screen, "90" means wrong credentials, "91" opens a fresh binding
	 * screen, "93" sends the user back to the login screen, and anything else shows a failure
	 * toast.
	 */
	public void login1(final String loginName,final String password) {
		showProgressDialog();
		Ion.with(this)
		.load(Tools.getServerUrl() + "/bus_syrj_security_check")
		.setBodyParameter("loginname", loginName)
		.setBodyParameter("password", password)
		.setBodyParameter("isphone", "1")
		.setBodyParameter("code", "")
		.setBodyParameter("fromurl", "")
		.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						removeProgressDialog();
						if(result != null){
							System.out.println(result.getRequest().toString());
							// The cookie of the sent request is kept only to pass to a new binding
							// screen on status "91".
							Header[] headers = result.getRequest().getHeaders().toHeaderArray();
							String cookie = null;
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								System.out.println("name ===" + header.getName());
								if (header.getName().equals("Cookie")) {
									cookie = header.getValue();
								}
							}
					try{
						String state = result.getResult().get("status").getAsString();
						if("1".equals(state)){
							
							// On success it loads the reply through LoginActivity.parseResources,
							// saves userUID to preferences and finishes this screen, so Back does
							// not return to the binding form.
							JSONObject obj = new JSONObject(result.getResult().toString());
							LoginActivity.parseResources(obj);
							Intent intent = new Intent();
							intent.setClass(BindAccountActivity.this, Main2Activity.class);
							  String uid=result.getResult().get("userUID").getAsString();
				               saveUserId(uid);
							startActivity(intent);
							finish();
						}else if("90".equals(state)){
							showToast("用户名或密码错误");
						}else if("91".equals(state)){
							// Starts another binding screen with the login reply as its result and
							// the new cookie. The card number extra is taken from the registration
							// account field.
							Intent intent = new Intent();
							intent.setClass(BindAccountActivity.this, BindAccountActivity.class);
							intent.putExtra("cardNum", un.getText().toString());
							intent.putExtra("result", result.getResult().toString());
							intent.putExtra("ck", cookie);
							startActivity(intent);
						}else if("93".equals(state)){
        					
        					 // The dialog can only be closed through its button, which opens the
        					 // login screen and finishes this one.
        					 AlertDialog.Builder    builder = new AlertDialog.Builder(BindAccountActivity.this);  
        				     builder.setMessage("您的信息没有维护正确，请去网站进行维护！网站地址www.exam-portal.example");  
        				     builder.setTitle("提示");  
        				     builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
        				            @Override  
        				            public void onClick(DialogInterface dialog, int which) {  
        				                dialog.dismiss();  
						               Intent intent = new Intent();
							          intent.setClass(BindAccountActivity.this, LoginActivity.class);
							          startActivity(intent);	
								      finish();
					 }
        			});   
        				     builder.create().show();  						
}
						
						else{
							showToast("登录失败！");
						}
						}catch(Exception e2){
							e2.printStackTrace();
						}
            
					}else{
						showToast("网络连接失败");
						 e.printStackTrace();
					}
       }

				// Stores the user id under "uid" in the private "login" preferences. commit()
				// writes it synchronously before the main screen starts.
				private void saveUserId(String uid) {
					
					SharedPreferences prefs = getSharedPreferences("login",Context.MODE_PRIVATE);  
				    SharedPreferences.Editor editor = prefs.edit();  
				    editor.putString("uid",uid);  
				    editor.commit();	
				}

		});
	}
	
	/**
	 * Fills the AppUser instance's resources from the "resources" object of a login reply. Each
	 * named array is copied into a String array, and an empty array skips its setter. getJSONArray
	 * throws on a missing key, which skips every later key, and the exception is only printed.
	 */
	private void parseResources(JSONObject obj) {
		try {
			AppUser appUser = AppUser.getInstance();
			appUser.setUserUID(obj.getString("userUID"));
			appUser.setR(new AppUser.Resources());
			JSONObject resource = obj.getJSONObject("resources");
			// The index entry is always two empty strings and is never read from the reply.
			String[] index = {"",""};
			appUser.getR().setIndex(index);
			JSONArray myPlanArr = resource.getJSONArray("myPlan");
			if(myPlanArr != null && myPlanArr.length() > 0){
				String[] myPlan = new String[myPlanArr.length()];
				for(int i = 0; i < myPlanArr.length(); i ++){
					String url = myPlanArr.getString(i);
					myPlan[i] = url;
				}
				appUser.getR().setMyPlan(myPlan);
			}
			JSONArray myFalseExamArr = resource.getJSONArray("myFalseExam");
			if(myFalseExamArr != null && myFalseExamArr.length() > 0){
				String[] myFalseExam = new String[myFalseExamArr.length()];
				for(int i = 0; i < myFalseExamArr.length(); i ++){
					String url = myFalseExamArr.getString(i);
					myFalseExam[i] = url;
				}
				appUser.getR().setMyFalseExam(myFalseExam);
			}
			JSONArray messageArr = resource.getJSONArray("message");
			if(messageArr != null && messageArr.length() > 0){
				String[] message = new String[messageArr.length()];
				for(int i = 0; i < messageArr.length(); i ++){
					String str = messageArr.getString(i);
					message[i] = str;
				}
				appUser.getR().setMessage(message);
			}
			JSONArray testOnlineArr = resource.getJSONArray("testOnline");
			if(testOnlineArr != null && testOnlineArr.length() > 0){
				String[] testOnline = new String[testOnlineArr.length()];
				for(int i = 0; i < testOnlineArr.length(); i ++){
					String str = testOnlineArr.getString(i);
					testOnline[i] = str;
				}
				appUser.getR().setTestOnline(testOnline);
			}
			JSONArray weakKnolodgeArr = resource.getJSONArray("weakKnolodge");
			if(weakKnolodgeArr != null && weakKnolodgeArr.length() > 0){
				String[] weakKnolodge = new String[weakKnolodgeArr.length()];
				for(int i = 0; i < weakKnolodgeArr.length(); i ++){
					String str = weakKnolodgeArr.getString(i);
					weakKnolodge[i] = str;
				}
				appUser.getR().setWeakKnolodge(weakKnolodge);
			}
			JSONArray scoresRankArr = resource.getJSONArray("scoresRank");
			if(scoresRankArr != null && scoresRankArr.length() > 0){
				String[] scoresRankImg = new String[scoresRankArr.length()];
				for(int i = 0; i < scoresRankArr.length(); i ++){
					String url = scoresRankArr.getString(i);
					scoresRankImg[i] = url;
				}
				appUser.getR().setScoresRank(scoresRankImg);
			}
			JSONArray videoInfoArr = resource.getJSONArray("video");
			if(videoInfoArr != null && videoInfoArr.length() > 0){
				String[] video = new String[videoInfoArr.length()];
				for(int i = 0; i < videoInfoArr.length(); i ++){
					String url = videoInfoArr.getString(i);
					video[i] = url;
				}
				appUser.getR().setVideo(video);
			}
			JSONArray videoAnsArr = resource.getJSONArray("videoAnswer");
			if(videoAnsArr != null && videoAnsArr.length() > 0){
				String[] videoAns = new String[videoAnsArr.length()];
				for(int i = 0; i < videoAnsArr.length(); i ++){
					String url = videoAnsArr.getString(i);
					videoAns[i] = url;
				}
				appUser.getR().setVideoAnswer(videoAns);
			}
			JSONArray userInfoArr = resource.getJSONArray("userInfo");
			if(userInfoArr != null && userInfoArr.length() > 0){
				String[] userInfo = new String[userInfoArr.length()];
				for(int i = 0; i < userInfoArr.length(); i ++){
					String str = userInfoArr.getString(i);
					userInfo[i] = str;
				}
				appUser.getR().setUserInfo(userInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the registration tab's data. The relation fields are empty and every entered
	 * registration field is filled, including the SMS code as check_code. The reply is read the
	 * same way as in the tab 1 save.
	 */
	private void saveBindingData() {
		JSONObject infoObj = new JSONObject();
		try{
			infoObj.put("binding_type", String.valueOf(mTabIndex));
			infoObj.put("user_type", strUserType);
			infoObj.put("logname", un.getText().toString());
			infoObj.put("pw", pw.getText().toString());
			infoObj.put("relation_name", "");
			infoObj.put("relation_password", "");
			infoObj.put("card_id", strCardId);
			infoObj.put("major_id", mMajor);
			infoObj.put("mobile_num", phone.getText().toString());
			infoObj.put("user_name", name.getText().toString());
			infoObj.put("sex", mSex);
			infoObj.put("identity_card", idcard.getText().toString());
			infoObj.put("education_type", mEdu);
			infoObj.put("check_code", verifyCode.getText().toString());
			infoObj.put("qq", qq.getText().toString());
			infoObj.put("role_id", strRoleId);
			infoObj.put("school_must", strSchoolMust);
			infoObj.put("examTypeIds", "");
			if(strSchoolMust.equals("1")){
				infoObj.put("join_school_id", mSchool);
				infoObj.put("school_id", mSchool_id);
			}else{
				infoObj.put("join_school_id", "");
				infoObj.put("school_id", mSchool_id);
			}
			infoObj.put("unit_id", strUnitId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgressDialog();
		Ion.with(this)
				.load(Tools.getServerUrl() + "/phoneloginservice/SaveCardbinding.do")
				.setHeader("Cookie", strCK)
				.setBodyParameter("param", infoObj.toString())
				.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						removeProgressDialog();
						if(result != null){
						System.out.println(result.getRequest().toString());
						// Takes the cookie again from the sent request, so the following login1
						// and any retry keep the same session.
						Header[] headers = result.getRequest().getHeaders().toHeaderArray();
						for (int i = 0; i < headers.length; i++) {
							Header header = headers[i];
							System.out.println("name ===" + header.getName());
							if (header.getName().equals("Cookie")) {
								strCK = header.getValue();
							}
						}
							System.out.println("result:" + result.getResult());
							try{
								if(result.getResult().has("flag")){
									String str = result.getResult().get("flag").getAsString();
									if ("0".equals(str)) {
										showToast("帐号不存在");
									} else if ("error".equals(str)) {
										showToast("保存失败");
									} else if("2".equals(str)){
										// For this tab, flag "2" means the phone entered does not
										// match the one the code was sent to.
										showToast("您输入的手机号与您发送验证码的手机号不一致");
									}else {
										showToast("保存成功");
										String loginName = un.getText().toString();
										String password = pw.getText().toString();
										login1(loginName,password);
									}
								}else if(result.getResult().has("state")
										&& "error".equals(result.getResult().get("state").getAsString())){
									showToast("保存失败");
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}else{
							showToast("网络连接失败");
							e.printStackTrace();
						}
					}
				});
	}
	
	 /**
	  * Accepts a name only when every character is from 0x4E00 to 0x9FBB, inside the CJK Unified
	  * Ideographs block. An empty string gives false.
	  */
	 private boolean isChineseCharacter(String chineseStr){     
         
        // The loop stops at the first character outside the range. For example, "张三" gives true,
        // and "张a" gives false at its second character.
        boolean allChinese = false;     
      
        char[] charArray = chineseStr.toCharArray();      
         
        //判断数组中字符是否为汉字  
       for (int i = 0; i < charArray.length; i++) {    
           allChinese = charArray[i] >= 0x4E00 && charArray[i] <= 0x9FBB;
           if (!allChinese) {
               break;
           }
       }     
         
      return allChinese;     
	 }
 	 
	 /**
	  * Shows the same notice as status "93". Its button opens the login screen but does not finish
	  * this activity.
	  */
	 private void quitDialog(Context context) {
				
					 AlertDialog.Builder    builder = new AlertDialog.Builder(context);  
				     builder.setMessage("您的信息没有维护正确，请去网站进行维护！网站地址:www.exam-portal.example");  
				     builder.setTitle("提示");  
				     builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				            @Override  
				            public void onClick(DialogInterface dialog, int which) {  
				                dialog.dismiss();
				                Intent intent = new Intent();
						        intent.setClass(BindAccountActivity.this, LoginActivity.class);
						        startActivity(intent);
				               
				            }				            
				         });   
				     builder.create().show();  
				     				
 }
	 
	 /**
	  * Compiles the pattern on each call and requires the whole trimmed text to match. For
	  * example, " 123 " trims to "123" and matches "^[0-9]*$".
	  */
	 private boolean matches(String content,String regex){
		   
		    Pattern pattern = Pattern.compile(regex) ;
		    Matcher matcher = pattern.matcher(content.trim());
		    
		  return matcher.matches();
		  
		 }
	}
