/*
 * Shows the user's study plans as rows of an end date and a progress label, each with its own
 * background colour. onCreateView binds the list, builds the progress dialog and calls send()
 * once. send() posts the user id with Ion to the plan-list endpoint, and on status "1" setNetData
 * turns each data item into a PlanEntity and binds a new MyAdapter. initData instead fills ten
 * fixed sample rows that cycle through BG.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPlanCF extends Fragment implements IInit {
	private View myView;
	private Activity mActivity = null;
	private AsyncHttpUtil mAbHttpUtil = null;
	private ListView listview;
	private MyAdapter mAdapter;
	/**
	 * Colour resource ids. setNetData picks entries by index, and initData cycles through all
	 * five; indexes 1 and 2 hold the same colour.
	 */
	private final int[] BG = {R.color.plan_blue, R.color.plan_green,
			R.color.plan_green, R.color.plan_orange, R.color.red };
	private ProgressDialog p;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		myView = inflater.inflate(R.layout.cf_my_plan, null);
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		initView();
		initEvent();
		// The dialog has to exist before send() shows it, so it is built first.
		p = new ProgressDialog(mActivity);
		p.setMessage("请稍候...");
		p.setCanceledOnTouchOutside(false);
		// Fetched only when the view is created, not on every resume.
		send();
		return myView;
	}

	@Override
	public void initView() {
		listview = (ListView) myView.findViewById(R.id.listview);
	}

	@Override
	public void initEvent() {

	}

	@Override
	public void initData() {
		List<PlanEntity> list = new ArrayList<PlanEntity>();
		// Row i gets BG[i % 5], so row 7 uses index 2 and row 5 wraps back to index 0. Its label
		// is the fixed prefix, then i, then "0%"; i=3 gives the prefix followed by 30%.
		for (int i = 0; i < 10; i++) {
			PlanEntity entity = new PlanEntity();
			entity.date = "2014年2月22日";
			entity.percent = "同步练习" + String.valueOf(i) + "0%";
			entity.bgColor = BG[i % BG.length];
			list.add(entity);
		}
		mAdapter = new MyAdapter(mActivity, list);
		listview.setAdapter(mAdapter);
	}

	private class PlanEntity {
		String date;
		String percent;
		int bgColor;
	}

	private class MyAdapter extends BaseListAdapter<PlanEntity> {

		public MyAdapter(Context context) {
			super(context);
		}

		public MyAdapter(Context context, List<PlanEntity> list) {
			super(context, list);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GirdHolder holder;
			if (convertView == null) {
				convertView = getmInflater().inflate(
						R.layout.listview_item_my_plan, null);
				holder = new GirdHolder();
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.percent = (TextView) convertView
						.findViewById(R.id.percent);
				convertView.setTag(holder);
			} else {
				holder = (GirdHolder) convertView.getTag();
			}
			holder.date.setText(getList().get(position).date);
			holder.percent.setText(getList().get(position).percent);
			// bgColor holds a colour resource id, so it is applied as a background resource and
			// not as a colour value.
			holder.percent.setBackgroundResource(getList().get(position).bgColor);
			return convertView;
		}

		private class GirdHolder {

			TextView date;
			TextView percent;

		}

	}
	//我的计划
	private void setNetData(JSONObject obj) {
		// The label is type joined directly to percentage. Colour red maps to index 4, yellow to
		// 3, green to 2, blue to 0, and any other value to 4. A missing field makes getString
		// throw JSONException, and then no adapter is set.
		List<PlanEntity> list = new ArrayList<PlanEntity>();
		try {
			JSONArray data = obj.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				 PlanEntity entity = new PlanEntity();
				 entity.date = data.getJSONObject(i).getString("endDate");
				 entity.percent = data.getJSONObject(i).getString("type") + data.getJSONObject(i).getString("percentage");
				 if("red".equals(data.getJSONObject(i).getString("color"))){
					 entity.bgColor = BG[4];
				 }else if("yellow".equals(data.getJSONObject(i).getString("color"))){
					 entity.bgColor = BG[3];
				 }else if("green".equals(data.getJSONObject(i).getString("color"))){
					 entity.bgColor = BG[2];
				 }else if("blue".equals(data.getJSONObject(i).getString("color"))){
					 entity.bgColor = BG[0];
				 }else {
					 entity.bgColor = BG[4];
				}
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
				.load(Tools.getServerUrl() + "/phoneplan/list.do")	
				.setBodyParameter("userUID", Tools.getUserId(mActivity))		
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// Dismissed before any parsing, so it closes on success and failure alike.
						// A null result is the failure path, and e then holds the cause.
						p.dismiss();
						JSONObject obj = null;
						if (result != null) {
							System.out.println("result:" + result);
							try {
								String retCode = result.get("status")
										.getAsString();
								if ("1".equals(retCode)) {
									// Reserialises the Gson reply into org.json, the form
									// setNetData reads.
									obj = new JSONObject(result.toString());
									MyPlanCF.this.setNetData(obj);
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
