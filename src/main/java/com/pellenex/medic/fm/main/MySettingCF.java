/*
 * Shows the signed-in user's profile fields as label/value rows and offers a button that returns
 * to the login screen. onCreateView binds the views, wires the button, builds the progress dialog
 * and calls send() once. send() posts the user id with Ion to the user-info endpoint. On status
 * "1" the whole reply goes to setNetData, which adds one row for each profile field present, in a
 * fixed order, and binds a new adapter.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.login.LoginActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingCF extends Fragment implements IInit {
	private View myView;
	private Activity mActivity = null;
	private AsyncHttpUtil mAbHttpUtil = null;
	private ListView listview;
	private Button btnexit;
	private MyAdapter mAdapter;
	private final int[] BG = {R.color.plan_blue, R.color.plan_green,
			R.color.plan_green, R.color.plan_orange, R.color.red };
	private ProgressDialog p;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		myView = inflater.inflate(R.layout.cf_my_setting, null);
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		initView();
		initEvent();
		// The dialog has to exist before send() shows it.
		p = new ProgressDialog(mActivity);
		p.setMessage("请稍候...");
		p.setCanceledOnTouchOutside(false);
		// Fetched only when the view is created, not on resume.
		send();
		return myView;
	}

	@Override
	public void initView() {
		listview = (ListView) myView.findViewById(R.id.listview);
		btnexit = (Button) myView.findViewById(R.id.btnexit);
	}

	@Override
	public void initEvent() {
		// Opens LoginActivity and finishes the hosting activity, so Back does not return to it;
		// this handler clears no stored data itself.
		btnexit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mActivity,
						LoginActivity.class);
				startActivity(intent);
				mActivity.finish();
			}
		});
	}

	@Override
	public void initData() {
		// Binds an empty list; setNetData replaces the adapter once data arrives.
		List<SettingEntity> list = new ArrayList<SettingEntity>();
		mAdapter = new MyAdapter(mActivity, list);
		listview.setAdapter(mAdapter);
	}

	/**
	 * One row: a fixed label and the server's value for it.
	 */
	private class SettingEntity {
		String name;
		String value;
	}

	private class MyAdapter extends BaseListAdapter<SettingEntity> {

		public MyAdapter(Context context) {
			super(context);
		}

		public MyAdapter(Context context, List<SettingEntity> list) {
			super(context, list);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GirdHolder holder;
			if (convertView == null) {
				convertView = getmInflater().inflate(
						R.layout.list_item_setting, null);
				holder = new GirdHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				convertView.setTag(holder);
			} else {
				holder = (GirdHolder) convertView.getTag();
			}
			holder.name.setText(getList().get(position).name);
			holder.value.setText(getList().get(position).value);
			return convertView;
		}

		private class GirdHolder {

			TextView name;
			TextView value;

		}

	}

	private void setNetData(JSONObject obj) {
		// Fields are read from the top level of the reply, not from a data object. name, school,
		// phone and idCard each add a row only if present, always in that order, so a reply
		// holding only phone and name shows name then phone. A reply with none of them binds an
		// empty list.
		List<SettingEntity> list = new ArrayList<SettingEntity>();
		try {
			if(obj.has("name")){
				 String value= obj.getString("name");
				 SettingEntity entity = new SettingEntity();
				 entity.name = "姓名:";
				 entity.value = value;
				list.add(entity);
			}		
			if(obj.has("school")){
				 String value= obj.getString("school");
				 SettingEntity entity = new SettingEntity();
				 entity.name = "学校:";
				 entity.value = value;
				list.add(entity);
			}
			if(obj.has("phone")){
				 String value= obj.getString("phone");
				 SettingEntity entity = new SettingEntity();
				 entity.name = "手机号码:";
				 entity.value = value;
				list.add(entity);
			}
			if(obj.has("idCard")){
				 String value= obj.getString("idCard");
				 SettingEntity entity = new SettingEntity();
				 entity.name = "身份证号:";
				 entity.value = value;
				list.add(entity);
			}	
			mAdapter = new MyAdapter(mActivity, list);
			listview.setAdapter(mAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void send() {
		p.show();
		Ion.with(this)
				.load(Tools.getServerUrl() + "/perInfo/getUserInfo.do")	
				.setBodyParameter("userUID", Tools.getUserId(mActivity))		
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// Dismissed first in every callback. Only the status field is logged here,
						// and a null result means the request failed, with e holding the cause.
						p.dismiss();
						JSONObject obj = null;
						if (result != null) {
							System.out.println("result:" + result.get("status"));
							try {
								String retCode = result.get("status")
										.getAsString();
								if ("1".equals(retCode)) {
									// Reserialises the Gson reply into org.json, the form
									// setNetData reads.
									obj = new JSONObject(result.toString());
									MySettingCF.this.setNetData(obj);
								} else {
									Toast.makeText(mActivity,
											result.get("msg").getAsString(),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						} else {
							Toast.makeText(mActivity, "网络连接失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

				});
	}
}
