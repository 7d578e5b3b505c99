/*
 * Shows one exam question in a fragment: the question and its answer-plus-analysis are rendered as
 * HTML into two WebViews, and a ChoiceSheetView below them takes the user's choice. setData must
 * run before the view is created, because onCreateView calls initView, which calls initData and
 * reads the entity and the stored answer. When the sheet reports a check, onCheck reveals the
 * analysis and hands the joined answer and the test id to the OnFillInanswers listener.
 */
package com.pellenex.medic.fm.testonline.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.data.QEntity;
import com.smart.util.SmartStrUtil;

public class QuestionFragmentView extends Fragment implements IInit,ChoiceSheetView.CheckListener {
	static final String mimeType = "text/html";
	static final String encoding = "utf-8";
	private LinearLayout contentSheetView;
	private ChoiceSheetView choiceSheetView;
	private View contentView;
	private WebView webviewQuestion;
	private WebView webviewAnalysis;
	private TextView title;
	private LinearLayout optionsView;
	private String answer_real;
	private LayoutInflater mInflater;
	private QEntity data;
	private OnFillInanswers onFillInanswers;
	/**
	 * Parallel with NEW_STR: the entry at index i is replaced by NEW_STR[i]. This turns escaped
	 * brackets and quotes back into markup and every "middle" into "text-top", including the
	 * valign='middle' that getQuestion writes into its own tables. replaceAll reads these as
	 * regular expressions, but none contains a metacharacter.
	 */
	private String[] REPLACING_STR = { "&lt;", "&gt;", "middle", "&quot;" };
	private String[] NEW_STR = { "<", ">", "text-top", "'" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_view_question, null);
		this.mInflater = inflater;
		initView();
		return contentView;
	}

	@Override
	public void initView() {
		title = (TextView) contentView.findViewById(R.id.title);
		title.getText();
		optionsView = (LinearLayout) contentView.findViewById(R.id.optionsView);
		webviewQuestion = (WebView) contentView
				.findViewById(R.id.webviewQuestion);
		webviewAnalysis = (WebView) contentView
				.findViewById(R.id.webviewAnalysis);
		contentSheetView = (LinearLayout) contentView.findViewById(R.id.contentSheetView);
		choiceSheetView = new ChoiceSheetView(getActivity());
		contentSheetView.addView(choiceSheetView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		contentSheetView.setPadding(10, 10, 10, 10);
		initData();
	}

	@Override
	public void initData() {
		// All failures are swallowed. With no entity set, the first call throws, and nothing is
		// loaded or wired to the choice sheet.
		try {
			localHtmlImage(getQuestion(data), data.getAnalysis());
			// True answers are separated by ";;" and options by ",;,", so "A;;C" gives two correct
			// answers. The last setOptions argument is 1 only when the test type equals the
			// literal 案例分析题, otherwise 0.
			String[] trueAnswers = data.getTrue_answer().split(";;");
			String[] options = data.getOption_set().split(",;,");
			choiceSheetView.setOptions(trueAnswers, options,answer_real,data.getTest_type().equals("案例分析题")?1:0);
			choiceSheetView.setOnCheckListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * A null entity keeps the previous one, while answer_real is always replaced, even by null.
	 * This must be called before the view is created, since initData reads both values.
	 */
	public void setData(QEntity obj, String answer_real) {//数据
		if (obj != null) {
			this.data = obj;
		}
		this.answer_real = answer_real;
	}
	
	public void showAnalysis(){
		webviewAnalysis.setVisibility(View.VISIBLE);
	}

	/**
	 * The replacements run before answerStr is assembled, so the answer box's own valign='middle'
	 * stays as written. Both pages load as UTF-8 HTML with no base URL.
	 */
	private void localHtmlImage(String question, String analysis) {
		try {
			for (int i = 0; i < REPLACING_STR.length; i++) {
				question = question.replaceAll(REPLACING_STR[i], NEW_STR[i]);
				analysis = analysis.replaceAll(REPLACING_STR[i], NEW_STR[i]);
			}
			// The correct answers are shown comma-separated, so "A;;C" becomes "A,C".
			String answerStr = "<table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'>"
					+ "<tralign='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'style='border-right:0px;margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; "
					+ "background:#F9F9F9;'>" 
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>正确答案是：</font>" 
					+ "<font style='line-height: 25px;font-weight:bold; color:#EE2222'>"
					+ data.getTrue_answer().replaceAll(";;", ",") + "</font>"
					+ "<br><font style='line-height: 25px;font-weight:bold; color:#000000'>解析：</font><br>"
					+ analysis
					+ "</tr>" 
					+ "</table>";
			webviewQuestion.loadDataWithBaseURL(null, question, mimeType,
					encoding, null);
			webviewAnalysis.loadDataWithBaseURL(null, answerStr, mimeType,
					encoding, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The page is built from up to four boxes: the test type, the common stem only when
	 * SmartStrUtil says it is non-empty, the numbered topic, and each option followed by <br>. If
	 * a step throws, the HTML built so far is returned; when data is null, that is an empty
	 * string.
	 */
	private String getQuestion(QEntity data) {
		String question = "";
		try {
			String common_title = data.getCommon_title();// 公共题干
			String title_type = data.getTest_type();
			String title_num = data.getTest_num();
			String[] options_text = data.getOption_set().split(",;,");// 选项
			question = "<table width='100%;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'>"
					+ "<tralign='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'style='border-right:0px;margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
					+ " 题型："
					+ "</font>"
					+ title_type
					+ "</tr>"
					+ "</table>"
					+ "<br>";
			if (!SmartStrUtil.isEmpty(common_title)) {
				question += "<table width='100%;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'>"
						+ "<tralign='center'  style='height: 25px;'>"
						+ "<td align='left' valign='middle'style='border-right:0px;margin:20px auto; width:80px; height:28px; "
						+ "border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; "
						+ "border-top:#E1E1E1 solid 1px;"
						+ "border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>"
						+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
						+ "公共题干："
						+ "</font>"
						+ common_title
						+ "</table>"
						+ "<br>"; // 公共题干
			}
			question += "<table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'>"
					+ "<tralign='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'style='border-right:0px;margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
					+ "第"
					+ title_num + "题：" + "</font>";// 序号
			question += data.getTopic()
					+ "</table>"
					+ "<br>"
					+

					"<table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'>"
					+ "<tralign='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'style='border-right:0px;margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>";

			for (int i = 0; i < options_text.length; i++) {// 选项
				question += options_text[i] + "<br>";// 选项内容
			}
			question += "</table>"
					+ "<br>";
		} catch (Exception e) {
		}
		return question;
	}

	@Override
	public void initEvent() {
	}

	/**
	 * Receives the test id and the answer in the same ";;"-joined form the entity uses for true
	 * answers.
	 */
	public interface OnFillInanswers{
		public void onFill(String test_id,String answer);
	}

	@Override
	//回调点击事件
	public void onCheck(String[] datas) {
		try{
			showAnalysis();
			String answer = "";
			// Several entries are joined with nulls skipped, and ";;" goes before a non-null next
			// entry only once something is written. So ["A", null, "C"] gives "A;;C" and [null,
			// "B"] gives "B". A single entry is passed on as is, null included.
			if(datas.length > 1){
				for(int i = 0 ; i < datas.length ; i ++){
					if(datas[i]!=null){
						answer += datas[i];
					}
					if(i != datas.length - 1){
						if(datas[i+1]!=null && answer.length() > 0){
							answer += ";;";
						}
					}
				}
			}else{
				answer = datas[0];
			}
			// The listener is called last, so the analysis is shown even when no listener is set;
			// the resulting exception is caught and dropped.
			onFillInanswers.onFill(data.getTest_id(),answer);
		}catch(Exception e){
		}
	}

	public OnFillInanswers getOnFillInanswers() {
		return onFillInanswers;
	}

	public void setOnFillInanswers(OnFillInanswers onFillInanswers) {
		this.onFillInanswers = onFillInanswers;
	}
}
