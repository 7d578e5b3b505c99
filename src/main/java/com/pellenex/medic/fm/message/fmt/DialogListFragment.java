/*
 * Shows a paged list of question and answer dialogs with pull-to-refresh and load-more. A floating
 * menu switches the list into a multi-select mode for deleting rows or marking all as read.
 * onCreateView stores the instance and runs initView, initEvent and initData, and onResume starts
 * a refresh, so page 1 arrives through the onRefresh listener. Request callbacks fill the shared
 * listEntity list, which ListAdapter draws, while the adapter's states map holds the row checks
 * and is cleared together with the list on refresh. Successful delete and read-all requests start
 * a new refresh and collapse the menu.
 */
package com.pellenex.medic.fm.message.fmt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.andview.refreshview.XRefreshView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.CustomerFooter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.message.DialogRreplyActivity;
import com.pellenex.medic.fm.message.DialogViewActivity;
import com.pellenex.medic.fm.message.entity.DialogInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogListFragment extends Fragment implements IInit {
	private View view;

	/**
	 * Set on every onCreateView; getInstance returns null until a view has been created.
	 */
	private  static  DialogListFragment instance;

	/**
	 * mimeType and encoding are passed to loadDataWithBaseURL for both WebViews of each row.
	 */
	static final String mimeType = "text/html";
	static final String encoding = "utf-8";

	private Activity mActivity = null;

	private AsyncHttpUtil mAbHttpUtil;
	private List<DialogInfo> listEntity;
	private ListAdapter mAdapter;
	private ListView listview;
	private XRefreshView xrv_edit;

	private FloatingActionsMenu multiple_actions_left;
	private FloatingActionButton fab_break,fab_saveas,fab_delete;

	private ProgressDialog p;

	private static final int WHAT_DID_LOAD_DATA = 0;
	/**
	 * pagetype tells the send callback which indicator to stop and whether to clear the list
	 * before adding rows.
	 */
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	/**
	 * num is the next page to request. For example, a refresh sends "1" and leaves num at 2, and a
	 * following load-more sends "2" and leaves num at 3.
	 */
	private int num = 0;

	/**
	 * Replaced from each successful list response. The value "2" shows the reply button on
	 * unanswered rows and routes their clicks to the reply screen.
	 */
	String user_type = "";

	public static DialogListFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_dialog_list, null);
		mActivity = getActivity();
		instance = this;
		// 初始化View
		initView();
		// 初始化事件
		initEvent();
		// 初始化数据
		initData();
		return view;
	}
	@Override
	public void initView() {
		listview = (ListView) view.findViewById(R.id.listview);
		xrv_edit = (XRefreshView) view.findViewById(R.id.xrv_edit);

		multiple_actions_left = (FloatingActionsMenu) view.findViewById(R.id.multiple_actions_left);
		fab_break = (FloatingActionButton)view.findViewById(R.id.fab_break);
		fab_saveas = (FloatingActionButton)view.findViewById(R.id.fab_saveas);
		fab_delete = (FloatingActionButton)view.findViewById(R.id.fab_delete);

		mAbHttpUtil = AsyncHttpUtil.getInstance();
		p = new ProgressDialog(mActivity);
		p.setMessage("请稍候...");
		p.setCanceledOnTouchOutside(false);
	}

	@Override
	public void initEvent() {

		multiple_actions_left.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override
			public void onMenuExpanded() {
				// Expanding the menu enters edit mode and collapsing it leaves edit mode; both
				// clear every stored check.
				mAdapter.isEdit=true;
				mAdapter.allSelect(false);
			}

			@Override
			public void onMenuCollapsed() {
				mAdapter.isEdit=false;
				mAdapter.allSelect(false);
			}
		});

		fab_break.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Posts type "2" to the read-all endpoint, and on success the list is reloaded
				// from page 1.
				readAll("2");

			}
		});

		fab_saveas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips between checking and unchecking all rows, but only rows that
				// already have a key in states are affected.
				mAdapter.allSelected=!mAdapter.allSelected;

				mAdapter.allSelect(mAdapter.allSelected);
			}
		});
		fab_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelectedIds returns ids each followed by a comma, e.g. "7,9,". The last comma is
				// cut to give "7,9". With nothing selected, no request is sent.
				String ids=mAdapter.getSelectedIds();
				if(ids.length()>0){
					ids=ids.substring(0,ids.length()-1);
					delete(ids);
				}
			}
		});

	}

	/* 刷新和初始化数据 */
	@Override
	public void initData() {

		// The list and adapter are created once. Later responses change this same list in place,
		// so the adapter always sees the current rows.
		listEntity = new ArrayList<DialogInfo>();
		mAdapter = new ListAdapter(mActivity, listEntity);
		listview.setAdapter(mAdapter);

		// Automatic refresh is off because onResume starts the refresh itself.
		xrv_edit.setAutoRefresh(false);
		xrv_edit.setPullLoadEnable(true);
		xrv_edit.setPinnedTime(100);
		xrv_edit.setAutoLoadMore(true);
		xrv_edit.setCustomFooterView(new CustomerFooter(mActivity));
		xrv_edit.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener(){
			//刷新，重新请求第一页
			@Override
			public  void  onRefresh(){
				num=1;
				send(String.format("%d", num), WHAT_DID_REFRESH);
				num++;
			}
			//加载更多，请求下一页
			@Override
			public void onLoadMore(boolean isSilence) {
				send(String.format("%d", num), WHAT_DID_MORE);
				num++;
			}
		} );
	}

	@Override
	public void onResume() {
		// Runs on every resume, including the first, so returning from the reply or view screens
		// reloads page 1.
		xrv_edit.startRefresh();

		super.onResume();
	}

	/**
	 * 填充数据
	 * @param json
	 */
	private void setNetData(JSONObject json){
		try {
			String sdata = json.getString("data");
			// Rows are appended in response order; a refresh has already emptied the list in the
			// callback.
			List<DialogInfo> list = JSON.parseArray(sdata, DialogInfo.class);
			for (int i = 0; i < list.size(); i++) {
				DialogInfo entity = list.get(i);
				listEntity.add(entity);
			}
			mAdapter.notifyDataSetChanged();

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * 加载数据
	 */
	private void send(String page_num, final int pagetype) {
		p.show();
		Ion.with(this)
				.load(Tools.getServerUrl() + "/Message/DialogList.do")
				.setBodyParameter("page_num", page_num)
				.setBodyParameter("page_size", "10")
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								p.dismiss();
								// The refresh or load-more indicator is stopped whatever the answer.
								if(pagetype==WHAT_DID_REFRESH)
								{
									xrv_edit.stopRefresh();
								}else if (pagetype==WHAT_DID_MORE){
									xrv_edit.stopLoadMore();
								}
								if (result != null) {
									System.out.println("result:" + result);
									try {
										if ("1".equals(result.get("error_code").getAsString())) {
											// A refresh clears both the rows and the
											// position-keyed checks, so checks from the old list
											// are not carried over to the new rows at the same
											// positions.
											if(pagetype==WHAT_DID_REFRESH)
											{
												listEntity.clear();
												mAdapter.states.clear();
											}
											JSONObject j = new JSONObject(result.toString());
											// user_type is stored before setNetData triggers a
											// redraw, so the new rows are drawn with the current
											// value.
											user_type = result.get("user_type").getAsString();
											setNetData(j);

										}else {
											Toast.makeText(mActivity, result.get("error_msg").getAsString(),Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								} else {
									Toast.makeText(mActivity, "网络连接失败",Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
	}

	/**
	 * ids is the comma-joined stid list built in the delete button handler.
	 */
	private void delete(String ids) {
		p.show();
		Ion.with(this)
				.load(Tools.getServerUrl() + "/Message/DeleteDialog.do")
				.setBodyParameter("msg_ids", ids)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								p.dismiss();
								if (result != null) {
									System.out.println("result:" + result);
									try {
										if ("1".equals(result.get("error_code").getAsString())) {
											// The refresh reloads page 1, which also clears
											// states, and collapsing the menu leaves edit mode.
											xrv_edit.startRefresh();
											multiple_actions_left.collapse();
											JSONObject j = new JSONObject(result.toString());
										} else {
											Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								} else {
									Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
	}

	private void readAll(String type) {
		p.show();
		Ion.with(this)
				.load(Tools.getServerUrl() + "/Message/ReadAllMessage.do")
				.setBodyParameter("type", type)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								p.dismiss();
								if (result != null) {
									System.out.println("result:" + result);
									try {
										if ("1".equals(result.get("error_code").getAsString())) {
											xrv_edit.startRefresh();
											multiple_actions_left.collapse();
											JSONObject j = new JSONObject(result.toString());
										} else {
											Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								} else {
									Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
	}

	private class ListAdapter extends BaseListAdapter<DialogInfo> {

		/**
		 * Keys are row positions as strings. A row gets an entry only once getView has drawn it,
		 * so allSelect and getSelectedIds only see rows drawn so far.
		 */
		HashMap<String, Boolean> states = new HashMap<String, Boolean>();

		/**
		 * isEdit controls whether the check buttons are visible; allSelected holds the current
		 * direction of the select-all toggle.
		 */
		Boolean isEdit = false;
		Boolean allSelected = false;
		public ListAdapter(Context context, List<DialogInfo> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			final ViewHolder holder;
			View view = convertView;
			// Recycled rows reuse their holder, so every view field below is set again for each
			// position.
			if (view == null) {
				view = getmInflater().inflate(R.layout.view_dialog_list_item,
						null);
				holder = new ViewHolder();
				holder.Title=((WebView) view.findViewById(R.id.txttitle));
				// A transparent background lets the row background show through the WebView.
				holder.Title.setBackgroundColor(Color.TRANSPARENT);//(只是该WebView透明)
				holder.Answer=((WebView) view.findViewById(R.id.txtanswer));
				holder.Answer.setBackgroundColor(Color.TRANSPARENT);
				holder.Reply = ((TextView) view.findViewById(R.id.btnreply));
				holder.LayAnswer=((LinearLayout) view.findViewById(R.id.layanswer));

				holder.States = (RadioButton) view.findViewById(R.id.rb_states);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final DialogInfo entity = listEntity.get(position);
			String s1 ="";
			// Status "0" formats the question with demo_dialog_view1 and any other status uses
			// demo_dialog_view2. Both text arguments are cut to 40 by Tools.getSubString and
			// HTML-escaped, so characters such as < show as text in the WebView.
			if (entity.getStatus().equals("0")){
				s1 = DialogListFragment.this.getResources().getString(R.string.demo_dialog_view1,
						htmlText(Tools.getSubString(entity.getQuestion(), 40)), htmlText(entity.getCreate_date()));
			}else {
				s1 = DialogListFragment.this.getResources().getString(R.string.demo_dialog_view2,
						htmlText(Tools.getSubString(entity.getQuestion(), 40)), htmlText(entity.getCreate_date()));
			}
			holder.Title.loadDataWithBaseURL(null, s1, mimeType, encoding, null);

			String s2 ="";
			// The answer uses demo_dialog_view1 only when the status is "2".
			if (entity.getStatus().equals("2")){
				s2 = DialogListFragment.this.getResources().getString(R.string.demo_dialog_view1,
						htmlText(Tools.getSubString(entity.getAnswer(), 40)), htmlText(entity.getCreate_date()));
			}else {
				s2 = DialogListFragment.this.getResources().getString(R.string.demo_dialog_view2,
						htmlText(Tools.getSubString(entity.getAnswer(), 40)), htmlText(entity.getCreate_date()));
			}
			holder.Answer.loadDataWithBaseURL(null, s2, mimeType, encoding, null);


			// Statuses "2" and "3" show the answer area with no reply button. Other statuses hide
			// the answer, and show the reply button only when user_type is "2".
			if (entity.getStatus().equals("2") || entity.getStatus().equals("3")){
				holder.Reply.setVisibility(View.GONE);
				holder.LayAnswer.setVisibility(View.VISIBLE);
			}else{
				if (user_type.equals("2")){
					holder.Reply.setVisibility(View.VISIBLE);
					holder.LayAnswer.setVisibility(View.GONE);
				}else {
					holder.Reply.setVisibility(View.GONE);
					holder.LayAnswer.setVisibility(View.GONE);
				}
			}

			if (isEdit){
				holder.States.setVisibility(View.VISIBLE);
			}else{
				holder.States.setVisibility(View.GONE);
			}
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (isEdit){
						// Stores the opposite of the current check; notifyDataSetChanged redraws
						// the row, and the check step at the end of getView applies the stored
						// value.
						states.put(String.valueOf(position),!holder.States.isChecked());
						notifyDataSetChanged();
					}else
					{
						// Statuses "0" and "1" open the reply screen when user_type is "2"; every
						// other case opens the view screen. Both screens receive the stid as
						// msg_id and the status as states.
						if ((entity.getStatus().equals("0") ||  entity.getStatus().equals("1"))
								&& user_type.equals("2")){
							Intent intent=new Intent();
							intent.setClass(mActivity, DialogRreplyActivity.class);
							intent.putExtra("msg_id", entity.getStid());
							intent.putExtra("states", entity.getStatus());
							mActivity.startActivity(intent);
						}else{
							Intent intent=new Intent();
							intent.setClass(mActivity, DialogViewActivity.class);
							intent.putExtra("msg_id", entity.getStid());
							intent.putExtra("states", entity.getStatus());
							mActivity.startActivity(intent);
						}
					}
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Outside edit mode, a long press opens the menu (entering edit mode) and
					// marks this row. It is consumed then, so the click that follows does not
					// unmark the row again.
					if (!isEdit){
						multiple_actions_left.expand();
						states.put(String.valueOf(position),!holder.States.isChecked());
						notifyDataSetChanged();
						return true;
					}
					return false;
				}
			});

			boolean res = false;
			// A missing key is written as false, so each row gets an entry once it has been drawn.
			if (states.get(String.valueOf(position)) == null
					|| states.get(String.valueOf(position)) == false) {
				res = false;
				states.put(String.valueOf(position), false);
			} else
				res = true;
			holder.States.setChecked(res);
			return view;
		}

		private String htmlText(String text) {
			// A null text stays null instead of being encoded.
			return text == null ? null : TextUtils.htmlEncode(text);
		}

		public void allSelect(Boolean isSelect){
			// Only keys already present are changed; no entries are added for rows not yet drawn.
			for (String key : states.keySet()) {
				states.put(key, isSelect);
			}
			notifyDataSetChanged();
		}
		public String getSelectedIds()
		{
			// For example, states {"0":true,"2":true} with stids 7 and 9 gives "7,9," or "9,7,",
			// because HashMap iteration order is not the position order.
			StringBuffer ss=new StringBuffer();
			if (states.size()>0)
			{
				for (String key : states.keySet()) {
					if(states.get(key)){
						// The key is parsed back into a position to look up the row's stid in
						// listEntity.
						int ki=Integer.parseInt(key);
						ss.append(String.format("%s,", listEntity.get(ki).getStid()));
					}
				}
			}
			return ss.toString();
		}
		private class ViewHolder {
			WebView Title,Answer;
			TextView Reply;
			RadioButton States;
			LinearLayout LayAnswer;
		}
	}


}
