/*
 * Shows the online self-test entries as a grid and opens the matching test screen on tap. initData
 * walks the test_online_titles string array and adds only the entries that IsExist finds in
 * AppUser's testOnline list, each with the icon from ICO_RES at the same index. A tap reads the
 * label back from the tapped cell, queryIndex turns it into that array index, and the switch picks
 * the activity, checking availability again before starting it. The switch cases and both icon
 * arrays therefore depend on the order of test_online_titles.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.testonline.activity.ChapterTestActivity;
import com.pellenex.medic.fm.testonline.chongcishijuan.CCSJActivity;
import com.pellenex.medic.fm.testonline.modeltest.ModelTestActivity;
import com.pellenex.medic.fm.testonline.quanguomokao.QGMKActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 功能：在线自测fragment
 */
public class TestOnlineCF extends Fragment implements IInit {

    private View myView;
    private GridView gridview;
    private ImageAdapter adapter;
    private Activity mActivity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        myView = inflater.inflate(R.layout.cf_test_online, null);
        initView();
        initEvent();
        initData();
        return myView;
    }

    @Override
    public void initView() {
        gridview = (GridView) myView.findViewById(R.id.gridview);
    }

    @Override
    public void initEvent() {
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                TextView item_name = (TextView) v
                        .findViewById(R.id.function_name);
                // Case numbers are positions in test_online_titles, not grid positions.
                // Unavailable entries are left out of the grid, so the clicked position can differ
                // from the title index. An unknown label yields 100 and falls through to default.
                switch (queryIndex(item_name.getText().toString())) {
                    case 0:
                        if (IsExist("同步练习")) {
                            Intent intent0 = new Intent();
                            intent0.setClass(mActivity,
                                    ChapterTestActivity.class);
                            startActivity(intent0);
                        }
                        break;
                    case 1:
                        if (IsExist("模拟试卷")) {
                            Intent intent1 = new Intent();
                            intent1.setClass(mActivity,
                                    ModelTestActivity.class);
                            startActivity(intent1);
                        }
                        break;
                    case 2:
                        if (IsExist("冲刺试卷")) {
                            Intent intent2 = new Intent();
                            intent2.setClass(mActivity, CCSJActivity.class);
                            startActivity(intent2);
                        }
                        break;
                    case 3:
                        if (IsExist("预测试卷")) {
                            Intent intent2 = new Intent();
                            intent2.setClass(mActivity, QGMKActivity.class);
                            // Cases 3 and 4 both open QGMKActivity and differ only in the ExamType
                            // extra: "7" here and "3" below.
                            intent2.putExtra("ExamType","7");
                            startActivity(intent2);
                        }
                        break;
                    case 4:
                        if (IsExist("全国模考")) {
                            Intent intent4 = new Intent();
                            intent4.setClass(mActivity, QGMKActivity.class);
                            intent4.putExtra("ExamType","3");
                            startActivity(intent4);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void initData() {
        adapter = new ImageAdapter(mActivity);
        List<GridItem> list = new ArrayList<GridItem>();
        String[] TITLE = getResources().getStringArray(R.array.test_online_titles);
        // ICO_RES and ICO_RES_DISABLE each have five entries, so the array must hold no more than
        // five titles or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < TITLE.length; i++) {
            GridItem item = new GridItem();
            if (IsExist(TITLE[i])) {
                item.setExist(true);
                item.setIconRes(ICO_RES[i]);
                item.setName(TITLE[i]);
                list.add(item);
            } else {
                // An unavailable entry gets its disabled icon but is never added to list, so it
                // does not appear in the grid.
                item.setIconRes(ICO_RES_DISABLE[i]);
                item.setExist(false);
            }
        }
        adapter.setGridItemList(list);
        gridview.setAdapter(adapter);
    }

    private static final int[] ICO_RES = {R.drawable.ico0, R.drawable.ico1,
            R.drawable.ico2, R.drawable.ico4, R.drawable.ico5};
    private static final int[] ICO_RES_DISABLE = {R.drawable.ico0d, R.drawable.ico1d,
            R.drawable.ico2d, R.drawable.ico4d, R.drawable.ico5d};

    private Integer queryIndex(String aName) {
        // 100 lies outside 0 to 4, so an unmatched name reaches the switch's default branch. Only
        // aName is trimmed; the titles are compared as stored.
        Integer index = 100;
        String[] TITLE = getResources().getStringArray(R.array.test_online_titles);
        for (int i = 0; i < TITLE.length; i++) {
            if (TITLE[i].equals(aName.trim())) {
                index = i;
                break;
            }
        }
        return index;
    }

    private boolean IsExist(String arg1) {
        String[] TestOnlineExist = AppUser.getInstance().getR().getTestOnline();
        // 如果为空
        if (TestOnlineExist == null) {
            return false;
        }
        // item stays null for any name outside the six listed, and equals(null) is false, so such
        // names return false. "本校模考" is accepted here even though no switch case launches it.
        // Example: "冲刺试卷" against {"同步练习", "冲刺试卷"} matches at i = 1 and returns true.
        String item = null;
        if (arg1.equals("同步练习")) {
            item = "同步练习";
        }
        else if (arg1.equals("模拟试卷")) {
            item = "模拟试卷";
        }
        else if (arg1.equals("冲刺试卷")) {
            item = "冲刺试卷";
        }
        else if (arg1.equals("预测试卷")) {
            item = "预测试卷";
        }
        else if (arg1.equals("本校模考")) {
            item = "本校模考";
        }
        else if (arg1.equals("全国模考")) {
            item = "全国模考";
        }
        for (int i = 0; i < TestOnlineExist.length; i++) {
            if (TestOnlineExist[i].equals(item)) {
                return true;
            }
        }
        return false;
    }
}
