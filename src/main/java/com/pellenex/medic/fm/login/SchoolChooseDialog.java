/*
 * Shows a dialog holding a two-level list, with province names as the groups and school entries as
 * the children of each group. The adapter reads provinceList and schoolList each time the list
 * asks for data, so schoolList must have one inner list for each province, at the same index.
 * Tapping a school row calls the caller's listener, which can read the school's JSONObject from
 * the row's tag.
 */
package com.pellenex.medic.fm.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pellenex.medic.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SchoolChooseDialog extends AlertDialog {

	private ExpandableListView listView;
	/**
	 * Group labels; index i here matches index i in schoolList.
	 */
	private ArrayList<String> provinceList = new ArrayList<String>();
	/**
	 * Each inner list holds the schools of one province, and each entry is a JSONObject read for
	 * its school_name.
	 */
	private ArrayList<ArrayList<JSONObject>> schoolList = new ArrayList<ArrayList<JSONObject>>();
	private SchoolAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Stays null until setSchoolListener is called, and rows built while it is null get no click
	 * handler.
	 */
	private View.OnClickListener schoolListener = null;

	public SchoolChooseDialog(Context context) {
		super(context);
		init();
	}

	public SchoolChooseDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public SchoolChooseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	/**
	 * Builds the content view once and sets it with setView, so it is in place before the dialog
	 * is shown; all three constructors end here.
	 */
	private void init() {
		inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.school_dialog, null, false);
		listView = (ExpandableListView) view.findViewById(R.id.list);
		adapter = new SchoolAdapter();
		listView.setAdapter(adapter);

		setTitle("学校列表");
		setView(view);

	}

	class SchoolAdapter extends BaseExpandableListAdapter {

		public Object getChild(int groupPosition, int childPosition) {
			return schoolList.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are only unique within a group, which hasStableIds returning false allows.
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is never reused.
			convertView = inflater.inflate(R.layout.staff_single_child_layout, null, false);
			TextView tv = (TextView) convertView.findViewById(R.id.department);
			JSONObject json = schoolList.get(groupPosition).get(childPosition);
			tv.setText(json.optString("school_name"));
			// The school's JSONObject is put on the row, so a click listener can get it back
			// through getTag.
			convertView.setTag(json);

			if (schoolListener != null) {
				convertView.setOnClickListener(schoolListener);
			}
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			return schoolList.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return provinceList.get(groupPosition);
		}

		public int getGroupCount() {
			return provinceList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.expandable_list_group, null, false);
			TextView tv = (TextView) convertView.findViewById(R.id.group_name_tv);
			tv.setText(provinceList.get(groupPosition));
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Replaces the list object that the adapter reads; calling both setters before the list is
	 * drawn keeps the groups and children matched up.
	 */
	public void setProvinceList(ArrayList<String> provinceList) {
		this.provinceList = provinceList;
	}

	public void setSchoolList(ArrayList<ArrayList<JSONObject>> schoolList) {
		this.schoolList = schoolList;
	}

	public void setSchoolListener(View.OnClickListener listener) {
		this.schoolListener = listener;
	}
}
