/*
 * Loads the exam papers for the exam type passed in the "ExamType" extra and shows them as one tab
 * per subject, or a no-test panel when there is nothing to show. onCreate builds the title and
 * bottom bar, runs initView, initEvent and initData, then send posts the user id and exam type to
 * the server. The response is parsed by setNetData into page and subject lists that are rebuilt on
 * each load, and one ModelFragment is made per subject. bSlideViewAdded keeps tabs from being
 * attached twice in one load. onActivityResult clears that flag and reloads when a child screen
 * returns RESULT_OK.
 */
package com.pellenex.medic.fm.testonline.quanguomokao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.modeltest.ModelFragment;
import com.pellenex.medic.fm.testonline.modeltest.ModelFragmentData;
import com.pellenex.medic.fm.testonline.modeltest.Subject;
import com.pellenex.medic.fm.testonline.modeltest.SubjectData;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.sliding.SmartSlidingTabView;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QGMKActivity extends SmartActivity implements IInit {
	private SmartSlidingTabView mAbSlidingTabView;

	private List<Fragment> mFragments;
	private LinearLayout lay_nottest;
	private TextView txt_NoDataMsg;
	private ImageButton btnGoHome, btnGoVidoTrain, btnGoMistakes;
	private AsyncHttpUtil mAbHttpUtil = null;

	private List<ModelFragmentData> modelFragmentDataList;
	private List<Subject> subjectList;
	private List<String> tabTexts;
	private String mExamType;
	private boolean bSlideViewAdded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_qgmk);
		SmartTitleBar mSmartTitleBar = getTitleBar();

		mExamType = getIntent().getStringExtra("ExamType");
		// The "ExamType" extra must be present because equals is called on it; only "3" and "7"
		// set a title, and any other value keeps the title bar's own text.
		if (mExamType.equals("3")) {
			// 全国模考
			mSmartTitleBar.setTitleText("全国模考");
		} else if (mExamType.equals("7")) {
			mSmartTitleBar.setTitleText("预测试卷");
		}
		mSmartTitleBar.setLogo(R.drawable.button_selector_back);
		mSmartTitleBar.setTitleBarBackground(R.color.plan_blue);
		mSmartTitleBar.setTitleTextMargin(10, 0, 0, 0);
		mSmartTitleBar.setLogoLine(R.drawable.line);
		mSmartTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);

		// Cleared before the first load so setNetData may attach the tabs once.
		bSlideViewAdded = false;

		mAbBottomBar.setVisibility(View.GONE);

		View btnLay = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton) btnLay.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton) btnLay.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton) btnLay.findViewById(R.id.tab_3_icon);

		// 将自定义的布局，放到mAbBottomBar的底部栏中
		mAbBottomBar.setBottomView(btnLay);

		// This order is required: initView finds the views that initData writes and that send
		// hides, so it must run first.
		initView();
		initEvent();
		initData();
		send("");

	}

	@Override
	public void initView() {
		mAbSlidingTabView = (SmartSlidingTabView) this.findViewById(R.id.mAbSlidingTabView);
		mAbSlidingTabView.setTabTextColor(Color.BLACK);
		mAbSlidingTabView.setTabSelectColor(Color.rgb(0x1e, 0xa8, 0x83));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);

		lay_nottest = (LinearLayout) this.findViewById(R.id.lay_nottest);
		txt_NoDataMsg = (TextView) this.findViewById(R.id.txt_NoDataMsg);
	}

	@Override
	public void initData() {
		// The stored warning replaces the layout's no-data text only when it is non-empty; an
		// absent key gives "" and keeps the default.
		SharedPreferences myStore = getSharedPreferences("login", MODE_PRIVATE);
		String _NoDataMsg = myStore.getString("notestwarning", "");
		if (!TextUtils.isEmpty(_NoDataMsg)) {
			txt_NoDataMsg.setText(_NoDataMsg);
		}

		mAbHttpUtil = AsyncHttpUtil.getInstance();

	}

	@Override
	public void initEvent() {
	}


	/**
	 * Both the tabs and the no-test panel are hidden while the request runs. On completion the
	 * no-test panel is shown by default, and setNetData swaps it for the tabs only when at least
	 * one subject arrives.
	 */
	private void send(String qs) {
		mAbSlidingTabView.setVisibility(View.GONE);
		lay_nottest.setVisibility(View.GONE);
		showProgressDialog();
		Ion.with(this).load(Tools.getServerUrl() + "/phonetest/simulation_test_list.do")
				.setBodyParameter("userUID", Tools.getUserId(this))
				.setBodyParameter("exam_type", mExamType)
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// Closed before branching so the dialog goes away on success, server error and
				// network failure alike.
				removeProgressDialog();
				if (result != null) {
					System.out.println("result:" + result);
					mAbSlidingTabView.setVisibility(View.GONE);
					lay_nottest.setVisibility(View.VISIBLE);
					try {
						// Only status "1" is parsed; any other status shows the server's "msg" and
						// leaves the no-test panel up. The Gson object is converted to org.json
						// through its string form.
						if ("1".equals(result.get("status").getAsString())) {
							JSONObject jsonObject = new JSONObject(result.toString());
							setNetData(jsonObject);
						} else {
							showToast(result.get("msg").getAsString());
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					// A null result means the request failed, so e is the error here.
					showToast("网络连接失败");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Expects "data" as an array of pages, each with its own "subjectData" rows, and "subjects" as
	 * the tab list. Every fragment gets the whole page list plus the first page's IDs. For
	 * example, 2 subjects and 3 pages give 2 tabs, each holding all 3 pages and page 0's pageID
	 * and majorID.
	 */
	private void setNetData(JSONObject object) {
		tabTexts = new ArrayList<String>();
		mFragments = new ArrayList<Fragment>();
		try {
			JSONArray pageJsonArrays = object.getJSONArray("data");
			modelFragmentDataList = new ArrayList<ModelFragmentData>();
			for (int s = 0; s < pageJsonArrays.length(); s++) {
				ModelFragmentData mFData = new ModelFragmentData();
				mFData.pageName = pageJsonArrays.getJSONObject(s).getString("pageName");
				mFData.pageID = pageJsonArrays.getJSONObject(s).getString("pageID");

				// majorName is optional; a missing key falls back to "" instead of aborting the
				// whole parse.
				try {
					mFData.majorName = pageJsonArrays.getJSONObject(s).getString("majorName");
				} catch (JSONException e) {
					mFData.majorName = "";
				}

				// The key here is "majorId", unlike "pageID" and "subjectID", and it is required.
				mFData.majorID = pageJsonArrays.getJSONObject(s).getString("majorId");
				JSONArray dataJsonArrays = pageJsonArrays.getJSONObject(s).getJSONArray("subjectData");
				ArrayList<SubjectData> dataList = new ArrayList<SubjectData>();
				for (int d = 0; d < dataJsonArrays.length(); d++) {
					SubjectData data = new SubjectData();
					data.subjectName = dataJsonArrays.getJSONObject(d).getString("subjectName");
					data.subjectID = dataJsonArrays.getJSONObject(d).getString("subjectID");
					data.state = dataJsonArrays.getJSONObject(d).getString("state");
					data.score = dataJsonArrays.getJSONObject(d).getString("score");
					dataList.add(data);
				}
				mFData.list = dataList;
				modelFragmentDataList.add(mFData);
			}

			JSONArray typeJsonArrays = object.getJSONArray("subjects");
			subjectList = new ArrayList<Subject>();
			for (int i = 0; i < typeJsonArrays.length(); i++) {
				Subject subject = new Subject();
				// The key is read as "subjcetName", spelled as the response spells it.
				subject.subjcet = typeJsonArrays.getJSONObject(i).getString("subjcetName");
				subject.subjectID = typeJsonArrays.getJSONObject(i).getString("subjectID");
				tabTexts.add(subject.subjcet);
				subjectList.add(subject);

				ModelFragment fragment = new ModelFragment();
				// If "data" is empty while "subjects" is not, get(0) throws, the outer catch
				// swallows it, and the no-test panel stays.
				ModelFragmentData firstPage = modelFragmentDataList.get(0);
				fragment.setData(subject.subjcet, modelFragmentDataList, mExamType, firstPage.pageID, firstPage.majorID);
				mFragments.add(fragment);
			}

			// Tabs are attached once per load; onActivityResult clears the flag before reloading.
			// No subjects means no papers, so the no-test panel stays up.
			if (!bSlideViewAdded && !mFragments.isEmpty()) {
				mAbSlidingTabView.addItemViews(tabTexts, mFragments);
				bSlideViewAdded = true;
				mAbSlidingTabView.setVisibility(View.VISIBLE);
				lay_nottest.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers a reload; cancelled or other results keep the current tabs.
		if (resultCode == RESULT_OK) {
			bSlideViewAdded = false;
			send("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
