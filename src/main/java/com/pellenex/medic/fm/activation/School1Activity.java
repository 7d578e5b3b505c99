/*
 * The first step of a two-step school picker. On each resume it fetches the full school list, with
 * no parameters, and fills the shared listEntity behind the adapter. Each school row carries its
 * nested list as JSON text, and a tap opens School2Activity with that text and request code 1.
 * When School2Activity returns RESULT_OK, its result intent is passed unchanged to this screen's
 * own caller and this screen finishes, so the caller gets the final id and name in one result.
 */
package com.pellenex.medic.fm.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class School1Activity extends SmartActivity implements IInit {

    Activity mContext;
    private ListView listview;
    private ProgressDialog progressDialog;
    private AsyncHttpUtil mAbHttpUtil;
    private ListAdapter mAdapter;
    /**
     * The adapter keeps this same instance, and setNetData refills it in place.
     */
    private List<SelSchoolInfo> listEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setAbContentView(R.layout.activity_school1);
        mContext = this;

        SmartTitleBar titlebar = getTitleBar();
        titlebar.setTitleText("学校选择");
        titlebar.setLogo(R.drawable.button_selector_back);
        titlebar.getLogoView().setPadding(0, 0, 0, 0);
        titlebar.setTitleBarBackground(R.color.new_orange);
        titlebar.setTitleTextMargin(0, 0, 0, 0);
        titlebar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        setTitleBarAbove(true);

        initView();
        initEvent();
        initData();
    }

    @Override
    public void initView() {
        listview = (ListView) mContext.findViewById(R.id.listview);

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    public void initEvent() {

    }

    /**
     * 初始化时需要触发的动作，如果是网络数据，后续异步操作等
     */
    @Override
    public void initData() {
        listEntity = new ArrayList<SelSchoolInfo>();
        mAdapter = new ListAdapter(mContext, listEntity);
        listview.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again on every resume, including when the user backs out of
        // School2Activity without picking, but not once a pick has finished this screen.
        if (!isFinishing()) {
            send();
        }
    }

    private void send() {

        // Shown before the request starts and dismissed first thing in the callback, whatever the
        // outcome.
        progressDialog.show();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phoneloginservice/SelSchool2.do")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Closing the dialog before any branch means a server error or a failed
                        // connection never leaves it on screen.
                        progressDialog.dismiss();
                        if (result != null) {
                            System.out.println("result:" + result);
                            try {
                                // Success is the string "1" only; any other code shows the
                                // server's "error_msg" text as a toast.
                                String error_code = result.get("error_code")
                                        .getAsString();
                                if ("1".equals(error_code)) {

                                    // "data" goes back to JSON text so that fastjson can turn it
                                    // into SelSchoolInfo rows.
                                    setNetData(result.get("data").toString());

                                } else {
                                    String error_msg = result.get("error_msg")
                                            .getAsString();
                                    Toast.makeText(mContext, error_msg,
                                            Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "网络连接失败",
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });

    }

    private void setNetData(String datalist) {

        // A repeat fetch on resume replaces the rows rather than appending; if parsing fails, the
        // list ends up empty.
        listEntity.clear();

        try {

            List<SelSchoolInfo> list = JSON.parseArray(datalist,
                    SelSchoolInfo.class);
            for (int i = 0; i < list.size(); i++) {
                SelSchoolInfo item = list.get(i);
                listEntity.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try, so the adapter is refreshed even when parsing failed and the
        // list was only cleared.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Each row shows the school name and carries its nested list as JSON text in the param_value
     * tag.
     */
    private class ListAdapter extends BaseListAdapter<SelSchoolInfo> {

        private Context context;

        public ListAdapter(Context context, List<SelSchoolInfo> listEntity) {
            super(context, listEntity);

            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = getmInflater().inflate(R.layout.list_item_select,
                        null);
                holder = new ViewHolder();

                holder.Name = (TextView) convertView.findViewById(R.id.txtname);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            SelSchoolInfo info = listEntity.get(position);

            holder.Name.setText(info.getUnit_name());

            // The nested list is written out as a JSON string, and School2Activity parses that
            // string back into SelSchoolInfo rows. For example, a school with two sub-entries
            // becomes a two-element array, which shows there as two rows.
            convertView.setTag(R.id.param_value,
                    JSON.toJSONString(info.getList()));
            convertView.setOnClickListener(opListener);

            return convertView;

        }

        private class ViewHolder {

            TextView Name;

        }

        /**
         * One listener serves all rows; the JSON text in the tapped view's tag is the only data
         * passed on.
         */
        private final OnClickListener opListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, School2Activity.class);
                intent.putExtra("infolist", (String) v.getTag(R.id.param_value));

                // Request code 1 must match the check in onActivityResult, or the pick from the
                // next screen is not forwarded.
                startActivityForResult(intent, 1);
            }
        };

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of School2Activity without a pick fails this check, so this screen stays
        // open.
        if (resultCode == RESULT_OK && requestCode == 1) {

            // data already holds "param_id" and "param_name" set by School2Activity, so it is
            // passed on unchanged.
            setResult(Activity.RESULT_OK, data);
            this.finish();

        }
    }

}
