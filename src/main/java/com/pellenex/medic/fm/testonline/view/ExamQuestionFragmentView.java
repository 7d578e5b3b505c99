/*
 * Fragment that shows one exam question as HTML in a WebView, with an answer-and-analysis panel
 * and an ExamChoiceSheetView for picking answers. The host calls setData before the view exists.
 * onCreateView then runs initView, which adds the sheet and calls initData to render both HTML
 * pages and configure the sheet from the entity's true answer and option set. The fragment is the
 * sheet's listener: onCheck joins the picked labels with ";;" and forwards them, with the test id,
 * to the OnFillInanswers callback.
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

public class ExamQuestionFragmentView extends Fragment implements IInit,
		ExamChoiceSheetView.CheckListener {
	private TextView title;
	private LinearLayout optionsView;
	private View contentView;
	private LayoutInflater mInflater;
	private QEntity data;
	private WebView webviewQuestion;
	private WebView webviewAnalysis;
	private LinearLayout contentSheetView;
	private ExamChoiceSheetView choiceSheetView;
	private String answer_real;
	private OnFillInanswers onFillInanswers;

	/**
	 * Pairs are applied by index, so REPLACING_STR and NEW_STR must keep the same length and
	 * order.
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
		// The layout is inflated with a null parent, so its root layout params are not resolved
		// against container.
		contentView = inflater.inflate(R.layout.fragment_view_question, null);
		mInflater = inflater;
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
		contentSheetView = (LinearLayout) contentView
				.findViewById(R.id.contentSheetView);
		// A new sheet is built on every onCreateView, so picks shown in an earlier view are not
		// kept.
		choiceSheetView = new ExamChoiceSheetView(getActivity());
		contentSheetView.addView(choiceSheetView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		contentSheetView.setPadding(10, 10, 10, 10);
		// initData runs here and reads data, so setData must come first. With null data the call
		// fails inside its try and nothing is shown.
		initData();
	}

	@Override
	public void initEvent() {

	}

	@Override
	public void initData() {
		try {
			System.out.println("question Type:" + data.getTest_type());
			localHtmlImage(getQuestion(data), data.getAnalysis());
			// The number of true-answer parts decides single or multi choice in the sheet. The
			// ",;,"-separated option set decides how many buttons it draws.
			String[] options = data.getTrue_answer().split(";;");
			String[] options_set = data.getOption_set().split(",;,");
			choiceSheetView.setOptions(options, options_set, getAnswer_real(),
					data.getTest_type().equals("案例分析题") ? 1 : 0);
			// The listener is set after setOptions, so boxes the sheet pre-checks for a stored
			// multi-choice answer are not forwarded to onFill.
			choiceSheetView.setOnCheckListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * A null entity keeps the previous one, but the answer is always replaced, even by null.
	 */
	public void setData(QEntity data, String answer) {
		if (null != data) {
			this.data = data;
		}
		setAnswer_real(answer);

	}

	static final String mimeType = "text/html";
	static final String encoding = "utf-8";

	public void showAnalysis() {
		webviewAnalysis.setVisibility(View.VISIBLE);
	}

	private void localHtmlImage(String question, String analysis) {
		try {
			// replaceAll takes regexes, but these patterns have no metacharacters and match
			// literally. The loop runs on the already built question HTML, so its valign='middle'
			// attributes become text-top as well. answerStr is built afterwards and keeps them.
			for (int i = 0; i < REPLACING_STR.length; i++) {
				question = question.replaceAll(REPLACING_STR[i], NEW_STR[i]);
				analysis = analysis.replaceAll(REPLACING_STR[i], NEW_STR[i]);
			}
			// In the true answer shown in this panel, ";;" becomes a comma, so "A;;C" reads "A,C".
			String answerStr = "<table width='300px;'"
					+ "align='center'" + "border='0'"
					+ "cellpadding='0px;'" + "cellspacing='0px;'>"
					+ "<tr" + "align='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'"
					+ "style='border-right:0px;"
					+ "margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  "
					+ "border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; "
					+ "background:#F9F9F9;'>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
					+ "正确答案是：" + "</font>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#EE2222'>"
					+ data.getTrue_answer().replaceAll(";;", ",") + "</font>"
					+ "<br>" + "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
					+ "解析：" + "</font>" + "<br>" + analysis + "</tr>"
					+ "</table>";
			webviewQuestion.loadDataWithBaseURL(null, question, mimeType,
					encoding, null);
			webviewAnalysis.loadDataWithBaseURL(null, answerStr, mimeType, encoding,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception, such as a null field, is swallowed. The method then returns the HTML built so
	 * far, or an empty string if it failed before the first table.
	 */
	private String getQuestion(QEntity data) {
		String question = "";
		try {
			String commonTitle = data.getCommon_title();
			String testType = data.getTest_type();
			String topic_num = data.getTest_num();
			String[] options_set = data.getOption_set().split(",;,");
			question = "<table width='100%;'" + "align='center'" + "border='0'"
					+ "cellpadding='0px;'" + "cellspacing='0px;'>" + "<tr"
					+ "align='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'"
					+ "style='border-right:0px;"
					+ "margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  "
					+ "border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; " + "background:#F9F9F9;'>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'> "
					+ "题型：" + "</font>" + testType + "</tr>" + "</table>"
					+ "<br>";

			// The shared-stem block is added only when SmartStrUtil.isEmpty reports commonTitle as
			// non-empty.
			if (!SmartStrUtil.isEmpty(commonTitle)) {
				question += "<table width='100%;'" + "align='center'" + "border='0'"
						+ "cellpadding='0px;'" + "cellspacing='0px;'>" + "<tr"
						+ "align='center'  style='height: 25px;'>"
						+ "<td align='left' valign='middle'"
						+ "style='border-right:0px;"
						+ "margin:20px auto; width:80px; height:28px; "
						+ "border-left:#E1E1E1 solid 1px;  "
						+ "border-right:#E1E1E1 solid 1px; "
						+ "border-top:#E1E1E1 solid 1px;"
						+ "border-bottom:#E1E1E1 solid 1px; "
						+ "background:#F9F9F9;'>"
						+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
						+ "公共题干：" + "</font>" + commonTitle + "</table>" + "<br>";
			}
			question += "<table width='300px;'"
					+ "align='center'" + "border='0'"
					+ "cellpadding='0px;'" + "cellspacing='0px;'>"
					+ "<tr" + "align='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'"
					+ "style='border-right:0px;"
					+ "margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  "
					+ "border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; "
					+ "background:#F9F9F9;'>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>"
					+ "第" + topic_num + "题：" + "</font>";
			question += data.getTopic()
					+ "</table>"
					+ "<br>"
					+ "<table width='300px;'"
					+ "align='center'"
					+ "border='0'"
					+ "cellpadding='0px;'"
					+ "cellspacing='0px;'>"
					+ "<tr"
					+ "align='center'  style='height: 25px;'>"
					+ "<td align='left' valign='middle'"
					+ "style='border-right:0px;"
					+ "margin:20px auto; width:80px; height:28px; "
					+ "border-left:#E1E1E1 solid 1px;  "
					+ "border-right:#E1E1E1 solid 1px; "
					+ "border-top:#E1E1E1 solid 1px;"
					+ "border-bottom:#E1E1E1 solid 1px; " + "background:#F9F9F9;'>";
			// Each option text is followed by a line break inside the last table cell.
			for (int i = 0; i < options_set.length; i++) {
				question = question + options_set[i] + "<br>";
			}
			question += "</table>" + "<br>";
		} catch (Exception e) {
		}
		return question;
	}

	public interface OnFillInanswers {
		public void onFill(String id, String answer);
	}

	@Override
	public void onCheck(String[] checks) {
		try {
			String answer = "";
			// Multi-choice joins the non-null labels, adding ";;" only when a next label exists
			// and something precedes it. So {A, null, C} gives "A;;C" and {null, B} gives "B". A
			// single-choice array of length above one ends up here too and yields just its slot 0.
			if (checks.length > 1) {
				for (int i = 0; i < checks.length; i++) {
					if (checks[i] != null) {
						answer = answer + checks[i];
					}
					if (i < checks.length - 1) {
						if (checks[i + 1] != null && answer.length() > 0) {
							answer += ";;";
						}
					}
				}
			} else {
				answer = checks[0];
			}
			// A null callback or null data throws here, and the catch drops the answer without
			// notice.
			onFillInanswers.onFill(data.getTest_id(), answer);
		} catch (Exception e) {
		}
	}

	/**
	 * @return the onFillInanswers
	 */
	public OnFillInanswers getOnFillInanswers() {
		return onFillInanswers;
	}

	/**
	 * @param onFillInanswers
	 *            the onFillInanswers to set
	 */
	public void setOnFillInanswers(OnFillInanswers onFillInanswers) {
		this.onFillInanswers = onFillInanswers;
	}

	/**
	 * @return the answer_real
	 */
	public String getAnswer_real() {
		return answer_real;
	}

	/**
	 * @param answer_real
	 *            the answer_real to set
	 */
	public void setAnswer_real(String answer_real) {
		this.answer_real = answer_real;
	}

}
