/*
 * Shows a list of message titles handed in through setData. onCreateView inflates the layout,
 * finds the list view, then binds an adapter over the stored messages. The private adapter
 * recycles row views through a holder kept on each row's tag. Messages must be set before the view
 * is built, because binding happens only at that point.
 */
package com.pellenex.medic.fm.main.msg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.fm.common.IInit;

import java.util.ArrayList;
import java.util.List;

public class MailBoxFragment extends Fragment implements IInit {

	private Activity mActivity = null;

	private View contentView;

	private ListView listView;
	/**
	 * Starts as an empty list so initData can test its size even when setData was never called.
	 */
	private ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
	private MailAdapter adapter;

	public MailBoxFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.cf_mailbox, null);
		mActivity = getActivity();
		
		initView();
		initEvent();
		// initData reads listView, so initView must run before it.
		initData();
		return contentView;
	}

	@Override
	public void initView() {
		listView = (ListView) contentView.findViewById(R.id.maillist);
	}

	@Override
	public void initData() {
		// setData must be called before the view is created; without it (as after the system
		// recreates the fragment) the list is empty. An empty list sets no adapter, so the list
		// stays blank.
		if (messages.size() > 0) {
			adapter = new MailAdapter(mActivity, messages);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void initEvent() {

	}

	/**
	 * Only swaps the list reference. Once the view exists, nothing here rebinds the list, so data
	 * passed in later is not shown until the view is built again.
	 */
	public void setData(ArrayList<MessageEntity> me) {
		this.messages = me;
	}

	private class MailAdapter extends BaseListAdapter<MessageEntity> {
		public MailAdapter(Context context, List<MessageEntity> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder = null;
			// A null view means there is no recycled row. Inflate one and cache its title view in
			// a holder on the tag, so reused rows skip the lookup.
			if (view == null) {
				view = getmInflater().inflate(R.layout.mail_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// position indexes the same list that was passed to the constructor.
			MessageEntity item = getList().get(position);
			holder.title.setText(item.getTitle());

			return view;
		}

		private class ViewHolder {
			private TextView title;
		}
	}
}
