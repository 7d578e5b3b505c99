/*
 * Runs a timed mock exam page. On creation it reads the intent extras, sets up the title and
 * bottom bars, and requests the paper; setNetData turns the JSON reply into one question fragment
 * per test_data entry inside a ViewPager. Fragments report answers through onFill into
 * answer_real_set, and fillData or fillData1 join them with ",;," into allQEntity before the
 * answer card opens or the save request goes out. A Timer ticks once a second through a Handler,
 * counting down allQEntity's surplus seconds, storing them in SharedPreferences and submitting at
 * zero. A separate keep-alive request repeats every ten minutes until onDestroy.
 */
package com.pellenex.medic.fm.testonline.modeltest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.MyExamFragmentPagerAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.disabuse.NewQuestionActivity;
import com.pellenex.medic.fm.login.AppUser;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模考页面
 */
public class ModelTestQuestionActivity extends SmartActivity implements IInit, ExamQuestionFragmentView.OnFillInanswers {

	private ViewFlipper viewFlipper;// 考卷内容

	private ImageButton btnGoHome;// 返回主页
	private ImageButton btnGoVidoTrain;// 跳转视频培训
	private ImageButton btnGoMistakes;// 跳转错题库

	private SmartTitleBar mAbTitleBar;

	private Button btnGetAnlysis;// 单科目考试交卷
	private Button btnGetAnlysis1;// 查看解析
	private Button btnGetAnlysis2;// 创新题

	private Button btnSave;// 保存按钮
	private Button btnGetUnDone;// 做题卡

	private Button txtPageNumber;// 页码

	private ViewPager contentView;
	private int currentViewPosition = 0;

	/**
	 * Shared state of the paper: joined sets, surplus seconds and the question list. It is created
	 * in initData, filled by setNetData, and read by the timer, the save path and the answer card.
	 */
	private AllQEntity allQEntity;
	/**
	 * One fragment per question, in the same order as title_set, answer_real_set and allQEntity's
	 * list, so pager index i names the same question in all of them.
	 */
	private List<ExamQuestionFragmentView> questionsFragmentViewList;

	private String mExamType;// 考试类型
	private String mPageID;

	/**
	 * When true, onKeyDown swallows the back key; onCreate sets it to false.
	 */
	private boolean mbIsProcess;

	private SharedPreferences share;

	private FragmentManager mFragmentManager;
	private MyExamFragmentPagerAdapter mFragmentPagerAdapter = null;// ViewPage的适配器

	private String subjectID;
	private String majorID;

	/**
	 * Carries the keep-alive runnable. initTimer declares its own local Handler for the ticks.
	 */
	private Handler handler = new Handler();

	private String state;

	/**
	 * Question titles split from the server's title_set. Index i lines up with answer_real_set[i],
	 * and onFill matches answers to questions by these titles.
	 */
	private String[] title_set;
	/**
	 * One answer per title. It stays null until setNetData runs, which is why saveExam and the
	 * answer card button return early on null.
	 */
	private String[] answer_real_set;
	private String title;
	private AsyncHttpUtil mAbHttpUtil = null;
	private String isSubmit;
	/**
	 * Compared in saveExam: "ModelFragment" makes a successful save also finish ModelFragment's
	 * activity.
	 */
	private String sClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.activity_model_test_page);

		mbIsProcess = false;

		mAbTitleBar = getTitleBar();
		sClass = getIntent().getStringExtra("class");
		state = getIntent().getStringExtra("state");
		isSubmit = getIntent().getStringExtra("isSubmit");
		title = getIntent().getStringExtra("title");

		mAbTitleBar.setTitleText(title);
		mAbTitleBar.setLogo(R.drawable.button_selector_back);
		mAbTitleBar.setTitleBarBackground(R.color.plan_blue);

		mAbTitleBar.setTitleTextMargin(10,0,0,0);

		mAbTitleBar.setLogoLine(R.drawable.line);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		setTitleBarAbove(true);

		// 取消底部栏
		mAbBottomBar.setVisibility(View.GONE);

		View bottomView = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton) bottomView.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton) bottomView.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton) bottomView.findViewById(R.id.tab_3_icon);
		mAbBottomBar.setBottomView(bottomView);

		// Holds the remaining-seconds entries that the timer writes every tick and that
		// initTimer(1) reads back.
		share = getSharedPreferences("com.pellenex.medic.share", MODE_PRIVATE);

		mFragmentManager = getSupportFragmentManager();

		// Read before initView, which compares it. A missing extra gives null, and initView would
		// then throw.
		majorID = getIntent().getStringExtra("majorID");
		// The order matters: initView finds the views that initEvent's listeners use, and initData
		// creates allQEntity before the response callback fills it.
		initView();
		initEvent();
		initData();

		// These values are read before send posts them. initTimer also builds its preference key
		// from mPageID and subjectID.
		subjectID = getIntent().getStringExtra("subjectID");
		mExamType = getIntent().getStringExtra("exam_type");

		mPageID = getIntent().getStringExtra("pageID");

		send(subjectID);
		// The first keep-alive fires after 600000 ms. TimerRunable posts itself again after each
		// reply, so one request goes out about every ten minutes.
		handler.postDelayed(timerRunable, 10 * 60 * 1000);

	}

	@Override
	protected void onDestroy() {
		// Removing this runnable ends the keep-alive chain. The timer field is null until
		// initTimer has run once.
		handler.removeCallbacks(timerRunable);
		if (timer != null)
			timer.cancel();

		super.onDestroy();
	}

	/**
	 * Each initTimer call creates a new one. It is cancelled by the back actions, before the
	 * answer card opens, before saving, and in onDestroy.
	 */
	private Timer timer;

	private void initTimer(int init) {// 0：按总时长重新计时；其他：恢复已保存的剩余时间

		if (init == 0)
			allQEntity.setSurplusTime(Integer.parseInt(allQEntity.getTotalTime()) * 60);
		else {
			int nSurplusTime = allQEntity.getSurplusTime();
			AppUser appUser = AppUser.getInstance();
			String timeKey = mPageID + "_" + subjectID + appUser.getUserUID();
			// Remaining seconds are saved per paper, subjectID and user UID. The saved value replaces
			// the entity's time only when it is smaller, so reopening the exam never gives back
			// time. For example, 5400 from the server and 3000 saved gives 3000.
			int savedTime = share.getInt(timeKey, nSurplusTime);
			if (savedTime < nSurplusTime)
				allQEntity.setSurplusTime(savedTime);
		}
		// Created on the calling main thread, so handleMessage runs there. The timer thread only
		// sends message 1, and the entity and title bar are changed only on the main thread.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// A second is taken off before the check. Starting at 3, the title shows 2,
					// then 1; at 0 the timer is cancelled and the paper is submitted.
					allQEntity.setSurplusTime(allQEntity.getSurplusTime() - 1);
					if (allQEntity.getSurplusTime() > 0) {// 时间用完则交卷
						// Minutes are shown rounded down, so 150 seconds reads as 2.
						mAbTitleBar.setTitleText(title + "(" + Integer.toString(allQEntity.getSurplusTime() / 60) + "分钟)");
						AppUser appUser = AppUser.getInstance();
						String timeKey = mPageID + "_" + subjectID + appUser.getUserUID();
						// Written synchronously every second. This is the value initTimer(1) later
						// takes when it is below the entity's time.
						share.edit().putInt(timeKey, allQEntity.getSurplusTime()).commit();
					} else {
						timer.cancel();
						// "1" submits, the same as the confirm dialog. saveExam does nothing if
						// the paper never loaded.
						saveExam("1");// 提交本次
					}
				}
				super.handleMessage(msg);
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		timer = new Timer();
		// Delay 0 means the first tick comes at once. A fresh 5400 seconds therefore shows 5399/60
		// = 89 minutes right away.
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Both buttons rebuild the pager adapter over the same fragment list. "Start over" restarts
	 * the clock from the total time and clears all answers; "continue" jumps near the last answer
	 * and restores the saved time.
	 */
	private void showAnswerDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ModelTestQuestionActivity.this);
		builder.setMessage("您尚未完成此试卷");
		builder.setTitle("提示");
		builder.setPositiveButton("从头开始", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				initTimer(0);
				for (int i = 0; i < getQuestionsFragmentViewList().size(); i++) {
					getQuestionsFragmentViewList().get(i).setAnswer_real("");
				}
				allQEntity.setAnswer_real_set(null);
				// The new array's entries are null. fillData1 turns them into " " when saving.
				answer_real_set = new String[title_set.length];

				mFragmentPagerAdapter = new MyExamFragmentPagerAdapter(mFragmentManager, getQuestionsFragmentViewList());
				contentView.setAdapter(mFragmentPagerAdapter);
				setPageNumber(0);
			}
		});

		builder.setNegativeButton("继续答题", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mFragmentPagerAdapter = new MyExamFragmentPagerAdapter(mFragmentManager, getQuestionsFragmentViewList());
				contentView.setAdapter(mFragmentPagerAdapter);
				setPageNumber(0);

				String strans = allQEntity.getAnswer_real_set();
				if (strans != null) {
					String answer[] = strans.split(",;,");

					// doneCount ends as one past the last index whose answer is not a single
					// space. Answers "A"," ","B"," " give 3, so the pager opens on index 3. A
					// result of 1 becomes 0, and a result equal to the answer count is lowered by
					// one so the index stays in range: 4 of 4 gives 3.
					int doneCount = 0;

					for (int i = 0; i < answer.length; i++) {
						if (!answer[i].equals(" "))
							doneCount = i + 1;
					}

				if (doneCount == 1)
					doneCount = 0;
				if(doneCount==answer.length){
					doneCount--;
				}
					contentView.setCurrentItem(doneCount, true);
				}
				initTimer(1);
			}
		});

		builder.create().show();

	}

	/**
	 * Reads every field of data before building anything. A missing key throws JSONException,
	 * which is only printed, and then no adapter is set.
	 */
	private void setNetData(JSONObject json) {
		JSONObject data;
		try {
			questionsFragmentViewList = new ArrayList<ExamQuestionFragmentView>();// 试卷内容

			data = json.getJSONObject("data");
			String title_set = data.getString("title_set");
			String answer_right_set = data.getString("answer_right_set");
			String answer_real_set = data.getString("answer_real_set");
			String pageID = data.getString("pageID");
			String subjectID = data.getString("subjectID");
			String km_id = data.getString("km_id");
			String surplusTime = data.getString("surplusTime");
			String totalTime = data.getString("totalTime");
			String score_set = data.getString("score_set");
			// Only state "0" keeps the server's answer string, because the resume branch below
			// reads it from allQEntity.
			if (state.equals("0"))
				allQEntity.setAnswer_real_set(answer_real_set);

			allQEntity.setAnswer_right_set(answer_right_set);
			allQEntity.setTitle_set(title_set);
			// The server sends minutes, stored here as seconds: "45" becomes 2700. In state "0"
			// initTimer(1) may lower this further; other states overwrite it from totalTime.
			allQEntity.setSurplusTime(Integer.parseInt(surplusTime) * 60);
			allQEntity.setTotalTime(totalTime);
			allQEntity.setSubjectID(subjectID);
			allQEntity.setPageID(pageID);
			allQEntity.setKm_id(km_id);
			allQEntity.setScore_set(score_set);

			// Uses the same ",;," separator that fillData and fillData1 write.
			this.title_set = title_set.split(",;,");

			String[] answers = answer_real_set.split(",;,");
			// Sized by the title count. State "2" fills blanks with "", state "1" with " " (the
			// unanswered mark that the doneCount scans look for), and any other state copies the
			// server's answers. Entries beyond answers.length stay null.
			this.answer_real_set = new String[this.title_set.length];
			for (int i = 0; i < answers.length; i++) {
				if (state.equals("2"))
					this.answer_real_set[i] = "";
				else if (state.equals("1"))
					this.answer_real_set[i] = " ";
				else
					this.answer_real_set[i] = answers[i];

			}
			JSONArray testDatas = data.getJSONArray("test_data");

			List<QEntity> tempListQEntity = new ArrayList<QEntity>();

			// Builds one QEntity and one fragment per test_data item, handing each fragment the
			// answer at the same index. Each fragment reports changes back through onFill.
			for (int i = 0; i < testDatas.length(); i++) {

				QEntity subEntity = new QEntity();

				subEntity.setTest_id(testDatas.getJSONObject(i).getString("test_id"));
				subEntity.setTest_num(testDatas.getJSONObject(i).getString("test_num"));
				subEntity.setTest_type(testDatas.getJSONObject(i).getString("test_type"));
				subEntity.setCommon_title(testDatas.getJSONObject(i).getString("common_title"));
				subEntity.setTopic(testDatas.getJSONObject(i).getString("topic"));
				subEntity.setOption_set(testDatas.getJSONObject(i).getString("option_set"));
				subEntity.setTrue_answer(testDatas.getJSONObject(i).getString("true_answer"));
				subEntity.setAnalysis(testDatas.getJSONObject(i).getString("analysis"));
				subEntity.setExam_dtl_id(testDatas.getJSONObject(i).getString("exam_dtl_id"));

				ExamQuestionFragmentView subEntityView = new ExamQuestionFragmentView();

				subEntityView.setData(subEntity, this.answer_real_set[i]);
				subEntityView.setOnFillInanswers(this);

				getQuestionsFragmentViewList().add(subEntityView);

				tempListQEntity.add(subEntity);

			}
			// The answer-card result and the new-question button both index this list by pager
			// position.
			allQEntity.setList(tempListQEntity);
			// State "0" resumes with the stored answers and saved time; every other state starts
			// from the full time with each fragment's answer cleared.
			if (state.equals("0")) {
				mFragmentPagerAdapter = new MyExamFragmentPagerAdapter(mFragmentManager, getQuestionsFragmentViewList());
				contentView.setAdapter(mFragmentPagerAdapter);
				setPageNumber(0);

				String strans = allQEntity.getAnswer_real_set();
				if (strans != null) {
					String answer[] = strans.split(",;,");
					// Same jump rule as the continue button in showAnswerDialog.
					int doneCount = 0;

					for (int i = 0; i < answer.length; i++) {
						if (!answer[i].equals(" "))
							doneCount = i + 1;
					}

				if (doneCount == 1)
					doneCount = 0;
				if(doneCount==answer.length){
					doneCount--;
				}
					contentView.setCurrentItem(doneCount, true);
				}
				initTimer(1);
			} else {
				initTimer(0);
				for (int i = 0; i < getQuestionsFragmentViewList().size(); i++) {
					getQuestionsFragmentViewList().get(i).setAnswer_real("");
				}
				mFragmentPagerAdapter = new MyExamFragmentPagerAdapter(mFragmentManager, getQuestionsFragmentViewList());
				contentView.setAdapter(mFragmentPagerAdapter);
				setPageNumber(0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the user id to keep.do. The callback schedules the next run ten minutes later whether
	 * the request worked or failed; it only prints the result.
	 */
	private class TimerRunable implements Runnable {
		@Override
		public void run() {

			Ion.with(ModelTestQuestionActivity.this).load(Tools.getServerUrl() + "/phone_keep/keep.do").setBodyParameter("userUID", Tools.getUserId(ModelTestQuestionActivity.this))
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception e, JsonObject result) {
							System.out.println("result:" + result);
							handler.postDelayed(timerRunable, 10 * 60 * 1000);
						}
					});
		}
	}

	/**
	 * onCreate posts this instance and onDestroy removes it by the same reference.
	 */
	private TimerRunable timerRunable = new TimerRunable();

	/**
	 * Posts the user id, exam_type, pageID, subjectID and isSubmit. A status of "1" passes the
	 * reply on to setNetData; any other status shows the server's msg; a null result shows a
	 * network error.
	 */
	private void send(String subjectID) {

		showProgressDialog();
		Ion.with(ModelTestQuestionActivity.this).load(Tools.getServerUrl() + "/phonetest/simulation_test_toExam.do").setBodyParameter("userUID", Tools.getUserId(this))
				.setBodyParameter("exam_type", mExamType).setBodyParameter("pageID", mPageID).setBodyParameter("subjectID", subjectID).setBodyParameter("isSubmit", isSubmit).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {

						removeProgressDialog();

						if (result != null) {
							System.out.println("result:" + result);
							try {
								if ("1".equals(result.get("status").getAsString())) {
									// Converted through its text because setNetData reads org.json
									// objects, not Gson ones.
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
		btnGetUnDone = (Button) findViewById(R.id.btnGetUnDone);
		btnGetAnlysis = (Button) findViewById(R.id.btnGetAnlysis);
		btnGetAnlysis1 = (Button) findViewById(R.id.btnGetAnlysis1);
		btnGetAnlysis2 = (Button) findViewById(R.id.btnGetAnlysis2);

		txtPageNumber = (Button) findViewById(R.id.txtPageNumber);

		contentView = (ViewPager) findViewById(R.id.contentView);

		// For this one majorID, the analysis and new-question buttons are hidden.
		if (majorID.equals("0004010101")) {
			btnGetAnlysis1.setVisibility(View.GONE);
			btnGetAnlysis2.setVisibility(View.GONE);
		} else {
			btnGetAnlysis1.setVisibility(View.VISIBLE);
			btnGetAnlysis2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initEvent() {

		// The logo acts as back: it stops the countdown, sets RESULT_OK and closes without saving
		// the answers.
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("back");
				if (timer != null)
					timer.cancel();
				ModelTestQuestionActivity.this.setResult(RESULT_OK);
				ModelTestQuestionActivity.this.finish();
			}
		});

		// Opens Main2Activity without finishing this page, so the countdown keeps running.
		btnGoHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ModelTestQuestionActivity.this, Main2Activity.class);
				ModelTestQuestionActivity.this.startActivity(intent);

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

		// Saves the answers with isSubmit "0". On success the page closes just as it does after
		// submitting.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveExam("0");
			}
		});

		// The answer card stops the clock and joins the answers without cleaning them. It then
		// passes allQEntity as an extra with request code 100; onActivityResult restarts the
		// timer.
		btnGetUnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answer_real_set == null)
					return;
				if (timer != null)
					timer.cancel();

				fillData();
				Intent intent = new Intent();
				intent.setClass(ModelTestQuestionActivity.this, NotDoneActivity.class);
				intent.putExtra("allQEntity", allQEntity);
				ModelTestQuestionActivity.this.startActivityForResult(intent, 100);

			}
		});
		// Only "确定" submits; "取消" closes the dialog and nothing else.
		btnGetAnlysis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ModelTestQuestionActivity.this).setTitle("您确认交卷吗？").setMessage("交卷之后不可继续作答！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveExam("1");

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		});
		// Shows the analysis of the fragment at the current pager index.
		btnGetAnlysis1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (questionsFragmentViewList == null)
					return;
				questionsFragmentViewList.get(contentView.getCurrentItem()).showAnalysis();
			}
		});

		// Opens NewQuestionActivity for the current question's exam_dtl_id, with empty unit and
		// section extras.
		btnGetAnlysis2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allQEntity.getList() == null)
					return;
				Intent i = new Intent(ModelTestQuestionActivity.this, NewQuestionActivity.class);
				i.putExtra("exam_dtl_id", allQEntity.getList().get(contentView.getCurrentItem()).getExam_dtl_id());
				i.putExtra("unitID", "");
				i.putExtra("unitName", "");
				i.putExtra("SectionID", "");
				i.putExtra("SectionName", "");
				ModelTestQuestionActivity.this.startActivity(i);

			}
		});

		contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setPageNumber(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private void handInExamSuccess() {
		this.setResult(RESULT_OK);

		finish();
	}

	/**
	 * The timer is cancelled first, so no tick changes the time while the request is out. If the
	 * save fails and time is left, initTimer(1) restarts the clock from the saved preference value
	 * or the entity's time, whichever is smaller.
	 */
	private void saveExam(final String strIsSubmit) {
		if (answer_real_set == null)
			return;
		if (timer != null)
			timer.cancel();

		// Returns this.allQEntity itself, with its answer string replaced.
		AllQEntity allQuery = fillData1();

		String userUID = Tools.getUserId(this);

		// surplusTime is sent in whole minutes, rounded down: 5399 seconds becomes 89.
		// Each text value is quoted by JSONObject.quote, which escapes quotes and backslashes in it.
		String param = "{\"userUID\":" + JSONObject.quote(userUID) + ",\"km_id\":" + JSONObject.quote(allQuery.getKm_id()) + ",\"title_set\":" + JSONObject.quote(allQuery.getTitle_set()) + ",\"surplusTime\":\""
				+ allQuery.getSurplusTime() / 60 + "\",\"score_set\":" + JSONObject.quote(allQuery.getScore_set()) + ",\"isSubmit\":\"" + strIsSubmit + "\",\"answer_real_set\":"
				+ JSONObject.quote(allQuery.getAnswer_real_set()) + ",\"answer_right_set\":" + JSONObject.quote(allQuery.getAnswer_right_set()) + "}";

		System.out.println("answer_real_set:" + allQuery.getAnswer_real_set());
		System.out.println("answer_right_set:" + allQuery.getAnswer_right_set());

		showProgressDialog();
		// The whole JSON text goes out as the single form field "param".
		Ion.with(this).load(Tools.getServerUrl() + "/phonetest/simulation_test_save.do").setBodyParameter("param", param).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception e, JsonObject result) {

				removeProgressDialog();

				if (result != null) {
					System.out.println("result:" + result);
					try {
						// On success the toast depends on the submit flag; then the page sets
						// RESULT_OK and finishes. When opened from ModelFragment, that fragment's
						// activity is finished too, through its static getInstance.
						if ("1".equals(result.get("status").getAsString())) {
							if (strIsSubmit.equals("1")) {
								showToast("交卷成功!");
							} else {
								showToast("保存成功!");
							}

							ModelTestQuestionActivity.this.setResult(RESULT_OK);
							if (sClass.equals("ModelFragment")) {

								Activity act = ModelFragment.getInstance().getActivity();
								act.finish();
							}
							ModelTestQuestionActivity.this.finish();
						} else {
							showToast(result.get("msg").getAsString());
							// The page stays open, so the countdown goes on while time is left.
							if (allQEntity.getSurplusTime() > 0)
								initTimer(1);
						}

					} catch (Exception e1) {
						e1.printStackTrace();
					}

				} else {
					showToast("网络连接失败");
					e.printStackTrace();
					if (allQEntity.getSurplusTime() > 0)
						initTimer(1);
				}
			}

		});
	}

	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();

		allQEntity = new AllQEntity();

	}

	/**
	 * The label comes from the pager's current item and the adapter count, so item 4 of 100 reads
	 * "5/100". Every call comes after an adapter is set.
	 */
	private void setPageNumber(int page) {
		txtPageNumber.setText((contentView.getCurrentItem() + 1) + "/" + mFragmentPagerAdapter.getCount());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		initTimer(1);
		if (100 == requestCode && RESULT_OK == resultCode) {
			String test_id="";
			int position=0;
			try {
				test_id = intent.getStringExtra("test_id");
				for (int i = 0; i < allQEntity.getList().size(); i++) {
					if (allQEntity.getList().get(i).getTest_id().equals(test_id)) {
						position = i;
						break;
					}
				}
				contentView.setCurrentItem(position, true);
			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onFill(String title_name, String inanswers) {
		try {
			for (int i = 0; i < title_set.length; i++) {
				if (title_name.equals(title_set[i])) 
					answer_real_set[i] = inanswers;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces null and "null" entries in place with " " before joining. ["A", null, "null"]
	 * becomes "A,;, ,;, ".
	 */
	private AllQEntity fillData1() {

		AllQEntity allQEntity = this.allQEntity;

		String strAnswerReal = "";
		for (int i = 0; i < answer_real_set.length; i++) {
			if (answer_real_set[i] == null) {
				answer_real_set[i] = " ";
			}else if(answer_real_set[i].equals("null")){
				answer_real_set[i] = " ";
			}
			strAnswerReal += answer_real_set[i];// 答题序列，以,;,分隔
			if (i < answer_real_set.length - 1)
				strAnswerReal += ",;,";
		}
		allQEntity.setAnswer_real_set(strAnswerReal);

		return allQEntity;
	}

	/**
	 * Joins the answers without cleaning them. String concatenation writes a null entry as the
	 * text "null", which fillData1 later turns back into " ".
	 */
	private void fillData() {
		String strAnswerReal = "";
		for (int i = 0; i < answer_real_set.length; i++) {
			strAnswerReal += answer_real_set[i];// 答题序列，以,;,分隔
			if (i < answer_real_set.length - 1)
				strAnswerReal += ",;,";
		}
		allQEntity.setAnswer_real_set(strAnswerReal);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware back key stops the countdown and then closes this page as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While mbIsProcess is true the back key is consumed and the page stays open.
			if (mbIsProcess)
				return true;

			if (timer != null)
				timer.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Null until setNetData runs; the dialog and load paths read the list through this getter.
	 */
	public List<ExamQuestionFragmentView> getQuestionsFragmentViewList() {
		return questionsFragmentViewList;
	}

	public void setQuestionsFragmentViewList(List<ExamQuestionFragmentView> questionsFragmentViewList) {
		this.questionsFragmentViewList = questionsFragmentViewList;
	}

}
