/*
 * Shows the user's wrong-answer summary as a flat list and opens BYGCActivity for a chosen
 * category. Each onResume posts the user id through Ion to the error-list endpoint while a
 * progress dialog shows. On status "1" the Gson reply is re-read as org.json, and setNetData
 * flattens each group into a header entity followed by one entity per type_data item, then binds a
 * new MistakeAdapter. The click listener indexes the same listEntitys the adapter was built from,
 * so list positions and entities line up.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.mistakes.BYGCActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMistakesCF extends Fragment implements IInit {
	private View myView;
	private Activity mActivity = null;
	private AsyncHttpUtil mAbHttpUtil = null;
	private ListView mistakeList;
	private MistakeAdapter adapter;
	private List<mistakeEntity> listEntitys;
	/**
	 * Overwritten by every onCreateView, so getInstance returns the fragment that most recently
	 * created its view, or null before any has.
	 */
	private static MyMistakesCF instance;

	public static MyMistakesCF getInstance() {
		return instance;
	}

	/**
	 * Built in initData, which onCreateView runs before onResume's send() shows it.
	 */
	private ProgressDialog p;

	/**
	 * initView must come before initEvent, because the listener attaches to mistakeList, and
	 * initData must run before onResume, because send() needs p.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		instance = this;
		myView = inflater.inflate(R.layout.cf_my_mistakes, null);
		initView();
		initEvent();
		initData();
		return myView;
	}

	@Override
	public void initView() {
		mistakeList = (ListView) myView.findViewById(R.id.myMistakeList);
	}

	@Override
	public void initEvent() {

		mistakeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Header rows have type set and ignore taps. A category row opens only when number
				// parses above zero, e.g. "3" opens and "0" does not; a non-numeric number makes
				// parseInt throw NumberFormatException.
				mistakeEntity entity = listEntitys.get(position);
				if (entity.type == null) {
					if (Integer.parseInt(entity.number)>0) {
						Intent intent = new Intent();
						intent.setClass(mActivity, BYGCActivity.class);
						// The first three names go out as errorlevel with an empty exam_type, and
						// the five after them go out as exam_type with an empty errorlevel. A name
						// matching none of them adds neither extra, but the activity still starts.
						if (entity.type_name.equals("不应该错")) {
							intent.putExtra("exam_type", "");
							intent.putExtra("errorlevel", entity.type_name);
						} else if (entity.type_name.equals("必须掌握")) {
							intent.putExtra("exam_type", "");
							intent.putExtra("errorlevel", entity.type_name);
						} else if (entity.type_name.equals("继续努力")) {
							intent.putExtra("exam_type", "");
							intent.putExtra("errorlevel", entity.type_name);
						} else if (entity.type_name.equals("同步练习")) {
							intent.putExtra("exam_type", entity.type_name);
							intent.putExtra("errorlevel", "");
						} else if (entity.type_name.equals("模拟试卷")) {
							intent.putExtra("exam_type", entity.type_name);
							intent.putExtra("errorlevel", "");
						} else if (entity.type_name.equals("冲刺试卷")) {
							intent.putExtra("exam_type", entity.type_name);
							intent.putExtra("errorlevel", "");
						} else if (entity.type_name.equals("本校模考")) {
							intent.putExtra("exam_type", entity.type_name);
							intent.putExtra("errorlevel", "");
						} else if (entity.type_name.equals("全国模考")) {
							intent.putExtra("exam_type", entity.type_name);
							intent.putExtra("errorlevel", "");
						}
						// Tells BYGCActivity which screen launched it.
						intent.putExtra("class", "MyMistakesCF");
						startActivity(intent);
					}
				}
			}
		});

	}

	/**
	 * Refetches on every resume, so coming back from BYGCActivity reloads the counts.
	 */
	@Override
	public void onResume() {
		send();
		super.onResume();
	}

	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();
        p = new ProgressDialog(mActivity);
        p.setMessage("请稍候...");
        p.setCanceledOnTouchOutside(false);
	}

	/**
	 * One list row. A header has only type set; a category row has type_name, number and test_id
	 * with type null, and the adapter and click handler use that null to tell the two apart.
	 * Values are kept as the strings read from JSON.
	 */
	private class mistakeEntity {
		String type;
		String type_name;
		String number;
		String test_id;
	}

	/**
	 * Rebuilds listEntitys from scratch. Example: data [{type:A, type_data:[x, y]}] yields A, x, y
	 * in that order. A JSONException, such as a group without type_data, stops parsing before any
	 * adapter is bound.
	 */
	private void setNetData(JSONObject obj) {
		listEntitys = new ArrayList<mistakeEntity>();
		try {
			String status = obj.getString("status");
			String msg = obj.getString("msg");
			JSONArray data = obj.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				String t = data.getJSONObject(i).getString("type");
				mistakeEntity entity = new mistakeEntity();
				entity.type = t;
				listEntitys.add(entity);
				JSONArray type_data = data.getJSONObject(i).getJSONArray(
						"type_data");
				for (int j = 0; j < type_data.length(); j++) {
					mistakeEntity entity1 = new mistakeEntity();
					String type_name = type_data.getJSONObject(j).getString(
							"type_name");
					String number = type_data.getJSONObject(j).getString(
							"number");
					String test_id = type_data.getJSONObject(j).getString(
							"test_id");
					entity1.type_name = type_name;
					entity1.number = number;
					entity1.test_id = test_id;
					listEntitys.add(entity1);
				}
			}
			initMistakeListData(listEntitys);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class MistakeAdapter extends BaseListAdapter<mistakeEntity> {

		public MistakeAdapter(Context context, List<mistakeEntity> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getmInflater().inflate(
						R.layout.view_mistake_list_item, null);
				holder = new ViewHolder();
				holder.ll_content = (LinearLayout) convertView
						.findViewById(R.id.ll_content);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			mistakeEntity entity = getList().get(position);
			// Views are recycled, so both branches set the size, colour and background. Headers get a
			// 21sp red title and no count on grey; category rows get 17sp dark text on white.
			if (entity.type != null) {
				holder.title.setText(entity.type);
				holder.content.setText("");
				holder.title.setTextSize(21);
				holder.title.setTextColor(Color.rgb(223, 68, 60));
				holder.ll_content.setBackgroundColor(Color
						.rgb(240, 240, 240));
			} else {
				holder.ll_content.setBackgroundColor(Color.rgb(255, 255, 255));
				if (entity.type_name!=null) {
					holder.title.setText(entity.type_name);
				}
				holder.title.setTextSize(17);
				holder.title.setTextColor(Color.rgb(51, 51, 51));
				if (entity.number!=null) {
					holder.content.setText(entity.number);
				}
				holder.content.setTextSize(17);
			}
			return convertView;
		}

		private class ViewHolder {
			private LinearLayout ll_content;
			private TextView title;
			private TextView content;
		}
	}

	/**
	 * Builds a fresh adapter for each reply rather than updating the old one; any exception here
	 * is caught and ignored, leaving the list as it was.
	 */
	private void initMistakeListData(List<mistakeEntity> listEntitys) {
		try {
			adapter = new MistakeAdapter(getActivity(), listEntitys);
			mistakeList.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	/**
	 * The dialog is dismissed first in every callback. A null result is the failure path, and e
	 * then carries the cause. A status other than "1" shows the server's msg as a toast.
	 */
	private void send() {
		p.show();
		Ion.with(this)
				.load(Tools.getServerUrl() + "/MyErrorInterface/geterrorlist.do")
				.setBodyParameter("userUID", Tools.getUserId(mActivity))
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						p.dismiss();
						JSONObject obj = null;
						if (result != null) {
							System.out.println("result:" + result);
							try {
								String retCode = result.get("status")
										.getAsString();
								if ("1".equals(retCode)) {
									// Reserialises the Gson object into org.json, since setNetData
									// reads org.json types.
									obj = new JSONObject(result.toString());
									MyMistakesCF.this.setNetData(obj);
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
