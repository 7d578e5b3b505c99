/*
 * Fragment whose view is the inflated activity_main layout, and which tells callers through
 * canBack that going back is always allowed.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pellenex.medic.R;

public class MainContentFragment extends Fragment {
    private Activity mActivity = null;
    private ProgressBar mProgressBar = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mActivity = this.getActivity();
        View view = inflater.inflate(R.layout.activity_main, null);

        return view;
    }

    /**
     * Always true; no state here can block going back.
     */
    public boolean canBack(){

        return true;
    }

}
