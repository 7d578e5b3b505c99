/*
 * Runs an answering screen for a set of exam questions fetched from the server, either from a
 * scanned QR code or from a unit and section passed in the intent. setNetData turns the response
 * into a QEntity list inside the shared allQEntity and into one QuestionFragmentView per question,
 * which a ViewPager pages through. Answers come back through onFill into answer_real_set, an array
 * kept index-aligned with title_set. Before allQEntity goes to NotDoneActivity or is posted by
 * saveExam, fillData or fillData1 joins that array into it. A keep-alive request repeats every ten
 * minutes until onDestroy cancels the pending post.
 */
package com.pellenex.medic.fm.testonline.activity;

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
import com.pellenex.medic.base.MyFragmentPagerAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.disabuse.NewQuestionActivity;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.main.video.ExamPointVideoList;
import com.pellenex.medic.fm.main.video.VideoInfo;
import com.pellenex.medic.fm.testonline.data.AllQEntity;
import com.pellenex.medic.fm.testonline.data.QEntity;
import com.pellenex.medic.fm.testonline.view.QuestionFragmentView;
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
import org.json.JSONStringer;


/**
 * Acts as the OnFillInanswers listener for every QuestionFragmentView built in setNetData, so each
 * fragment reports its answer straight into this activity's arrays.
 */
public class QuestionActivity extends SmartActivity implements IInit,
        QuestionFragmentView.OnFillInanswers {

    private ImageButton btnGoHome;
    private ImageButton btnGoVidoTrain;
    private ImageButton btnGoMistakes;
    private Button btnSave;
    private Button btnGetUnDone;
    private Button btnGetAnlysis;
    private Button btnGetAnlysis2;
    private Button txtPageNumber;
    private Button btnVideo;

    private ViewPager contentView;
    private ViewFlipper viewFlipper;
    private int currentViewPosition = 0;
    private MyFragmentPagerAdapter mFragmentPagerAdapter = null;
    /**
     * Filled from the qrcode intent extra in onCreate. A non-null value selects QR mode, which
     * wins over unitID, and the text after its last id= is reused as both the exam code and the
     * exam point.
     */
    private String qrCode = "";

    /**
     * Holds one fragment per test_data entry, in response order, so a pager index also indexes
     * this list and allQEntity's list. It is null until the first successful load.
     */
    private List<QuestionFragmentView> questionsFragmentViewList;

    /**
     * Shared holder for the loaded questions and the joined title, answer and right-answer
     * strings. It is created in initData, filled in setNetData and passed whole to
     * NotDoneActivity.
     */
    private AllQEntity allQEntity;
    private List<VideoInfo> videoList = new ArrayList<>();

    private String mUnitID;
    private String mUnitName;
    private String mSectionID;
    private String mSectionName;
    private String sClass;
    /**
     * Stays "0" unless a QR response sets it from is_save. In QR mode btnSave posts answers only
     * when it is "1" and otherwise just closes.
     */
    private String isSave = "0";

    /**
     * Runs timerRunable on the main thread. The same runnable instance is re-posted after each
     * keep-alive reply, so the removeCallbacks call in onDestroy can find and cancel it.
     */
    private Handler handler = new Handler();
    private TimerRunable timerRunable = new TimerRunable();

    private AsyncHttpUtil mAbHttpUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_test_page);
        SmartTitleBar titleBar = this.getTitleBar();
        titleBar.setTitleText("答题页面");
        titleBar.setLogo(R.drawable.button_selector_back);
        titleBar.setTitleBarBackground(R.color.plan_blue);

        titleBar.setTitleTextMargin(10, 0, 0, 0);
        titleBar.setLogoLine(R.drawable.line);
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        this.setTitleBarAbove(true);

        mAbBottomBar.setVisibility(View.GONE);

        // The bottom tab layout must be inflated before initEvent, which attaches click listeners
        // to the three tab icons found in it.
        View viewTabSetting = mInflater.inflate(
                R.layout.bottom_bar, null);
        btnGoHome = (ImageButton) viewTabSetting.findViewById(R.id.tab_1_icon);
        btnGoVidoTrain = (ImageButton) viewTabSetting.findViewById(R.id.tab_2_icon);
        btnGoMistakes = (ImageButton) viewTabSetting.findViewById(R.id.tab_3_icon);
        mAbBottomBar.setBottomView(viewTabSetting);

        // initView must run before initEvent, which sets listeners on the buttons it looks up.
        // initData must create allQEntity before any response reaches setNetData.
        initView();
        initEvent();
        initData();

        qrCode = getIntent().getStringExtra("qrcode");
        mUnitID = getIntent().getStringExtra("unitID");
        mUnitName = getIntent().getStringExtra("unitName");
        mSectionID = getIntent().getStringExtra("SectionID");
        mSectionName = getIntent().getStringExtra("SectionName");
        sClass = getIntent().getStringExtra("class");

        // btnVideo's visibility doubles as the mode flag that btnSave reads: VISIBLE means QR mode
        // and GONE means chapter mode. When neither extra is present, no request is sent and both
        // buttons keep the visibility the layout gives them.
        if (qrCode != null) { //扫码进来随机抽题
            btnVideo.setVisibility(View.VISIBLE);
            btnGetAnlysis2.setVisibility(View.GONE);
            sendQrCode(qrCode);
        } else if (mUnitID != null) {
            btnVideo.setVisibility(View.GONE);
            btnGetAnlysis2.setVisibility(View.VISIBLE);
            send();
        }
        // The first keep-alive fires after 600000 ms, which is ten minutes. TimerRunable then
        // re-posts itself after every reply.
        handler.postDelayed(timerRunable, 600000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending keep-alive post, so the handler stops scheduling server calls for a
        // finished activity.
        handler.removeCallbacks(timerRunable);
        super.onDestroy();
    }

    private void setNetData(JSONObject jsonObj) {
        try {
            // Reset on every call, so a reload replaces the fragments rather than appending to
            // them.
            questionsFragmentViewList = new ArrayList<QuestionFragmentView>();

            JSONObject dataJsonObj = jsonObj.getJSONObject("data");
            String strTitle_set = dataJsonObj.getString("title_set");
            String strAnswer_real_set = dataJsonObj.getString("answer_real_set");

            String strAnswer_right_set = dataJsonObj.getString("answer_right_set");
            allQEntity.setAnswer_real_set(strAnswer_real_set);
            allQEntity.setAnswer_right_set(strAnswer_right_set);
            allQEntity.setTitle_set(strTitle_set);

            JSONArray testDataJsonArr = dataJsonObj.getJSONArray("test_data");

            // Each of the three sets arrives as one string joined by the ,;, separator. Splitting
            // title_set fixes the question count, and answer_real_set is sized to it so every
            // question has a slot even if fewer answers came back. For example, titles a,;,b,;,c
            // with answers A,;,B give [A, B, null]. String.split also drops trailing empty pieces,
            // so A,;,B,;, yields only two answers.
            title_set = strTitle_set.split(",;,");
            answer_real_set = new String[title_set.length];
            String[] answer_real_set_temp = strAnswer_real_set.split(",;,");
            for (int i = 0; i < answer_real_set_temp.length; i++) {
                answer_real_set[i] = answer_real_set_temp[i];
            }


            List<QEntity> listData = new ArrayList<>();
            QEntity qEntity;
            // Each test_data entry i is paired with answer_real_set[i], so the response has to
            // list questions in the same order as title_set. The fragment and the QEntity are
            // added at the same index, and later lookups by pager position rely on that.
            for (int i = 0; i < testDataJsonArr.length(); i++) {
                qEntity = new QEntity();
                qEntity.setTest_id(testDataJsonArr.getJSONObject(i).getString("test_id"));
                qEntity.setTest_num(testDataJsonArr.getJSONObject(i).getString("test_num"));
                qEntity.setTest_type(testDataJsonArr.getJSONObject(i).getString("test_type"));
                qEntity.setCommon_title(testDataJsonArr.getJSONObject(i).getString("common_title"));
                qEntity.setTopic(testDataJsonArr.getJSONObject(i).getString("topic"));
                qEntity.setOption_set(testDataJsonArr.getJSONObject(i).getString("option_set"));
                qEntity.setTrue_answer(testDataJsonArr.getJSONObject(i).getString("true_answer"));
                qEntity.setAnalysis(testDataJsonArr.getJSONObject(i).getString("analysis"));
                qEntity.setExam_dtl_id(testDataJsonArr.getJSONObject(i).getString("exam_dtl_id"));
                QuestionFragmentView questionFragmentView = new QuestionFragmentView();
                questionFragmentView.setData(qEntity, answer_real_set[i]);
                questionFragmentView.setOnFillInanswers(this);

                questionsFragmentViewList.add(questionFragmentView);
                listData.add(qEntity);
            }
            allQEntity.setList(listData);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The adapter is built only after every fragment exists, so the getCount call in
            // setPageNumber reflects the full paper. A JSONException earlier in this method leaves
            // the pager without this adapter.
            mFragmentPagerAdapter = new MyFragmentPagerAdapter(
                    fragmentManager, questionsFragmentViewList);
            contentView.setAdapter(mFragmentPagerAdapter);
            // Shows 1/N for the first page as soon as loading finishes.
            setPageNumber(0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send() {//按章节顺序考试
        showProgressDialog();
        // Requests the chapter paper with isSubmit 0, using the unit and section from the intent.
        // Status 1 passes the whole response to setNetData, and any other status shows the
        // server's msg.
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phonetest/synch_prac_toExam.do")
                .setBodyParameter("userUID", Tools.getUserId(this))
                .setBodyParameter("unitID", mUnitID)
                .setBodyParameter("sectionID", mSectionID)
                .setBodyParameter("isSubmit", "0")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        removeProgressDialog();
                        // Ion hands back a null result when the request fails, with the cause in
                        // e.
                        if (null != result) {
                            System.out.println("result:" + result);
                            try {
                                String status = result.get("status").getAsString();
                                if ("1".equals(status)) {
                                    // The Gson object is parsed again through its string form
                                    // because setNetData reads with org.json.
                                    JSONObject jsonObj = new JSONObject(result.toString());
                                    setNetData(jsonObj);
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

    private void sendQrCode(String qrcode) {//随机抽题
        // Keeps the text after the last id=. For a code ending in id=XYZ, lastIndexOf finds that
        // id= and +3 skips its three characters, leaving XYZ. If id= is absent, lastIndexOf
        // returns -1 and the substring starts at index 2.
        final String examCode = qrcode
                .substring(qrcode.lastIndexOf("id=") + 3);
        showProgressDialog();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phonetest/WSQrCode2.do")
                .setBodyParameter("userUID", Tools.getUserId(this))
                .setBodyParameter("QrCode", examCode)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        removeProgressDialog();
                        if (null != result) {
                            System.out.println("result:" + result);
                            try {
                                String status = result.get("status").getAsString();
                                if ("1".equals(status)) {
                                    // is_save is read only on success. It later decides whether
                                    // btnSave posts answers in QR mode.
                                    isSave = result.get("is_save").getAsString();
                                    JSONObject jsonObj = new JSONObject(result.toString());
                                    setNetData(jsonObj);
                                } else if ("2".equals(status)) {
                                    new AlertDialog.Builder(QuestionActivity.this)
                                            .setTitle("提示")
                                            .setMessage("未找到符合条件的试题！")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).create().show();
                                } else {
                                    showToast(result.get("msg").getAsString());
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            new AlertDialog.Builder(QuestionActivity.this)
                                    .setTitle("提示")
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

    @Override
    public void initView() {
        // These views come from the content set by setAbContentView. The tab icons are taken
        // instead from the bottom bar inflated in onCreate.
        btnVideo = (Button) findViewById(R.id.btnVideo);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnGetUnDone = (Button) findViewById(R.id.btnGetUnDone);
        btnGetAnlysis = (Button) findViewById(R.id.btnGetAnlysis);
        btnGetAnlysis2 = (Button) findViewById(R.id.btnGetAnlysis2);
        txtPageNumber = (Button) findViewById(R.id.txtPageNumber);
        contentView = (ViewPager) findViewById(R.id.contentView);
    }


    @Override
    public void initEvent() {
        btnGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(QuestionActivity.this, Main2Activity.class);
                startActivity(i);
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

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chapter mode always posts the answers. QR mode posts them only when the server's
                // is_save was "1"; otherwise it reports success and closes without sending a
                // request.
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

        btnGetUnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // answer_real_set is null until setNetData runs, so the button does nothing before
                // a paper has loaded.
                if (answer_real_set == null) {
                    return;
                }
                // Writes the current answers into allQEntity first so NotDoneActivity sees them.
                // Request code 100 is matched in onActivityResult to jump to the chosen question.
                fillData();
                Intent intent = new Intent();
                intent.setClass(QuestionActivity.this, NotDoneActivity.class);
                intent.putExtra("allQEntity", allQEntity);

                startActivityForResult(intent, 100);
            }
        });
        btnGetAnlysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is null until the first load. After that, the pager's current index
                // selects the matching fragment, since both share the same order.
                if (questionsFragmentViewList == null) {
                    return;
                }
                QuestionFragmentView currentView = questionsFragmentViewList.get(contentView.getCurrentItem());
                currentView.showAnalysis();
            }
        });

        btnGetAnlysis2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the question screen for the current question's exam_dtl_id, taken from
                // allQEntity's list at the pager index, and passes along the unit and section from
                // the intent.
                if (allQEntity.getList() == null) {
                    return;
                }
                Intent intent = new Intent(QuestionActivity.this, NewQuestionActivity.class);
                intent.putExtra("exam_dtl_id", allQEntity.getList().get(contentView.getCurrentItem()).getExam_dtl_id());
                intent.putExtra("unitID", mUnitID);
                intent.putExtra("unitName", mUnitName);
                intent.putExtra("SectionID", mSectionID);
                intent.putExtra("SectionName", mSectionName);
                startActivity(intent);
            }
        });

        contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter label in step with swipes and with programmatic moves such as
                // the jump in onActivityResult.
                setPageNumber(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExamPointVideoList();
            }
        });
    }


    private void getExamPointVideoList() {
        try {
            // Same "id=" extraction as sendQrCode. The video button is shown only in QR mode, where
            // qrCode was set.
            int index = qrCode.lastIndexOf("id=");
            String examPoint = qrCode.substring(index + 3);
            showProgressDialog();
            Ion.with(this)
                    .load(Tools.getServerUrl() + "/phone_video/exam_point_video_list.do")
                    .setBodyParameter("examPoint", examPoint)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            removeProgressDialog();
                            if (null != result) {
                                String status = result.get("status").getAsString();
                                if ("1".equals(status)) {
                                    try {
                                        // Cleared first so that repeated taps do not pile up
                                        // entries from earlier replies.
                                        videoList.clear();
                                        JSONObject jsonObj = new JSONObject(result.toString());
                                        JSONArray jsonArr = jsonObj.getJSONArray("data");
                                        VideoInfo videoInfo;
                                        for (int i = 0; i < jsonArr.length(); i++) {
                                            videoInfo = new VideoInfo();
                                            videoInfo.setLecturer(jsonArr.getJSONObject(i).getString("lecturer"));
                                            videoInfo.setVideo_main_id(jsonArr.getJSONObject(i).getString("video_main_id"));
                                            videoInfo.setVideo_name(jsonArr.getJSONObject(i).getString("video_name"));
                                            videoInfo.setVideo_time(jsonArr.getJSONObject(i).getString("video_time"));
                                            videoInfo.setPhone_url(jsonArr.getJSONObject(i).getString("phone_url"));
                                            videoList.add(videoInfo);
                                        }
                                        // An empty data array shows a notice instead of opening an
                                        // empty list screen.
                                        if (videoList.size() > 0) {
                                            Intent intent = new Intent();
                                            intent.setClass(QuestionActivity.this, ExamPointVideoList.class);
                                            intent.putExtra("videoList", (Serializable) videoList);
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(QuestionActivity.this, "该考点没有对应视频!", Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(QuestionActivity.this, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                showToast("网络连接失败");
                                e.printStackTrace();
                            }
                        }
                    });

        } catch (Exception e) {
            // Failures while building the request, such as in the substring call, are only logged
            // and nothing is shown to the user.
            e.printStackTrace();
        }
    }

    private void saveExam() {
        try {

            // fillData1 rewrites allQEntity's answer string from answer_real_set, so the save
            // carries the latest answers received through onFill.
            AllQEntity saveData = fillData1();
            // values are escaped by the stringer so answers cannot break the JSON
            JSONStringer jString = new JSONStringer().object()
                    .key("userUID").value(String.valueOf(Tools.getUserId(this)))
                    .key("title_set").value(String.valueOf(saveData.getTitle_set()))
                    .key("isSubmit").value("0")
                    .key("answer_real_set").value(String.valueOf(saveData.getAnswer_real_set()))
                    .key("answer_right_set").value(String.valueOf(saveData.getAnswer_right_set()))
                    .endObject();

            // The whole record travels as one JSON string in the param body field. Any set that is
            // null becomes the text null through String.valueOf.
            String param = jString.toString();

            showProgressDialog();
            Ion.with(this)
                    .load(Tools.getServerUrl() + "/phonetest/synch_prac_save.do")
                    .setBodyParameter("param", param)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            removeProgressDialog();
                            if (null != result) {
                                System.out.println("result:" + result);
                                try {
                                    final String status = result.get("status").getAsString();
                                    if ("1".equals(status)) {
                                        showToast("保存成功!");
                                        // When this screen was opened from ChapterTestActivity,
                                        // that activity is also finished through its static
                                        // instance, so both screens close after a successful save.
                                        if ("ChapterTestActivity".equals(sClass)) {
                                            ChapterTestActivity.getInstance().finish();
                                        }
                                        finish();
                                    } else {
                                        showToast(result.get("msg").getAsString());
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
            // Any failure before the request is sent, such as answer_real_set still being null,
            // ends here with a failure toast and no request.
            showToast("保存失败");
        }
    }

    @Override
    public void initData() {
        // onCreate calls this before any request goes out, so allQEntity exists by the time
        // setNetData or the buttons use it.
        mAbHttpUtil = AsyncHttpUtil.getInstance();
        allQEntity = new AllQEntity();

    }

    /**
     * Question ids in paper order, split from the title_set string. onFill matches a fragment's
     * test id against these to find its slot in answer_real_set.
     */
    private String[] title_set;
    private String[] answer_real_set; //需要传递给提交答案的考题的值

    private void setPageNumber(int position) {
        // Uses the pager's current item, not the position argument, together with the adapter
        // count: on the third of ten pages it shows 3/10. It can only run after setNetData has set
        // mFragmentPagerAdapter.
        txtPageNumber.setText((contentView.getCurrentItem() + 1) + "/"
                + mFragmentPagerAdapter.getCount());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful return from NotDoneActivity, which was started with request
        // code 100.
        if (100 == requestCode && RESULT_OK == resultCode) {
            try {
                String test_id = data.getStringExtra("test_id");
                // Stays 0 when no question has the returned test_id, so the pager falls back to
                // the first page.
                int currentPosition = 0;
                for (int i = 0; i < allQEntity.getList().size(); i++) {
                    if (allQEntity.getList().get(i).getTest_id().equals(test_id)) {
                        currentPosition = i;
                        break;
                    }
                }
                // Scrolls with animation, and the page change listener then updates the counter.
                contentView.setCurrentItem(currentPosition, true);
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by a question fragment with its test id when its answer changes.
     */
    @Override
    public void onFill(String test_id, String answer_value) {
        try {
            // Every slot whose id equals test_id is overwritten, duplicates included. Before a
            // paper loads, title_set is null and the resulting exception is swallowed, so an
            // answer given then is not recorded.
            for (int i = 0; i < this.title_set.length; i++) {
                if (test_id.equals(this.title_set[i])) {
                    this.answer_real_set[i] = answer_value;
                }
            }
        } catch (Exception e) {
        }
    }


    private AllQEntity fillData1() {
        // This is allQEntity itself, so setting the answer string below also updates the shared
        // entity.
        AllQEntity mAllQEntity = allQEntity;

        String strAnswerReal = "";

        for (int i = 0; i < answer_real_set.length; i++) {
            // Missing answers, and answers holding the text null, become a single space, so every
            // slot keeps a non-empty value. For example, [A, null, C] joins to A,;, ,;,C. The
            // replacement is also written back into answer_real_set.
            if (null == answer_real_set[i] || answer_real_set[i].equals("null")) {
                answer_real_set[i] = " ";
            }
            strAnswerReal += answer_real_set[i];
            if (i < answer_real_set.length - 1) {
                strAnswerReal += ",;,";
            }
        }

        mAllQEntity.setAnswer_real_set(strAnswerReal);
        return mAllQEntity;
    }

    /**
     * Performs the same join as fillData1 without the null substitution, so string concatenation
     * writes an unanswered slot as null, as in A,;,null,;,C.
     */
    private void fillData() {
        String strAnswerReal = "";

        for (int i = 0; i < answer_real_set.length; i++) {
            strAnswerReal += answer_real_set[i];
            if (i < answer_real_set.length - 1) {
                strAnswerReal += ",;,";
            }
        }
        allQEntity.setAnswer_real_set(strAnswerReal);
    }

    /**
     * Each run posts userUID to the keep endpoint and schedules the next run from the reply
     * callback. Runs therefore never overlap, and the ten-minute gap counts from each reply.
     */
    private class TimerRunable implements Runnable {
        @Override
        public void run() {
            //关于保持登录
            Ion.with(QuestionActivity.this)
                    .load(Tools.getServerUrl() + "/phone_keep/keep.do")
                    .setBodyParameter("userUID", Tools.getUserId(QuestionActivity.this))
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    System.out.println("result:" + result);
                    // Re-posted whatever the result, including a failed request, so the loop keeps
                    // going until onDestroy removes the pending post.
                    handler.postDelayed(timerRunable, 600000);
                }
            });
        }
    }
}
