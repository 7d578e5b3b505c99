/*
 * Serves exam question fragments to a pager from a caller-supplied list, kept by reference rather
 * than copied, so edits to that list or a setmFragmentList call change what getCount and getItem
 * return.
 */
package com.pellenex.medic.base;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pellenex.medic.fm.testonline.view.ExamQuestionFragmentView;

import java.util.List;

/**
 * Exam pager adapter
 */
public class MyExamFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<ExamQuestionFragmentView> mFragmentList = null;

	public MyExamFragmentPagerAdapter(FragmentManager fm,
			List<ExamQuestionFragmentView> list) {
		super(fm);
		this.mFragmentList = list;
	}

	// Re-define the function to return quantity of Fragment
	@Override
	public int getCount() {
		return mFragmentList.size();
	}
	// Re-define the function to get Fragment
	@Override
	public ExamQuestionFragmentView getItem(int position) {
		// An index at or past the end falls back to the first fragment, so an empty list throws
		// here.
		return position < mFragmentList.size() ? mFragmentList.get(position)
				: mFragmentList.get(0);
	}

	public List<ExamQuestionFragmentView> getmFragmentList() {
		return mFragmentList;
	}

	public void setmFragmentList(List<ExamQuestionFragmentView> mFragmentList) {
		this.mFragmentList = mFragmentList;
	}

}
