/*
 * Standalone question form. The submit button sends non-empty text from the input box as a JSON
 * body to the webService addTeacherAnswer action. A progress dialog built for each request is
 * shown when the HTTP call starts and dismissed when it finishes. All wiring happens in
 * onCreateView; the IInit methods here do nothing.
 */
package com.pellenex.medic.fm.main.msg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.smart.http.AsyncHttpUtil;
import com.smart.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSubmitFragment extends Fragment implements IInit{
	private Activity mActivity = null;

	private View contentView;

	private EditText editText;
	private Button submitButton;
	private AsyncHttpUtil mAbHttpUtil = null;
	private ProgressDialog p;

	public QuestionSubmitFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// mActivity is captured first because the click handler and send() use it for toasts, the
		// user id and the dialog.
		contentView = inflater.inflate(R.layout.cf_question_submit, null);
		editText = (EditText) contentView.findViewById(R.id.inputView);
		submitButton = (Button) contentView.findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editText.length() > 0) {
					String question = String.valueOf(editText.getEditableText());
					send(question);
				} else {
					Toast.makeText(mActivity, "请输入您的疑问", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return contentView;
	}

	void send(String question) {
		// The body is built by hand. With user id u1 and the text ab"c it becomes
		// {"userUID":"u1","question":"ab\"c"}.
		String url = Tools.getPropertiesURL(mActivity)
				+ "webService/addTeacherAnswer.action";
		final StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("\"userUID\":\"" + Tools.getUserId(mActivity) + "\"");
		// quote() escapes the user's text so it stays a valid JSON string
		buffer.append(",\"question\":" + JSONObject.quote(question));
		buffer.append("}");
		StringEntity se = null;
		try {
			// An explicit UTF-8 charset keeps non-ASCII text such as Chinese questions intact. The
			// checked UnsupportedEncodingException is only caught and printed.
			se = new StringEntity(buffer.toString(), "UTF-8");
			// A new dialog is created on every send and stored in p, which onStart and onFinish
			// show and dismiss.
			p = new ProgressDialog(mActivity);
			p.setMessage("请稍候...");
			p.setCanceledOnTouchOutside(false);
			mAbHttpUtil = AsyncHttpUtil.getInstance();
			// The request goes through the shared AsyncHttpUtil instance with the content type
			// application/json.
			mAbHttpUtil.post(mActivity, url, se, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								response.getString("status");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onStart() {
							p.show();
						}

						@Override
						public void onFinish() {
							p.dismiss();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable error) {
						}
					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void initView() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void initEvent() {
	}
}
