/*
 * Builds the home screen: a grid of feature tiles, a QR scan button and a logout button.
 * onCreateView stores the host activity and a static reference to this fragment, inflates the
 * layout, then runs initView, initEvent and initData in that order, because listeners and the
 * adapter need the views found first. initData picks the tiles from the current AppUser's resource
 * arrays. A tile tap either opens the explain-video screen directly or posts the tile's code to
 * menuHandler. A scan is started from the host activity, and showQR routes the scanned text to a
 * question or video-test screen.
 */
package com.pellenex.medic.fm.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.main.video.ExplainVideoCF;
import com.pellenex.medic.fm.testonline.activity.QuestionActivity;
import com.pellenex.medic.fm.testonline.videotest.VideoTestActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 开头的选择界面
 *
 */
public class IndexCF extends Fragment implements IInit {
    /**
     * Root view inflated in onCreateView; initView looks up every child from it, so it must be set
     * before initView runs.
     */
    private View myView;
    private GridView gridview;
    private ButtonAdapter adapter;
    private Button logoutBtn;
    /**
     * Host activity captured in onCreateView; it is the Context for the intents, the toast, the
     * dialog and the grid adapter.
     */
    private Activity mActivity = null;
    /**
     * Tile codes: ButtonAdapter holds them in its list, getView switches on them, and a tap sends
     * them as Message.what.
     */
    public static final int ONLINETK = 1;    //在线答题

    public static final int MYMISTAKE = 2;    //我的错题
    public static final int RANKING = 3;       //成绩排名
    public static final int MYPLAN=5;
    public static final int WEAKNESS = 6;      //薄弱知识
    public static final int MYVIDEO = 7;      //视频培训
    public static final int EXPLAINVIDEO=8;   //视频讲解
    public static final int LOGOUT = 7;       //退出系统
    /**
     * Static reference to the most recently created view of this fragment; getInstance returns
     * null until onCreateView has run once.
     */
    private static IndexCF instance;
    private ImageButton qrCodeBtn;
    private Handler qrHandler;

    public static IndexCF getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // Set before inflation so getInstance can reach this fragment from elsewhere, for example
        // to call showQR.
        instance = this;
        // Inflated without a parent, so the root does not take layout params from container.
        myView = inflater.inflate(R.layout.cf_index, null);
        initView();
        initEvent();
        initData();

        return myView;
    }

    @Override
    public void initView() {
        qrCodeBtn = (ImageButton) myView.findViewById(R.id.qrcodeBtn);
        logoutBtn = (Button) myView.findViewById(R.id.logoutBtn);
        gridview = (GridView) myView.findViewById(R.id.gridview);
    }

    @Override
    public void initEvent() {
        qrCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission request is bound to this fragment; the consumer gets true only when
                // the camera permission is granted.
                RxPermissions rxPermission = new RxPermissions(IndexCF.this);
                rxPermission.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            Intent openCameraIntent = new Intent(mActivity, CaptureActivity.class);
                            // Started from the activity, not the fragment, so the scan result with
                            // request code 0 goes to the activity's onActivityResult.
                            mActivity.startActivityForResult(openCameraIntent, 0);
                        } else {
                            Toast.makeText(mActivity, "请设置摄像头权限", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent, final View view, final int position, long id) {
                // The explain-video tile skips menuHandler and opens ShowFragmentActivity, passing
                // the fragment class name in "type" for that screen to show.
                if (adapter.getItem(position) == EXPLAINVIDEO) {
                    Intent intent = new Intent(mActivity, ShowFragmentActivity.class);
                    intent.putExtra("title", "视频讲解");
                    intent.putExtra("type", ExplainVideoCF.class.getName());
                    startActivity(intent);
                    return;
                }
                // Every other tile is forwarded as its code; for example, a tile holding MYMISTAKE
                // sends a message with what = 2.
                Message msg = new Message();
                msg.what = adapter.getItem(position);
                menuHandler.sendMessage(msg);
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 if the package lookup fails, so the dialog then shows 0M.
                long uidTraffic = 0;
                try {
                    ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo("com.pellenex.medic",
                            PackageManager.GET_ACTIVITIES);
                    //MB
                    uidTraffic = (TrafficStats.getUidTxBytes(ai.uid) + TrafficStats.getUidRxBytes(ai.uid)) / (1024 * 1024);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage("您确定要退出吗?\n(共产生流量" + uidTraffic + "M)");
                builder.setTitle("提示");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // finish closes the activity, then System.exit ends the whole
                                // process.
                                mActivity.finish();
                                System.exit(0);
                            }
                        }
                );

                builder.setNegativeButton("取消",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

            }
        });
    }



    /**
     * Receives the tile codes from grid taps as Message.what.
     */
    public Handler menuHandler;
    public Handler logoutHandler;

    @Override
    public void initData() {
        adapter = new ButtonAdapter(mActivity);
        List<Integer> data = new ArrayList<Integer>();
        // getR() is dereferenced without a check, so the user's resources must be loaded before
        // this view is created.
        AppUser appUser = AppUser.getInstance();

        // Each tile is added only when its resource array is non-null and non-empty, in this
        // order: online, mistakes, weakness, video, explain, ranking. For example, if only the
        // test-online and scores-rank arrays are filled, the list is [1, 3].
        if(appUser.getR().getTestOnline()!=null && appUser.getR().getTestOnline().length > 0 ){
            data.add(ONLINETK);
        }
        if(appUser.getR().getMyFalseExam()!=null && appUser.getR().getMyFalseExam().length > 0 ){
            data.add(MYMISTAKE);
        }
        if(appUser.getR().getWeakKnolodge()!=null && appUser.getR().getWeakKnolodge().length > 0 ){
            data.add(WEAKNESS);
        }
        if(appUser.getR().getVideo()!=null && appUser.getR().getVideo().length > 0 ){
            data.add(MYVIDEO);
        }
        if(appUser.getR().getVideoAnswer()!=null && appUser.getR().getVideoAnswer().length > 0 ){
            data.add(EXPLAINVIDEO);
        }
        if(appUser.getR().getScoresRank()!=null && appUser.getR().getScoresRank().length > 0 ){
            data.add(RANKING);
        }

        // The list is set before setAdapter, so the grid reads the full list without needing
        // notifyDataSetChanged.
        adapter.setItemList(data);
        gridview.setAdapter(adapter);
    }

    /**
     * Turns a list of tile codes into grid cells with an icon and a label.
     */
    public class ButtonAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<Integer> list = new ArrayList<Integer>();

        public ButtonAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItemList(List<Integer> list) {
            // Keeps the caller's list itself rather than a copy, and does not notify the grid, so
            // later changes show only after a refresh.
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the tile code, which the grid click listener compares and forwards.
         */
        public Integer getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a cell's icon and title views so a recycled cell skips findViewById.
         */
        private class GirdHolder {
            ImageView icon;
            TextView title;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            GirdHolder holder;
            // A new cell is inflated only when there is no recycled view; otherwise its holder is
            // read back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_button, null);
                holder = new GirdHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.logo);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (GirdHolder) convertView.getTag();
            }
            // A code with no case leaves the cell's icon and text unchanged, so a recycled cell
            // keeps what it showed before.
            switch (list.get(position)) {
                case ONLINETK:
                    holder.icon.setImageResource(R.drawable.index_zxtk);
                    holder.title.setText("在线答题");
                    break;
                case MYPLAN:
                    holder.icon.setImageResource(R.drawable.index_wdjh);
                    holder.title.setText("我的计划");
                    break;
                case MYMISTAKE:
                    holder.icon.setImageResource(R.drawable.index_wdct);
                    holder.title.setText("我的错题");
                    break;
                case RANKING:
                    holder.icon.setImageResource(R.drawable.index_cjpm);
                    holder.title.setText("成绩排名");
                    break;
                case WEAKNESS:
                    holder.icon.setImageResource(R.drawable.index_brzs);
                    holder.title.setText("薄弱知识");
                    break;
                case MYVIDEO:
                    holder.icon.setImageResource(R.drawable.index_sppx);
                    holder.title.setText("视频培训");
                    break;
                case EXPLAINVIDEO:
                    holder.icon.setImageResource(R.drawable.index_jjsp);
                    holder.title.setText("视频讲解");
                    break;
            }
            return convertView;
        }
    }

    /**
     * 二维码扫描成功，处理二维码的路径
     */

    public void showQR(String msg){
        // Text ending with this path opens VideoTestActivity, and any other text opens
        // QuestionActivity. Both get the raw text as "qrcode" and "Main2Activity" as "class", and
        // msg must not be null.
        if(msg.endsWith("/qrCode/WSQrCode3.do")){
            Intent intent = new Intent();
            intent.setClass(mActivity, VideoTestActivity.class);
            intent.putExtra("qrcode", msg);
            intent.putExtra("class", "Main2Activity");
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.setClass(mActivity, QuestionActivity.class);
            intent.putExtra("qrcode", msg);
            intent.putExtra("class", "Main2Activity");
            startActivity(intent);
        }
    }

}
