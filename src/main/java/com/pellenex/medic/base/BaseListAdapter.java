/*
 * Abstract BaseAdapter over a List that may be null or may be swapped later. getCount, getItem and
 * getItemId all read whichever list is current, and subclasses build rows with the shared
 * inflater.
 */
package com.pellenex.medic.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a List; subclasses build the rows in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<T> list;

	public BaseListAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}

	public BaseListAdapter(Context context, List<T> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem has no null check, so it must only be called for
		// positions below getCount.
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public LayoutInflater getmInflater() {
		return mInflater;
	}

	public List<T> getList() {
		return list;
	}

	/**
	 * Only swaps the list; the caller calls notifyDataSetChanged.
	 */
	public void setList(List<T> list) {
		this.list = list;
	}
}
