/*
 * Lists question records page by page in a pull-to-refresh ListView and opens
 * QuestionDetailActivity for a tapped row. Every load goes through getList, which posts the page
 * number, a fixed page size of 10, cond_obj from setArgs, the user's major and five search
 * filters. setNetData then appends the parsed page to listEntity, which the adapter reads
 * directly. A refresh, started on each onResume or by doSearch, resets num to 1 and clears the
 * list, and each load-more asks for the next page. A static reference to the fragment lets callers
 * reach doSearch through getInstance.
 */
package com.pellenex.medic.fm.disabuse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.andview.refreshview.XRefreshView;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.CustomerFooter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.login.AppUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class QuestionFragment extends Fragment implements IInit {

    /**
     * Set in onCreateView, so getInstance returns null until a view has been created, and
     * afterwards returns the most recently created fragment.
     */
    private static QuestionFragment instance;

    private ListView listview;
    private XRefreshView xrv_edit;
    private ProgressDialog p;
    private View view;
    private List<QuestionInfo> listEntity;
    private ListAdapter mAdapter;
    /**
     * Request kinds: WHAT_DID_REFRESH is 1 and WHAT_DID_MORE is 2. getList's callback compares
     * against them to pick which indicator to stop.
     */
    private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = WHAT_DID_LOAD_DATA + 1;
    private static final int WHAT_DID_MORE = WHAT_DID_LOAD_DATA + 2;
    private Activity mActivity = null;
    /**
     * Next page to request. After a refresh it is 2; each load-more sends it and then adds one, so
     * the pages go 1, 2, 3 until the next refresh.
     */
    private int num = 0;
    /**
     * Sent as cond_obj with every list request; it is set only through setArgs.
     */
    private String cond_obj;
    private String s_startTime;
    private String s_endTime;
    private String s_chapter_id;
    private String s_title;
    private String s_contents;

    public static QuestionFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_question_list, null);
        mActivity = getActivity();
        instance = this;
        // initView installs listeners that use listEntity and mAdapter, and initData only creates
        // those afterwards. This works only because auto refresh is off, so no listener fires
        // before onResume.
        initView();
        initEvent();
        initData();
        return view;
    }

    public void setArgs(String cond_obj) {
        this.cond_obj = cond_obj;
    }

    /**
     * Stores the filters and starts a refresh, so the list restarts from page 1 under the new
     * conditions. It dereferences xrv_edit, so it must be called after onCreateView has run.
     */
    public void doSearch(String s_startTime, String s_endTime, String s_chapter_id, String s_title, String s_contents) {
        this.s_startTime = s_startTime;
        this.s_endTime = s_endTime;
        this.s_chapter_id = s_chapter_id;
        this.s_title = s_title;
        this.s_contents = s_contents;
        xrv_edit.startRefresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void initView() {
        listview = (ListView) view.findViewById(R.id.listview);
        xrv_edit = (XRefreshView) view.findViewById(R.id.xrv_edit);
        p = new ProgressDialog(mActivity);
        p.setMessage("请稍候...");
        p.setCanceledOnTouchOutside(false);


        xrv_edit.setAutoRefresh(false);//如果为true则表示，自动刷新，数据为第一次加载数据
        xrv_edit.setPullLoadEnable(true);
        xrv_edit.setPinnedTime(100);
        xrv_edit.setAutoLoadMore(true);
        CustomerFooter footer = new CustomerFooter(mActivity);
        xrv_edit.setCustomFooterView(footer);
        xrv_edit.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh() {
                num = 1;
                // Cleared before the reply arrives, because setNetData only appends. The adapter
                // is told at once, so the list never lays out rows that are gone.
                listEntity.clear();
                mAdapter.notifyDataSetChanged();
                getList(String.format("%d", num), WHAT_DID_REFRESH);
                num++;

            }

            @Override
            public void onLoadMore(boolean isSilence) {
                getList(String.format("%d", num), WHAT_DID_MORE);
                num++;
            }
        });
    }

    @Override
    public void initData() {
        listEntity = new ArrayList<QuestionInfo>();
        mAdapter = new ListAdapter(mActivity, listEntity);
        listview.setAdapter(mAdapter);
        // The filters are reset to empty strings each time the view is created, so a search is
        // lost when the view is recreated until doSearch sets them again.
        s_startTime = "";
        s_endTime = "";
        s_chapter_id = "";
        s_title = "";
        s_contents = "";
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void onResume() {
        // Runs a full refresh on every resume, including the return from QuestionDetailActivity,
        // so the list is cleared and reloaded from page 1.
        xrv_edit.startRefresh();
        super.onResume();
    }

    /**
     * Shows p for each request. The callback dismisses it and stops the matching indicator before
     * reading the reply. On status "1", the data array goes to setNetData; any other status shows
     * error_msg, and a null reply shows the network-failure toast. num has already been advanced
     * when the request is sent, so a page that fails is not asked for again by the next load-more.
     */
    private void getList(String page_num, final int pagetype) {
        p.show();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/phone_qaOnline/list.do")
                .setBodyParameter("userUID", Tools.getUserId(mActivity))
                .setBodyParameter("page_num", page_num)
                .setBodyParameter("page_size", "10")
                .setBodyParameter("cond_obj", cond_obj)
                .setBodyParameter("cond_major", AppUser.getInstance().getMajorID())
                .setBodyParameter("cond_beginDate", s_startTime)
                .setBodyParameter("cond_endDate", s_endTime)
                .setBodyParameter("cond_chapter", s_chapter_id)
                .setBodyParameter("cond_title", s_title)
                .setBodyParameter("cond_contents", s_contents)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        p.dismiss();
                        // The refresh or load-more indicator is stopped whatever the answer.
                        if (pagetype == WHAT_DID_REFRESH) {
                            xrv_edit.stopRefresh();
                        } else if (pagetype == WHAT_DID_MORE) {
                            xrv_edit.stopLoadMore();
                        }
                        if (result != null) {

                            System.out.println("result:" + result);
                            if ("1".equals(result.get("status").getAsString())) {
                                setNetData(result.get("data").getAsJsonArray().toString());
                            } else {
                                Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }

                });
    }

    /**
     * Appends rather than replaces, so a refresh depends on onRefresh having cleared the list
     * first. Pages are added in the order their replies arrive.
     */
    private void setNetData(String result) {
        List<QuestionInfo> entities = JSON.parseArray(result, QuestionInfo.class);
        listEntity.addAll(entities);
        mAdapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseListAdapter<QuestionInfo> {

        public ListAdapter(Context mContext, List<QuestionInfo> mList) {
            super(mContext, mList);

        }

        /**
         * Inflates a row and its ViewHolder only when no recycled view is offered; otherwise it
         * reuses the holder stored in the tag. The click listener is set on every call, so a
         * recycled row opens the qa_id of the entity it now shows, not the one it was first built
         * for.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = getmInflater().inflate(R.layout.view_question_list_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
                mViewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
                mViewHolder.status = (TextView) convertView.findViewById(R.id.tv_status);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            final QuestionInfo entity = listEntity.get(position);
            mViewHolder.title.setText(entity.getQa_title());
            mViewHolder.time.setText(entity.getOp_date());
            mViewHolder.status.setText(entity.getStatusDesc());
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, QuestionDetailActivity.class);
                    intent.putExtra("qa_id", entity.getQa_id());
                    mActivity.startActivity(intent);
                }

            });
            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView time;
            TextView status;

        }

    }

}
