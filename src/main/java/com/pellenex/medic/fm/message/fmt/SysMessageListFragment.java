/*
 * Shows a paged list of system messages fetched from the server, with a floating menu for marking
 * all messages read, toggling select-all and deleting the selected ones. Pull-to-refresh resets
 * the page counter to 1 and clears the list, load-more asks for the next page, and each reply's
 * data array is appended to listEntity, which the inner adapter shares. Expanding the menu turns
 * on edit mode, where row clicks toggle a per-position flag in the adapter's states map instead of
 * opening the message. A successful delete or mark-all-read restarts the refresh and collapses the
 * menu, which leaves edit mode and clears the selections.
 */
package com.pellenex.medic.fm.message.fmt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.andview.refreshview.XRefreshView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.CustomerFooter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.message.SysMsgViewActivity;
import com.pellenex.medic.fm.message.entity.SysMessageInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMessageListFragment extends Fragment implements IInit {
    private Activity mActivity = null;

    private View view;
    private ListView listview;
    private XRefreshView xrv_edit;
    private FloatingActionsMenu multiple_actions_left;
    private FloatingActionButton fab_break;
    private FloatingActionButton fab_saveas;
    private FloatingActionButton fab_delete;

    private List<SysMessageInfo> listEntity;
    private ListAdapter mAdapter;
    /**
     * Next page number to request; the refresh listener sets it to 1 and each send is followed by
     * an increment.
     */
    private int num = 0;

    private AsyncHttpUtil mAbHttpUtil;

    /**
     * Set in onCreateView, so getInstance returns the most recently created fragment and null
     * before any view has been made.
     */
    private static SysMessageListFragment instance;
    public static SysMessageListFragment getInstance() {
        return instance;
    }

    private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = 1;
    private static final int WHAT_DID_MORE = 2;
    private ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must find the views before initEvent attaches listeners to them, and initData
        // creates the adapter those listeners use.
        view = inflater.inflate(R.layout.fragment_sys_message_list, null);
        mActivity = getActivity();
        instance = this;
        initView();
        initEvent();
        initData();
        return view;
    }

    @Override
    public void initView() {
        listview = (ListView) view.findViewById(R.id.listview);
        xrv_edit = (XRefreshView) view.findViewById(R.id.xrv_edit);
        multiple_actions_left = (FloatingActionsMenu) view.findViewById(R.id.multiple_actions_left);
        fab_break = (FloatingActionButton) view.findViewById(R.id.fab_break);
        fab_saveas = (FloatingActionButton) view.findViewById(R.id.fab_saveas);
        fab_delete = (FloatingActionButton) view.findViewById(R.id.fab_delete);
        mAbHttpUtil = AsyncHttpUtil.getInstance();
        // One dialog is shared by all three requests: each shows it before sending and dismisses
        // it in its callback, whatever the outcome.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void initEvent() {
        multiple_actions_left.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // mAdapter is only set later in initData, but this runs on menu expansion, which
                // cannot happen before onCreateView has finished.
                mAdapter.isEdit = true;
                mAdapter.allSelect(false);
            }

            @Override
            public void onMenuCollapsed() {
                mAdapter.isEdit = false;
                mAdapter.allSelect(false);
            }
        });
        fab_break.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every message read on the server with type "1"; on success the list is
                // reloaded.
                readAll("1");
            }
        });
        fab_saveas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored select-all flag and applies it to every position already
                // recorded in states.
                mAdapter.allSelected = !mAdapter.allSelected;
                mAdapter.allSelect(mAdapter.allSelected);
            }
        });
        fab_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ids = mAdapter.getSelectedIds();
                if (ids.length() > 0) {
                    // getSelectedIds ends each id with a comma, so the last character is dropped:
                    // "7,9," becomes "7,9". Nothing is sent when no row is marked.
                    delete(ids.substring(0, ids.length() - 1));
                }
            }
        });
    }

    @Override
    public void initData() {
        listEntity = new ArrayList<SysMessageInfo>();
        mAdapter = new ListAdapter(mActivity, listEntity);
        listview.setAdapter(mAdapter);

        xrv_edit.setAutoRefresh(false);
        xrv_edit.setPullLoadEnable(true);
        xrv_edit.setPinnedTime(100);
        // Load-more fires on its own when the list is scrolled to the bottom, which calls
        // onLoadMore below.
        xrv_edit.setAutoLoadMore(true);
        xrv_edit.setCustomFooterView(new CustomerFooter(mActivity));
        xrv_edit.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                num = 1;
                // listEntity is the same list object the adapter holds, so clearing it here and
                // telling the adapter empties the visible rows; the selections by position go
                // with them.
                listEntity.clear();
                mAdapter.states.clear();
                mAdapter.notifyDataSetChanged();
                // The first request is page "1"; num then becomes 2, so the next load-more asks
                // for page "2".
                send(String.format("%d", num), WHAT_DID_REFRESH);
                num = num + 1;
            }

            @Override
            public void onLoadMore(boolean isSlience) {
                send(String.format("%d", num), WHAT_DID_MORE);
                num = num + 1;
            }
        });
    }

    @Override
    public void onResume() {
        // Every return to the fragment, including coming back from the message view, reloads the
        // list from page 1 through onRefresh.
        xrv_edit.startRefresh();
        super.onResume();
    }

    private void setNetData(JSONObject obj) {
        try {
            // The server's data array is parsed with fastjson into SysMessageInfo items and
            // appended. If the data key is missing, getString throws and the list is left as it
            // was.
            List<SysMessageInfo> list = JSON.parseArray(obj.getString("data"), SysMessageInfo.class);
            for(int i=0;i<list.size();i++) {
                SysMessageInfo message = list.get(i);
                listEntity.add(message);
            }
            // Rows are appended, never replaced, so refresh relies on onRefresh having cleared
            // listEntity first.
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 发送
     */
    private void send(String page, final int pagetype) {
        progressDialog.show();
        // Ten messages per page are posted as form fields, and the request is bound to this
        // fragment through Ion.with(this).
        Ion.with(this)
                .load(Tools.getServerUrl() + "/Message/SysMessageList.do")
                .setBodyParameter("page_num", page)
                .setBodyParameter("page_size", "10")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        // The refresh view is stopped whatever the answer.
                        if (pagetype == WHAT_DID_REFRESH) {
                            xrv_edit.stopRefresh();
                        } else if (pagetype == WHAT_DID_MORE) {
                            xrv_edit.stopLoadMore();
                        }
                        if (result != null) {
                            System.out.println("result:" + result);
                            try {
                                // Only error_code "1" is treated as success; any other code shows
                                // the server's error_msg as a toast.
                                if ("1".equals(result.get("error_code").getAsString())) {
                                    // The Gson object is turned back into text and re-parsed
                                    // because setNetData takes an org.json JSONObject.
                                    JSONObject jsonObj = new JSONObject(result.toString());
                                    setNetData(jsonObj);

                                } else {
                                    Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // A null result means the request itself failed, so the exception
                            // passed with it is printed.
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /***
     * 删除
     */
    private void delete(String ids) {
        progressDialog.show();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/Message/DeleteMessage.do")
                .setBodyParameter("msgIds", ids)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        if (result != null) {
                            System.out.println("result:" + result);
                            try {
                                if ("1".equals(result.get("error_code").getAsString())) {
                                    // Starting the refresh runs onRefresh, which clears the list
                                    // and positions and reloads page 1, so deleted rows disappear.
                                    xrv_edit.startRefresh();
                                    // Collapsing runs onMenuCollapsed, which ends edit mode and
                                    // unmarks every row.
                                    multiple_actions_left.collapse();

                                    JSONObject jsonObj = new JSONObject(result.toString());

                                } else {
                                    Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /***
     * 全部已读
     */
    private void readAll(String type) {
        progressDialog.show();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/Message/ReadAllMessage.do")
                .setBodyParameter("type", type)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        if (result != null) {
                            System.out.println("result:" + result);
                            try {
                                if ("1".equals(result.get("error_code").getAsString())) {
                                    // Same follow-up as after a delete: reload from page 1 and
                                    // leave edit mode.
                                    xrv_edit.startRefresh();
                                    multiple_actions_left.collapse();

                                    JSONObject jsonObj = new JSONObject(result.toString());

                                } else {
                                    Toast.makeText(mActivity, result.get("error_msg").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Keeps selection by list position: states maps a position, as a string, to whether its row is
     * marked. isEdit decides whether radio buttons show and what a click does; allSelected only
     * remembers the last select-all toggle.
     */
    private class ListAdapter extends BaseListAdapter<SysMessageInfo> {
        HashMap<String,Boolean> states=new HashMap<String,Boolean>();
        Boolean isEdit = false;
        Boolean allSelected = false;
        public ListAdapter(Context context, List<SysMessageInfo> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // A new row gets a ViewHolder stored as its tag; a recycled row reuses it, so
                // findViewById runs once per row view.
                convertView = getmInflater().inflate(R.layout.view_sysmsg_list_item, null);

                holder = new ViewHolder();
                holder.Title = (TextView) convertView.findViewById(R.id.txttitle);
                holder.Time = (TextView) convertView.findViewById(R.id.txttime);
                holder.States = (RadioButton) convertView.findViewById(R.id.rb_states);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads from the fragment's listEntity, the same list object passed to the constructor
            // in initData.
            final SysMessageInfo entity = listEntity.get(position);

            // Radio buttons appear only in edit mode; outside it the row shows just title and
            // time.
            if (isEdit) {
                holder.States.setVisibility(View.VISIBLE);
            } else {
                holder.States.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEdit) {
                        // Stores the opposite of the radio's current state and redraws, so getView
                        // then sets the radio from states. Row 3 unchecked becomes states "3"
                        // true.
                        states.put(String.valueOf(position), !holder.States.isChecked());
                        notifyDataSetChanged();
                    }
                    else {
                        // Outside edit mode a click opens the message view with this row's msg_id.
                        Intent intent = new Intent();
                        intent.setClass(mActivity, SysMsgViewActivity.class);
                        intent.putExtra("msg_id", entity.getMsg_id());
                        mActivity.startActivity(intent);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!isEdit) {
                        // Expanding runs onMenuExpanded first, which unmarks everything, so the
                        // long-pressed row is marked after that and stays the only selection.
                        multiple_actions_left.expand();
                        states.put(String.valueOf(position), !holder.States.isChecked());
                        notifyDataSetChanged();
                        // Consumed, so the click that follows does not unmark the row again.
                        return true;
                    }
                    // In edit mode the long press is not consumed, so the following click toggles
                    // the row as usual.
                    return false;
                }
            });

            boolean res = false;
            // Every rendered position is recorded, as false if it has no entry yet. allSelect and
            // getSelectedIds only see keys already in states, so select-all covers only rows that have
            // been drawn.
            if (states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false) {
                res = false;
                states.put(String.valueOf(position), false);
            } else {
                res = true;
            }
            holder.States.setChecked(res);

            // A message status of "0" gets the darker title color; any other status gets the
            // lighter one.
            if (entity.getMsg_status().equals("0")) {
                holder.Title.setTextColor(ContextCompat.getColor(mActivity, R.color.activity_main_text_333));
            } else {
                holder.Title.setTextColor(ContextCompat.getColor(mActivity, R.color.activity_main_text_999));
            }
            holder.Title.setText(entity.getMsg_title());
            holder.Time.setText(entity.getSend_time());
            return convertView;
        }
        /**
         * Only keys already in states are changed, so positions never drawn stay unmarked.
         */
        public void allSelect(Boolean isSelect){
            for (String key : states.keySet()) {
                states.put(key, isSelect);
            }
            notifyDataSetChanged();
        }
        /**
         * Returns the msg_ids of marked positions, each followed by a comma, or an empty string if
         * none. Order follows HashMap iteration, not list order: states "0" and "2" marked with
         * ids 7 and 9 can give "7,9," or "9,7,".
         */
        public String getSelectedIds() {
            StringBuffer sb = new StringBuffer();
            if (states.size() > 0) {
                for (String key : states.keySet()) {
                    if (states.get(key)) {
                        int res = Integer.parseInt(key);
                        sb.append(String.format("%s,", listEntity.get(res).getMsg_id()));
                    }
                }
            }
            return sb.toString();
        }
        private class ViewHolder {
            RadioButton States;
            TextView Title;
            TextView Time;
        }
    }

}
