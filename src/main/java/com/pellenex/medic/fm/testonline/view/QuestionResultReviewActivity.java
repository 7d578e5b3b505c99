/*
 * Shows each question of a finished test as a grid cell labelled with its number, green when the
 * answer is right and red when it is wrong, and returns the tapped question's id to the caller.
 * The data arrives as a serialized AllQEntity in the "allQEntity" intent extra. initData splits
 * its packed strings into parallel per-question entries, which MyAdapter renders. onCreate calls
 * initView before initEvent and initData because both use the grid.
 */
package com.pellenex.medic.fm.testonline.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.data.AllQEntity;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class QuestionResultReviewActivity extends SmartActivity implements IInit {

	private List<NotDoneEntity> list;
	private MyAdapter mAdapter;
	private GridView gridview;
	private AllQEntity allQEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_question_result_review);
		// 标题栏
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("查看题目");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);
		mAbBottomBar.setVisibility(View.GONE);
		initView();
		initEvent();
		initData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.question_result_review, menu);
		return true;
	}
	
	@Override
	public void initView() {
		gridview = (GridView) findViewById(R.id.gridview);
	}
	
	@Override
	public void initEvent() {
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				try{
					Intent intent = new Intent();
					// The title field holds the question id. finish runs even if this throws, and
					// then the caller gets no result data.
					intent.putExtra("test_id", list.get(index).title);
					QuestionResultReviewActivity.this.setResult(RESULT_OK, intent);
				}catch(Exception e){
				}
				QuestionResultReviewActivity.this.finish();
			}
		});
	}
	
	@Override
	public void initData() {
		try{
			allQEntity = (AllQEntity) getIntent().getSerializableExtra("allQEntity");
			// This is false when the extra is missing, which leaves the grid without an adapter.
			if(allQEntity instanceof AllQEntity){
				list = new ArrayList<NotDoneEntity>();
				String[] titles = allQEntity.getTitle_set().split(",;,");
				// The -1 limit keeps trailing empty strings, so unanswered questions at the end
				// still get an entry; the other two splits drop them. All three arrays and
				// getList() are indexed by the same i, so if one is shorter the loop throws, the
				// error is logged, and no adapter is set.
				String[] answers_real = allQEntity.getAnswer_real_set().split(",;,", -1);
				String[] answers_true = allQEntity.getAnswer_right_set().split(",;,");
				for(int i = 0 ; i < titles.length ; i ++){
					NotDoneEntity entity = new NotDoneEntity();
					String real = entity.real = answers_real[i];
					entity.title = titles[i];
					entity.tNum = allQEntity.getList().get(i).getTest_num();
					entity.nState = 0;
					String trueAnswer = answers_true[i];
					// An answer counts as correct only when it equals the right one. Same-length
					// strings that differ must differ at some character, so the loop below then
					// always yields 2. For example, "AC" against "AD" stops at index 1 with state
					// 2. An empty answer against "A" differs in length and also gets 2, so every
					// entry ends as 1 or 2.
					if(real.equals(trueAnswer)){
						entity.nState = 1;
					}else{
						if(real.length() == trueAnswer.length()){
							entity.nState = 1;
							for(int index = 0 ; index < real.length() ; index ++){
								if(!real.substring(index, index+1).equals(
										trueAnswer.substring(index, index+1))){
									entity.nState = 2;
									break;
								}
							}
						}else{
							entity.nState = 2;
						}
					}
					list.add(entity);
				}
				mAdapter = new MyAdapter(this, list);
				gridview.setAdapter(mAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private class NotDoneEntity{
		String title;//题的id
		int nState;//状态：0未完成1正确2错误
		String tNum;//题序号
		String real;//已答案
	}
	
	private class MyAdapter extends BaseListAdapter<NotDoneEntity> {

		public MyAdapter(Context context, List<NotDoneEntity> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GirdHolder holder;
			if (convertView == null) {
				convertView = QuestionResultReviewActivity.this.mInflater.inflate(R.layout.not_done_gridview_item, null);
				holder = new GirdHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (GirdHolder) convertView.getTag();
			}
			NotDoneEntity entity = getList().get(position);
			holder.title.setText(entity.tNum);
			// Only states 1 and 2 set a colour; any other state leaves a recycled view's
			// background as it was.
			if(entity.nState == 1){
				convertView.setBackgroundColor(Color.GREEN);
			}else if(entity.nState == 2){
				convertView.setBackgroundColor(Color.RED);
			}
			return convertView;
		}

		private class GirdHolder {
			TextView title;
		}
	}
}
