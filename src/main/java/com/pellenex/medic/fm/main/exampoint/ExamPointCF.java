/*
 * Shows a tree of exam points as a flat, expandable list. getExampointList posts the user id,
 * setNetData fills exampointArray from the reply's data array, and ExamPointAdapter draws each
 * entry as a header or leaf row by its object_type. exampointArray is shared by the adapter and
 * the click listener. Clicking a header of type "5" or "6" inserts its children right after it or
 * removes them through nested headers, and clicking a leaf opens ExampointInfoActivity when
 * is_free is "y" or shows a purchase prompt otherwise.
 */
package com.pellenex.medic.fm.main.exampoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.exampoint.ExampointInfoActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ExamPointCF extends Fragment implements IInit {
    private View myView;
    private Activity mActivity = null;

    private ListView listview;
    private ExamPointAdapter adapter;

    /**
     * Backs the adapter by reference, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<ExamPointInfo> exampointArray = new ArrayList<>();
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        myView = inflater.inflate(R.layout.cf_exampoint, null);
        initView();
        initEvent();
        // Must follow initView, since the reply updates the adapter created there.
        initData();
        return myView;
    }

    @Override
    public void initView() {
        listview = (ListView) myView.findViewById(R.id.listview);
        adapter = new ExamPointAdapter(mActivity, exampointArray);
        listview.setAdapter(adapter);
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage("请稍候...");
        dialog.setCanceledOnTouchOutside(false);
        getExampointList();
    }

    private void getExampointList() {
        dialog.show();
        String url = Tools.getServerUrl() + "/phone_exampoint/exampoint_list.do";
        Ion.with(this)
                .load(url)
                .setBodyParameter("userUID", Tools.getUserId(mActivity))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissed before any branch, so success, a server message and a failed
                        // request all close it.
                        dialog.dismiss();
                        if (result != null) {
                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                // Only the data array is passed on, as a JSON string for fastjson
                                // to map into ExamPointInfo objects.
                                setNetData(result.get("data").getAsJsonArray().toString());
                            } else {
                                String msg = result.get("msg").getAsString();
                                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT)
                                    .show();
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Replaces the list contents with the entries from the reply, so children expanded from an
     * earlier load are dropped with them.
     */
    private void setNetData(String content) {
        exampointArray.clear();
        List<ExamPointInfo> infos = JSON.parseArray(content, ExamPointInfo.class);
        exampointArray.addAll(infos);
        adapter.notifyDataSetChanged();
    }


    private class ExamPointAdapter extends BaseListAdapter<ExamPointInfo> {

        public ExamPointAdapter(Context context) {
            super(context);
        }

        public ExamPointAdapter(Context context, List<ExamPointInfo> list) {
            super(context, list);
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so a header layout is
         * never reused for a leaf item or the reverse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExamPointInfo info = getList().get(position);    //获得当前item对应的数据

            if (info.getObject_type().equals("5") || info.getObject_type().equals("6")) {
                convertView = getmInflater().inflate(R.layout.exampoint_listview_main_item, null);
                TextView tv = (TextView) convertView.findViewById(R.id.title_tv);
                ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
                // An expanded header shows the up arrow; otherwise the icon from the layout stays.
                if (info.expand) {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.video_up));
                }
                tv.setText(info.getMode_name());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iv.getLayoutParams());
                // Indent grows with depth: type "5" headers sit 30 px in, type "6" headers 60 px,
                // and leaf titles 120 px.
                lp.setMargins(30 * (info.getObject_type().equals("5") ? 1 : 2), 0, 0, 0);
                lp.gravity = Gravity.CENTER_VERTICAL;
                iv.setLayoutParams(lp);

                convertView.setTag(info);
                convertView.setOnClickListener(exampointItemClickListener);
            } else {    //二级标题
                convertView = getmInflater().inflate(R.layout.exampoint_listview_child_item, null);
                TextView tv = (TextView) convertView.findViewById(R.id.title_tv);
                tv.setText(info.getMode_name());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tv.getLayoutParams());
                lp.setMargins(30 * 4, 0, 0, 0);
                lp.gravity = Gravity.CENTER_VERTICAL;
                tv.setLayoutParams(lp);


                convertView.setTag(info);
                convertView.setOnClickListener(exampointItemClickListener);

            }
            return convertView;
        }
    }

    /**
     * Removes every descendant of a header from exampointArray, depth first, and marks each
     * removed child collapsed so it reopens closed; a leaf has nothing to remove.
     */
    private void removeNode(ExamPointInfo info) {
        if (info.getObject_type().equals("5") || info.getObject_type().equals("6")) {
            //删除下面的子节点
            List<ExamPointInfo> childInfos = info.getChildExamPoint();
            for (ExamPointInfo itemInfo : childInfos) {
                itemInfo.expand = false;
                exampointArray.remove(itemInfo);
                removeNode(itemInfo);
            }
        }
    }

    private View.OnClickListener exampointItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ExamPointInfo info = (ExamPointInfo) v.getTag();
            if (info.getObject_type().equals("5") || info.getObject_type().equals("6")) {
                // Looked up before inserting, so the children land directly below the clicked
                // header.
                int position = exampointArray.indexOf(info);
                if (info.expand) {
                    info.expand = false;
                    removeNode(info);
                } else {
                    info.expand = true;
                    List<ExamPointInfo> childInfos = info.getChildExamPoint();
                    // Children go in in their stored order; collapsing undoes this through
                    // removeNode.
                    exampointArray.addAll(position + 1, childInfos);
                }
                adapter.notifyDataSetChanged();
            } else {
                // A leaf opens the detail screen with its mode id only when is_free is "y"; any
                // other value gets the purchase dialog.
                if (info.getIs_free().equals("y")) {    //免费课程
                    Intent intent = new Intent(mActivity, ExampointInfoActivity.class);
                    intent.putExtra("examPoint", info.getMode_id());
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("想看更多讲解，请购买相关课程！");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        }
    };
}
