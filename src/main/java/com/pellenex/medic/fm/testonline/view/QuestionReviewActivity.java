/*
 * Requests an exam's data from the server and shows each question as a page in a ViewPager for
 * review. onCreate reads the subject, title, exam type and page ID from the launching intent,
 * builds the title and bottom bars, then runs initView, initEvent, initData and send in that
 * order. When the response has status "1", setNetData fills the shared allQEntity and the
 * index-aligned title_set and answer_real_set arrays, and it installs one QuestionFragmentView per
 * question. Fragments report answers back through onFill. fillData joins the answers into
 * allQEntity before the result list screen opens, and the test_id that screen returns scrolls the
 * pager to that question.
 */
package com.pellenex.medic.fm.testonline.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.MyFragmentPagerAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.testonline.data.AllQEntity;
import com.pellenex.medic.fm.testonline.data.QEntity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.http.JsonHttpResponseHandler;
import com.smart.http.RequestParams;
import com.smart.view.titlebar.SmartTitleBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFillInanswers so that each QuestionFragmentView it creates can push the user's
 * chosen answer back into answer_real_set.
 */
public class QuestionReviewActivity extends SmartActivity implements IInit,
		QuestionFragmentView.OnFillInanswers {

	private ImageButton btnGoHome;

	private ImageButton btnGoVidoTrain;
	private ImageButton btnGoMistakes;

	private String subjectID;
	private String title;
	private String mExamType;
	private String mPageID;
	private ViewFlipper viewFlipper;
	private Button btnSave;
	private Button btnGetUnDone;

	private Button btnGetAnlysis;
	private TextView txtPageNumber;
	private ViewPager contentView;

	private int currentViewPosition = 0;

	private MyFragmentPagerAdapter mFragmentPagerAdapter = null;
	private List<QuestionFragmentView> questionsFragmentViewList;
	private AllQEntity allQEntity;
	/**
	 * title_set and answer_real_set share indexes. They stay null until a successful response
	 * reaches setNetData, which is what the click handlers check before acting.
	 */
	private String[] title_set;
	private String[] answer_real_set;

	private AsyncHttpUtil mAbHttpUtil = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.activity_question_review);
		SmartTitleBar mAbTitleBar = this.getTitleBar();

		this.subjectID = getIntent().getStringExtra("subjectID");
		this.title = getIntent().getStringExtra("title");
		this.mExamType = getIntent().getStringExtra("exam_type");
		this.mPageID = getIntent().getStringExtra("pageID");
		
		
		mAbTitleBar.setTitleText(title);
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.setTitleBarBackground(R.color.plan_blue);
		mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);
		mAbTitleBar.setLogoLine(R.drawable.line);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		this.setTitleBarAbove(true);

		// 底部自定义按钮
		mAbBottomBar.setVisibility(View.GONE);
		View myBottombar = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton)myBottombar.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton)myBottombar.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton)myBottombar.findViewById(R.id.tab_3_icon);
		
		mAbBottomBar.setBottomView(myBottombar);
		// initView must run before initEvent because the listeners attach to the views it looks
		// up. initData must create allQEntity before send, whose callback writes into it.
		initView();
		initEvent();
		initData();
		send();
    }
	
	/**
	 * 解析服务器返回的数据并填充
	 * @param jsonObject
	 */
	private void setNetData(JSONObject jsonObject){
		try {
			// The fragment list is rebuilt on every call, so a second response replaces the pages
			// rather than appending to them.
			questionsFragmentViewList = new ArrayList<QuestionFragmentView>();
			jsonObject = jsonObject.getJSONObject("data");
			
			// These set fields arrive as single strings delimited by ",;,". They are stored raw in
			// allQEntity and split below.
			String title_set = jsonObject.getString("title_set");
			String answer_right_set = jsonObject.getString("answer_right_set");
			String answer_real_set = jsonObject.getString("answer_real_set");
			String pageID = jsonObject.getString("pageID");
			String subjectID = jsonObject.getString("subjectID");
			String km_id = jsonObject.getString("km_id");
			String score_set = jsonObject.getString("score_set");
			

			
			
			allQEntity.setAnswer_real_set(answer_real_set);
			allQEntity.setAnswer_right_set(answer_right_set);
			allQEntity.setTitle_set(title_set);
			allQEntity.setSubjectID(subjectID);
			allQEntity.setPageID(pageID);
			allQEntity.setKm_id(km_id);
			allQEntity.setScore_set(score_set);

			JSONArray questionArray = jsonObject.getJSONArray("test_data");

			
			// One slot per title. For example, a title_set of "A,;,B,;,C" gives three titles and a
			// three-slot answer array. An answer string of "x,;,y" fills it as [x, y, null].
			// String.split also drops trailing empty pieces, so "x,;,y,;," yields only two
			// answers.
			this.title_set = title_set.split(",;,");
			this.answer_real_set = new String[this.title_set.length];
			String[] temp = answer_real_set.split(",;,");
			for (int i=0;i<temp.length;i++) {
				this.answer_real_set[i] = temp[i];
			}
			
			
			List<QEntity> list = new ArrayList<QEntity>();
			for (int i = 0; i < questionArray.length(); i++) {
				
				QEntity entity = new QEntity();
				entity.setTest_id(questionArray.getJSONObject(i).getString("test_id"));
				entity.setTest_num(questionArray.getJSONObject(i).getString("test_num"));
				entity.setTest_type(questionArray.getJSONObject(i).getString("test_type"));
				entity.setCommon_title(questionArray.getJSONObject(i).getString("common_title"));
				entity.setTopic(questionArray.getJSONObject(i).getString("topic"));
				entity.setOption_set(questionArray.getJSONObject(i).getString("option_set"));
				entity.setTrue_answer(questionArray.getJSONObject(i).getString("true_answer"));
				entity.setAnalysis(questionArray.getJSONObject(i).getString("analysis"));
			
				
				
				
				QuestionFragmentView fragment = new QuestionFragmentView();
				// The same index i selects both the test_data entry and its stored answer, so the
				// i-th question must correspond to the i-th title in the server data.
				fragment.setData(entity, this.answer_real_set[i]);
				fragment.setOnFillInanswers(this);
				questionsFragmentViewList.add(fragment);
				list.add(entity);
				
			}
			
			allQEntity.setList(list);
			FragmentManager mFragment = getSupportFragmentManager();
			mFragmentPagerAdapter = new MyFragmentPagerAdapter(mFragment,
					questionsFragmentViewList);

			contentView.setAdapter(mFragmentPagerAdapter);

			// The argument is ignored, because setPageNumber reads the pager's current item. It
			// has to come after setAdapter, since it reads the adapter's count.
			setPageNumber(0);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void send(){
		
		// The request sends isSubmit as "0" along with the user, exam type, page and subject taken
		// from the intent.
		this.showProgressDialog();
		Ion.with(this)
		.load(Tools.getServerUrl() + "/phonetest/simulation_test_toExam.do")
		.setBodyParameter("userUID", Tools.getUserId(this))
		.setBodyParameter("exam_type", this.mExamType)
		.setBodyParameter("pageID", this.mPageID)
		.setBodyParameter("subjectID", this.subjectID)
		.setBodyParameter("isSubmit", "0")
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				removeProgressDialog();
				// A null result means the request or JSON parsing failed, and the exception e
				// describes why.
				if (result != null) {
					System.out.println("result:" + result);
					try {
						// The Gson object is reparsed from its text into an org.json JSONObject
						// because setNetData reads org.json types.
						if ("1".equals(result.get("status").getAsString())) {
							JSONObject json = new JSONObject(result.toString());
							setNetData(json);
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

		btnSave = (Button) findViewById(R.id.btnSave);
		// Saving is not offered on this review screen, so the button is hidden but still keeps its
		// layout space.
		btnSave.setVisibility(View.INVISIBLE);
		btnGetUnDone = (Button) findViewById(R.id.btnGetUnDone);
		btnGetAnlysis = (Button) findViewById(R.id.btnGetAnlysis);

		txtPageNumber = (TextView) findViewById(R.id.txtPageNumber);
		contentView = (ViewPager) findViewById(R.id.contentView);

	}

	@Override
	public void initEvent() {
		
		btnGoHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QuestionReviewActivity.this, Main2Activity.class);
				startActivity(intent);
			}
		});
		
		btnGoVidoTrain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("视频培训");
			}
		});
		
		btnGoMistakes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("我的错题");
			}
		});
		
		
		btnGetUnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Nothing has loaded yet, so there are no answers to show.
				if (answer_real_set == null) {
					return;
				}
				// Serializes the current answers into allQEntity so the result screen receives
				// them. Request code 100 is matched in onActivityResult.
				fillData();
				Intent intent = new Intent();
				intent.setClass(QuestionReviewActivity.this,
						QuestionResultReviewActivity.class);
				intent.putExtra("allQEntity", allQEntity);
				startActivityForResult(intent, 100);
			}
		});

		btnGetAnlysis.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				if (questionsFragmentViewList == null) {
					return;
				}
				// The pager's current index equals the fragment's index, because the adapter was
				// built from this same list.
				questionsFragmentViewList.get(contentView.getCurrentItem()).showAnalysis();

			}
		});

		contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				setPageNumber(arg0);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

	}

	private void saveExam1() {

		// fillData1 returns the same allQEntity instance after replacing null or "null" answers
		// with a single space.
		AllQEntity list = fillData1();
		String unitID = this.getIntent().getStringExtra("unitID");

		// The base URL comes from Tools.getPropertiesURL here, not from Tools.getServerUrl as in
		// send.
		String url_save = Tools.getPropertiesURL(this) + "saveExam1.action";

		RequestParams params = new RequestParams();
		params.put("userUID", Tools.getUserId(this));
		params.put("unitID", unitID);
		params.put("answer_real_set", allQEntity.getAnswer_real_set());
		params.put("answer_right_set", allQEntity.getAnswer_right_set());

		// values are quoted and escaped so they cannot break the JSON body
		String jsonString = "{\"userUID\":" + JSONObject.quote(String.valueOf(Tools.getUserId(this))) + ","
				+ "\"unitID\":" + JSONObject.quote(String.valueOf(unitID)) + ","
				+ "\"answer_real_set\":" + JSONObject.quote(String.valueOf(list.getAnswer_real_set()))
				+ "," + "\"answer_right_set\":"
				+ JSONObject.quote(String.valueOf(list.getAnswer_right_set())) + "}";

		StringEntity entity;
		try {
			entity = new StringEntity(jsonString, HTTP.UTF_8);
			mAbHttpUtil
					.post(this, url_save, entity, "application/json", new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							showToast(throwable.getMessage());
						}

						@Override
						public void onStart() {
							showProgressDialog();
						}

						@Override
						public void onFinish() {
							removeProgressDialog();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
				
						}

					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	
	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		allQEntity = new AllQEntity();

	}

	/**
	 * 当前页页码
	 * 
	 * @param arg0
	 */
	private void setPageNumber(int arg0) {
		// Shown one-based: current item 0 of 5 pages displays "1/5". mFragmentPagerAdapter must
		// already be set.
		txtPageNumber.setText((contentView.getCurrentItem() + 1) + "/"
				+ mFragmentPagerAdapter.getCount());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			// Reacts only to the result screen opened with request code 100 that returned
			// RESULT_OK.
			if (100 == requestCode && Activity.RESULT_OK == resultCode) {
				String test_id = data.getStringExtra("test_id");
				// If no question has the returned test_id, the position stays 0 and the pager goes
				// to the first question.
				int position = 0;
				for (int i = 0; i < allQEntity.getList().size(); i++) {
					if (allQEntity.getList().get(i).getTest_id()
							.equals(test_id)) {
						position = i;
						break;
					}
				}

				contentView.setCurrentItem(position, true);

			}
		} catch (Exception e) {

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Joins answers with ",;," and adds no separator after the last one. For example, [a, b, null]
	 * becomes "a,;,b,;,null", because concatenating null yields "null".
	 */
	private void fillData() {
		String answer_real_set = "";
		for (int i=0;i<this.answer_real_set.length;i++) {
			answer_real_set += this.answer_real_set[i];
			if (i<this.answer_real_set.length-1) {
			answer_real_set += ",;,";
			}
		}
		allQEntity.setAnswer_real_set(answer_real_set);
	}
	
	
	@Override
	public void onFill(String _title, String _answer) {
		try {
			for (int i = 0; i < this.title_set.length; i++) {
				
					if (_title.equals(this.title_set[i])) {
						answer_real_set[i] = _answer;
						
					}
			}

		} catch (Exception e) {

		}
	}

	private AllQEntity fillData1() {
		AllQEntity list = allQEntity;

		String answer_real_set = "";
		for (int i = 0; i < this.answer_real_set.length; i++) {
			
			// Unlike fillData, a missing answer is written back into the array as a space, so
			// "a,;,b" with a null third slot becomes "a,;,b,;, ".
			if (this.answer_real_set[i]==null || this.answer_real_set[i].equals("null")) {
				this.answer_real_set[i] = " ";
			}
			
			answer_real_set += this.answer_real_set[i];
			if (i < this.answer_real_set.length - 1) {
				answer_real_set += ",;,";
			}
		}
		list.setAnswer_real_set(answer_real_set);
		
		return list;
	}
}
