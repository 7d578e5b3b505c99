/*
 * Serves a list of VideoQuestionFragmentView pages to a pager, one page per list entry.
 */
package com.pellenex.medic.fm.testonline.videotest;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class VideoFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<VideoQuestionFragmentView> mFragmentList = null;

	public VideoFragmentPagerAdapter(FragmentManager fragmentManager,
			List<VideoQuestionFragmentView> fragmentList) {
		super(fragmentManager);
		this.mFragmentList = fragmentList;
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

	@Override
	public VideoQuestionFragmentView getItem(int position) {
		// A position past the end falls back to the first fragment, e.g. size 3 and position 5
		// return item 0; an empty list throws.
		return position < mFragmentList.size() ? mFragmentList.get(position) : mFragmentList.get(0);
	}

	public List<VideoQuestionFragmentView> getmFragmentList() {
		return mFragmentList;
	}

	/**
	 * The list is swapped without notifying the pager, so getCount changes only after the pager
	 * refreshes.
	 */
	public void setmFragmentList(List<VideoQuestionFragmentView> fragmentList) {
		this.mFragmentList = fragmentList;
	}

}
