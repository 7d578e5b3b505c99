package com.pellenex.medic.fm.main;

import android.support.v4.app.Fragment;

import com.pellenex.medic.fm.common.IInit;

/**
 * Placeholder fragment without any view, events or data.
 */
public class FakeFragment extends Fragment implements IInit {

	/**
	 * Fragment's default onCreateView returns null, so this fragment has no view.
	 */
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
