/*
 * A LinearLayout that renders one choice question from a QuestionData object. setData stores the
 * data and then runs initView, initEvent and initData in that order: it inflates the layout, adds
 * a ChoiceSheetView, and loads two WebViews. One WebView shows the title followed by lettered
 * options as HTML paragraphs, and the other shows the analysis text, which showAnalysis makes
 * visible.
 */
package com.pellenex.medic.fm.testonline.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.data.QuestionData;
import com.pellenex.medic.globle.Constant;

public class QuestionView extends LinearLayout implements IInit {

	private LayoutInflater mInflater; // 加载器, 用来加载布局
	private Context mContext; // 上下文
	private View contentView; // 内容视图对象
	private LinearLayout contentSheetView;
	private TextView title;
	private WebView webviewAnalysis;
	private WebView webviewQuestion;
	final static String encoding = "utf-8";
	final static String mimeType = "text/html";
	private ChoiceSheetView choiceSheetView;
	
	private LinearLayout optionsView;
	
	private QuestionData data;

	public QuestionData getData() {
		return data;
	}

	public void setData(QuestionData data) {
		// Null data is ignored, and nothing is inflated or loaded.
		if (data == null || data.choiceQuestionList.size() < 0) {
			return;
		}
		this.data = data;
		initView();
		initEvent();
		initData();

	}

	public QuestionView(Context context) {
		super(context);
		mContext = context;
		// 实例化 mInflater
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	// 初始化界面函数
	@Override
	public void initView() {
		// Inflating with this as the root attaches the layout to this view and returns this view,
		// so the lookups below search it.
		contentView = mInflater.inflate(R.layout.view_choice_question, this);

		title = (TextView) contentView.findViewById(R.id.title);
		
		optionsView = (LinearLayout) contentView.findViewById(R.id.optionsView);

		webviewQuestion = (WebView) contentView
				.findViewById(R.id.webviewQuestion);
		webviewAnalysis = (WebView) contentView
				.findViewById(R.id.webviewAnalysis);
		contentSheetView = (LinearLayout) contentView
				.findViewById(R.id.contentSheetView);
		choiceSheetView = new ChoiceSheetView(mContext);
		contentSheetView.addView(choiceSheetView);

	}

	// 初始化事件函数
	@Override
	public void initEvent() {

	}

	// 初始化数据函数
	@Override
	public void initData() {
		// Requires data to be set, so it is reached only through setData.
		localHtmlImage(getQuestion(data), data.anlysis);
		

	}

	public void showAnalysis() {
		
		webviewAnalysis.setVisibility(View.VISIBLE);
				
	}
	
	private void localHtmlImage(String html,String analysis) {

		try {

			// A null base URL loads the strings directly as UTF-8 text/html content.
			webviewQuestion.loadDataWithBaseURL(null, html, mimeType, encoding,
					null);
			
			webviewAnalysis.loadDataWithBaseURL(null, analysis, mimeType, encoding,
					null);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}
	
	private String getQuestion(QuestionData data) {

		String str;
		try {
			// A null title becomes the text "null". Only a null data object makes this throw, and
			// that returns an empty question.
			str = "" + data.title;
		} catch (Exception e) {
			return "";
		}
		try {
			for (int i = 0; i < data.choiceQuestionList.size(); i++) {
				String str_value = data.choiceQuestionList.get(i);
				// Each option is labeled from Constant.QUESTION_OPTIONS by its index, followed by
				// " . ". If there are more options than labels, the resulting exception ends the
				// loop and the paragraphs built so far are kept.
				String str_title = Constant.QUESTION_OPTIONS[i] + " . ";

				str += "<p> " + str_title + str_value + "</p>";

			}

		} catch (Exception e) {

		}

		return str;
	}

}
