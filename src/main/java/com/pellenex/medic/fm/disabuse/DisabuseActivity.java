/*
 * Shows the question-and-answer screen as two tabs, each a QuestionFragment. The tabs are labelled
 * as the user's own questions and other users' questions, and the fragments are told apart by the
 * argument "s" or "o". Two title-bar buttons open the ask screen and the search screen. The six s_
 * fields hold the current search filters: they are sent to the search screen when it opens and
 * replaced by what it returns, after which every tab reruns its query with them. onCreate builds
 * the title bar, creates the lists, then runs initView, initEvent and initData in that order.
 */
package com.pellenex.medic.fm.disabuse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.sliding.SmartSlidingTabView;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class DisabuseActivity extends SmartActivity implements IInit {
    /**
     * Assigned in onCreate after the listeners are created; the listeners read it only when
     * tapped, by which time it is set.
     */
    private Activity mActivity = null;


    private SmartSlidingTabView mAbSlidingTabView;
    /**
     * Filled in step with tabTexts in initView, so entry i of each list forms one tab; every entry
     * is a QuestionFragment, which the cast in onActivityResult relies on.
     */
    private List<Fragment> mFragments;
    private List<String> tabTexts;

    public View askView;
    public View searchView;

    /**
     * Current search filters: reset to "" by initData, sent to the search screen, and overwritten
     * from its result.
     */
    private String s_startTime;
    private String s_endTime;
    private String s_chapter_id;
    private String s_chapter_name;
    private String s_title;
    private String s_contents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_message);

        SmartTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText("答疑解惑");
        mAbTitleBar.setLogo(R.drawable.button_selector_back);
        mAbTitleBar.getLogoView().setPadding(0,0,0,0);
        mAbTitleBar.setTitleBarBackground(R.color.new_orange);
        mAbTitleBar.setTitleTextMargin(0, 0, 0, 0);

        askView = mInflater.inflate(R.layout.view_add, null);
        askView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent ni = new Intent(mActivity, NewQuestionActivity.class);
                // An empty exam_dtl_id makes NewQuestionActivity fetch the user's majors and let
                // chapter and unit be picked by hand; the unit and section fields start blank.
                ni.putExtra("exam_dtl_id", "");
                ni.putExtra("unitID", "");
                ni.putExtra("unitName", "");
                ni.putExtra("SectionID", "");
                ni.putExtra("SectionName", "");
                mActivity.startActivity(ni);
            }
        });
        mAbTitleBar.addRightView(askView);

        searchView = mInflater.inflate(R.layout.view_search, null);
        searchView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent ni = new Intent(mActivity, SearchQuestionActivity.class);
                ni.putExtra("s_startTime", s_startTime);
                ni.putExtra("s_endTime", s_endTime);
                ni.putExtra("s_chapter_id", s_chapter_id);
                ni.putExtra("s_chapter_name", s_chapter_name);
                ni.putExtra("s_title", s_title);
                ni.putExtra("s_contents", s_contents);
                // The current filters go along so the search screen receives the last search;
                // request code 1 is the one onActivityResult matches.
                mActivity.startActivityForResult(ni,1);
            }
        });
        mAbTitleBar.addRightView(searchView);

        // 标题栏居中显示
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        setTitleBarAbove(true);

        // Both lists must exist before initView runs, because it appends the tabs to them.
        tabTexts = new ArrayList<String>();
        mFragments = new ArrayList<Fragment>();
        mActivity = this;

        initView();
        initEvent();
        initData();

    }


    @Override
    public void initView() {
        mAbSlidingTabView = (SmartSlidingTabView) findViewById(R.id.mAbSlidingTabView);

        mAbSlidingTabView.setTabTextColor(Color.rgb(0x56, 0x56, 0x56));
        mAbSlidingTabView.setTabSelectColor(Color.rgb(0xd3, 0x0a, 0x18));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
        // Left and right padding use new_pading_28, and top and bottom use new_padding20.
        mAbSlidingTabView.setTabPadding(getResources().getDimensionPixelSize(R.dimen.new_pading_28),getResources().getDimensionPixelSize(R.dimen.new_padding20),getResources().getDimensionPixelSize(R.dimen.new_pading_28),getResources().getDimensionPixelSize(R.dimen.new_padding20));

        QuestionFragment fragment;
        tabTexts.add("我的提问");
        fragment = new QuestionFragment();
        fragment.setArgs("s");
        mFragments.add(fragment);

        tabTexts.add("其他提问");
        fragment = new QuestionFragment();
        fragment.setArgs("o");
        mFragments.add(fragment);

        mAbSlidingTabView.addItemViews(tabTexts, mFragments);

        mAbSlidingTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }

    @Override
    public void initData() {
        // These are empty strings rather than null, so the first search launch sends blank
        // filters.
        s_startTime = "";
        s_endTime = "";
        s_chapter_id = "";
        s_chapter_name = "";
        s_title = "";
        s_contents = "";
    }

    @Override
    public void initEvent() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search leaves the filters and the tabs' results as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    s_startTime = data.getStringExtra("s_startTime");
                    s_endTime = data.getStringExtra("s_endTime");
                    s_chapter_id = data.getStringExtra("s_chapter_id");
                    s_chapter_name = data.getStringExtra("s_chapter_name");
                    s_title = data.getStringExtra("s_title");
                    s_contents = data.getStringExtra("s_contents");
                    // Each tab reruns its query with the same filters; the chapter name is kept
                    // only to send back to the search screen and is not passed to doSearch.
                    for (Fragment fragment : mFragments) {
                        ((QuestionFragment) fragment).doSearch(s_startTime,s_endTime,s_chapter_id,s_title,s_contents);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
