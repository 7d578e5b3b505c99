/*
 * The second step of the school picker. It lists the sub-entries that School1Activity passed in as
 * JSON text through the "infolist" extra, with no request of its own. initData parses that text
 * into the shared listEntity that the adapter reads. Tapping a row returns that entry's unit id
 * and name as a RESULT_OK intent, which School1Activity forwards to its own caller.
 */
package com.pellenex.medic.fm.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class School2Activity extends SmartActivity implements IInit {

	Activity mContext;
	private ListView listview;
	private ProgressDialog progressDialog;
	private AsyncHttpUtil mAbHttpUtil;
	private ListAdapter mAdapter;
	private List<SelSchoolInfo> listEntity;
	/**
	 * A JSON array of SelSchoolInfo objects written by School1Activity; it is null if the extra is
	 * missing.
	 */
	String infolist = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局
		setAbContentView(R.layout.activity_school2);
		mContext = this;

		SmartTitleBar titlebar = getTitleBar();
		titlebar.setTitleText("学校选择");
		titlebar.setLogo(R.drawable.button_selector_back);
		titlebar.getLogoView().setPadding(0, 0, 0, 0);
		titlebar.setTitleBarBackground(R.color.new_orange);
		titlebar.setTitleTextMargin(0, 0, 0, 0);
		titlebar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		setTitleBarAbove(true);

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
		infolist = intent.getStringExtra("infolist");

	}

	@Override
	public void initEvent() {

	}

	/**
	 * 初始化时需要触发的动作，如果是网络数据，后续异步操作等
	 */
	@Override
	public void initData() {
		listEntity = new ArrayList<SelSchoolInfo>();
		mAdapter = new ListAdapter(mContext, listEntity);
		listview.setAdapter(mAdapter);
		// The rows come only from the extra and are parsed once, after the adapter is attached.
		setNetData(infolist);
	}

	private void setNetData(String datalist) {
		
		listEntity.clear();

		try {
			
				// Bad or missing JSON throws here, the exception is only logged, and the list
				// stays empty.
				List<SelSchoolInfo> list = JSON.parseArray(datalist, SelSchoolInfo.class);
				for (int i = 0; i < list.size(); i++) {
					SelSchoolInfo item = list.get(i);
					listEntity.add(item);
				}
				// Inside the try, so the adapter is refreshed only after a successful parse.
				mAdapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Each row shows a unit name and stores the unit id and name in view tags for the click
	 * listener.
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

			// Set on every bind because a recycled row view may still hold another entry's tags.
			convertView.setTag(R.id.param_id, info.getUnit_id());
			convertView.setTag(R.id.param_name, info.getUnit_name());
			convertView.setOnClickListener(opListener);

			return convertView;

		}

		private class ViewHolder {

			TextView Name;

		}

		/**
		 * Reads the tapped row's tags into "param_id" and "param_name" on an intent that is only
		 * returned, never started.
		 */
		private final OnClickListener opListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, CardActivationActivity.class);
				intent.putExtra("param_id", (String) v.getTag(R.id.param_id));
				intent.putExtra("param_name",
						(String) v.getTag(R.id.param_name));

				// School1Activity receives this intent with request code 1 and passes it on
				// unchanged before it finishes too.
				setResult(Activity.RESULT_OK, intent);
				mContext.finish();

			}
		};

	}

}
