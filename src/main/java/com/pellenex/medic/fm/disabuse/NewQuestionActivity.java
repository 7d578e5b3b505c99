/*
 * Form for posting a question under a major, chapter and unit. The exam_dtl_id extra read in
 * onCreate decides the mode. With one, the majors come from that exam, and chapter and unit stay
 * as passed in. Without one, the majors come from the user, and tapping chapter or unit fetches a
 * tree and opens TreeSelectActivity to pick from it. Ids live in the TextViews' tags, and picks
 * return through onActivityResult, keyed by the tree's object type. Submitting checks title and
 * content, posts the form, and closes the screen when the server reports success.
 */
package com.pellenex.medic.fm.disabuse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class NewQuestionActivity extends SmartActivity implements IInit {
    /**
     * Serves as the Context for Ion requests, toasts and launched intents.
     */
    private Activity mActivity = null;

    private TextView tv_major;
    private TextView tv_chapter;
    private TextView tv_unit;
    private EditText et_title;
    private EditText et_content;
    private Button btn_submit;

    private String mUnitID;
    private String mUnitName;
    private String mSectionID;
    private String mSectionName;
    private String exam_dtl_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setAbContentView(R.layout.activity_new_question);

        SmartTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText("提问");
        mAbTitleBar.setLogo(R.drawable.button_selector_back);
        mAbTitleBar.setTitleBarBackground(R.color.plan_blue);
        mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);

        mAbTitleBar.setLogoLine(R.drawable.line);

        // 标题栏居中显示
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        setTitleBarAbove(false);

        // May be null or ""; TextUtils.isEmpty treats both the same, as the no-exam mode.
        exam_dtl_id = getIntent().getStringExtra("exam_dtl_id");
        mUnitID = getIntent().getStringExtra("unitID");
        mUnitName = getIntent().getStringExtra("unitName");
        mSectionID = getIntent().getStringExtra("SectionID");
        mSectionName = getIntent().getStringExtra("SectionName");

        initView();
        initEvent();
        initData();
    }

    @Override
    public void initView() {
        tv_major = (TextView) findViewById(R.id.tv_major);
        tv_chapter = (TextView) findViewById(R.id.tv_chapter);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        et_title = (EditText) findViewById(R.id.et_title);
        et_content = (EditText) findViewById(R.id.et_content);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initEvent() {
        // Chapter and unit can be changed only in no-exam mode; otherwise they keep the values
        // from the intent and have no click handling.
        if (TextUtils.isEmpty(exam_dtl_id)) {
            tv_chapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chapter tree is keyed by the major's id; until a major has loaded, that
                    // tag is "", and "" is sent as mode_id.
                    getTreeList(tv_major.getTag().toString(), 5, "章节");
                }
            });
            tv_unit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Units are looked up under the current chapter's id, which after a chapter
                    // pick is the new chapter.
                    getTreeList(tv_chapter.getTag().toString(), 6, "单元");
                }
            });
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty only catches null or zero length, so a title made of spaces
                // passes; the title is checked before the content so focus lands on the first
                // missing field.
                if (TextUtils.isEmpty(et_title.getText())) {
                    Toast.makeText(mActivity, "请填写提问标题", Toast.LENGTH_SHORT).show();
                    et_title.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(et_content.getText())) {
                    Toast.makeText(mActivity, "请填写提问内容", Toast.LENGTH_SHORT).show();
                    et_content.requestFocus();
                    return;
                }
                send();
            }
        });
    }

    @Override
    public void initData() {
        // Picks where the major comes from; the request returns at once, and setMajorList fills in
        // the major when the reply arrives.
        if (TextUtils.isEmpty(exam_dtl_id)) {
            getUserMajorList();
        } else {
            getExamMajorList();
        }
        // The tags carry the ids sent on submit, and the texts are only for display. When
        // DisabuseActivity opens this screen, all of them start as "". The major's tag stays ""
        // until its list has loaded.
        tv_major.setTag("");
        tv_chapter.setText(mUnitName);
        tv_chapter.setTag(mUnitID);
        tv_unit.setText(mSectionName);
        tv_unit.setTag(mSectionID);
    }

    /**
     * Posts the parent id and object type, and opens the picker only when the reply is a non-empty
     * array. The object type doubles as the request code: a chapter lookup uses 5, so the
     * requestCode == 5 branch of onActivityResult handles it. An empty list or a failed request
     * opens nothing and shows no message.
     */
    private void getTreeList(String mode_id, final int object_type, final String title_name) {
        Ion.with(mActivity)
                .load(Tools.getServerUrl() + "/videodisplay/getTreeInfo.do")
                .setBodyParameter("mode_id", mode_id)
                .setBodyParameter("object_type", String.valueOf(object_type))
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception erro, JsonArray result) {
                        if (result != null) {
                            System.out.println("result:" + result);

                            if (result.size() > 0) {
                                Intent intent = new Intent(mActivity, TreeSelectActivity.class);
                                intent.putExtra("title_name", title_name);
                                // The whole tree is handed over as JSON text in an extra.
                                intent.putExtra("treeInfoList", result.toString());
                                mActivity.startActivityForResult(intent, object_type);
                            }

                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 5 comes from the chapter picker; any other code, in practice 6 from the
            // unit picker, is treated as a unit.
            if (requestCode == 5) {
                // Re-picking the same chapter keeps the unit; picking a different chapter clears
                // the unit, since its id was chosen under the previous chapter.
                if (!data.getStringExtra("param_id").equals(tv_chapter.getTag().toString())) {
                    tv_chapter.setText(data.getStringExtra("param_name"));
                    tv_chapter.setTag(data.getStringExtra("param_id"));
                    tv_unit.setText("");
                    tv_unit.setTag("");
                }
            } else {
                tv_unit.setText(data.getStringExtra("param_name"));
                tv_unit.setTag(data.getStringExtra("param_id"));
            }
        }
    }

    /**
     * Loads the majors linked to exam_dtl_id. A reply with status "1" passes its data to
     * setMajorList, and any other status shows the server's msg. A null result means the request
     * failed, so a network-failure toast is shown and the exception printed.
     */
    private void getExamMajorList() {
        Ion.with(mActivity)
                .load(Tools.getServerUrl() + "/phone_qaOnline/getExamMajorList.do")
                .setBodyParameter("exam_dtl_id", exam_dtl_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                setMajorList(result.get("data").getAsJsonArray());
                            } else {
                                Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Handled the same way as getExamMajorList, but the majors are looked up by the user id from
     * Tools.getUserId.
     */
    private void getUserMajorList() {
        Ion.with(mActivity)
                .load(Tools.getServerUrl() + "/phone_qaOnline/getUserMajorList.do")
                .setBodyParameter("user_id", Tools.getUserId(this))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                setMajorList(result.get("data").getAsJsonArray());
                            } else {
                                Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Only the first major is used: its name becomes the label and its major_id the tag. An empty
     * array leaves both unchanged, so the tag stays "" and is sent empty.
     */
    private void setMajorList(JsonArray array) {
        if (array.size() > 0) {
            tv_major.setText(array.get(0).getAsJsonObject().get("major_name").getAsString());
            tv_major.setTag(array.get(0).getAsJsonObject().get("major_id").getAsString());
        }
    }

    /**
     * Each id is read from a view's tag and the major name from its label; exam_dtl_id is sent as
     * it came from the intent.
     */
    private void send() {
        Ion.with(mActivity).load(Tools.getServerUrl() + "/phone_qaOnline/toSave.do")
                .setBodyParameter("major_id", tv_major.getTag().toString())
                .setBodyParameter("majorm_name", tv_major.getText().toString())
                .setBodyParameter("chapter", tv_chapter.getTag().toString())
                .setBodyParameter("units", tv_unit.getTag().toString())
                .setBodyParameter("qa_title", et_title.getText().toString())
                .setBodyParameter("contents", et_content.getText().toString())
                .setBodyParameter("exam_dtl_id", exam_dtl_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                // On success the screen closes without setting a result, since
                                // DisabuseActivity starts it with startActivity; on any other
                                // outcome it stays open with the input intact for another try.
                                finish();
                            } else {
                                Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

}
