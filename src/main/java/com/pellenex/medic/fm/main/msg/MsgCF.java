/*
 * Message screen fragment. When its view is created it builds a progress dialog, then asks the
 * server for the user's message list. A successful reply fills messages, adds the inbox and
 * question tabs to the sliding tab view, and binds the list adapter. Tapping a row opens
 * MessageInfoActivity with that message's title and content. The question tab posts the typed text
 * to the server and toasts the server's reply. Tab changes only swap the visibility of the list
 * and the form, which share one layout.
 */
package com.pellenex.medic.fm.main.msg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.FakeFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.sliding.SmartSlidingTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message screen with two tabs over one layout: the inbox list and the question form. Switching
 * tabs only toggles which of listview and questionLayout is visible. The FakeFragments give the
 * tab view its pages.
 */
public class MsgCF extends Fragment implements IInit {

	private Activity mActivity = null;

	// 滑动TabView
	private SmartSlidingTabView mAbSlidingTabView;
	private List<Fragment> mFragments;
	private View myView;
	private ListView listview;
	private LinearLayout questionLayout;
	private EditText editText;
	private Button submitButton;
	private MailAdapter mAdapter;

	/**
	 * Stays null until the list request succeeds. It is filled by setNetData and shared by the
	 * adapter and the item click handler.
	 */
	private ArrayList<MessageEntity> messages;
	private AsyncHttpUtil mAbHttpUtil = null;
	private ProgressDialog p;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();

		myView = inflater.inflate(R.layout.cf_msg, null);

		// These views are looked up before initView runs, because initView sets their starting
		// visibility.
		listview = (ListView) myView.findViewById(R.id.maillist);
		questionLayout = (LinearLayout) myView
				.findViewById(R.id.questionLayout);

		mFragments = new ArrayList<Fragment>();

		editText = (EditText) myView.findViewById(R.id.inputView);
		submitButton = (Button) myView.findViewById(R.id.submitButton);
		initView();
		initEvent();
		// initData must run before send(), because send() shows the progress dialog p that
		// initData creates.
		initData();
		send();
		return myView;
	}

	@Override
	public void initView() {
		mAbSlidingTabView = (SmartSlidingTabView) myView
				.findViewById(R.id.slideTabView);
		mAbSlidingTabView.setTabTextColor(Color.BLACK);
		mAbSlidingTabView.setTabSelectColor(Color.rgb(30, 168, 131));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		listview.setVisibility(View.VISIBLE);
		questionLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initEvent() {
		this.mAbSlidingTabView
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// first tab shows the inbox, the other the question form
						if (position == 0) {
							listview.setVisibility(View.VISIBLE);
							questionLayout.setVisibility(View.INVISIBLE);
						} else {
							listview.setVisibility(View.INVISIBLE);
							questionLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty box only shows a prompt toast; any non-empty text is sent.
				if (editText.length() > 0) {
					String question = String.valueOf(editText.getEditableText());
					send(question);
				} else {
					Toast.makeText(mActivity, "请输入您的疑问", Toast.LENGTH_SHORT).show();
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position maps straight into messages because the adapter was built over that
				// same list.
				MessageEntity me = messages.get(position);
				Intent intent = new Intent(mActivity,
						MessageInfoActivity.class);
				intent.putExtra("title", me.getTitle());
				intent.putExtra("content", me.getContent());
				startActivity(intent);
			}

		});
	}

	/**
	 * Posts userUID and question to /phoneMsg/add.do and shows p while waiting. When a reply
	 * arrives it toasts the server's msg field; a null result toasts a network failure instead.
	 */
	void send(String question) {
		p.show();
		Ion.with(this).load(Tools.getServerUrl() + "/phoneMsg/add.do")
				.setBodyParameter("userUID", Tools.getUserId(mActivity))
				.setBodyParameter("question", question).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// The dialog is dismissed first so it closes on every outcome, including
						// the parse errors caught below.
						p.dismiss();
						if (result != null) {
							System.out.println("result:" + result);
							try {
								String status = result.get("status")
										.getAsString();
								String msg = result.get("msg").getAsString();
								Toast.makeText(mActivity, msg,
										Toast.LENGTH_SHORT).show();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else {
							Toast.makeText(mActivity, "网络连接失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		p = new ProgressDialog(mActivity);
		p.setMessage("请稍候...");
		// The dialog cannot be closed by touching outside it, so it stays up until a request
		// callback dismisses it.
		p.setCanceledOnTouchOutside(false);
	}

	/**
	 * Each call rebuilds messages from the reply's data array. Every element needs id, type, title
	 * and sendDate, while content is optional. For a two-item array where only the first item has
	 * content, two entities result and the second keeps its content unset. A missing required key
	 * throws, and the catch then leaves the tabs unadded and the list unbound.
	 */
	private void setNetData(JSONObject data) {
		messages = new ArrayList<MessageEntity>();
		try {
			JSONArray jArray = data.getJSONArray("data");
			for (int i = 0; i < jArray.length(); i++) {
				MessageEntity entity = new MessageEntity();
				entity.setId(jArray.getJSONObject(i).getString("id"));
				entity.setType(jArray.getJSONObject(i).getString("type"));
				entity.setTitle(jArray.getJSONObject(i).getString("title"));
				entity.setSendDate(jArray.getJSONObject(i).getString("sendDate"));
				if (jArray.getJSONObject(i).has("content")) {
					entity.setContent(jArray.getJSONObject(i).getString(
							"content"));
				}
				messages.add(entity);
			}
			// Tabs are added only here, after a successful list load, so the tab strip stays empty
			// when the request fails. Labels and fragments pair by index: inbox first, question
			// second, which matches position 0 in onPageSelected.
			List<String> lists = new ArrayList<String>();
			lists.add("收件箱");
			lists.add("提问");
			FakeFragment fragment = new FakeFragment();
			mFragments.add(fragment);
			fragment = new FakeFragment();
			mFragments.add(fragment);

			mAbSlidingTabView.addItemViews(lists, mFragments);
			initMailListData(messages);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds the adapter only when messages is non-empty, so an empty inbox leaves the list
	 * without an adapter.
	 */
	void initMailListData(ArrayList<MessageEntity> list) {
		if (messages.size() > 0) {
			mAdapter = new MailAdapter(mActivity, messages);
			listview.setAdapter(mAdapter);
		}
	}

	private class MailAdapter extends BaseListAdapter<MessageEntity> {
		public MailAdapter(Context context, List<MessageEntity> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder = null;
			// A null view means there is no recycled row. Inflate one and keep its title view in a
			// tagged holder so reused rows skip the lookup.
			if (view == null) {
				view = getmInflater().inflate(R.layout.mail_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			MessageEntity item = getList().get(position);
			holder.title.setText(item.getTitle());

			return view;
		}

		private class ViewHolder {
			private TextView title;
		}
	}

	/**
	 * Requests the message list from /phoneMsg/list.do with userUID and flag "1". A reply status
	 * of "1" leads to setNetData; any other status toasts the server's msg, and a null result
	 * toasts a network failure.
	 */
	private void send() {

		p.show();
		Ion.with(this).load(Tools.getServerUrl() + "/phoneMsg/list.do")
				.setBodyParameter("userUID", Tools.getUserId(mActivity))
				.setBodyParameter("flag", "1").asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						p.dismiss();
						if (result != null) {
							System.out.println("result:" + result);
							try {
								String status = result.get("status")
										.getAsString();
								if ("1".equals(status)) {
									// The Gson object is serialized and reparsed as an org.json
									// JSONObject because setNetData reads org.json types.
									JSONObject jsonObjs = new JSONObject(
											result.toString());
									setNetData(jsonObjs);
								} else {
									String msg = result.get("msg").getAsString();
									Toast.makeText(mActivity, msg,
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else {
							Toast.makeText(mActivity, "网络连接失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});

	}

}
