/*
 * Shows the classes of one school and hands the picked class back to the screen that opened this
 * one. The school id comes in through the "school_id" extra and is read in initView. Each resume
 * posts it to the class endpoint. A successful reply's "data" array is parsed into rows of the
 * shared listEntity, which the adapter reads by position. Tapping a row puts that row's id and
 * name into a result intent and finishes the activity.
 */
package com.pellenex.medic.fm.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class ClassActivity extends SmartActivity implements IInit {

	Activity mContext;
	private ListView listview;
	private ProgressDialog progressDialog;
	private AsyncHttpUtil mAbHttpUtil;
	private ListAdapter mAdapter;
	private List<SelSchoolInfo> listEntity;
	/**
	 * Stays empty or becomes null when the extra is missing, and then send makes no request at
	 * all.
	 */
	String school_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局
		setAbContentView(R.layout.activity_class);
		mContext = this;

		SmartTitleBar titlebar = getTitleBar();
		titlebar.setTitleText("选择班级");
		titlebar.setLogo(R.drawable.button_selector_back);
		titlebar.getLogoView().setPadding(0, 0, 0, 0);
		titlebar.setTitleBarBackground(R.color.new_orange);
		titlebar.setTitleTextMargin(0, 0, 0, 0);
		titlebar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		setTitleBarAbove(true);

		// Order matters: initView finds the list view and reads school_id, and initData then binds
		// the adapter to that list view.
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		listview = (ListView) mContext.findViewById(R.id.listview);

		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCanceledOnTouchOutside(false);

		Intent intent = this.getIntent();

		school_id = intent.getStringExtra("school_id");

	}

	@Override
	public void initEvent() {

	}

	/**
	 * 初始化时需要触发的动作，如果是网络数据，后续异步操作等
	 */
	@Override
	public void initData() {
		// The adapter keeps this same list instance, so setNetData changes its contents in place
		// and never replaces the reference.
		listEntity = new ArrayList<SelSchoolInfo>();
		mAdapter = new ListAdapter(mContext, listEntity);
		listview.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The class list is fetched again every time this screen comes back to the foreground, not
		// only on first start.
		send();
	}

	private void send() {
		// TextUtils.isEmpty treats null and "" alike, so without a school id no dialog is shown
		// and the list stays empty.
		if (!TextUtils.isEmpty(school_id)) {

			progressDialog.show();
			Ion.with(this)
					.load(Tools.getServerUrl() + "/phoneloginservice/SelClass.do")
					.setBodyParameter("schoolid", school_id)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// Dismissed before any branch, so the dialog closes on success, on a
							// server error code, and on a failed connection alike.
							progressDialog.dismiss();
							if (result != null) {
								System.out.println("result:" + result);
								try {
									// Only the string "1" counts as success. A missing
									// "error_code" or "error_msg" key throws inside this try, and
									// the exception is only logged, so the list is left as it was.
									String error_code = result
											.get("error_code").getAsString();
									if ("1".equals(error_code)) {

										// The "data" element is turned back into JSON text so that
										// fastjson can parse it into SelSchoolInfo objects.
										setNetData(result.get("data")
												.toString());

									} else {
										String error_msg = result
												.get("error_msg")
												.getAsString();
										Toast.makeText(mContext, error_msg,
												Toast.LENGTH_SHORT).show();

									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} else {
								Toast.makeText(mContext, "网络连接失败",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					});
		}
	}

	private void setNetData(String datalist) {

		// Clearing first makes each reply replace the old rows; if parsing then fails, the list
		// ends up empty.
		listEntity.clear();

		try {

			List<SelSchoolInfo> list = JSON.parseArray(datalist,
					SelSchoolInfo.class);
			for (int i = 0; i < list.size(); i++) {
				SelSchoolInfo item = list.get(i);
				listEntity.add(item);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list is notified once, after all rows are in or the parse has failed.
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Each row shows a unit name and carries that row's id and name as view tags, for the shared
	 * click listener to read.
	 */
	private class ListAdapter extends BaseListAdapter<SelSchoolInfo> {

		private Context context;

		public ListAdapter(Context context, List<SelSchoolInfo> listEntity) {
			super(context, listEntity);

			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row view is inflated and given a holder; a recycled view reuses the
			// holder stored in its tag.
			if (convertView == null) {

				convertView = getmInflater().inflate(R.layout.list_item_select,
						null);
				holder = new ViewHolder();

				holder.Name = (TextView) convertView.findViewById(R.id.txtname);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			SelSchoolInfo info = listEntity.get(position);

			holder.Name.setText(info.getUnit_name());

			// The tags are set again on every call because a recycled view may still carry another
			// row's id and name.
			convertView.setTag(R.id.param_id, info.getUnit_id());
			convertView.setTag(R.id.param_name, info.getUnit_name());
			convertView.setOnClickListener(opListener);

			return convertView;

		}

		private class ViewHolder {

			TextView Name;

		}

		/**
		 * One listener serves all rows; it learns which row was tapped only from the clicked
		 * view's tags.
		 */
		private final OnClickListener opListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// This intent is never started; it only carries the extras "param_id" and
				// "param_name" back to the caller through setResult.
				intent.setClass(mContext, CardActivationActivity.class);
				intent.putExtra("param_id", (String) v.getTag(R.id.param_id));
				intent.putExtra("param_name",
						(String) v.getTag(R.id.param_name));

				// The caller gets RESULT_OK in onActivityResult, and finishing right away returns
				// the user to it.
				setResult(Activity.RESULT_OK, intent);
				mContext.finish();

			}
		};

	}

}
