/*
 * Shows one video-test question. Two WebViews hold the question with its options and a hidden
 * answer-and-analysis block, and a ChoiceSheetView is given the answer key and options. On a
 * check, the analysis is revealed and the joined answer is sent to OnFillInanswers. Tapping the
 * player centre reads a FileID from the question's video URL and fetches an XML file list on a
 * worker thread. The stream address found there goes through UIHandler to start PlayerActivity.
 * setData must run before the view is created, because building the view reads data. getVideoUrl
 * may replace the videoUrl base asynchronously.
 */
package com.pellenex.medic.fm.testonline.videotest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.video.PlayerActivity;
import com.pellenex.medic.fm.testonline.data.QEntity;
import com.pellenex.medic.fm.testonline.view.ChoiceSheetView;
import com.pellenex.medic.util.SaxHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 视频测试的题目Fragment
 */
public class VideoQuestionFragmentView extends Fragment implements IInit,ChoiceSheetView.CheckListener, View.OnClickListener {

	private ChoiceSheetView choiceSheetView;

	private TextView title;
	private TextView tv_chapter;

	private LinearLayout optionsView;
	private WebView webviewQuestion, webviewAnalysis;
	private LinearLayout contentSheetView;
	private View contentView,mVideoCenter;
	private LayoutInflater mInflater;
	/**
	 * Read during onCreateView through initData, so it must be set through setData before the
	 * fragment's view is built.
	 */
	private QEntity data;
	static final String mimeType = "text/html";
	static final String encoding = "utf-8";
	private String answer_real;
	/**
	 * If this listener is unset when an option is checked, onFill throws inside onCheck's catch
	 * and the answer is not reported.
	 */
	private OnFillInanswers onFillInanswers;
	/**
	 * HTML 转义替换表
	 */
	private String[] REPLACING_STR = { "&lt;", "&gt;", "middle", "&quot;" };
	/**
	 * Index-aligned with REPLACING_STR: entry i in that array is replaced by entry i here.
	 */
	private String[] NEW_STR = { "<", ">", "text-top", "'" };
	/**
	 * The base for both the file-list request and the play URL; getVideoUrl may overwrite it after
	 * the view is built.
	 */
	private String videoUrl="http://203.0.113.10";
	/**
	 * Bound to the thread that builds the fragment, so the player is started there rather than on
	 * getPlayAdd's worker. what 0 carries a JSONObject whose "address" becomes one URL, e.g.
	 * videoUrl V and address A give "V/A,Method=Play_Start". Once the user has left the page, the
	 * fragment is no longer added and the player is not started.
	 */
	private Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && isAdded()) {
				JSONObject json = (JSONObject) msg.obj;
				String address = json.optString("address");
				ArrayList<String> playUrl = new ArrayList<String>();
				playUrl.add(String.format("%s/%s,Method=Play_Start", videoUrl, address));
				Bundle bundle = new Bundle();
				bundle.putString("name", "");
				bundle.putStringArrayList("playUrl", playUrl);
				Intent intent = new Intent(getActivity(), PlayerActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_video_question, null);
		mInflater = inflater;
		// initView also runs initData and starts getVideoUrl, so data must already be set.
		initView();
		return contentView;
	}

	@Override
	public void initView() {

		title = (TextView) contentView.findViewById(R.id.title);
		title.getText();
		tv_chapter = (TextView) contentView.findViewById(R.id.tv_chapter);

		optionsView = (LinearLayout) contentView
				.findViewById(R.id.optionsView);

		webviewQuestion = (WebView) contentView
				.findViewById(R.id.webviewQuestion);
		webviewAnalysis = (WebView) contentView
				.findViewById(R.id.webviewAnalysis);
		contentSheetView = (LinearLayout) contentView
				.findViewById(R.id.contentSheetView);

		// Created in code and added full width, wrap height, into the sheet container.
		choiceSheetView = new ChoiceSheetView(getActivity());
		contentSheetView.addView(choiceSheetView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		contentSheetView.setPadding(10, 10, 10, 10);
		
		mVideoCenter = contentView.findViewById(R.id.player_center_iv);
		// initData needs tv_chapter and choiceSheetView created above. If getVideoUrl has not
		// answered before a tap, the current videoUrl base is used.
		initData();
		getVideoUrl();
		initEvent();
	}


	@Override
	public void initEvent() {
		mVideoCenter.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.player_center_iv) {
			// Tools.getValueByName reads the FileID value from the video URL; when it is empty, no
			// request is made.
			String video = Tools.getValueByName(data.getVideo_url(), "FileID");
			if (!TextUtils.isEmpty(video)) {
				getPlayAdd(video);
			}
		}
	}

	@Override
	public void initData() {
		// Any exception, such as data being null, is swallowed and leaves the views unfilled.
		try {
			// 加载题目和答案
			localHtmlImage(getQuestion(data), data.getAnalysis());

			// The key uses ";;" and options use ",;,", e.g. "A;;C" gives ["A","C"]. The
			// case-analysis test type passes mode 1 and every other type passes 0.
			String[] answer = data.getTrue_answer().split(";;");
			String[] option_set = data.getOption_set().split(",;,");
			choiceSheetView.setOptions(answer, option_set, answer_real, data
					.getTest_type().equals("案例分析题") ? 1 : 0);
			choiceSheetView.setOnCheckListener(this);

		} catch (Exception e) {

		}
	}

	/**
	 * 设置数据
	 * 
	 * @param data
	 * @param answer_real
	 */
	public void setData(QEntity data, String answer_real) {

		// A null argument keeps the earlier question, but answer_real is always overwritten.
		if (data != null)
			this.data = data;
		
		this.answer_real = answer_real;
	}

	/**
	 * 显示分析界面
	 */
	public void showAnalysis() {
		webviewAnalysis.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载题目和答案
	 * 
	 * @param total
	 * @param analysis
	 */
	private void localHtmlImage(String total, String analysis) {
		// The question goes to the first WebView as is; the second gets a boxed block with the
		// correct answer and the analysis, and it stays hidden until showAnalysis.
		String rightanswer_ = "";
		try {
			// replaceAll takes a regex, but these patterns have no special characters, so they
			// match literally, e.g. "&lt;b&gt;" becomes "<b>". Every "middle" in the text becomes
			// "text-top". The template below is built afterwards, so its own valign='middle' is
			// kept.
			for (int i = 0; i < REPLACING_STR.length; i++) {
				total = total.replaceAll(REPLACING_STR[i], NEW_STR[i]);
				analysis = analysis.replaceAll(REPLACING_STR[i], NEW_STR[i]);
			}
			rightanswer_ = "<table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'><tr"
					+ "align='center'  "
					+ "style='height: 25px;'><td align='left' valign='middle'"
					+ "style='border-right:0px;margin:20px auto; width:80px; height:28px; border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; border-top:#E1E1E1 solid 1px;border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>正确答案是："
					+ "</font><font style='line-height: 25px;font-weight:bold; color:#EE2222'>"
					+ (data.getTrue_answer()).replaceAll(";;", ",")
					+ "</font><br>"
					+ "<font style='line-height: 25px;font-weight:bold; color:#000000'>解析：</font><br>"
					+ analysis + "</tr></table>";

			// A null base URL means relative resources in the HTML are not resolved against any
			// host.
			webviewQuestion.loadDataWithBaseURL(null, total, mimeType,
					encoding, null);
			webviewAnalysis.loadDataWithBaseURL(null, rightanswer_, mimeType,
					encoding, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取题目
	 * 
	 * @param data
	 *            题目数据
	 * @return
	 */
	private String getQuestion(QEntity data) {
		// Also sets the chapter label as a side effect. Any exception returns whatever HTML was
		// built so far.
		StringBuffer sbt = new StringBuffer();
		try {
			String common_title = data.getCommon_title();
			String test_type = data.getTest_type();
			String test_num = data.getTest_num();
			String option_set = data.getOption_set();

			String[] option_set_ = option_set.split(",;,");
			// For example, test_num "12" shows "第12题：".
			tv_chapter.setText("第" + test_num + "题：");

			// With a topic, the topic fills its own box, which is closed, and a second box is
			// opened for the options; without one, only the options box is opened.
			if (!TextUtils.isEmpty(data.getTopic())) {
				sbt.append("")
						.append("<table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'><tr"
								+ "align='center'  "
								+ "style='height: 25px;'><td align='left' valign='middle'"
								+ "style='border-right:0px;margin:20px auto; width:80px; height:28px; border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; border-top:#E1E1E1 solid 1px;border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>");
				sbt.append(data.getTopic()
						+ "</table>"
						+ "<br><table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'><tr"
						+ "align='center'  "
						+ "style='height: 25px;'><td align='left' valign='middle'"
						+ "style='border-right:0px;margin:20px auto; width:80px; height:28px; border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; border-top:#E1E1E1 solid 1px;border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>");

			} else {
				sbt.append("")
						.append("<table width='300px;'align='center'border='0'cellpadding='0px;'cellspacing='0px;'><tr"
								+ "align='center'  "
								+ "style='height: 25px;'><td align='left' valign='middle'"
								+ "style='border-right:0px;margin:20px auto; width:80px; height:28px; border-left:#E1E1E1 solid 1px;  border-right:#E1E1E1 solid 1px; border-top:#E1E1E1 solid 1px;border-bottom:#E1E1E1 solid 1px; background:#F9F9F9;'>");
			}
			// Each option goes on its own line, e.g. "A. x,;,B. y" becomes "A. x<br>B. y<br>".
			for (int i = 0; i < option_set_.length; i++) {
				sbt.append(option_set_[i] + "<br>");
			}

			sbt.append("</table><br>");
		} catch (Exception e) {
		}
		return sbt.toString();
	}

	/**
	 * ChoiceSheetView回调，选择选项
	 */
	@Override
	public void onCheck(String[] options) {
		try {
			// Any check reveals the analysis, whether or not the choice is right.
			showAnalysis();
			String user_answer = "";
			// Non-null entries are joined with ";;", and a separator is added only before a
			// non-null entry that follows another, e.g. ["A", null, "C"] gives "A;;C" and
			// [null, "B"] gives "B".
			if (options.length > 1) {
				for (int i = 0; i < options.length; i++) {
					if (options[i] != null)
						user_answer += options[i];
					if (i < options.length - 1 && options[i + 1] != null && user_answer.length() > 0) {
						user_answer += ";;";
					}
				}
			} else {
				// A one-element array is passed through as is, even when that element is null.
				user_answer = options[0];
			}
			// 回调填写答案
			onFillInanswers.onFill(data.getTest_id(), user_answer);

		} catch (Exception e) {

		}
	}

	public OnFillInanswers getOnFillInanswers() {
		return onFillInanswers;
	}

	public void setOnFillInanswers(OnFillInanswers onFillInanswers) {
		this.onFillInanswers = onFillInanswers;
	}

	/**
	 * Receives the question's test id and the answer string built in onCheck.
	 */
	public interface OnFillInanswers {
		public void onFill(String questionId, String user_answer);
	}
	/**
	 * Runs on a new thread because the URL fetch and parse block. Only the first entry named
	 * "Stream_MajorFile_URL" is posted; if none matches, nothing happens.
	 */
	private void getPlayAdd(final String videoId) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					
					URL url = new URL(String.format("%s/VIEWGOOD/Admin/FlashView/Get_FileList_Adi.aspx?FileList=%s",videoUrl, videoId));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					// 不解析外部实体
					reader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							// Each external entity resolves to empty input, so parsing never
							// fetches a referenced DTD or file.
							return new InputSource(new StringReader(""));
						}
					});
					SaxHelper appData = new SaxHelper("App_Data");
					// appData.getList() is then read as maps with "Name" and "Value" keys.
					reader.setContentHandler(appData);
					InputStream in = url.openStream();
					try {
						reader.parse(new InputSource(in));
					} finally {
						in.close();
					}
					for (HashMap<String, String> map : appData.getList()) {
						if(map.get("Name").equals("Stream_MajorFile_URL")){
							JSONObject addressJson = new JSONObject();
							try {
								addressJson.put("address", map.get("Value"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Message code 0 matches the only case UIHandler acts on.
							Message msg = UIHandler.obtainMessage(0);
							msg.obj = addressJson;
							msg.sendToTarget();
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * 获取服务器视频地址
	 * 
	 */
	private void getVideoUrl(){
		// No progress dialog is shown. The base changes only when error_code is "1"; a failure or
		// any other code keeps the current videoUrl.
		Ion.with(this).load(Tools.getServerUrl()
				+ "/switchInfoPhone/getVideoLink.do")
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (result != null) {
					if ("1".equals(result.get(
							"error_code").getAsString())) {
						videoUrl = result.get("videoLink").getAsString();
					}
				}
			}
		});
	}
}
