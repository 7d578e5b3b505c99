/*
 * Runs one video-question practice session. onCreate posts the user id to the server, and the
 * reply's title, answer and question data become one VideoQuestionFragmentView per question in a
 * ViewPager. The shared answer state lives in allQEntity and two parallel arrays, title_set and
 * answer_real_set. Fragments report each answer through onFill, and fillData or fillData1 joins
 * the array with ",;," back into allQEntity before it goes to the not-done screen or is posted for
 * saving. A handler sends a keep-alive request every ten minutes from onCreate until onDestroy,
 * and several buttons do nothing until the first reply has been parsed.
 */
package com.pellenex.medic.fm.testonline.videotest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.disabuse.NewQuestionActivity;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.main.video.ExamPointVideoList;
import com.pellenex.medic.fm.main.video.VideoInfo;
import com.pellenex.medic.fm.testonline.activity.ChapterTestActivity;
import com.pellenex.medic.fm.testonline.activity.NotDoneActivity;
import com.pellenex.medic.fm.testonline.data.AllQEntity;
import com.pellenex.medic.fm.testonline.data.QEntity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with every question fragment as the OnFillInanswers listener, so typed answers
 * flow back into answer_real_set through onFill.
 */
public class VideoTestActivity extends SmartActivity implements IInit, VideoQuestionFragmentView.OnFillInanswers {

    private ImageButton btnGoHome, btnGoVidoTrain, btnGoMistakes;
    private ViewFlipper viewFlipper;
    private Button btnVideo, btnSave, btnGetUnDone, btnGetAnlysis, btnGetAnlysis2;
    private Button txtPageNumber;
    private ViewPager contentView;
    // 原始试题内容
    private List<VideoQuestionFragmentView> questionsFragmentViewList;
    // 当前试题位置
    private int currentViewPosition = 0;
    // 全部练习题(提交答案)
    private AllQEntity allQEntity;

    /**
     * Stays null until setNetData builds it; setPageNumber dereferences it, so page numbers can
     * only be shown after the questions have loaded.
     */
    private VideoFragmentPagerAdapter mFragmentPagerAdapter = null;

    private String mSectionName, mSectionID, mUnitID, mUnitName;
    /**
     * 二维码
     */
    private String qrCode = "";
    /**
     * Refilled on each video lookup and passed whole to the video list screen.
     */
    private List<VideoInfo> videoList = new ArrayList<>();

    // 是否允许保存
    private String isSave = "0";

    /**
     * title_set and answer_real_set are parallel: slot i of both belongs to question i, and
     * answer_real_set is always sized to the number of titles.
     */
    private String sClass, title_set[], answer_real_set[];


    /**
     * The order of calls matters: initView must find the buttons before initEvent attaches
     * listeners, and initData must create allQEntity before send's callback writes into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_video_test);

        SmartTitleBar mTitleBar = this.getTitleBar();
        mTitleBar.setTitleText("视频做题");
        mTitleBar.setLogo(R.drawable.button_selector_back);
        mTitleBar.setTitleBarBackground(R.color.plan_blue);
        mTitleBar.setTitleTextMargin(10, 0, 0, 0);
        mTitleBar.setLogoLine(R.drawable.line);
        mTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        this.setTitleBarAbove(true);
        // 底部导航
        mAbBottomBar.setVisibility(View.GONE);
        View mBottom = mInflater.inflate(R.layout.bottom_bar, null);
        btnGoHome = (ImageButton) mBottom.findViewById(R.id.tab_1_icon);
        btnGoVidoTrain = (ImageButton) mBottom.findViewById(R.id.tab_2_icon);
        btnGoMistakes = (ImageButton) mBottom.findViewById(R.id.tab_3_icon);
        mAbBottomBar.setBottomView(mBottom);

        initView();
        initEvent();
        initData();

        // The extras are read after setup, but before send and before any button can use qrCode or
        // the unit and section values.
        qrCode = getIntent().getStringExtra("qrcode");
        mUnitID = getIntent().getStringExtra("unitID");
        mUnitName = getIntent().getStringExtra("unitName");
        mSectionID = getIntent().getStringExtra("SectionID");
        mSectionName = getIntent().getStringExtra("SectionName");
        sClass = getIntent().getStringExtra("class");
        // The video and second analysis buttons start hidden. While btnVideo stays hidden, the
        // save button always goes through saveExam.
        btnVideo.setVisibility(View.GONE);
        btnGetAnlysis2.setVisibility(View.GONE);
        send(qrCode);
        // 600000 ms is ten minutes; the first keep-alive fires then, and TimerRunable re-posts
        // itself after each reply.
        handler.postDelayed(timerRunable, 600000L);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Removing the pending runnable stops the ten-minute keep-alive chain once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timerRunable);
        super.onDestroy();
    }

    /**
     * Parses the "data" object into allQEntity, the parallel arrays and one fragment per entry of
     * test_data, then installs the pager adapter and shows "1/n". Entry i of test_data is paired
     * with title slot i and answer slot i. A missing key throws JSONException, which is only
     * printed, leaving the pager without an adapter.
     */
    private void setNetData(JSONObject jobj) {
        try {
            questionsFragmentViewList = new ArrayList<>();
            JSONObject object = jobj.getJSONObject("data");
            String title = object.getString("title_set");
            String right_set = object.getString("answer_right_set");
            String real_set = object.getString("answer_real_set");
            allQEntity.setAnswer_real_set(real_set);
            allQEntity.setAnswer_right_set(right_set);
            allQEntity.setTitle_set(title);

            JSONArray array = object.getJSONArray("test_data");
            // Example: "a,;,b,;,c" gives three titles, so three answer slots.
            title_set = title.split(",;,");
            // Slots with no saved answer stay null. Java's split drops trailing empty strings, so
            // "x,;,y,;," gives only two parts, and the third slot stays null.
            answer_real_set = new String[title_set.length];
            String answer[] = real_set.split(",;,");
            for (int i = 0; i < answer.length; i++) {
                answer_real_set[i] = answer[i];
            }
            List<QEntity> list = new ArrayList<>();
            // Each fragment receives its entity and the saved answer for the same index as its
            // starting value.
            for (int i = 0; i < array.length(); i++) {
                QEntity entity = new QEntity();
                entity.setTest_id(array.getJSONObject(i).getString("test_id"));
                entity.setTest_num(array.getJSONObject(i).getString("test_num"));
                entity.setTest_type(array.getJSONObject(i).getString("test_type"));
                entity.setCommon_title(array.getJSONObject(i).getString("common_title"));
                entity.setTopic(array.getJSONObject(i).getString("topic"));
                entity.setVideo_url(array.getJSONObject(i).getString("video_url"));
                entity.setOption_set(array.getJSONObject(i).getString("option_set"));
                entity.setTrue_answer(array.getJSONObject(i).getString("true_answer"));
                entity.setAnalysis(array.getJSONObject(i).getString("analysis"));
                entity.setExam_dtl_id(array.getJSONObject(i).getString("exam_dtl_id"));
                VideoQuestionFragmentView fview = new VideoQuestionFragmentView();
                fview.setData(entity, answer_real_set[i]);
                fview.setOnFillInanswers(this);
                questionsFragmentViewList.add(fview);
                list.add(entity);
            }
            allQEntity.setList(list);
            // A fresh adapter replaces any earlier one, because questionsFragmentViewList was
            // rebuilt at the top of this method.
            FragmentManager mFragmentManager = getSupportFragmentManager();
            mFragmentPagerAdapter = new VideoFragmentPagerAdapter(mFragmentManager, questionsFragmentViewList);

            contentView.setAdapter(mFragmentPagerAdapter);
            setPageNumber(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog until the reply arrives. Status "1" loads the questions, and
     * status "2" or a null reply shows a dialog whose button closes the screen. Any other status
     * shows the server's msg as a toast.
     */
    private void send(String qrCode) {
        showProgressDialog();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phone_videoExam/VideoExamQrCode.do")
                .setBodyParameter("userUID", Tools.getUserId(this))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
                removeProgressDialog();
                if (jsonObject != null) {
                    System.out.println("result:" + jsonObject);
                    try {
                        String status = jsonObject.get("status").getAsString();
                        if ("1".equals(status)) {
                            // Kept for the save button; it only matters while btnVideo is visible.
                            isSave = jsonObject.get("is_save").getAsString();
                            // 生成试题信息
                            JSONObject jobj = new JSONObject(jsonObject.toString());
                            setNetData(jobj);
                        } else if ("2".equals(status)) {
                            new AlertDialog.Builder(VideoTestActivity.this).setTitle("提示")
                                    .setMessage("未找到符合条件的试题！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).create().show();
                        } else {
                            showToast(jsonObject.get("msg").getAsString());
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A null reply means the request failed; e holds the cause and is printed
                    // after the dialog is shown.
                    new AlertDialog.Builder(VideoTestActivity.this).setTitle("提示")
                            .setMessage("网络连接失败!")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create().show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only finds views in the activity layout; the bottom-bar buttons were already taken from the
     * inflated bottom view in onCreate.
     */
    @Override
    public void initView() {
        btnVideo = (Button) findViewById(R.id.btnVideo);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnGetUnDone = (Button) findViewById(R.id.btnGetUnDone);
        btnGetAnlysis = (Button) findViewById(R.id.btnGetAnlysis);
        btnGetAnlysis2 = (Button) findViewById(R.id.btnGetAnlysis2);
        txtPageNumber = (Button) findViewById(R.id.txtPageNumber);
        contentView = (ViewPager) findViewById(R.id.contentView);
    }

    /**
     * Attaches all click and page listeners. It must run after initView, and after the bottom bar
     * is inflated, since it dereferences every button field.
     */
    @Override
    public void initEvent() {
        // Opens the main screen without finishing this one.
        btnGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(VideoTestActivity.this, Main2Activity.class);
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
        // 保存
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When btnVideo is visible and isSave is not "1", the screen reports success and
                // closes without any request.
                if (btnVideo.getVisibility() == View.GONE) {
                    saveExam();
                } else if (btnVideo.getVisibility() == View.VISIBLE) {
                    if (isSave.equals("1")) {
                        saveExam();
                    } else {
                        showToast("保存成功!");
                        finish();
                    }
                }
            }
        });

        // 获取未做题目
        btnGetUnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // answer_real_set is null until setNetData runs, so the not-done screen cannot
                // open before questions exist.
                if (answer_real_set == null) {
                    return;
                }
                // Joins the current answers into allQEntity first, so the not-done screen sees
                // what has been typed. Request code 100 is matched in onActivityResult.
                fillData();
                Intent intent = new Intent();
                intent.setClass(VideoTestActivity.this, NotDoneActivity.class);
                intent.putExtra("allQEntity", allQEntity);
                startActivityForResult(intent, 100);
            }
        });

        // 查看解析
        btnGetAnlysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setNetData has run, the list is null, and the button does nothing.
                if (questionsFragmentViewList == null) {
                    return;
                }
                questionsFragmentViewList.get(contentView.getCurrentItem()).showAnalysis();
            }
        });

        btnGetAnlysis2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allQEntity exists from initData on, but its list is only set by setNetData.
                if (allQEntity.getList() == null) {
                    return;
                }
                Intent intent = new Intent(VideoTestActivity.this, NewQuestionActivity.class);
                // Uses the pager's current item as the index into the question list, which has the
                // same order as the fragments.
                intent.putExtra("exam_dtl_id", allQEntity.getList().get(contentView.getCurrentItem()).getExam_dtl_id());
                intent.putExtra("unitID", mUnitID);
                intent.putExtra("unitName", mUnitName);
                intent.putExtra("SectionID", mSectionID);
                intent.putExtra("SectionName", mSectionName);
                startActivity(intent);
            }
        });

        // Keeps the "current/total" label in step with swipes.
        contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setPageNumber(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }


            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getExamPointVideoList();
            }
        });
    }

    /**
     * Takes the text after the last "id=" in qrCode as the exam point. For example, "x?id=42"
     * gives "42". If "id=" is absent, lastIndexOf gives -1, and the substring starts at index 2. A
     * null qrCode throws inside the try and is only printed.
     */
    private void getExamPointVideoList() {
        try {
            int x = qrCode.lastIndexOf("id=");
            String examPoint = qrCode.substring(x + 3);
            showProgressDialog();
            Ion.with(VideoTestActivity.this)
                    .load(Tools.getServerUrl() + "/phone_video/exam_point_video_list.do")
                    .setBodyParameter("examPoint", examPoint)
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    removeProgressDialog();
                    if (result != null) {
                        String status = result.get("status").getAsString();
                        if ("1".equals(status)) {
                            try {
                                // Clearing first stops repeated taps from piling up duplicate
                                // entries.
                                videoList.clear();
                                JSONObject jobj = new JSONObject(result.toString());
                                JSONArray array = jobj.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    VideoInfo video = new VideoInfo();
                                    video.setLecturer(array.getJSONObject(i).getString("lecturer"));
                                    video.setVideo_main_id(array.getJSONObject(i).getString("video_main_id"));
                                    video.setVideo_name(array.getJSONObject(i).getString("video_name"));
                                    video.setVideo_time(array.getJSONObject(i).getString("video_time"));
                                    video.setPhone_url(array.getJSONObject(i).getString("phone_url"));
                                    videoList.add(video);
                                }
                                // An empty list shows a toast instead of opening the list screen.
                                if (videoList.size() > 0) {
                                    Intent intent = new Intent();
                                    intent.setClass(VideoTestActivity.this, ExamPointVideoList.class);
                                    // The cast compiles because ArrayList implements Serializable.
                                    intent.putExtra("videoList", (Serializable) videoList);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(VideoTestActivity.this, "该考点没有对应视频!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            Toast.makeText(VideoTestActivity.this, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showToast("网络连接失败");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the joined answers as one JSON string in the body parameter "param". isSubmit is
     * always "0" here. If answer_real_set is still null, fillData1 throws and the outer catch
     * swallows it, so tapping save before loading does nothing.
     */
    private void saveExam() {
        try {
            // Replaces empty answer slots with a space before joining; see fillData1.
            AllQEntity saveData = fillData1();
            // 由 JSONObject 负责转义答案中的引号等字符
            JSONObject param = new JSONObject();
            // String.valueOf turns a null field into the text "null" rather than failing.
            param.put("userUID", String.valueOf(Tools.getUserId(this)));
            param.put("title_set", String.valueOf(saveData.getTitle_set()));
            param.put("isSubmit", "0");
            param.put("answer_real_set", String.valueOf(saveData.getAnswer_real_set()));
            param.put("answer_right_set", String.valueOf(saveData.getAnswer_right_set()));
            String json = param.toString();

            showProgressDialog();
            Ion.with(this)
                    .load(Tools.getServerUrl() + "/phonetest/synch_prac_save.do")
                    .setBodyParameter("param", json)
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    removeProgressDialog();
                    if (jsonObject != null) {
                        System.out.println("result:" + jsonObject);
                        try {
                            String status = jsonObject.get("status").getAsString();
                            // 保存成功
                            if ("1".equals(status)) {
                                showToast("保存成功!");
                                // When this screen was opened from the chapter test, the chapter
                                // test's instance is closed too, so both screens are gone after a
                                // save.
                                if (sClass.equals("ChapterTestActivity")) {
                                    ChapterTestActivity.getInstance().finish();
                                }
                                finish();
                            } else {
                                showToast(jsonObject.get("msg").getAsString());
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        showToast("网络连接失败");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }


    /**
     * Creates the empty allQEntity that setNetData and the buttons fill later.
     */
    @Override
    public void initData() {
        mAbHttpUtil = AsyncHttpUtil.getInstance();
        allQEntity = new AllQEntity();
    }

    /**
     * Reads the pager's current item, not the argument; with item 0 and 20 questions it shows
     * "1/20".
     */
    private void setPageNumber(int position) {
        txtPageNumber.setText((contentView.getCurrentItem() + 1) + "/" + mFragmentPagerAdapter.getCount());

    }

    /**
     * Only request 100, from btnGetUnDone, is handled. On RESULT_OK it finds the returned test_id
     * in allQEntity's list and scrolls there. A null intent or list throws, and the exception is
     * silently ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 100:
                if (RESULT_OK == resultCode) {
                    try {
                        String testID = intent.getStringExtra("test_id");
                        int position = 0;
                        // If no question has the returned test_id, position stays 0 and the pager
                        // jumps to the first question.
                        for (int i = 0; i < allQEntity.getList().size(); i++) {
                            if (allQEntity.getList().get(i).getTest_id().equals(testID)) {
                                position = i;
                                break;
                            }
                        }
                        contentView.setCurrentItem(position, true);
                    } catch (Exception e) {

                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * The handler and the runnable are shared so onDestroy can remove exactly the callback that
     * was posted.
     */
    private Handler handler = new Handler();
    private TimerRunable timerRunable = new TimerRunable();

    /**
     * Sends a keep-alive request with the user id and ignores the answer's content.
     */
    private class TimerRunable implements Runnable {

        @Override
        public void run() {
            Ion.with(VideoTestActivity.this)
                    .load(Tools.getServerUrl() + "/phone_keep/keep.do")
                    .setBodyParameter("userUID", Tools.getUserId(VideoTestActivity.this))
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    System.out.println("result:" + jsonObject);
                    // Re-posts in the callback whether the request succeeded or failed, so the
                    // interval is ten minutes plus the request time.
                    handler.postDelayed(timerRunable, 600000L);
                }
            });
        }

    }

    private AsyncHttpUtil mAbHttpUtil = null;

    /**
     * Called by a fragment with its title and current answer. Every slot whose title equals it is
     * updated, so duplicate titles all get the answer. Before setNetData, title_set is null, and
     * the exception is swallowed.
     */
    @Override
    public void onFill(String title, String answer) {
        try {
            // Matching is by exact title text, not by pager position.
            for (int i = 0; i < title_set.length; i++) {
                if (title.equals(title_set[i])) {
                    answer_real_set[i] = answer;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the answer string for saving. It writes into allQEntity itself and returns it.
     */
    private AllQEntity fillData1() {
        // entity is the same object as allQEntity, not a copy.
        final AllQEntity entity = allQEntity;
        String answer = "";
        for (int i = 0; i < answer_real_set.length; i++) {
            // Empty slots are rewritten in place, so later calls to fillData see a space too.
            // Example: {"A", null, "B"} becomes "A,;, ,;,B".
            if (answer_real_set[i] == null || answer_real_set[i].equals("null")) {
                answer_real_set[i] = " ";
            }
            answer += answer_real_set[i];
            if (i < answer_real_set.length - 1) {
                answer += ",;,";
            }

        }
        entity.setAnswer_real_set(answer);
        return entity;
    }

    /**
     * Joins answers for the not-done screen without replacing empty slots.
     */
    private void fillData() {
        String answer = "";
        for (int i = 0; i < answer_real_set.length; i++) {
            // String concatenation turns a null slot into the text "null"; for example, {"A",
            // null} becomes "A,;,null".
            answer += answer_real_set[i];
            if (i < answer_real_set.length - 1) {
                answer += ",;,";
            }

        }
        allQEntity.setAnswer_real_set(answer);
    }

}
