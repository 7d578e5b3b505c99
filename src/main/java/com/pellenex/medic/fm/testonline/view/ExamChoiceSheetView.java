/*
 * Draws the option buttons for one exam question and reports every change in the picks. setOptions
 * empties the view and chooses a layout from the number of true-answer parts: radio buttons in a
 * FlowRadioGroup for one part, check boxes in a PredicateLayout for several. Button ids run from 0
 * to count minus one and mirror their indexes in ids and checks. Each change writes a Constant
 * label into checks and hands the array to the CheckListener.
 */
package com.pellenex.medic.fm.testonline.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.globle.Constant;

public class ExamChoiceSheetView extends LinearLayout implements IInit {

	private LayoutInflater mInflater;
	private View contentView;
	private Context mContext;

	private RadioGroup radioGroup;
	private RadioButton radioButton;
	private CheckBox checkBox;

	private CompoundButton.OnCheckedChangeListener multiChoiceListener;

	private boolean singleChoice = true;

	private String answer_real;
	private int count;
	private int[] ids;
	private String[] checks;
	private int type; // 1: QUESTION_OPTIONS_NUM labels, otherwise QUESTION_OPTIONS labels
	private CheckListener onCheckListener;
	private PredicateLayout predicateLayout;

	public ExamChoiceSheetView(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The removeAllViews call in setOptions discards whatever is inflated here.
		contentView = mInflater.inflate(R.layout.view_choice_sheet, this);
		initView();
		initEvent();
		initData();
	}

	/**
	 * Exceptions from drawing, such as a Constant label array shorter than options_set, end up in
	 * this catch. They leave a partly built sheet behind.
	 */
	public void setOptions(String[] options, String[] options_set, String answer_real,int type) {
		try {
			System.out.println("oprion:" + options.length);
			this.answer_real = answer_real;
			count = options_set.length;
			this.type = type;
			ids = new int[count];
			// Both arrays are replaced on every call, so picks from the previous question are not
			// carried over.
			checks = new String[count];
			this.removeAllViews();
			if (options.length > 1) {
				singleChoice = false;
				drawMultiChoicesView();
			} else {
				singleChoice = true;
				drawSingleChoiceView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buttons are checked for the stored answer while no group listener exists yet. As a result,
	 * restoring a single answer neither sets checks[0] nor calls onCheck.
	 */
	private void drawSingleChoiceView() {
		radioGroup = new FlowRadioGroup(mContext);
		radioGroup.setGravity(Gravity.CENTER);
		this.addView(radioGroup, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < count; i++) {
			RadioButton radioButton = new RadioButton(mContext);
			radioButton.setId(i);
			ids[i] = i;
			radioGroup.addView(radioButton);
			if (type == 1) {
				radioButton.setText(Constant.QUESTION_OPTIONS_NUM[i]);
			} else {
				radioButton.setText(Constant.QUESTION_OPTIONS[i]);
			}
			// Only the literal text "null" skips matching; a Java null answer fails every
			// equalsIgnoreCase and leaves all buttons unchecked.
			if (!("null".equals(answer_real))) {
				if (Constant.QUESTION_OPTIONS[i].equalsIgnoreCase(answer_real)
						|| Constant.QUESTION_OPTIONS_NUM[i]
								.equalsIgnoreCase(answer_real)) {
					radioButton.setChecked(true);
				}
			}
		}

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						try {
							for (int i = 0; i < ids.length; i++) {
								// ids[i] equals i, so this picks out the button at index
								// checkedId. The -1 reported after clearing matches no entry.
								if (ids[i] == checkedId) {
									if (type == 1) {
										// Only checks[0] carries the single pick; every other slot
										// stays null.
										checks[0] = Constant.QUESTION_OPTIONS_NUM[i];
									} else {
										checks[0] = Constant.QUESTION_OPTIONS[i];
									}
									// A missing CheckListener raises an exception that the empty
									// catch swallows.
									onCheckListener.onCheck(checks);
								}
							}
						} catch (Exception e) {
						}
					}
				});
	}

	private void drawMultiChoicesView() {
		multiChoiceListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					for (int i = 0; i < ids.length; i++) {
						// findViewById looks through this view's descendants for id i, which
						// locates the index of the changed box.
						if (buttonView
								.equals((CheckBox) findViewById(ids[i]))) {
							if (isChecked) {
								if (type == 1) {
									checks[i] = Constant.QUESTION_OPTIONS_NUM[i];
								} else {
									checks[i] = Constant.QUESTION_OPTIONS[i];
								}
							} else {
								// A cleared box sets its slot back to null, so checks keeps labels
								// only at ticked indexes.
								checks[i] = null;
							}
							onCheckListener.onCheck(checks);
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		};
		predicateLayout = new PredicateLayout(mContext);
		predicateLayout.setOrientation(LinearLayout.HORIZONTAL);
		predicateLayout.setGravity(Gravity.CENTER);
		this.addView(predicateLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < count; i++) {
			CheckBox checkBox = new CheckBox(mContext);
			predicateLayout.addView(checkBox);
			if (type == 1) {
				checkBox.setText(Constant.QUESTION_OPTIONS_NUM[i]);
			} else {
				checkBox.setText(Constant.QUESTION_OPTIONS[i]);
			}
			checkBox.setId(i);
			// Because the listener is attached before setChecked below, a pre-checked box already
			// fills its slot and notifies the listener.
			checkBox.setOnCheckedChangeListener(multiChoiceListener);
			ids[i] = i;
			if (null != answer_real) {
				// Parts of a multi-part answer are separated by ";;". A part ticks this box when
				// it equals either label for index i, ignoring case.
				String[] que_ans = answer_real.split(";;");
				for (int j = 0; j < que_ans.length; j++) {
					if (Constant.QUESTION_OPTIONS[i]
							.equalsIgnoreCase(que_ans[j])
							|| Constant.QUESTION_OPTIONS_NUM[i]
									.equalsIgnoreCase(que_ans[j])) {
						checkBox.setChecked(true);
						break;
					}
				}
			}
		}
	}

	/**
	 * @return the onCheckListener
	 */
	public CheckListener getOnCheckListener() {
		return onCheckListener;
	}

	/**
	 * @param onCheckListener
	 *            the onCheckListener to set
	 */
	public void setOnCheckListener(CheckListener onCheckListener) {
		this.onCheckListener = onCheckListener;
	}

	public interface CheckListener {
		public void onCheck(String[] checks);
	}

	@Override
	public void initView() {

	}

	@Override
	public void initEvent() {

	}

	@Override
	public void initData() {

	}

}
