/*
 * Shows a question title with one check box per entry of a QuestionData choice list. Nothing is
 * drawn until setData receives a non-null value; setData then runs initView to rebuild the layout
 * and initData to fill it.
 */
package com.pellenex.medic.fm.testonline.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.testonline.data.QuestionData;

public class CopyOfQuestionView extends LinearLayout implements IInit {

	private TextView title;
	private LinearLayout optionsView;
	private View contentView;
	private LayoutInflater mInflater;
	private Context mContext;
	private QuestionData data;

	public CopyOfQuestionView(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void initEvent() {
		
	}

	/**
	 * @return the data
	 */
	public QuestionData getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(QuestionData data) {
		// A null argument returns early and keeps the current data and views.
		if (data == null || data.choiceQuestionList.size() < 0) {
			return;
		}
		this.data = data;
		initView();
		initEvent();
		initData();

	}


	@Override
	public void initView() {
		// Each accepted setData call clears this view and inflates the layout into it again.
		this.removeAllViews();
		contentView = mInflater.inflate(R.layout.view_choice_question, this);
		title = (TextView) contentView.findViewById(R.id.title);
		optionsView = (LinearLayout) contentView.findViewById(R.id.optionsView);
		
	}

	@Override
	public void initData() {
		title.setText(data.title);
		// These check boxes get no id and no listener, so their state is not reported to any
		// caller.
		for (int i = 0; i < data.choiceQuestionList.size(); i++) {
			CheckBox checkBox = new CheckBox(mContext);
			checkBox.setText(data.choiceQuestionList.get(i));
			optionsView.addView(checkBox, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
	}

}
