/*
 * Generic host screen. It sets its title bar text from the intent's "title" extra, then builds a
 * fragment by reflection from the class name in the "type" extra and places it in content_frame.
 * initView relies on data, which is read from getIntent at the start of onCreate.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

/**
 * <p>
 * 功能：显示fragment
 */
public class ShowFragmentActivity extends SmartActivity implements IInit {

    private Intent data;
    private Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = getIntent();
        setAbContentView(R.layout.activity_show_fragment);
        SmartTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(data.getStringExtra("title"));
        titleBar.setLogo(R.drawable.button_selector_back);
        titleBar.getLogoView().setPadding(0, 0, 0, 0);
        titleBar.setTitleBarBackground(R.color.new_orange);
        titleBar.setTitleTextMargin(0, 0, 0, 0);
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        setTitleBarAbove(true);
        mActivity = this;
        initView();
        initEvent();
        initData();
    }

    @Override
    public void initView() {
        // 根据intent中的类名创建要显示的fragment
        Fragment fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor. When the class is missing
            // or cannot be instantiated, the exception is ignored and the frame stays empty.
            fragment= (Fragment) Class.forName(data.getStringExtra("type")).newInstance();
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
        }
        if (fragment!= null)
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void initData() {
    }
}
