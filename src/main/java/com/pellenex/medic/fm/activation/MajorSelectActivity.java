/*
 * Lists majors from JSON text passed in through the "majorinfolist" extra, with no network
 * request. initData parses that text into the shared listEntity that the adapter reads. Tapping a
 * row returns that major's id and name to the caller as the result and closes the screen.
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

public class MajorSelectActivity extends SmartActivity implements IInit {

	Activity mContext;
	private ListView listview;
	private ProgressDialog progressDialog;
	private AsyncHttpUtil mAbHttpUtil;
	private ListAdapter mAdapter;
	private List<MajorInfo> listEntity;
	/**
	 * Holds a JSON array of MajorInfo objects; it is null if the extra was not supplied.
	 */
	String majorinfolist = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局
		setAbContentView(R.layout.activity_major_select);
		mContext = this;

		SmartTitleBar titlebar = getTitleBar();
		titlebar.setTitleText("专业选择");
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
		majorinfolist = intent.getStringExtra("majorinfolist");

	}

	@Override
	public void initEvent() {

	}

	/**
	 * 初始化时需要触发的动作，如果是网络数据，后续异步操作等
	 */
	@Override
	public void initData() {
		listEntity = new ArrayList<MajorInfo>();
		mAdapter = new ListAdapter(mContext, listEntity);
		listview.setAdapter(mAdapter);
		// Runs once, right after the adapter is attached, so the rows come from the intent extra
		// alone.
		setNetData(majorinfolist);
	}

	private void setNetData(String datalist) {
		
		// The list is empty here the first time anyway; clearing keeps a repeat call from
		// duplicating rows.
		listEntity.clear();

		try {
			
				// Each array element becomes one MajorInfo. Unparsable text throws, the exception
				// is only logged, and the list stays empty.
				List<MajorInfo> list = JSON.parseArray(datalist, MajorInfo.class);
				for (int i = 0; i < list.size(); i++) {
					MajorInfo item = list.get(i);
					listEntity.add(item);
				}
				// This sits inside the try, so it runs only after a successful parse; on failure
				// the adapter just keeps showing the empty list.
				mAdapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Each row shows the major name and stores the major id and name in view tags for the click
	 * listener.
	 */
	private class ListAdapter extends BaseListAdapter<MajorInfo> {

		private Context context;

		public ListAdapter(Context context, List<MajorInfo> listEntity) {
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

			MajorInfo info = listEntity.get(position);

			holder.Name.setText(info.getMajorName());

			// Set on every bind because a recycled row view may still hold another major's tags.
			convertView.setTag(R.id.param_id, info.getMajorId());
			convertView.setTag(R.id.param_name, info.getMajorName());
			convertView.setOnClickListener(opListener);

			return convertView;

		}

		private class ViewHolder {

			TextView Name;

		}

		/**
		 * The tapped row's tags become "param_id" and "param_name" on the result intent, which is
		 * only returned and never started.
		 */
		private final OnClickListener opListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, CardActivationActivity.class);
				intent.putExtra("param_id", (String) v.getTag(R.id.param_id));
				intent.putExtra("param_name",
						(String) v.getTag(R.id.param_name));

				setResult(Activity.RESULT_OK, intent);
				mContext.finish();

			}
		};

	}

}
