/*
 * Shows a screen that asks the server for the user's plan data and builds one sliding tab per
 * entry of the response's "subjects" array, each tab holding a ModelFragment. onCreate sets up the
 * title and bottom bars and runs initView, initEvent and initData before send, because send needs
 * mAbHttpUtil from initData and setNetData needs mAbSlidingTabView from initView. A response with
 * status "1" goes to setNetData; any other status shows its "msg" as a toast. When a started
 * activity returns RESULT_OK, the flag is cleared and the request runs again so the fresh tabs get
 * attached.
 */
package com.pellenex.medic.fm.testonline.zizhumingti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.modeltest.ModelFragment;
import com.pellenex.medic.fm.testonline.modeltest.ModelFragmentData;
import com.pellenex.medic.fm.testonline.modeltest.Subject;
import com.pellenex.medic.fm.testonline.modeltest.SubjectData;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.http.JsonHttpResponseHandler;
import com.smart.view.sliding.SmartSlidingTabView;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自主命题
 */
public class ZZMTActivity extends SmartActivity implements IInit {
	/**
	 * One entry per element of the response's "subjects" array, in the same order as the tabs.
	 */
	private List<Subject> subjectList;
	/**
	 * One entry per element of the response's "data" array; every fragment gets this whole list.
	 */
	private List<ModelFragmentData> modelFragmentDataList;

	/**
	 * slidingtab布局
	 */
	private SmartSlidingTabView mAbSlidingTabView;
	/**
	 * Parallel to tabTexts: the fragment at index i belongs to the tab titled tabTexts[i].
	 */
	private List<Fragment> mFragments;
	private List<String> tabTexts;

	private ImageButton btnGoHome, btnGoVidoTrain, btnGoMistakes;

	/**
	 * Set true once the tabs are attached; onActivityResult clears it so that a reload attaches
	 * its new tabs.
	 */
	private boolean bSlideViewAdded;

	/**
	 * Stays null until initData runs, so send must not be called before it.
	 */
	private AsyncHttpUtil mAbHttpUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.activity_bxmk);
		// 设置标题
		SmartTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("\u81ea\u4e3b\u547d\u9898");
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.setTitleBarBackground(R.color.plan_blue);

		mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);
		mAbTitleBar.setLogoLine(R.drawable.line);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		this.setTitleBarAbove(true);

		// Cleared so that the first successful response attaches its tabs.
		bSlideViewAdded = false;

		//设置底部bar
		mAbBottomBar.setVisibility(View.GONE);
		// Inflated without a parent and handed to the bottom bar, which is set to GONE just above.
		View bottomView = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton) bottomView.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton) bottomView.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton) bottomView.findViewById(R.id.tab_3_icon);
		mAbBottomBar.setBottomView(bottomView);

		// The order matters: initView finds the tab view and initData sets up the HTTP helper, and
		// both are used once send runs.
		initView();
		initEvent();
		initData();

		// 数据请求
		send("");
	}

	/**
	 * 转换network数据，设置到mFragments
	 * 
	 * @param json
	 */
	private void setNetData(JSONObject json) {
		// Fresh lists on each call, so tabs from an earlier response are not included.
		tabTexts = new ArrayList<String>();
		mFragments = new ArrayList<Fragment>();

		try {
			// A missing "data", "subjects" or other required key throws, the catch at the end
			// swallows it, and no tabs are attached for that response.
			JSONArray modelsInfo = json.getJSONArray("data");

			modelFragmentDataList = new ArrayList<ModelFragmentData>();

			for (int i = 0; i < modelsInfo.length(); ++i) {
				ModelFragmentData d = new ModelFragmentData();
				d.pageName = modelsInfo.getJSONObject(i).getString("pageName");
				d.pageID = modelsInfo.getJSONObject(i).getString("pageID");

				// Only majorName may be missing; every other key here is required.
				try {
					// majorName 可能缺失，出错时置为空串
					d.majorName = modelsInfo.getJSONObject(i).getString(
							"majorName");
				} catch (JSONException jsonExp) {
					d.majorName = "";
				}
				d.majorID = modelsInfo.getJSONObject(i).getString("majorId");

				JSONArray subjectsData = modelsInfo.getJSONObject(i)
						.getJSONArray("subjectData");
				d.list = new ArrayList<SubjectData>();

				for (int j = 0; j < subjectsData.length(); ++j) {
					SubjectData sd = new SubjectData();
					sd.subjectName = subjectsData.getJSONObject(j).getString(
							"subjectName");
					sd.subjectID = subjectsData.getJSONObject(j).getString(
							"subjectID");
					sd.state = subjectsData.getJSONObject(j).getString("state");
					sd.score = subjectsData.getJSONObject(j).getString("score");

					d.list.add(sd);
				}

				modelFragmentDataList.add(d);
			} // endfor i

			JSONArray subjectsArr = json.getJSONArray("subjects");

			subjectList = new ArrayList<Subject>();
			for (int i = 0; i < subjectsArr.length(); ++i) {
				Subject s = new Subject();
				s.subjcet = subjectsArr.getJSONObject(i).getString("subjcet");

				tabTexts.add(s.subjcet);

				s.checked = subjectsArr.getJSONObject(i).getBoolean("checked");
				subjectList.add(s);

				ModelFragment mf = new ModelFragment();
				// Each fragment gets the full data list and the first data entry's pageID and
				// majorID; an empty "data" array makes get(0) throw, so no tabs are attached.
				ModelFragmentData modelData = modelFragmentDataList.get(0);
				mf.setData(s.subjcet, modelFragmentDataList, "0",
						modelData.pageID, modelData.majorID);

				mFragments.add(mf);
			}

			// Stops a second attach while the flag is still set from an earlier response.
			if (!bSlideViewAdded) {
				mAbSlidingTabView.addItemViews(tabTexts, mFragments);
				bSlideViewAdded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void send(String category) {
		String uri = Tools.getPropertiesURL(ZZMTActivity.this)
				+ "getPlanOnline.action?userUID="
				+ Tools.getUserId(ZZMTActivity.this) + "&flag=5";

		// onStart shows the progress dialog and onFinish removes it, so the dialog covers the
		// whole request whether it succeeds or fails.
		mAbHttpUtil.get(uri, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showToast(throwable.getMessage());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// If "status" is absent this throws JSONException; the exception is only
					// printed, so neither a toast nor any tabs appear.
					response.getString("status");
					if ("1".equals(response.getString("status"))) {
						setNetData(response);
					} else {
						// Appending "" turns the "msg" value into text; a missing "msg" throws and
						// is caught below.
						showToast(response.get("msg") + "");
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				removeProgressDialog();
			}
		});
	}

	@Override
	public void initView() {
		mAbSlidingTabView = (SmartSlidingTabView) findViewById(R.id.mAbSlidingTabView);

		// 字体颜色
		mAbSlidingTabView.setTabTextColor(Color.BLACK);
		// 选中颜色
		mAbSlidingTabView.setTabSelectColor(Color.rgb(30, 168, 131));
		// 背景图片
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
	}

	@Override
	public void initEvent() {
	}

	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes leave the current tabs as they are; clearing the flag before send
		// lets setNetData attach the reloaded tabs.
		if(resultCode == RESULT_OK){
			bSlideViewAdded = false;
			this.send("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
