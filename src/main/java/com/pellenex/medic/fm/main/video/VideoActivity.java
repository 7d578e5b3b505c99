/*
 * Hosts MyVideoCF in content_frame under a styled title bar. The title is chosen from the
 * VideoType intent extra, which is also passed on to the fragment as an argument. onCreate stores
 * the activity in a static field that getInstance returns.
 */
package com.pellenex.medic.fm.main.video;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

public class VideoActivity extends SmartActivity implements IInit {
    private static final String TAG = "VideoActivity";

    private MyVideoCF myVideoCF = null;
    private String mVideoType;
    private static VideoActivity instance;

    /**
     * Returns null until onCreate has run, and otherwise the most recently created instance.
     */
    public static VideoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_video);
        mVideoType = getIntent().getStringExtra("VideoType");
        instance = this;
        SmartTitleBar titleBar = getTitleBar();
        // The VideoType extra must be present, since equals is called on it. Codes not listed here
        // leave the title text unset.
        if (mVideoType.equals("00000005")) {
            titleBar.setTitleText("点线冲刺培训");
        } else if (mVideoType.equals("00000003")) {
            titleBar.setTitleText("串讲培训");
        } else if (mVideoType.equals("00000006")) {
            titleBar.setTitleText("串讲培训10小时");
        } else if (mVideoType.equals("00000002")) {
            titleBar.setTitleText("精讲培训");
        } else if (mVideoType.equals("00000004")) {
            titleBar.setTitleText("解题思路培训");
        }

        titleBar.setLogo(R.drawable.button_selector_back);
        titleBar.setTitleBarBackground(R.color.new_orange);
        titleBar.setTitleTextMargin(10, 0, 0, 0);
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        setTitleBarAbove(true);
        initView();
        initEvent();
        initData();
    }

    @Override
    public void initView() {
        myVideoCF = new MyVideoCF();
        Bundle bundle = new Bundle();
        bundle.putString("VideoType", mVideoType);
        myVideoCF.setArguments(bundle);
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        // replace swaps out whatever the frame holds, so the frame shows only this fragment.
        fTransaction.replace(R.id.content_frame, myVideoCF);
        fTransaction.commit();
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }

}
