/*
 * Lets the user pick one node from a list built from the JSON array text passed in the
 * treeInfoList extra, with the title_name extra as the title. initView reads that text, initData
 * binds an adapter, and setNetData parses the text with fastjson into TreeInfo rows in listEntity.
 * Tapping a row returns its id and name as param_id and param_name with RESULT_OK and closes the
 * screen.
 */
package com.pellenex.medic.fm.disabuse;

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
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class TreeSelectActivity extends SmartActivity implements IInit {
	
	Activity mContext;
	
	private ListView listview;
	
	private ListAdapter mAdapter;
	
	private String title_name;

	/**
	 * getView reads rows straight from this list, so setNetData fills it in place and then
	 * notifies the adapter.
	 */
	private List<TreeInfo> listEntity;
	
	private ProgressDialog p;
	
	String treeInfoList = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setAbContentView(R.layout.activity_major_select);
		mContext = this;
		
		title_name = getIntent().getStringExtra("title_name");
		
		SmartTitleBar aSmartTitleBar = getTitleBar();
		aSmartTitleBar.setTitleText(title_name);
		aSmartTitleBar.setLogo(R.drawable.button_selector_back);
		aSmartTitleBar.getLogoView().setPadding(0,0,0,0);
		aSmartTitleBar.setTitleBarBackground(R.color.new_orange);
		aSmartTitleBar.setTitleTextMargin(0, 0, 0, 0);
		aSmartTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		setTitleBarAbove(true);

		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		listview = (ListView) mContext.findViewById(R.id.listview);
		
		p = new ProgressDialog(mContext);
		p.setMessage("请稍候...");
		p.setCanceledOnTouchOutside(false);
		
		// Read here so the text is ready when initData, which runs after initView, parses it.
		treeInfoList = getIntent().getStringExtra("treeInfoList");
	}

	@Override
	public void initEvent() {

	}

	@Override
	public void initData() {
		listEntity = new ArrayList<TreeInfo>();
		//设置adaper
		mAdapter = new ListAdapter(mContext, listEntity);
		listview.setAdapter(mAdapter);
		
		setNetData(treeInfoList);
	}

	private void setNetData(String result){
		listEntity.clear();
		try {
			// Any parse failure is caught and printed, which leaves the list empty because it was
			// cleared first.
			List<TreeInfo> list = JSON.parseArray(result, TreeInfo.class);
			for(int i=0; i < list.size(); i++){
				TreeInfo node = list.get(i);
				listEntity.add(node);
			}
			mAdapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private class ListAdapter extends BaseListAdapter<TreeInfo> {
		private Context context;
		public ListAdapter(Context context, List<TreeInfo> data) {
			super(context, data);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused. The holder stored in the view's tag saves
			// looking up the name view again on reuse.
			if (null == convertView) {
				convertView = getmInflater().inflate(R.layout.list_item_select, null);
				holder = new ViewHolder();
				holder.Name = (TextView) convertView.findViewById(R.id.txtname);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TreeInfo entity = (listEntity.get(position));
			holder.Name.setText(entity.getMode_name());
			// The id and name are stored on the row under separate keys, so the single shared
			// listener can tell which row was tapped.
			convertView.setTag(R.id.param_id, entity.getMode_id());
			convertView.setTag(R.id.param_name, entity.getMode_name());
			convertView.setOnClickListener(opListener);
			return convertView;
		}
		private final OnClickListener opListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// These are the keys that SearchQuestionActivity's onActivityResult reads for the
				// chosen chapter.
				intent.putExtra("param_id", (String) v.getTag(R.id.param_id));
				intent.putExtra("param_name", (String) v.getTag(R.id.param_name));
				setResult(RESULT_OK, intent);
				mContext.finish();
			}
		};
		
		private class  ViewHolder {
			TextView Name;
		}
	}
	
}
