package com.pellenex.medic.fm.testonline.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.data.AllQEntity;
import com.smart.activity.SmartActivity;
import com.smart.util.SmartStrUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a grid of the questions in an AllQEntity passed in the "allQEntity" extra. Each cell shows
 * a question number: white when no real answer is recorded, blue otherwise. initData splits the
 * entity's title and answer sets on ",;," into one NotDoneEntity per question. Tapping a cell
 * returns RESULT_OK with that question's title as "test_id" and closes the screen, so the caller
 * reads it as an activity result.
 */
public class NotDoneActivity extends SmartActivity implements IInit{
	
	private GridView gridview;
	private List<NotDoneEntity> list;
	private MyAdapter mAdapter;
	private AllQEntity allQEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_not_done);
		
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("未做题目");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		this.setTitleBarAbove(true);
		
		mAbBottomBar.setVisibility(View.GONE);
		
		initView();
		initEvent();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.not_done, menu);
		return true;
	}

	@Override
	public void initView() {
		gridview = (GridView) findViewById(R.id.gridview);
	}

	@Override
	public void initEvent() {
		//点击跳转
		gridview.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				try
				{
					Intent intent = new Intent();
					// If this lookup throws, no result is set and the screen still finishes, so
					// the caller gets the default cancelled result.
					intent.putExtra("test_id", list.get(position).title);
					NotDoneActivity.this.setResult(Activity.RESULT_OK, intent);
				}
				catch (Exception e) {
				}
				NotDoneActivity.this.finish();
			}});
	}

	@Override
	public void initData() {
		try
		{
			allQEntity = (AllQEntity)getIntent().getSerializableExtra("allQEntity");
			// A missing extra gives null, which fails instanceof, so the grid is left without an
			// adapter.
			if(allQEntity instanceof AllQEntity)
			{
				list = new ArrayList<NotDoneActivity.NotDoneEntity>();
				String[] tList = allQEntity.getTitle_set().split(",;,");
				// The -1 limit keeps trailing empty answers. For example, "A,;," gives ["A", ""],
				// so the last question still has an entry and shows as not done. The title split
				// drops trailing empties instead. aList and getList() need at least as many
				// entries as tList, or the exception is caught below and no adapter is set.
				String[] aList = allQEntity.getAnswer_real_set().split(",;,", -1);
				for(int i=0;i<tList.length;i++)
				{
					NotDoneEntity entity = new NotDoneEntity();
					entity.real = aList[i];
					entity.title = tList[i];
					entity.tNum = allQEntity.getList().get(i).getTest_num();
					list.add(entity);
				}
				mAdapter = new MyAdapter(this, list);
				gridview.setAdapter(mAdapter);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class MyAdapter extends BaseListAdapter<NotDoneEntity>
	{
		public MyAdapter(Context context, List<NotDoneEntity> list)
		{
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2){
			GirdHolder holder = null;
			if (convertView == null)
			{
				// Uses the holder pattern: a new cell is inflated once and its TextView cached in
				// the tag, and recycled cells reuse that holder.
				convertView = NotDoneActivity.this.mInflater.inflate(R.layout.not_done_gridview_item,null);
				holder = new GirdHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			else
			{
				holder = (GirdHolder) convertView.getTag();
			}
			NotDoneEntity item = getList().get(position);
			holder.title.setText(item.tNum);
			// An empty answer or the literal text "null" counts as not done.
			if(SmartStrUtil.isEmpty(item.real) || "null".equals(item.real))
			{
				holder.title.setBackgroundColor(Color.WHITE);
			}
			else
			{
				holder.title.setBackgroundColor(Color.BLUE);
			}
			return convertView;
		}
		
		private class GirdHolder
		{
			TextView title;
		}
	}
	
	/**
	 * tNum is the number shown in the cell, title is the value returned as "test_id", and real
	 * decides the cell colour.
	 */
	private class NotDoneEntity
	{
		String tNum;
		String title;
		String real;
	}
}
