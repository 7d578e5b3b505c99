/*
 * Shows the papers that contain one subject and starts the test flow when a row is tapped. The
 * host must call setData before the view is built, because onCreateView wires the adapter to
 * whatever list is set at that moment. A tap copies the chosen paper's entry for this subject into
 * the shared fields. doExam then reads those fields to pick a dialog or to launch the question
 * screen through the host activity.
 */
package com.pellenex.medic.fm.testonline.modeltest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.view.QuestionReviewActivity;

import java.util.ArrayList;
import java.util.List;

public class ModelFragment extends Fragment implements IInit {
	private Activity mActivity = null;

	private ListAdapter mAdapter;

	private ListView listview;

	private List<ModelFragmentData> list;

	/**
	 * Holds the fragment whose view was created most recently. It is null until the first
	 * onCreateView, and with several tabs it points at the last one built.
	 */
	private static ModelFragment instance;

	private View view;

	/**
	 * These four fields, with mPageID, are filled by the click handler from the chosen paper, and
	 * doExam reads them when it builds each Intent.
	 */
	private String subjectID = "";

	private String subjectName;

	private String majorID = "";

	private String title = "";

	private String state = "";

	private String mExamType;

	private String mPageID;

	public static ModelFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.cf_model_test, null);
		mActivity = this.getActivity();
		// initView must run first: initEvent and initData both use the ListView it finds.
		initView();
		initEvent();
		initData();
		instance = this;
		return view;
	}

	/**
	 * Filters before storing. The stored list is the one the adapter receives in initData, so this
	 * call must come before the view exists.
	 */
	public void setData(String subjectName, List<ModelFragmentData> list,
			String exam_type, String pageID, String majorID) {
		// 只保留包含当前科目的试卷
		List<ModelFragmentData> mDataList = new ArrayList<ModelFragmentData>();
		// A paper is kept if any of its entries names this subject, and the break adds it only
		// once. For example, papers A with [X, Y] and B with [Y] give [A] for subject X.
		for (int i = 0; i < list.size(); i++) {
			ModelFragmentData m = list.get(i);
			for (int j = 0; j < m.list.size(); j++) {
				if (subjectName.equals(m.list.get(j).subjectName)) {
					mDataList.add(m);
					break;
				}
			}
		}

		this.list = mDataList;
		this.subjectName = subjectName;
		mExamType = exam_type;
		// This page ID is only a starting value; each row tap overwrites it with the tapped
		// paper's ID.
		mPageID = pageID;
		this.majorID = majorID;
	}

	/**
	 * Only redraws the existing list and needs the adapter, so it must come after onCreateView.
	 */
	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void initView() {
		listview = (ListView) view.findViewById(R.id.listview);
	}

	@Override
	public void initEvent() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the filtered list. Every paper in that list has an entry
				// for subjectName, so the loop always finds one and sets the fields.
				ModelFragmentData s = list.get(position);
				for (int j = 0; j < s.list.size(); j++) {
					if (subjectName.equals(s.list.get(j).subjectName)) {
						subjectID = s.list.get(j).subjectID;
						title = s.pageName;
						state = s.list.get(j).state;
						mPageID = s.pageID;
						break;
					}
				}
				// 全部模考考试，如果不是已经做完，就需要提示一下
				if (mExamType.equals("3") && !state.equals("2")) {
					// For exam type "3" in any state except "2", the launch waits until the user
					// confirms this warning.
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage("本次试卷是全国模考试卷仅限做一次，请不要浪费宝贵的机会哦！");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doExam();
								}
							});
					builder.create().show();
					// Without this return, doExam would run at once as well as again from the
					// dialog button.
					return;
				}
				// 答卷流程
				doExam();
			}
		});
	}

	/**
	 * Chooses the flow from state. "2" offers a review and, unless the exam type is "3", a retake.
	 * "0" offers to start over or to continue. Any other state launches the question screen
	 * directly.
	 */
	private void doExam() {
		if (state.equals("2")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("此试题您已交卷");
			builder.setTitle("提示");

			if (!mExamType.equals("3")) {
				builder.setPositiveButton("重新作答",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(mActivity,
										ModelTestQuestionActivity.class);
								intent.putExtra("subjectID", subjectID);
								intent.putExtra("title", title);
								intent.putExtra("exam_type", mExamType);
								intent.putExtra("pageID", mPageID);
								intent.putExtra("majorID", majorID);
								// A retake is sent as state "1" with isSubmit "1", whatever the
								// stored state is.
								intent.putExtra("state", "1");
								intent.putExtra("isSubmit", "1");
								intent.putExtra("class", "ModelFragment");
								// The activity launches with request code 100, so the host's
								// onActivityResult gets the result and reloads the list on
								// RESULT_OK.
								mActivity.startActivityForResult(intent, 100);
							}
						});
			}
			builder.setNegativeButton("查看试题",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(mActivity,
									QuestionReviewActivity.class);
							intent.putExtra("subjectID", subjectID);
							intent.putExtra("title", title);
							intent.putExtra("exam_type", mExamType);
							intent.putExtra("pageID", mPageID);
							// The review screen starts without a result request, so closing it
							// does not reload the list.
							startActivity(intent);

						}
					});
			builder.create().show();
		} else if (state.equals("0")) {
			// The two buttons below send the same extras, except that "start over" sets isSubmit
			// to "1" and "continue" sets it to "0".
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("您尚未完成此试卷");
			builder.setTitle("提示");
			builder.setPositiveButton("从头开始",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(mActivity,
									ModelTestQuestionActivity.class);
							intent.putExtra("subjectID", subjectID);
							intent.putExtra("title", title);
							intent.putExtra("exam_type", mExamType);
							intent.putExtra("pageID", mPageID);
							intent.putExtra("majorID", majorID);
							intent.putExtra("state", state);
							intent.putExtra("isSubmit", "1");

							intent.putExtra("class", "ModelFragment");
							mActivity.startActivityForResult(intent, 100);

						}
					});
			builder.setNegativeButton("继续答题",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(mActivity,
									ModelTestQuestionActivity.class);
							intent.putExtra("subjectID", subjectID);
							intent.putExtra("title", title);
							intent.putExtra("exam_type", mExamType);
							intent.putExtra("pageID", mPageID);
							intent.putExtra("majorID", majorID);
							intent.putExtra("state", state);
							intent.putExtra("isSubmit", "0");
							intent.putExtra("class", "ModelFragment");
							mActivity.startActivityForResult(intent, 100);
						}
					});
			builder.create().show();
		} else {
			// Any other state, including one the server sends that is not "0" or "2", goes
			// straight to the question screen with isSubmit "0".
			Intent intent = new Intent();
			intent.setClass(mActivity, ModelTestQuestionActivity.class);
			intent.putExtra("subjectID", subjectID);
			intent.putExtra("title", title);
			intent.putExtra("exam_type", mExamType);
			intent.putExtra("pageID", mPageID);
			intent.putExtra("majorID", majorID);
			intent.putExtra("state", state);
			intent.putExtra("isSubmit", "0");
			intent.putExtra("class", "ModelFragment");
			mActivity.startActivityForResult(intent, 100);
		}
	}

	@Override
	public void initData() {
		// The adapter gets the list that setData stored, or null if setData was never called.
		mAdapter = new ListAdapter(mActivity, list);
		listview.setAdapter(mAdapter);
	}

	private class ListAdapter extends BaseListAdapter<ModelFragmentData> {

		public ListAdapter(Context context, List<ModelFragmentData> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("getView " + position + " " + convertView);
			ViewHolder viewHolder = null;
			String strState = "";
			// Stays "0" when no entry matches, so a score always shows.
			String strScore = "0";
			ModelFragmentData m = list.get(position);
			for (int j = 0; j < m.list.size(); j++) {
				System.out.println("subjectName " + subjectName
						+ " m.list.get(i).subjectName"
						+ m.list.get(j).subjectName);
				if (subjectName.equals(m.list.get(j).subjectName)) {
					strState = m.list.get(j).state;
					strScore = m.list.get(j).score;
					break;
				}
			}
			System.out.println("strState " + strState + " strScore" + strScore);
			// Inflates a row only when none is recycled; a recycled row keeps its holder in the
			// view tag.
			if (convertView == null) {
				convertView = getmInflater().inflate(
						R.layout.view_model_test_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mainTitle = (TextView) convertView
						.findViewById(R.id.mainTitle);
				viewHolder.subTitle = (TextView) convertView
						.findViewById(R.id.subTitle);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// With no major name only the page name shows; major "M" and page "P" give "M__P".
			if (TextUtils.isEmpty(list.get(position).majorName))
				viewHolder.mainTitle.setText(String.format("%s",
						list.get(position).pageName));
			else
				viewHolder.mainTitle.setText(String.format("%s__%s",
						list.get(position).majorName,
						list.get(position).pageName));

			viewHolder.subTitle.setText(subjectName + "  成绩：" + strScore);

			// State "0" shows purple, "1" red, and "2" blue.
			if ("0".equals(strState))
				viewHolder.mainTitle.setTextColor(Color.rgb(153, 50, 204));
			if ("1".equals(strState))
				viewHolder.mainTitle.setTextColor(Color.RED);
			if ("2".equals(strState))
				viewHolder.mainTitle.setTextColor(Color.BLUE);

			viewHolder.subTitle.setTextColor(Color.LTGRAY);
			return convertView;
		}

		private class ViewHolder {
			TextView mainTitle;
			TextView subTitle;
			ImageView icon;
		}
	}

}
