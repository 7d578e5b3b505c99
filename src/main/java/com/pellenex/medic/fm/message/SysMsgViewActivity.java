/*
 * Shows one system message fetched from the server by its id. onCreate sets up the title bar, then
 * calls initView, initEvent and initData in that order. initView must come first, because it reads
 * msg_id from the intent and creates the progress dialog that send uses. send posts msg_id, and on
 * success setNetData fills the title, content and send-time views from the first entry of the
 * returned data array.
 */
package com.pellenex.medic.fm.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.message.entity.SysMessageInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgViewActivity extends SmartActivity implements IInit {
	private String msg_id;

	private Activity mActivity = null;

	private TextView msg_title, txtmsg_content, txtsend_time;

	private ProgressDialog p;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_sys_msg_view);

		
		// 获取buttonBar
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("师生交流");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.getLogoView().setPadding(0, 0, 0, 0);

		// 设置背景
		titleBar.setTitleBarBackground(R.color.new_orange);
		// 设置标题文字外边距
		titleBar.setTitleTextMargin(0, 0, 0, 0);
		// 设置标题栏对齐方式
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		// 执行此方法后titlebar会浮在布局上面
		setTitleBarAbove(true);

		// initView looks views up through mActivity, so it must be assigned before initView runs
		// or those lookups would be made on null.
		mActivity = this;
		 //初始化View
		initView();
		//初始化事件
		initEvent();
		//初始化数据
		initData();
	}
	@Override
	public void initView() {
		msg_title=(TextView) mActivity.findViewById(R.id.msg_title);
		txtmsg_content=(TextView) mActivity.findViewById(R.id.txtmsg_content);
		txtsend_time=(TextView) mActivity.findViewById(R.id.txtsend_time);
		// msg_id is read here so that send, called later from initData, can post it as the body
		// parameter.
		msg_id=getIntent().getStringExtra("msg_id");

		p = new ProgressDialog(mActivity);
		p.setMessage("请稍候...");
		p.setCanceledOnTouchOutside(false);
	}

	@Override
	public void initEvent() {
	}

	@Override
	public void initData() {
		send();
	}

	/**
	 * 初始化数据
	 */
	private void send() {
		p.show();
		Ion.with(this)
				.load(Tools.getServerUrl()+"/Message/SysMessageContent.do")
				.setBodyParameter("msg_id", msg_id)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// The dialog is dismissed before any branch, so it closes on success, on a
						// server error and on a failed request alike.
						p.dismiss();
						if(result!=null){  
							System.out.println("result:"+result);
							try {
								// Success is the string "1" in error_code; any other value shows
								// the server's error_msg as a toast.
								if("1".equals(result.get("error_code").getAsString())){
									// The Gson object is written back to text and parsed as an
									// org.json object so that setNetData can read "data" as a
									// string.
									JSONObject j = new JSONObject(result.toString());
									setNetData(j);
								}else{
									Toast.makeText(mActivity, result.get("error_msg").getAsString(),Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}else{
							// A null result means the request itself failed, and e carries the
							// cause.
							Toast.makeText(mActivity, "网络连接失败" ,Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});

	}

	private void setNetData(JSONObject result){

		try {
			String sdata = result.getString("data");
			// "data" holds a JSON array text that fastjson turns into a list. An empty array
			// leaves the three views as they were, because only the first element is ever shown.
			List<SysMessageInfo> list= JSON.parseArray(sdata,SysMessageInfo.class);
			if(list.size()>0){
				loadpage(list.get(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void loadpage(SysMessageInfo entity){
		msg_title.setText(entity.getMsg_title());
		txtmsg_content.setText(entity.getMsg_content());
		txtsend_time.setText(entity.getSend_time());


	}
}
