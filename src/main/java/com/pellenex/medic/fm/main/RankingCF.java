/*
 * Shows the user's exam rankings in two list views under a two-tab header, split by subject.
 * onCreateView runs initView, initEvent, initData and then send. send needs the progress dialog
 * and adapters that initData creates, so that order must hold. send posts the user id to the
 * ranking endpoint. When the status is "1", setNetData sorts each record into listEntityL or
 * listEntityR and rebinds both lists. Switching tabs calls AdapterReload, which points both
 * adapters at that tab's list: listView0 shows exam names and scores, and listView1 shows class
 * and school ranks for the same records.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.ranking.data.rankingEntity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.sliding.SmartSlidingTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 功能：考试排行
 */
public class RankingCF extends Fragment implements IInit {

    /**
     * rankingCF页面元素
     */
    private View myView;
    /**
     * Rows come from MyAdapterA (exam name and score), while listView1 shows the same records
     * through MyAdapterB.
     */
    private ListView listView0;
    private ListView listView1;
    private ImageButton mBtnSJNL, mBtnZYSW;
    /**
     * Modal wait dialog, created in initData, shown by send and dismissed when the request
     * completes, on success or failure.
     */
    private ProgressDialog p;
    private SmartSlidingTabView mAbSlidingTabView;

    /**
     * initRankListData replaces both adapters with new instances, so code must read these fields
     * each time rather than keep an earlier reference.
     */
    private MyAdapterA myAdapterA;
    private MyAdapterB myAdapterB;
    /**
     * listEntityL holds records whose subject is exactly "专业实务" (tab 0), and listEntityR holds all
     * others (tab 1). After initData creates them, nothing in this class clears them.
     */
    private List<rankingEntity> listEntityL, listEntityR;
    private Activity mActivity = null;
    private AsyncHttpUtil mAbHttpUtil = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        myView = inflater.inflate(R.layout.cf_ranking, null);
        initView();
        initEvent();
        initData();
        send();
        return myView;
    }

    @Override
    public void initView() {
        listView0 = (ListView) myView.findViewById(R.id.listview0);
        listView1 = (ListView) myView.findViewById(R.id.listview1);

        mAbSlidingTabView = (SmartSlidingTabView) myView.findViewById(R.id.slideTabView);
        //设置顶部的文字选中颜色
        mAbSlidingTabView.setTabTextColor(Color.rgb(86, 86, 86));
        mAbSlidingTabView.setTabSelectColor(Color.rgb(211, 10, 24));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
        mAbSlidingTabView.setTabPadding(
                getResources().getDimensionPixelSize(R.dimen.new_pading_28),
                getResources().getDimensionPixelSize(R.dimen.new_padding20),
                getResources().getDimensionPixelSize(R.dimen.new_pading_28),
                getResources().getDimensionPixelSize(R.dimen.new_padding20));

        // Tab order fixes the index AdapterReload receives: position 0 is "专业实务" and maps to
        // listEntityL, position 1 maps to listEntityR.
        mAbSlidingTabView.addItemView("专业实务", new FakeFragment());
        mAbSlidingTabView.addItemView("实践能力", new FakeFragment());
    }

    /**
     * Any index other than 0 selects listEntityR. Both adapters always receive the same list, so
     * the two list views show the same records row for row.
     */
    private void AdapterReload(int i) {
        if (i == 0) {
            myAdapterA.setList(listEntityL);
            myAdapterA.notifyDataSetChanged();
            myAdapterB.setList(listEntityL);
            myAdapterB.notifyDataSetChanged();
        } else {
            myAdapterA.setList(listEntityR);
            myAdapterA.notifyDataSetChanged();
            myAdapterB.setList(listEntityR);
            myAdapterB.notifyDataSetChanged();
        }
    }

    @Override
    public void initEvent() {
        mAbSlidingTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                AdapterReload(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void initData() {
        listEntityL = new ArrayList<rankingEntity>();
        listEntityR = new ArrayList<rankingEntity>();
        myAdapterA = new MyAdapterA(mActivity);
        listView0.setAdapter(myAdapterA);
        myAdapterB = new MyAdapterB(mActivity);
        listView1.setAdapter(myAdapterB);
        mAbHttpUtil = AsyncHttpUtil.getInstance();
        p = new ProgressDialog(mActivity);
        p.setMessage("请稍候...");
        p.setCanceledOnTouchOutside(false);
        // Binds listEntityL to both adapters, so before any tab change myAdapterA.getList()
        // returns the tab-0 list that setNetData later reads.
        AdapterReload(0);
    }

    private void setNetData(JSONObject result) {
        try {
            // A missing "data" array or any missing key throws JSONException, which is caught
            // below. Entries parsed before the failure stay in their lists, but initRankListData
            // is skipped.
            JSONArray jsonArray = result.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                rankingEntity entity = new rankingEntity();
                entity.setExam_type(jsonArray.getJSONObject(i).getString(
                        "exam_type"));
                entity.setExam_name(jsonArray.getJSONObject(i).getString(
                        "exam_name"));
                entity.setScore(jsonArray.getJSONObject(i).getString("score"));
                entity.setClass_rank(jsonArray.getJSONObject(i).getString(
                        "class_rank"));
                entity.setSchool_rank(jsonArray.getJSONObject(i).getString(
                        "school_rank"));
                entity.setSubject(jsonArray.getJSONObject(i).getString(
                        "subject"));
                // Only the exact subject "专业实务" goes to listEntityL (tab 0, "专业实务"). Any other
                // value, including an unexpected one, goes to listEntityR.
                if (!entity.getSubject().equals("专业实务")) {
                    listEntityR.add(entity);
                } else {
                    listEntityL.add(entity);
                }
            }
            // Shows the list of the tab selected at the time, which AdapterReload gave myAdapterA.
            initRankListData(myAdapterA.getList());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
     * 初始化布局列表数据
     */
    private void initRankListData(List<rankingEntity> list) {
        // Builds new adapters around the given list instead of refreshing the old ones. Later tab
        // switches work through AdapterReload on these new instances.
        myAdapterA = new MyAdapterA(mActivity);
        myAdapterA.setList(list);
        listView0.setAdapter(myAdapterA);
        myAdapterB = new MyAdapterB(mActivity);
        myAdapterB.setList(list);
        listView1.setAdapter(myAdapterB);
        mAbHttpUtil = AsyncHttpUtil.getInstance();
    }

    private void send() {
        p.show();
        // userUID comes from Tools.getUserId and is sent as a body parameter. The JSON reply
        // arrives in onCompleted as a Gson object.
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phone_my_ranking/list.do")
                .setBodyParameter("userUID", Tools.getUserId(mActivity))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                p.dismiss();
                if (result != null) {
                    System.out.println("result:" + result);
                    try {
                        // Only the string status "1" counts as success. Any other status shows the
                        // server's msg text as a toast.
                        if ("1".equals(result.get("status").getAsString())) {
                            // Re-parses the Gson object from its JSON text into org.json, which is
                            // the form setNetData reads.
                            JSONObject jsonData = new JSONObject(result
                                    .toString());
                            setNetData(jsonData);
                        } else {
                            Toast.makeText(mActivity,
                                    result.get("msg").getAsString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A null result means the request failed. The exception e carries the cause
                    // and is only printed.
                    Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rows for the left list show exam name and score. A row is inflated once, its TextViews are
     * cached in the view tag, and recycled rows reuse them.
     */
    private class MyAdapterA extends BaseListAdapter<rankingEntity> {
        public MyAdapterA(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GirdHolder holder = null;
            if (convertView == null) {
                convertView = getmInflater().inflate(
                        R.layout.view_rank_list_tiem_a, null);
                holder = new GirdHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.mark = (TextView) convertView.findViewById(R.id.mark);
                convertView.setTag(holder);
            } else {
                holder = (GirdHolder) convertView.getTag();
            }
            // String.valueOf turns a null field into the text "null" rather than throwing.
            holder.title.setText(String.valueOf(getList().get(position)
                    .getExam_name()));
            holder.mark.setText(String.valueOf(getList().get(position)
                    .getScore()));

            return convertView;

        }

        private class GirdHolder {
            TextView title;
            TextView mark;
        }

    }

    /**
     * Rows for the right list show exam name, class rank and school rank. They are built the same
     * way as MyAdapterA but from view_rank_list_tiem_b.
     */
    private class MyAdapterB extends BaseListAdapter<rankingEntity> {
        public MyAdapterB(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GirdHolder holder = null;
            if (convertView == null) {
                convertView = getmInflater().inflate(
                        R.layout.view_rank_list_tiem_b, null);
                holder = new GirdHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.classRank = (TextView) convertView.findViewById(R.id.classRank);
                holder.rank = (TextView) convertView.findViewById(R.id.rank);
                convertView.setTag(holder);
            } else {
                holder = (GirdHolder) convertView.getTag();
            }
            holder.title.setText(String.valueOf(getList().get(position)
                    .getExam_name()));
            holder.classRank.setText(String.valueOf(getList().get(position)
                    .getClass_rank()));
            holder.rank.setText(String.valueOf(getList().get(position)
                    .getSchool_rank()));

            return convertView;

        }

        private class GirdHolder {
            TextView title;
            TextView classRank;
            TextView rank;
        }

    }
}
