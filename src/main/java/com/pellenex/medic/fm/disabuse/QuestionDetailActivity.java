/*
 * Shows one question-and-answer record chosen by the qa_id intent extra and lets the user toggle a
 * vote on it. onCreate builds the title bar, then runs initView, initEvent and initData in that
 * order, so the views and the progress dialog exist before getInfo posts to the detail endpoint. A
 * successful reply fills the text views, sets the vote row through setZan and renders the question
 * body as HTML in the WebView through setWeb. Tapping the vote row calls doZan, which posts the
 * opposite of the stored isVote and redraws the row from the server's reply; isVote is the state
 * the two requests share.
 */
package com.pellenex.medic.fm.disabuse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class QuestionDetailActivity extends SmartActivity implements IInit {

    private WebView wv_question;
    /**
     * MIME type and charset handed to loadDataWithBaseURL in setWeb.
     */
    static final String mimeType = "text/html";
    static final String encoding = "utf-8";
    /**
     * Read from the launching intent and sent with both the detail request and the vote request.
     */
    private String qa_id;
    private ProgressDialog p;
    private TextView tv_title;
    private TextView tv_time;
    private TextView tv_chapter;
    private TextView tv_unit;
    private TextView tv_content;

    private Activity mActivity = null;
    private String[] REPLACING_STR = {"&lt;", "&gt;", "middle", "&quot;"};
    private String[] NEW_STR = {"<", ">", "text-top", "'"};
    private LinearLayout ll_zan;
    private TextView tv_zan;
    private ImageView iv_zan;
    /**
     * Last vote flag from the server. setZan draws zan2 for "1" and zan for anything else. It
     * stays null until the first reply arrives.
     */
    private String isVote;
    private TextView tv_reply_contents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setAbContentView(R.layout.activity_question_detail);
        SmartTitleBar tb = getTitleBar();
        tb.setTitleText("答疑详细");
        tb.setLogo(R.drawable.button_selector_back);
        tb.setTitleBarBackground(R.color.plan_blue);
        tb.setTitleTextMargin(10, 0, 0, 0);
        tb.setLogoLine(R.drawable.line);
        tb.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        setTitleBarAbove(false);
        // Must be read before initData runs, because getInfo sends it at once; getStringExtra
        // gives null if the extra is absent.
        qa_id = getIntent().getStringExtra("qa_id");
        initView();
        initEvent();
        initData();
    }


    @Override
    public void initView() {
        p = new ProgressDialog(mActivity);
        p.setMessage("请稍候...");
        p.setCanceledOnTouchOutside(false);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_chapter = (TextView) findViewById(R.id.tv_chapter);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_reply_contents = (TextView) findViewById(R.id.tv_reply_contents);
        wv_question = (WebView) findViewById(R.id.wv_question);
        ll_zan = (LinearLayout) findViewById(R.id.ll_zan);
        tv_zan = (TextView) findViewById(R.id.tv_zan);
        iv_zan = (ImageView) findViewById(R.id.iv_zan);
    }

    @Override
    public void initEvent() {
        ll_zan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doZan();
            }
        });
    }

    @Override
    public void initData() {
        getInfo();
    }

    /**
     * Sends the inverted flag: with isVote "1" it posts "0", and with "0" or a still-null isVote
     * it posts "1". On status "1", the reply's isUpvoted and vote_count replace the row through
     * setZan. Any other status shows error_msg, and a null result shows the network-failure toast.
     */
    private void doZan() {
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phone_qaOnline/toVote.do")
                .setBodyParameter("qa_id", qa_id)
                .setBodyParameter("isVote", "1".equals(isVote) ? "0" : "1")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        if (result != null) {

                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                setZan(result.get("isUpvoted").getAsString(), result.get("vote_count").getAsString());
                            } else {
                                Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Shows p before posting and dismisses it first in the callback, so the dialog closes on
     * success, on an error status and on network failure alike. isUpvoted and vote_count sit at
     * the top level of the reply, beside the data object. data is turned back into a string
     * because setNetData parses it with fastjson rather than Gson.
     */
    private void getInfo() {
        p.show();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phone_qaOnline/toDetail.do")
                .setBodyParameter("user_id", Tools.getUserId(mActivity))
                .setBodyParameter("qa_id", qa_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        p.dismiss();
                        if (result != null) {
                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                setNetData(result.get("data").getAsJsonObject().toString(), result.get("isUpvoted").getAsString(), result.get("vote_count").getAsString());
                            } else {
                                Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }


                    }
                });
    }

    /**
     * Maps the detail string into QuestionInfo and writes each field behind a Chinese label; the
     * reply text goes into tv_reply_contents bare. The vote row is hidden when status equals "q"
     * and shown otherwise. setZan runs in both cases, so isVote is refreshed either way.
     */
    private void setNetData(String result, String isVote, String vote_count) {
        QuestionInfo entity = JSON.parseObject(result, QuestionInfo.class);
        tv_title.setText("提问标题：" + entity.getQa_title());
        tv_time.setText("提问时间：" + entity.getOp_date());
        tv_chapter.setText("章节：" + entity.getChapterName());
        tv_unit.setText("单元：" + entity.getUnitsName());
        tv_content.setText("提问内容：" + entity.getContents());
        tv_reply_contents.setText(entity.getReply_contents());

        if (entity.getStatus().equals("q")) {
            ll_zan.setVisibility(View.GONE);
        } else {
            ll_zan.setVisibility(View.VISIBLE);
        }
        setZan(isVote, vote_count);
        setWeb(entity);
    }

    /**
     * Stores the flag so the next doZan call posts its opposite, then picks the icon and shows the
     * count text exactly as received.
     */
    private void setZan(String isVote, String vote_count) {
        this.isVote = isVote;
        if (isVote.equals("1")) {
            iv_zan.setImageResource(R.drawable.zan2);
        } else {
            iv_zan.setImageResource(R.drawable.zan);
        }
        tv_zan.setText(vote_count);
    }

    /**
     * Builds four bordered boxes in order: common stem, stem, options A to E each followed by a
     * line break, then the answer in red with the analysis below it. Entity values are
     * concatenated raw, so any markup they hold becomes part of the page.
     */
    private void setWeb(QuestionInfo entity) {
        String webData = "<div style='border:#E1E1E1 solid 1px;background:#F9F9F9;line-height: 28px;padding:0 10px; width: 90vm;margin:6px auto;'>"
                + "<span style='font-weight:bold; color:#3DA7DE'>公共题干：</span>" + entity.getCom_stem() + "</div>";
        webData += "<div style='border:#E1E1E1 solid 1px;background:#F9F9F9;line-height: 28px;padding:0 10px; width: 90vm;margin:6px auto;'>"
                + "<span style='font-weight:bold; color:#3DA7DE;'>题干:</span>" + entity.getStem() + "</div>";
        webData += "<div style='border:#E1E1E1 solid 1px;background:#F9F9F9;line-height: 28px;padding:0 10px; width:90vm;margin:6px auto;'>";
        webData += "A." + entity.getA() + "<br>";
        webData += "B." + entity.getB() + "<br>";
        webData += "C." + entity.getC() + "<br>";
        webData += "D." + entity.getD() + "<br>";
        webData += "E." + entity.getE() + "<br>";
        webData += "</div>";

        webData += "<div style='border:#E1E1E1 solid 1px;background:#F9F9F9;line-height: 28px;padding:0 10px; width: 90vm;margin:6px auto;'>"
                + "<span style='font-weight:bold; color:#3DA7DE;'>正确答案是:</span><span style='color:#EE2222'>" + entity.getAnswer() + "</span>"
                + "<br><span style='font-weight:bold; color:#3DA7DE;'>解析:</span><span>" + entity.getAnalysis() + "</span></div>";

        // Replaces each REPLACING_STR[i] with NEW_STR[i], so both arrays must stay the same length
        // and in step. "&lt;b&gt;" becomes "<b>", so escaped markup from the server renders as
        // real tags. The "middle" swap applies to the whole page, text included.
        for (int i = 0; i < REPLACING_STR.length; i++) {
            // replaceAll takes a regular expression. None of the four patterns contains a
            // metacharacter, so each one matches literally. A new pattern containing characters
            // such as '.' or '(' would need Pattern.quote.
            webData = webData.replaceAll(REPLACING_STR[i], NEW_STR[i]);
        }
        // With a null base URL, the page is built from the string alone and read as text/html in
        // utf-8.
        wv_question.loadDataWithBaseURL(null, webData, mimeType, encoding, null);
    }

}
