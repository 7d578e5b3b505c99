/*
 * Shows a user's wrongly answered questions as a paged quiz loaded from the server, records the
 * answers the user changes, and posts them back. onCreate reads the exam type, error level and
 * calling class from the intent, builds the title and bottom bars, then runs initView, initEvent,
 * initData and send in that order. When the request succeeds, setNetData turns the response into
 * one question fragment per page, and each fragment reports answer edits through onFill. The
 * answers are kept in an array indexed by page, joined with ",;," before saving or before opening
 * the not-done list, and a test_id sent back from that list moves the pager to that question.
 */
package com.pellenex.medic.fm.mistakes;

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
import com.pellenex.medic.base.MyExamFragmentPagerAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.testonline.activity.NotDoneActivity;
import com.pellenex.medic.fm.testonline.data.AllQEntity;
import com.pellenex.medic.fm.testonline.data.QEntity;
import com.pellenex.medic.fm.testonline.view.ExamQuestionFragmentView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BYGCActivity extends SmartActivity implements IInit, ExamQuestionFragmentView.OnFillInanswers{

	private ImageButton btnGoHome, btnGoVidoTrain, btnGoMistakes;

	private ViewFlipper viewFlipper;
	private Button btnGetUnDone, btnSave, btnGetAnlysis;
	private TextView txtPageNumber;
	private ViewPager contentView;
	/**
	 * Built anew by each successful load, in page order, and used as the pager adapter's data and
	 * for finding the fragment on the current page.
	 */
	private List<ExamQuestionFragmentView> questionsFragmentViewList;
	private int currentViewPosition = 0;
	/**
	 * title_set and answer_real_set have the same length and the same page index; both stay null
	 * until data arrives, and the button handlers check for that null.
	 */
	private String title_set[];
	private String answer_real_set[];
	private MyExamFragmentPagerAdapter mFragmentPagerAdapter = null;
	private AsyncHttpUtil mAbHttpUtil = null;
	private AllQEntity allQEntity;
	private String mExamType;
	private String mErrorLevel;
	private String sClass;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExamType = this.getIntent().getStringExtra("exam_type");
		mErrorLevel = this.getIntent().getStringExtra("errorlevel");
		sClass = this.getIntent().getStringExtra("class");
		setAbContentView(R.layout.activity_bxmkquestion);
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("我的错题");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);
		mAbBottomBar.setVisibility(View.GONE);
		View bottomView = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton) bottomView.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton) bottomView.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton) bottomView.findViewById(R.id.tab_3_icon);
		this.mAbBottomBar.setBottomView(bottomView);
		
		initView();
		initEvent();
		// initData must run before the response arrives, because setNetData writes into the
		// allQEntity that initData creates.
		initData();
		send();
	}
	
	
	/**
	 * 设置网络数据
	 */
	private void setNetData(JSONObject data){
		
		try {
			questionsFragmentViewList = new ArrayList<ExamQuestionFragmentView>();
			JSONObject object = data.getJSONObject("data");
			String title_set = object.getString("title_set");
			String answer_right_set = object.getString("answer_right_set");
			String answer_real_set = null;
			if(object.has("answer_real_set")){
				answer_real_set = object.getString("answer_real_set");
			}
			
			allQEntity.setAnswer_real_set(answer_real_set);
			allQEntity.setAnswer_right_set(answer_right_set);
			allQEntity.setTitle_set(title_set);
			
			
			// Example: "a,;,b,;,c" gives three ids, and a three-slot answer array whose slots all
			// start as null.
			this.title_set = title_set.split(",;,");
			this.answer_real_set = new String[this.title_set.length];
			
			if(answer_real_set!=null){
				// Answers are copied by position. String.split drops trailing empty entries, so
				// "x,;,,;," yields only "x" and the later slots stay null.
				String answers[] = answer_real_set.split(",;,");
				for(int i=0; i<answers.length; i++){
					this.answer_real_set[i] = answers[i];
				}
			}
			

			JSONArray jsonArray = object.getJSONArray("test_data");
			List<QEntity> list = new ArrayList<QEntity>();
			for (int i = 0; i < jsonArray.length(); i++) {
				QEntity qEntity = new QEntity();
				String test_id = jsonArray.getJSONObject(i).getString("test_id");
				String test_num = jsonArray.getJSONObject(i).getString("test_num");
				String test_type = jsonArray.getJSONObject(i).getString("test_type");
				String common_title = jsonArray.getJSONObject(i).getString("common_title");
				String topic = jsonArray.getJSONObject(i).getString("topic");
				String option_set = jsonArray.getJSONObject(i).getString("option_set");
				String true_answer = jsonArray.getJSONObject(i).getString("true_answer");
				String analysis = jsonArray.getJSONObject(i).getString("analysis");
				qEntity.setTest_id(test_id);
				qEntity.setTest_num(test_num);
				qEntity.setTest_type(test_type);
				qEntity.setCommon_title(common_title);
				qEntity.setTopic(topic);
				qEntity.setOption_set(option_set);
				qEntity.setTrue_answer(true_answer);
				qEntity.setAnalysis(analysis);
				ExamQuestionFragmentView questionFragmentView = new ExamQuestionFragmentView();
				// The i-th test_data entry is paired with the i-th saved answer, so test_data is
				// expected in the same order as title_set.
				questionFragmentView.setData(qEntity, this.answer_real_set[i]);
				questionFragmentView.setOnFillInanswers(this);
				questionsFragmentViewList.add(questionFragmentView);
				
				list.add(qEntity);
			}
			this.allQEntity.setList(list);
			FragmentManager fManager = getSupportFragmentManager();
			mFragmentPagerAdapter = new MyExamFragmentPagerAdapter(fManager,questionsFragmentViewList);
			contentView.setAdapter(mFragmentPagerAdapter);
			// The label is computed from the pager itself, so it shows "1/n" for a newly set
			// adapter.
			setPageNumber(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送请求
	 */
	private void send(){
		// The dialog is removed first thing in the callback, whether the request succeeded or
		// failed.
		showProgressDialog();
		Ion.with(this)
		.load(Tools.getServerUrl()+"/MyErrorInterface/goexam.do")
		.setBodyParameter("userUID", Tools.getUserId(this))
		.setBodyParameter("exam_type", mExamType)
		.setBodyParameter("errorlevel", mErrorLevel)
		.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception error, JsonObject result) {
				removeProgressDialog();
				if(result!=null){
					System.out.println("result:"+result);
					try {
						// Only status "1" counts as success; any other status shows the server's
						// msg text.
						if("1".equals(result.get("status").getAsString())){
							// The Gson object is serialised and parsed again because setNetData
							// reads org.json types.
							JSONObject json = new JSONObject(result.toString());
							setNetData(json);
						}else{
							showToast(result.get("msg").getAsString());
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					showToast("网络连接失败");
					// When there is no result, the callback's error is printed.
					error.printStackTrace();
				}
			}
		});
	}

	@Override
	public void initView() {
		btnSave = (Button) findViewById(R.id.btnSave);
		btnGetUnDone = (Button) findViewById(R.id.btnGetUnDone);
		btnGetAnlysis = (Button) findViewById(R.id.btnGetAnlysis);
		btnGetAnlysis.setText("答案及解析");
		txtPageNumber = (TextView) findViewById(R.id.txtPageNumber);
		contentView = (ViewPager) findViewById(R.id.contentView);
		
	}

	@Override
	public void initEvent() {
		btnGoHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BYGCActivity.this, Main2Activity.class);
				BYGCActivity.this.startActivity(intent);
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving before the questions load does nothing, because answer_real_set is still
				// null.
				if(answer_real_set==null){
					return;
				}
				saveExam();
				
			}
		});
		btnGetUnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(answer_real_set==null){
					return;
				}
				// The answers are written into allQEntity first so that the copy passed in the
				// intent holds the current answers; request code 100 is matched in
				// onActivityResult.
				fillData();
				Intent intent = new Intent();
				intent.setClass(BYGCActivity.this, NotDoneActivity.class);
				intent.putExtra("allQEntity", allQEntity);
				startActivityForResult(intent, 100);
				
			}
		});
		
		
		btnGetAnlysis.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(questionsFragmentViewList==null){
					return;
				}
				// The pager index doubles as the list index, because the adapter was built from
				// this same list.
				ExamQuestionFragmentView qFragmentView = questionsFragmentViewList.get(contentView.getCurrentItem());
				qFragmentView.showAnalysis();
			}
		});
		
		contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setPageNumber(position);
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			
			}
		});
	}

	
	
	
	
	
	/**
	 * 交卷成功
	 */
	private void handInExamSuccess(){
		setResult(RESULT_OK);
		finish();
	}
	
	
	
	
	/**
	 * 保存考试
	 */
	private void saveExam(){
		
		// fillData1 fills blank slots and returns allQEntity, whose title, answer and right-answer
		// strings become the request body.
		AllQEntity saveData = fillData1();
		
		showProgressDialog();
		Ion.with(this)
		.load(Tools.getServerUrl()+"/MyErrorInterface/save.do")
		.setBodyParameter("userUID", Tools.getUserId(this))
		.setBodyParameter("test_ids", saveData.getTitle_set())
		.setBodyParameter("answer_real_set", saveData.getAnswer_real_set())
		.setBodyParameter("answer_right_set", saveData.getAnswer_right_set())
		.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception error, JsonObject result) {
				removeProgressDialog();
				if(result!=null){
					System.out.println("result:"+result);
					try {
						if("1".equals(result.get("status").getAsString())){
							showToast("保存成功!");
							if(sClass.equals("MyMistakesCF")){
								
							}
							// After a successful save the activity closes without setting a
							// result.
							finish();
						}else{
							showToast(result.get("msg").getAsString());
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}else{
					showToast("网络连接失败");
					error.printStackTrace();
				}
			}
		});
	}
	
	
	
	
	
	

	@Override
	public void initData() {
		// The field is assigned here but requests go through Ion.
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		allQEntity =new AllQEntity();
	}
	
	/**
	 * 设置页码
	 */
	private void setPageNumber(int examingPage) {
		txtPageNumber.setText(contentView.getCurrentItem() + 1 + "/" + mFragmentPagerAdapter.getCount());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 100 is the request code used when opening NotDoneActivity. If no question has the
		// returned test_id, position stays 0 and the pager moves to the first question.
		if (RESULT_OK == resultCode && 100 == requestCode) {
			try {
				String test_id = data.getStringExtra("test_id");
				int position = 0;
				// Linear search over the questions in page order; the first match wins.
				for(int i=0;i<allQEntity.getList().size();i++){
					if(allQEntity.getList().get(i).getTest_id().equals(test_id)){
						position = i;
						break;
					}
				}
				
				contentView.setCurrentItem(position, true);
			} catch (Exception e) {
			}
		} 
		
		// The superclass still sees every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFill(String test_id, String answer) {
		try {
			// Every position whose title id equals test_id takes the new answer. An unknown id
			// changes nothing. Exceptions are swallowed, including the one thrown when title_set is
			// still null before data arrives.
			for(int i=0; i<title_set.length; i++){
				// A null test_id throws here, and the catch below swallows the exception, leaving
				// the answers unchanged.
				if(test_id.equals(title_set[i])){
					answer_real_set[i] = answer;
				}
			}
		} catch (Exception e) {
		}
		
	}
	
	
	/**
	 * 填充数据(保存时)
	 */
	private  AllQEntity fillData1(){
		// The returned object is the activity's own allQEntity, so setting the joined answers also
		// changes what NotDoneActivity receives later.
		AllQEntity entity = allQEntity;
		String answers = "";
		for(int i=0;i<answer_real_set.length;i++){
			// Empty slots and the literal text "null" both become a single space, so every saved
			// slot has some text.
			if(answer_real_set[i]==null||answer_real_set[i].equals("null")){
				answer_real_set[i] = " ";
			}
			// Example: answers ["A", null, "null"] join to "A,;, ,;, ".
			answers+=answer_real_set[i];
			if(i<answer_real_set.length-1){
				// The separator goes only between entries, never after the last one.
				answers+=",;,";
			}
		}
		// The blanks written above also stay in answer_real_set, so later fragment edits and joins
		// see a space rather than null.
		entity.setAnswer_real_set(answers);
		return entity;
	}
	
	/**
	 * 填充数据(切换页面)
	 */
	private  void fillData(){
		String answers = "";
		for(int i=0;i<answer_real_set.length;i++){
			// Unlike fillData1, null slots are joined as the text "null"; ["A", null] gives
			// "A,;,null", which fillData1 treats as empty when saving.
			answers+=answer_real_set[i];
			if(i<answer_real_set.length-1){
				answers+=",;,";
			}
		}
		// Only the answer string is refreshed; titles and right answers keep the values set when
		// the data loaded.
		allQEntity.setAnswer_real_set(answers);
	}
}
