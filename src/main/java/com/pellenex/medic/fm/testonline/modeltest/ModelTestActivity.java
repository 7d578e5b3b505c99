/*
 * Loads the model-test paper list for exam type "1" and shows one ModelFragment tab per subject.
 * Each load hides both views while a progress dialog shows, then shows the no-data layout. Only a
 * successful parse swaps it for the tabs. When a launched test screen returns RESULT_OK, the
 * activity clears the tab flag and loads again.
 */
package com.pellenex.medic.fm.testonline.modeltest;

import android.content.Context;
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
import com.koushikdutta.async.future.Future;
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

public class ModelTestActivity extends SmartActivity implements IInit {

	private SmartSlidingTabView mAbSlidingTabView;

	private ImageButton btnGoHome;

	private ImageButton btnGoMistakes;

	private ImageButton btnGoVidoTrain;

	/**
	 * Guards addItemViews so tabs are added once per load; onActivityResult resets it.
	 */
	private boolean bSlideViewAdded;

	private AsyncHttpUtil mAbHttpUtil = null;

	private List<Subject> subjectList;

	private List<String> tabTexts;

	private List<Fragment> mFragments;

	private List<ModelFragmentData> modelFragmentDataList;

	/**
	 * Only this declaration sets the value, so every fragment built here gets exam type "1".
	 */
	private String mExamType = "1";

	private TextView txt_NoDataMsg;
	private LinearLayout lay_nottest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.activity_model_test);
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("模拟试卷");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);

		bSlideViewAdded = false;
		mAbBottomBar.setVisibility(View.GONE);
		View viewBottom = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton) viewBottom.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton) viewBottom.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton) viewBottom.findViewById(R.id.tab_3_icon);
		this.mAbBottomBar.setBottomView(viewBottom);

		initView();
		initEvent();
		initData();

		// Starts the first load once the views and listeners are in place.
		send("");
	}

	/**
	 * Turns the response into papers and subject tabs. Every key except majorName is required. A
	 * missing key throws, the outer catch swallows it, and the no-data layout stays visible.
	 */
	private void setNetData(JSONObject jsonObject) {
		tabTexts = new ArrayList<String>();
		mFragments = new ArrayList<Fragment>();
		try {
			JSONArray jsonArrayData = jsonObject.getJSONArray("data");

			modelFragmentDataList = new ArrayList<ModelFragmentData>();

			for (int i = 0; i < jsonArrayData.length(); i++) {
				ModelFragmentData mData = new ModelFragmentData();
				mData.pageName = jsonArrayData.getJSONObject(i).getString(
						"pageName");
				mData.pageID = jsonArrayData.getJSONObject(i).getString(
						"pageID");
				try {
					mData.majorName = jsonArrayData.getJSONObject(i)
							.getString("majorName");
				} catch (JSONException e) {
					mData.majorName = "";
				}
				mData.majorID = jsonArrayData.getJSONObject(i).getString(
						"majorId");
				JSONArray subjectDataArray = jsonArrayData.getJSONObject(i)
						.getJSONArray("subjectData");
				mData.list = new ArrayList<SubjectData>();
				for (int j = 0; j < subjectDataArray.length(); j++) {
					SubjectData m = new SubjectData();
					m.subjectName = subjectDataArray.getJSONObject(j)
							.getString("subjectName");
					m.subjectID = subjectDataArray.getJSONObject(j).getString(
							"subjectID");
					m.state = subjectDataArray.getJSONObject(j).getString(
							"state");
					m.score = subjectDataArray.getJSONObject(j).getString(
							"score");
					mData.list.add(m);
				}
				modelFragmentDataList.add(mData);
			}

			// Tab order follows the order of the subjects array; each subject gets a fresh
			// fragment that filters the same paper list by its own name.
			JSONArray subjectsArray = jsonObject.getJSONArray("subjects");
			subjectList = new ArrayList<Subject>();
			for (int j = 0; j < subjectsArray.length(); j++) {
				Subject m = new Subject();
				m.subjcet = subjectsArray.getJSONObject(j).getString(
						"subjcetName");
				m.subjectID = subjectsArray.getJSONObject(j).getString(
						"subjectID");
				tabTexts.add(m.subjcet);
				subjectList.add(m);

				ModelFragment fragment = new ModelFragment();
				// Every fragment starts with the first paper's page and major IDs. If data is
				// empty while subjects is not, get(0) throws and the outer catch skips the tabs.
				ModelFragmentData mData = modelFragmentDataList.get(0);
				fragment.setData(m.subjcet, modelFragmentDataList, mExamType,
						mData.pageID, mData.majorID);
				mFragments.add(fragment);
			}

			// Tabs are added only once per load cycle; onActivityResult clears the flag before
			// reloading. No subjects means no papers, so the no-data layout stays visible.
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

	private void send(String strSubjectIds) {
		// Hiding both views first means neither shows while the request is pending.
		mAbSlidingTabView.setVisibility(View.GONE);
		lay_nottest.setVisibility(View.GONE);
		showProgressDialog();
		String url = Tools.getServerUrl() + "/phonetest/simulation_test_list.do";
		// Sends userUID and exam_type as body parameters and parses the reply as a Gson
		// JsonObject.
		Future<JsonObject> future = Ion
				.with(ModelTestActivity.this)
				.load(url)
				.setBodyParameter("userUID", Tools.getUserId(this))
				.setBodyParameter("exam_type", mExamType)
				.asJsonObject();
		future.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				removeProgressDialog();
				mAbSlidingTabView.setVisibility(View.GONE);
				// The failure layout is the default; only a successful setNetData hides it again.
				lay_nottest.setVisibility(View.VISIBLE);
				if (result != null) {
					System.out.println("result:" + result);
					try {
						// Only status "1" is parsed; any other status shows the server's msg as a
						// toast.
						if ("1".equals(result.get("status").getAsString())) {
							// The reply is re-parsed through its text into org.json, whose getters
							// throw on missing keys, which setNetData relies on.
							JSONObject jsonObject = new JSONObject(
									result.toString());
							setNetData(jsonObject);
						} else {
							showToast(result.get("msg").getAsString());
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					showToast("网络连接失败");
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void initView() {
		mAbSlidingTabView = (SmartSlidingTabView) findViewById(R.id.mAbSlidingTabView);
		mAbSlidingTabView.setTabTextColor(Color.BLACK);
		mAbSlidingTabView.setTabSelectColor(Color.rgb(30, 168, 131));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		
		lay_nottest = (LinearLayout) findViewById(R.id.lay_nottest);
		txt_NoDataMsg = (TextView) findViewById(R.id.txt_NoDataMsg);
	}

	@Override
	public void initData() {
		SharedPreferences prefReg = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// An empty or absent warning keeps the no-data text from the layout.
		String strWarning = prefReg.getString("notestwarning", "");
		if(!TextUtils.isEmpty(strWarning))
		txt_NoDataMsg.setText(strWarning);
		mAbHttpUtil = AsyncHttpUtil.getInstance();
	}

	@Override
	public void initEvent() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including going back, leaves the list as it is; on OK the
		// flag is cleared so the reload adds the tab views again.
		if(RESULT_OK == resultCode)
		{
			bSlideViewAdded = false;
			send("");
		}
		// The request code is not checked, so an OK result from any launched screen triggers the
		// reload above.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
