/*
 * Builds a home-screen fragment with two icon grids whose entries depend on the current user's
 * rights, plus an activation button and a camera-gated QR scanner. Views are looked up and click
 * handlers attached once in onCreateView, while initData runs on every onResume and rebuilds both
 * adapters from AppUser, so changed rights show up when the screen returns to the foreground. Each
 * grid cell holds a small integer code; the adapters turn a code into an icon and title, and the
 * click handlers turn the same code into the screen to open. showQR takes a scanned barcode string
 * and routes it to one of two question screens by its ending.
 */
package com.pellenex.medic.fm.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.activation.CardActivationActivity;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.disabuse.DisabuseActivity;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.main.exampoint.ExamPointCF;
import com.pellenex.medic.fm.main.video.ExplainVideoCF;
import com.pellenex.medic.fm.main.video.MyVideoCF;
import com.pellenex.medic.fm.testonline.activity.ChapterTestActivity;
import com.pellenex.medic.fm.testonline.activity.QuestionActivity;
import com.pellenex.medic.fm.testonline.chongcishijuan.CCSJActivity;
import com.pellenex.medic.fm.testonline.modeltest.ModelTestActivity;
import com.pellenex.medic.fm.testonline.quanguomokao.QGMKActivity;
import com.pellenex.medic.fm.testonline.videotest.VideoTestActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements IInit, whose initView, initEvent and initData steps are called from onCreateView and
 * onResume rather than by the interface itself.
 */
public class Index2CF extends Fragment implements IInit {

    /**
     * Set from getActivity() in onCreateView and used as the Context for every Intent, Toast and
     * adapter afterwards; it stays null until the view is first created.
     */
    private Activity mActivity = null;
    private View myView;
    private ImageView iv_home_activation;
    private ImageView iv_home_scan;
    private GridView gv_test;
    private GridView gv_button;
    private TestAdapter adapterTest;
    private ButtonAdapter adapterButton;

    /**
     * initView must run before initEvent, because the listeners are attached to the views it looks
     * up.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        // Inflated without a parent, so the root element's XML layout_* attributes are not
        // applied.
        myView = inflater.inflate(R.layout.cf_index2, null);
        initView();
        initEvent();
        return myView;
    }

    /**
     * Rebuilding on each resume means the adapter fields are replaced each time; the click
     * listeners read the fields at click time, so they always use the newest adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void initView() {
        iv_home_activation = myView.findViewById(R.id.iv_home_activation);
        iv_home_scan = myView.findViewById(R.id.iv_home_scan);
        gv_test = myView.findViewById(R.id.gv_test);
        gv_button = myView.findViewById(R.id.gv_button);
    }

    /**
     * Handlers are attached once, while their targets depend on the item codes that initData puts
     * into the adapters later.
     */
    @Override
    public void initEvent() {
        iv_home_activation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, CardActivationActivity.class);
                startActivity(intent);
            }
        });
        iv_home_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be a FragmentActivity; any other host
                // throws ClassCastException on tap.
                RxPermissions rxPermissions = new RxPermissions((FragmentActivity) mActivity);
                // The camera permission is asked for on each tap, and the scanner opens only when
                // it is granted.
                rxPermissions.request(Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    Intent intent = new Intent(mActivity, CaptureActivity.class);
                                    // Started from the host activity with request code 0, so the
                                    // scan result reaches the activity's onActivityResult, not
                                    // this fragment's.
                                    mActivity.startActivityForResult(intent, 0);
                                } else {
                                    Toast.makeText(mActivity, "请设置摄像头权限", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });

        // Positions map to codes through the adapter's list, whose order is fixed by initData; for
        // example, with the list [1, 5], position 1 gives code 5 and opens QGMKActivity with
        // ExamType "3".
        gv_test.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // getItem returns an Integer that is unboxed here; a code with no case falls
                // through and the prepared Intent is never used.
                switch (adapterTest.getItem(position)) {
                    case 1:
                        // 同步练习
                        intent.setClass(mActivity, ChapterTestActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        // 模拟试卷
                        intent.setClass(mActivity, ModelTestActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        // 冲刺试卷
                        intent.setClass(mActivity, CCSJActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        // 预测试卷
                        intent.setClass(mActivity, QGMKActivity.class);
                        // Codes 4 and 5 open the same activity and differ only in this ExamType
                        // extra.
                        intent.putExtra("ExamType", "7");
                        startActivity(intent);
                        break;

                    case 5:
                        // 全国模考
                        intent.setClass(mActivity, QGMKActivity.class);
                        intent.putExtra("ExamType", "3");
                        startActivity(intent);
                        break;
                }
            }
        });

        // Most entries open ShowFragmentActivity with a title and the class name of the fragment
        // it should show. Codes 1 and 5, which ButtonAdapter can draw, have no case here, so
        // tapping them does nothing.
        gv_button.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                switch (adapterButton.getItem(position)) {
                    case 2:
                        // 我的错题
                        intent.setClass(mActivity, ShowFragmentActivity.class);
                        intent.putExtra("title", "我的错题");
                        intent.putExtra("type", MyMistakesCF.class.getName());
                        startActivity(intent);
                        break;
                    case 3:
                        intent.setClass(mActivity, ShowFragmentActivity.class);
                        intent.putExtra("title", "成绩排名");
                        intent.putExtra("type", RankingCF.class.getName());
                        startActivity(intent);
                        break;
                    case 6:
                        // 薄弱知识
                        intent.setClass(mActivity, ShowFragmentActivity.class);
                        intent.putExtra("title", "薄弱知识");
                        intent.putExtra("type", WeaknessCF.class.getName());
                        startActivity(intent);
                        break;
                    case 7:
                        // 视频培训
                        intent.setClass(mActivity, ShowFragmentActivity.class);
                        intent.putExtra("title", "视频培训");
                        intent.putExtra("type", MyVideoCF.class.getName());
                        startActivity(intent);
                        break;
                    case 8:
                        // 视频讲解
                        intent.setClass(mActivity, ShowFragmentActivity.class);
                        intent.putExtra("title", "视频讲解");
                        intent.putExtra("type", ExplainVideoCF.class.getName());
                        startActivity(intent);
                        break;
                    case 9:
                        // 图书介绍
                        intent.setClass(mActivity, WebActivity.class);
                        // The page address is built from the configured server base plus a fixed
                        // path, so it follows whatever Tools.getServerUrl returns at click time.
                        intent.putExtra("url", Tools.getServerUrl() + "/upload/booklist/booklist.html");
                        startActivity(intent);
                        break;
                    case 10:
                        // 我的考点
                        intent.setClass(mActivity, ShowFragmentActivity.class);
                        intent.putExtra("title", "我的考点");
                        intent.putExtra("type", ExamPointCF.class.getName());
                        startActivity(intent);
                        break;
                    case 11:
                        // 答疑解惑
                        intent.setClass(mActivity, DisabuseActivity.class);
                        startActivity(intent);
                        break;

                }
            }
        });
    }

    /**
     * Each right counts as granted only when its array is non-null and non-empty. The order of the
     * checks, not the order of strings in the rights array, sets the order of grid cells.
     */
    @Override
    public void initData() {
        // New adapters are built on every call. This discards any list left over from the previous
        // resume.
        adapterButton = new ButtonAdapter(mActivity);
        adapterTest = new TestAdapter(mActivity);
        List<Integer> buttonList = new ArrayList<Integer>();
        List<Integer> testList = new ArrayList<Integer>();

        AppUser appUser = AppUser.getInstance();
        // When the test rights are null or empty, gv_test is hidden (the layout's default) and its
        // adapter is left untouched.
        if (appUser.getR().getTestOnline() != null && appUser.getR().getTestOnline().length > 0) {
            gv_test.setVisibility(View.VISIBLE);
            // Arrays.asList(...).contains compares with equals, so an entry must match the label
            // exactly. For example, the rights {"全国模考", "同步练习"} give testList [1, 5].
            if (Arrays.asList(appUser.getR().getTestOnline()).contains("同步练习")) testList.add(1);
            if (Arrays.asList(appUser.getR().getTestOnline()).contains("模拟试卷")) testList.add(2);
            if (Arrays.asList(appUser.getR().getTestOnline()).contains("冲刺试卷")) testList.add(3);
            if (Arrays.asList(appUser.getR().getTestOnline()).contains("预测试卷")) testList.add(4);
            if (Arrays.asList(appUser.getR().getTestOnline()).contains("全国模考")) testList.add(5);

            // The list is stored by reference, not copied, so later changes to testList would show
            // in the adapter.
            adapterTest.setItemList(testList);

            // Setting the adapter again after each rebuild makes the grid redraw with the new
            // codes.
            gv_test.setAdapter(adapterTest);

        } else {
            gv_test.setVisibility(View.GONE);
        }

        // The button codes skip 1, 4 and 5; codes 1 and 5 still have cases in
        // ButtonAdapter.getView.
        if (appUser.getR().getMyFalseExam() != null && appUser.getR().getMyFalseExam().length > 0)
            buttonList.add(2);  //我的错题
        if (appUser.getR().getScoresRank() != null && appUser.getR().getScoresRank().length > 0)
            buttonList.add(3);  //成绩排名
        if (appUser.getR().getWeakKnolodge() != null && appUser.getR().getWeakKnolodge().length > 0)
            buttonList.add(6);  //薄弱知识
        if (appUser.getR().getVideo() != null && appUser.getR().getVideo().length > 0)
            buttonList.add(7);  //视频培训
        if (appUser.getR().getVideoAnswer() != null && appUser.getR().getVideoAnswer().length > 0)
            buttonList.add(8);  //视频讲解
        if ("MedicalExam_CSTP".equals("MedicalExam_CSTP"))
            buttonList.add(9);  //图书介绍
        if (appUser.getR().getExamPoint() != null && appUser.getR().getExamPoint().length > 0)
            buttonList.add(10); //我的考点

        if (appUser.getR().getQaOnline() != null && appUser.getR().getQaOnline().length > 0) buttonList.add(11);  //答疑解惑

        // If no right is granted, buttonList is empty and gv_button stays visible with no cells.
        adapterButton.setItemList(buttonList);

        gv_button.setAdapter(adapterButton);

    }

    /**
     * A null barcode throws on endsWith. Both branches pass the same two extras and differ only in
     * the target activity.
     */
    public void showQR(String barcode) {
        // Only codes ending in exactly this path go to VideoTestActivity, and every other string
        // goes to QuestionActivity.
        if (barcode.endsWith("/qrCode/WSQrCode3.do")) {
            Intent intent = new Intent();
            intent.setClass(mActivity, VideoTestActivity.class);
            intent.putExtra("qrcode", barcode);
            intent.putExtra("class", "Main2Activity");
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(mActivity, QuestionActivity.class);
            intent.putExtra("qrcode", barcode);
            intent.putExtra("class", "Main2Activity");
            startActivity(intent);
        }
    }

    /**
     * Maps the five test codes 1 to 5 to icons and titles for gv_test. Item ids are simply
     * positions.
     */
    public class TestAdapter extends BaseAdapter {
        private List<Integer> list = new ArrayList<Integer>();
        private Context context;
        private LayoutInflater inflater;

        public TestAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the backing list without calling notifyDataSetChanged, so it is used before the
         * adapter is attached to the grid.
         */
        public void setItemList(List<Integer> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Integer getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GirdHolder holder;
            // Recycled cells reuse the holder saved in the tag, which avoids repeating the
            // findViewById lookups for every row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_button2, null);
                holder = new GirdHolder();
                holder.icon = convertView.findViewById(R.id.logo);
                holder.title = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (GirdHolder) convertView.getTag();
            }

            // A code outside 1 to 5 sets nothing, so a recycled cell would keep the icon and title
            // it showed before.
            switch (list.get(position)) {
                case 1:
                    // 同步练习
                    holder.icon.setImageResource(R.drawable.index_tblx);
                    holder.title.setText("同步练习");
                    break;
                case 2:
                    // 模拟试卷
                    holder.icon.setImageResource(R.drawable.index_mnsj);
                    holder.title.setText("模拟试卷");
                    break;
                case 3:
                    // 冲刺试卷
                    holder.icon.setImageResource(R.drawable.index_ccsj);
                    holder.title.setText("冲刺试卷");
                    break;
                case 4:
                    // 预测试卷
                    holder.icon.setImageResource(R.drawable.index_ycsj);
                    holder.title.setText("预测试卷");
                    break;
                case 5:
                    // 全国模考
                    holder.icon.setImageResource(R.drawable.index_qgmk);
                    holder.title.setText("全国模考");
                    break;
            }

            return convertView;
        }

        /**
         * Caches one cell's icon and title views so they can be rebound when the cell is reused.
         */
        private class GirdHolder {
            ImageView icon;
            TextView title;
        }

    }

    /**
     * Same structure as TestAdapter, but for gv_button, drawing codes 1 to 3 and 5 to 11; code 4
     * has no case.
     */
    public class ButtonAdapter extends BaseAdapter {
        private List<Integer> list = new ArrayList<Integer>();
        private Context context;
        private LayoutInflater inflater;

        public ButtonAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * As in TestAdapter, the list is swapped in before the grid gets the adapter, so no change
         * notification is sent.
         */
        public void setItemList(List<Integer> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Integer getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates the same cell layout as TestAdapter and uses its own holder class with the same
         * two fields.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GirdHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_button2, null);
                holder = new GirdHolder();
                holder.icon = convertView.findViewById(R.id.logo);
                holder.title = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (GirdHolder) convertView.getTag();
            }

            // The codes and labels match the cases in gv_button's click handler, except codes 1
            // and 5, which are drawn but have no click target.
            switch (list.get(position)) {
                case 1:
                    // 在线答题
                    holder.icon.setImageResource(R.drawable.index_zxtk);
                    holder.title.setText("在线答题");
                    break;
                case 2:
                    // 我的错题
                    holder.icon.setImageResource(R.drawable.index_wdct2);
                    holder.title.setText("我的错题");
                    break;
                case 3:
                    // 成绩排名
                    holder.icon.setImageResource(R.drawable.index_cjpm2);
                    holder.title.setText("成绩排名");
                    break;
                case 5:
                    // 我的计划
                    holder.icon.setImageResource(R.drawable.index_wdjh);
                    holder.title.setText("我的计划");
                    break;
                case 6:
                    // 薄弱知识
                    holder.icon.setImageResource(R.drawable.index_brzs2);
                    holder.title.setText("薄弱知识");
                    break;
                case 7:
                    // 视频培训
                    holder.icon.setImageResource(R.drawable.index_sppx2);
                    holder.title.setText("视频培训");
                    break;
                case 8:
                    // 视频讲解
                    holder.icon.setImageResource(R.drawable.index_jjsp2);
                    holder.title.setText("视频讲解");
                    break;
                case 9:
                    // 图书介绍
                    holder.icon.setImageResource(R.drawable.index_tsjs);
                    holder.title.setText("图书介绍");
                    break;
                case 10:
                    // 我的考点
                    holder.icon.setImageResource(R.drawable.index_wdkd);
                    holder.title.setText("我的考点");
                    break;
                case 11:
                    // 答疑解惑
                    holder.icon.setImageResource(R.drawable.index_dyjh);
                    holder.title.setText("答疑解惑");
                    break;
            }

            return convertView;
        }

        /**
         * Holds the cached icon and title views for a recycled button cell.
         */
        private class GirdHolder {
            ImageView icon;
            TextView title;
        }

    }
}
