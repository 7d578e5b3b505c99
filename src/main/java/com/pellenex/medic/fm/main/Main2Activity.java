/*
 * Main screen after login. It hosts a sliding side menu and swaps content fragments in one frame,
 * and it gates each page on the rights arrays of the AppUser singleton. On create it builds the
 * title bar, menu and fragments, then starts network calls: a no-test warning, the user's major,
 * and a device-key check that leads to a version check, an optional APK download and a
 * signature-checked install. While resumed it polls for unread messages. Back returns to page 0,
 * where two presses within two seconds exit.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.activation.CardActivationActivity;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.disabuse.DisabuseActivity;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.login.LoginActivity;
import com.pellenex.medic.fm.main.exampoint.ExamPointCF;
import com.pellenex.medic.fm.main.msg.MsgCF;
import com.pellenex.medic.fm.main.video.MyVideoCF;
import com.pellenex.medic.fm.message.MessageActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends SmartActivity implements IInit, MainMenuFragment.MenuListSelectedListener {
	private static final int[] ICONS = new int[] { R.drawable.u6_normal,
		R.drawable.u8_normal, R.drawable.u10_normal, R.drawable.u15_normal,
		R.drawable.u17_normal, R.drawable.u19_normal, R.drawable.u29_normal,
		R.drawable.u31_normal 
	};
	
	/**
	 * Static, so it outlives this instance; it is true only during the two seconds after the first
	 * back press on page 0.
	 */
	private static boolean isExit = false;
	private Activity mActivity = null;

    /**
     * Scan button in the title bar. Every menu selection hides it and only page 0 shows it again.
     */
    public View rightview;
	private MainMenuFragment mMainMenuFragment = null;
	private IndexCF indexCF = null;
	private TestOnlineCF testOnlineCF = null;
	private MyMistakesCF myMistakesCF = null;
	private RankingCF rankingCF = null;
	private WeaknessCF weaknessCF = null;
	private MyPlanCF myPlanCF = null;
	/**
	 * Fragment now in content_frame; showFragment compares against it to avoid replacing a
	 * fragment with itself.
	 */
	private Fragment curFragment = null;
	private MsgCF msgCF = null;
	private MySettingCF mySettingCF = null;
	private MyVideoCF myVideoCF = null;
	private ExamPointCF examPointCF = null;
	private AsyncHttpUtil mAbHttpUtil = null;

	private ProgressDialog progressDialog;
	private CustomSlidingMenu menu;
	private GridView gridview;
	private ImageAdapter adapter;
	private Handler handler;
	private Handler menuHandler;
	private Handler logoutHandler;
	private String versionName;
	private String keyFileName = ".ksw.txt";//第一次发送deviceid注册时生成的key文件的存储名字
	/**
	 * Last menu position selected; onKeyDown treats any value above 0 as being away from the home
	 * page.
	 */
	int pageindex = 0;
	/**
	 * Receives the delayed message posted by exit and clears isExit, which closes the double-press
	 * window.
	 */
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        isExit = false;
	    }
	};
	/**
	 * Polling period in seconds; msgrunnable falls back to 5 seconds when this is 0 or less.
	 */
	int msgtime = 60;
	private Handler msghandler = new  Handler();
	/**
	 * Each run sends one poll request and reschedules itself, so polling goes on until
	 * stopMsgPolling removes it. With msgtime 60 the next run comes 60 × 1000 = 60000 ms later,
	 * whether or not the last request has answered.
	 */
	private Runnable msgrunnable = new Runnable() {
		@Override
		public void run() {
			DialogPolling();
		    msghandler.postDelayed(this, (msgtime > 0 ? msgtime : 5)*1000);
		}
	};
	/**
	 * Counts from the previous poll. A notification fires only when a count changes and is above
	 * zero: going from 0 to 3 notifies once, and a repeated 3 stays silent.
	 */
	int dialog_unread_last = 0;
	int message_unread_last = 0;
	private Handler UIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only what 1 is handled; DialogPolling sends it with the poll result as an org.json
			// object in obj.
			if(msg.what == 1){
				AppUser user = AppUser.getInstance();
				// A user without the message right gets no notifications and polling stops here,
				// though the next onResume starts it again.
				if(user.getR().getMessage() != null && user.getR().getMessage().length != 0){
					JSONObject infoObj = (JSONObject) msg.obj; 
					int dialog_unread = infoObj.optInt("dialog_unread", 0);
		            int message_unread = infoObj.optInt("message_unread", 0);
		            //私信
					if(dialog_unread_last != dialog_unread && dialog_unread > 0){
						Intent notificationIntent = new Intent(Main2Activity.this, MessageActivity.class);
			            // Both kinds use notification id 1, so when both fire in one poll the
			            // system-message notification replaces this one.
			            createNotification(String.format("您有%d条师生交流信息，请确认", dialog_unread), notificationIntent, 1);
					}
		            dialog_unread_last = dialog_unread;
		            //系统消息
					if(message_unread_last != message_unread && message_unread > 0){
			            Intent notificationIntent = new Intent(Main2Activity.this, MessageActivity.class);
			            createNotification(String.format("您有%d条系统消息，请确认", message_unread), notificationIntent, 1);
					}
		            message_unread_last = message_unread;
		            // The badge on menu row 8 shows the sum, e.g. 2 dialogs plus 3 messages shows
		            // 5; a sum of zero hides it.
		            int count = dialog_unread+message_unread;
					if(count > 0){
						mMainMenuFragment.showMsgBadge(8, String.format("%d", count));
					}
					else{
						mMainMenuFragment.hideMsgBadge(8);
					}
				}else{
					stopMsgPolling();
				}
			}
		}
		
	};
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.sliding_menu_content);
		SmartTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("中国科学技术出版社");
		mAbTitleBar.setLogo(R.drawable.button_selector_menu);
		
		mAbTitleBar.setTitleBarBackground(R.color.plan_blue);
		mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);
		mAbTitleBar.setLogoLine(R.drawable.line);
		
		rightview = mInflater.inflate(R.layout.view_shaomiao, null);
		// Starts the capture screen with request code 0; the scanned text comes back through
		// onActivityResult.
		rightview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, CaptureActivity.class);
				mActivity.startActivityForResult(i, 0);
			}});
		mAbTitleBar.addRightView(rightview);
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		
		setTitleBarAbove(true);
		// Set before any network call below, since their callbacks use mActivity for toasts and
		// Ion.
		mActivity = this;
		
		// Acts only on what −2, which a download thread sends once the APK file is fully written;
		// that opens the install prompt.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -2:
					haveDownLoad();
					break;
				default:
					break;
				}
			}
		};
		
		// Lets IndexCF switch pages by sending the menu position as msg.what.
		menuHandler = new Handler(){
			public void handleMessage(Message msg) {
				onMenuListSelectedListener(msg.what);
			}
		};
		// Any message opens the login screen and closes this one.
		logoutHandler = new Handler(){
			public void handleMessage(Message msg) {
				Intent i = new Intent(Main2Activity.this, LoginActivity.class);
				startActivity(i);
				Main2Activity.this.finish();
			}
		};

		// The handlers above must exist first because initModules hands two of them to indexCF,
		// and indexCF must exist before it is committed as the first page.
		initModules();
		curFragment = indexCF;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, curFragment).commit();
	
		mMainMenuFragment = new MainMenuFragment();
		mMainMenuFragment.setListener(this);

		// Mode 0 with the menu laid out from sliding_menu_menu; the menu fragment is committed
		// into menu_frame right after.
		menu = new CustomSlidingMenu(this);
		menu.setMode(0);
		menu.setTouchModeAbove(0);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, 1);
        menu.setMenu(R.layout.sliding_menu_menu);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mMainMenuFragment).commit();

		// The logo toggles the side menu open or closed.
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(menu.isMenuShowing()){
					menu.showContent();
				}else{
					menu.showMenu();	
				}
			}
		});

		// initData builds progressDialog before sendDeviceID shows it, so that setup must stay
		// ahead of the device check.
		initView();
		initEvent();
		initData();
	}

	/**
	 * Shown after a download finishes. Both buttons finish the activity, and only the confirm
	 * button tries the install first.
	 */
	protected void haveDownLoad() {
		
		Dialog dialog = 
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("是否安装？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				installNewApk();
				Main2Activity.this.finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Main2Activity.this.finish();
			}
		}).create();
		dialog.show();
		
		
	}
	/**
	 * Reads the file the download threads write and opens the system installer only when its
	 * signatures match those of the installed app; otherwise it shows a toast and stops.
	 */
	protected void installNewApk() {
		File apkFile = new File(
				Environment.getExternalStorageDirectory(),"MilitaryMedic.apk");
		if(!isSignedLikeThisApp(apkFile)){
			showToast("安装包校验失败");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
		
	}
	/**
	 * Both signature arrays must be equal element by element and in the same order. An unreadable
	 * archive, one with no signatures, or a failed lookup of this package all give false.
	 */
	private boolean isSignedLikeThisApp(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0){
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void initView() {
		//检测是否做过测试
		noTestWarning();
		//获取用户专业
		getMajorList();
	}

	@Override
	public void initEvent() {
		
	}

	@Override
	public void initData() {
		mAbHttpUtil = AsyncHttpUtil.getInstance();
		progressDialog = new ProgressDialog(this);	
		progressDialog.setMessage("请稍候...");
		progressDialog.setCanceledOnTouchOutside(false);
		sendDeviceID();
	}
	
	/**
	 * Builds every content fragment once; they are reused for the life of the activity, so
	 * showFragment swaps existing instances.
	 */
	private void initModules(){
		indexCF = new IndexCF();
		indexCF.menuHandler = menuHandler;
		indexCF.logoutHandler = logoutHandler;
		testOnlineCF = new TestOnlineCF();
		myMistakesCF = new MyMistakesCF();
		rankingCF = new RankingCF();
		weaknessCF = new WeaknessCF();
		myPlanCF = new MyPlanCF();
		msgCF = new MsgCF();
		mySettingCF = new MySettingCF();
		myVideoCF = new MyVideoCF();
		examPointCF = new ExamPointCF();
	}
	
	@Override
	public void onMenuListSelectedListener(int position) {
		AppUser user = AppUser.getInstance();
		rightview.setVisibility(View.INVISIBLE);
		// Recorded before the rights check, so even a refused selection makes back return to page
		// 0.
		pageindex = position;
		Fragment fragment = null;
		switch (position) {
		case 0:{
			this.getTitleBar().setTitleText("中国科学出版社");
			this.setTitleBarAbove(true);
			fragment = indexCF;
			rightview.setVisibility(View.VISIBLE);
			showFragment(fragment);
		}break;
		case 1:{
			if(user.getR().getTestOnline() != null && user.getR().getTestOnline().length != 0){
				this.getTitleBar().setTitleText("在线答题");
				this.setTitleBarAbove(true);
				fragment = testOnlineCF;
				showFragment(fragment);
			}else{
				this.showToast("您没有定制在线答题");
			}
			
		}break;
		case 2:{
			if(user.getR().getMyFalseExam() != null && user.getR().getMyFalseExam().length != 0){
				this.getTitleBar().setTitleText("我的错题");
				this.setTitleBarAbove(true);
				fragment = myMistakesCF;
				showFragment(fragment);
			}else{
				this.showToast("您没有定制我的错题");
			}
			
		}break;
		case 3:{
			if(user.getR().getScoresRank() != null && user.getR().getScoresRank().length != 0){
				this.getTitleBar().setTitleText("成绩排名");
				this.setTitleBarAbove(true);
				fragment = rankingCF;
				showFragment(fragment);
			}else{
				this.showToast("您没有定制成绩排名");
			}
			
		}break;
		case 4:{
			if(user.getR().getExamPoint() != null && user.getR().getExamPoint().length != 0){
				this.getTitleBar().setTitleText("我的考点");
				this.setTitleBarAbove(true);
				fragment = examPointCF;
				showFragment(fragment);
			}else{
				this.showToast("您没有定制我的考点");
			}
			
		}break;
		case 5:{
			if(user.getR().getMessage() != null && user.getR().getMessage().length != 0){
				Intent i1 = new Intent();
				i1.setClass(mActivity, DisabuseActivity.class);
				startActivity(i1);
			}else{
				this.showToast("您没有定制消息中心");
			}
		}break;
		case 6:{
			if(user.getR().getWeakKnolodge() != null && user.getR().getWeakKnolodge().length != 0){
				this.getTitleBar().setTitleText("薄弱知识");
				this.setTitleBarAbove(true);
				fragment = weaknessCF;
				showFragment(fragment);
			}else{
				this.showToast("您没有定制薄弱知识");
			}
			
		}break;
		case 7:{
			if (user.getR().getVideo()!=null&&user.getR().getVideo().length!=0) {
				this.getTitleBar().setTitleText("视频培训");
				this.setTitleBarAbove(true);
				fragment = myVideoCF;
				showFragment(fragment);
			}else {
				this.showToast("您没有定制视频培训");
			}
			
		}break;
		case 8:{
			if(user.getR().getMessage() != null && user.getR().getMessage().length != 0){
				Intent i1 = new Intent();
				i1.setClass(mActivity, MessageActivity.class);
				startActivity(i1);
			}else{
				this.showToast("您没有定制消息中心");
			}
		}break;
		case 9:{
			if(user.getR().getUserInfo() != null && user.getR().getUserInfo().length != 0){
				this.getTitleBar().setTitleText("个人信息");
				this.setTitleBarAbove(true);
				fragment = mySettingCF;
				showFragment(fragment);
			}else{
				this.showToast("您没有定制个人信息");
			}
		}break;
		case 10:{
			//激活-----------------------------------------------------------------------------------------
			Intent i = new Intent();
			i.setClass(mActivity, CardActivationActivity.class);
			this.startActivity(i);
		}break;
		case 11:{
			//退出-----------------------------------------------------------------------------------------
			long uidTraffic = 0;
			try{
				PackageManager pm=mActivity.getPackageManager();
				ApplicationInfo appInfo=pm.getApplicationInfo("com.pellenex.medic", PackageManager.GET_ACTIVITIES);
				long txBytes=TrafficStats.getUidTxBytes(appInfo.uid);
				long rxBytes=TrafficStats.getUidRxBytes(appInfo.uid);
				uidTraffic = (txBytes+rxBytes)/0x100000;
			}catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("您确定要退出吗?\n(共产生流量"+uidTraffic+"M)");
			builder.setTitle("提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mActivity.finish();
					// Ends the whole process after finishing the activity, rather than leaving it
					// to the system.
					System.exit(0);
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}break;
		default:break;
		}
	}

	public void showFragment(Fragment fragment){
		// The menu is closed even when the chosen page is already shown.
		if(menu.isMenuShowing()){
			menu.showContent();
		}
		
		// Selecting the page already shown keeps its fragment instead of recreating it.
		if(fragment != curFragment){
			curFragment = fragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
	}

	//根据网络返回的值改变数据
	private void setNetData(JSONObject response) {
		// A dialog appears only when the response holds status, msg and versionNo. A missing
		// status or msg throws here and is only logged.
		try {
			// The value is discarded, but getString throws when the key is absent, which ends the
			// method before any dialog.
			response.getString("status");
			String msg = response.getString("msg");
			String versionNo = null;
			if(response.has("versionNo")){
				versionNo = response.getString("versionNo");
			}
			if(versionNo != null && msg != null){
				Dialog dialog = 
						new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage(msg)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {				
								downAppFile("http://203.0.113.10/EXAM/webService/MilitaryMedic.apk");
							}
							// Runs on a new thread and streams the body in 1024-byte chunks into a
							// fixed file on external storage, then sends what −2 to handler to
							// prompt the install. The progress dialog is dismissed after success
							// or after a caught failure.
							private void downAppFile(String updateUrl) {
								showProgressBar();
								new Thread() {
									public void run() {
										HttpClient client = new DefaultHttpClient();
										HttpGet get = new HttpGet(updateUrl);
										HttpResponse response;
										try {
											response = client.execute(get);
											HttpEntity entity = response.getEntity();
											entity.getContentLength();
											InputStream is = entity.getContent();
											FileOutputStream fileOutputStream = null;
											if (is != null) {
												File file = new File(
														Environment.getExternalStorageDirectory(),
														"MilitaryMedic.apk"
												);
												fileOutputStream = new FileOutputStream(file);
												byte[] buf = new byte[1024];
												int ch = -1;

												while ((ch = is.read(buf)) > 0) {
													fileOutputStream.write(buf, 0, ch);
												}

												is.close();
												fileOutputStream.close();
												Message msg = new Message();
												msg.what = -2;
												handler.sendMessage(msg);
											} else {
												throw new RuntimeException("isStream is null");
											}
										} catch (ClientProtocolException e) {
											e.printStackTrace();
											showToast(e.getMessage());
										} catch (IOException e) {
											e.printStackTrace();
											showToast(e.getMessage());
										}
										progressDialog.dismiss();
									}
								}.start();
							}

							private void showProgressBar() {
								progressDialog.show();
							}
						}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).create();
						dialog.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one line ending in CR LF to the named file on external storage, creating the file if
	 * needed; the key file grows by one userId:key line for each new user.
	 */
	private void saveToSDCard(String filename, String content) throws Exception{
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		FileWriter fw = new FileWriter(file, true);
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(content + "\r\n");
		bw.flush();
		fw.close();
		bw.close();
	}
	/**
	 * Splits each line on ':' and trims both sides. A later line with the same key overwrites the
	 * earlier one, and a line with no ':' throws ArrayIndexOutOfBoundsException.
	 */
	private Map<String, String> readSDCard(String filename) throws Exception{
		Map<String, String> map = new HashMap<String, String>();
		FileReader fr = new FileReader(
			Environment.getExternalStorageDirectory() + "/" + filename
		);
		BufferedReader br = new BufferedReader(fr);
		String strline = br.readLine();
		while(strline != null){
			String[] userArray = strline.split(":");
			map.put(userArray[0].trim(), userArray[1].trim());
			strline = br.readLine();
		}
		fr.close();
		br.close();
		
		return map;
	}
    
	/**
	 * On status 1 the data array goes to setMajorList, and any other status shows the server's
	 * msg. A response without status is ignored, and a null result shows a connection toast.
	 */
	private void getMajorList() {
		Ion.with(mActivity)
			.load(Tools.getServerUrl() + "/phone_qaOnline/getUserMajorList.do")
			.setBodyParameter("user_id", Tools.getUserId(this))
			.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				public void onCompleted(Exception e, JsonObject result) {
					if (result != null) {
						System.out.println("result:" + result);
						if(result.has("status")){
							String status = result.get("status").getAsString();
							if("1".equals(status)){
								setMajorList(result.get("data").getAsJsonArray());
							}else{
								Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
	}
	
	//设置用户的专业
	private void setMajorList(JsonArray jsonArray) {
		// Only the first major is kept; an empty list leaves the stored major as it was.
		if (jsonArray.size() == 0) return;
		JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
		AppUser.getInstance().setMajorID(jsonObject.get("major_id").getAsString());
		
	}
	
	/**
	 * Gets a per-user key from a hidden file on external storage, appending a random UUID the
	 * first time a user is seen, then checks that key with the server. Status 0 shows a dialog
	 * that cannot be cancelled and closes the activity; any other status moves on to the version
	 * check in send. Nothing runs when external storage isn't mounted.
	 */
	private void sendDeviceID(){
		if (Environment.getExternalStorageState().equals(
		    Environment.MEDIA_MOUNTED
		)){
			String userId = Tools.getUserId(this);
			String uuid = UUID.randomUUID().toString();
			// Any exception in this block is only logged, and the fresh UUID is then sent without
			// being saved.
			try{
				File file = new File(
					Environment.getExternalStorageDirectory() + "/" + keyFileName
				);
				if(!file.exists()){
					file.createNewFile();
					saveToSDCard(keyFileName, userId+":"+uuid);
				}else{
					Map<String, String> keyMap = readSDCard(keyFileName);
					if(!keyMap.containsKey(userId)){
						saveToSDCard(keyFileName, userId+":"+uuid);
					}else{
						// Reuses the saved key, so the same user sends the same value on every
						// launch.
						uuid = keyMap.get(userId);
					}
				}
			} catch(Exception e){ 
				System.out.println(e.toString());
				e.printStackTrace();
			}
			// Dismissed first thing in the callback, whatever the outcome.
			progressDialog.show();
			Ion.with(this)
			.load(Tools.getServerUrl() + "/phone_mac_check/check.do")
			.setBodyParameter("phone_mac", uuid)
			.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					progressDialog.dismiss();
					if (result != null) {
						if(result.get("status").getAsString().equals("0")){
							AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
			    			builder.setMessage(result.get("msg").getAsString());
							builder.setTitle("提示");
							builder.setCancelable(false);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Main2Activity.this.finish();
								}
							});
							builder.create().show();
						} else {
							send();
						}
					} else {
						showToast("网络连接失败");
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Compares this app's versionName with the server's version string, and any difference, not
	 * only a newer version, offers the update. If the name lookup fails, versionName stays as it
	 * was and may be null, so every answer holding a version counts as different.
	 */
	private void send() {

		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		Ion.with(this)
		.load(Tools.getServerUrl() + "/phoneservice/phoneversion.do").setBodyParameter("type","0")
		.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			public void onCompleted(Exception e, JsonObject result) {
				if (result != null) {
					System.out.println("result:" + result);
					try {
						if (null != result){
							if (true == result.has("version"))
							{
								String Version = result.get("version").getAsString();
								if(!Version.equals(versionName))
								{
									String downloadUrl = "http://updates.example/EXAM/upload/MedicalExam_CSTP.apk";
									VersionUpdate(downloadUrl);
								}
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} else {
					showToast("网络连接失败");
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * On error_code 1 it saves the noTestWarning value (an empty string if absent) under
	 * notestwarning in the login preferences; other codes show error_msg. The Gson object is
	 * re-parsed into org.json to use optString's default.
	 */
	private void noTestWarning() {

		Ion.with(this)
		.load(Tools.getServerUrl() + "/switchInfoPhone/noTestWarning.do")
		.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			public void onCompleted(Exception e, JsonObject result) {
				if (result != null) {
					System.out.println("result:" + result);
					String status = result.get("error_code").getAsString();
					if("1".equals(status)){
						try {
							JSONObject obj = new JSONObject(result.toString());
							
							SharedPreferences sharedPreferences = Main2Activity.this.getSharedPreferences("login", MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("notestwarning", obj.optString("noTestWarning", ""));
							editor.commit();
							
						} catch (JSONException e1) {
							e1.printStackTrace();
						}	
					}else{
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
	 * Acts only when the address contains .apk. Unlike VersionUpdate it has no decline button,
	 * though back can still cancel the dialog.
	 */
	public void ForceVersionUpdate(final String downloadUrl) {
		if(downloadUrl.contains(".apk")){
			Dialog dialog = 
					new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("发现新版本是否更新")
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {				
							downAppFile(downloadUrl);
						}
						// Same download steps as in setNetData: a background thread writes the
						// fixed APK file and then signals handler with what −2.
						private void downAppFile(String updateUrl) {
							showProgressBar();
							new Thread() {
								public void run() {
									HttpClient client = new DefaultHttpClient();
									HttpGet get = new HttpGet(updateUrl);
									HttpResponse response;
									try {
										response = client.execute(get);
										HttpEntity entity = response.getEntity();
										entity.getContentLength();
										InputStream is = entity.getContent();
										FileOutputStream fileOutputStream = null;
										if (is != null) {
											File file = new File(
													Environment.getExternalStorageDirectory(),
													"MilitaryMedic.apk"
											);
											fileOutputStream = new FileOutputStream(file);
											byte[] buf = new byte[1024];
											int ch = -1;

											while ((ch = is.read(buf)) > 0) {
												fileOutputStream.write(buf, 0, ch);
											}

											is.close();
											fileOutputStream.close();
											Message msg = new Message();
											msg.what = -2;
											handler.sendMessage(msg);
										} else {
											throw new RuntimeException("isStream is null");
										}
									} catch (ClientProtocolException e) {
										e.printStackTrace();
										showToast(e.getMessage());
									} catch (IOException e) {
										e.printStackTrace();
										showToast(e.getMessage());
									}
									progressDialog.dismiss();
								}
							}.start();
						}

						private void showProgressBar() {
							progressDialog.show();
						}
					}).create();
					dialog.show();
		}
	}
	
	/**
	 * Takes the same download and install path as ForceVersionUpdate, with a button to decline.
	 */
	public void VersionUpdate(final String downloadUrl) {
		Dialog dialog = 
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("发现新版本是否更新")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {				
						downAppFile(downloadUrl);
					}
					// Same download steps as the other two dialogs; the file is overwritten on
					// each download.
					private void downAppFile(String updateUrl) {
						showProgressBar();
						new Thread() {
							public void run() {
								HttpClient client = new DefaultHttpClient();
								HttpGet get = new HttpGet(updateUrl);
								HttpResponse response;
								try {
									response = client.execute(get);
									HttpEntity entity = response.getEntity();
									entity.getContentLength();
									InputStream is = entity.getContent();
									FileOutputStream fileOutputStream = null;
									if (is != null) {
										File file = new File(
												Environment.getExternalStorageDirectory(),
												"MilitaryMedic.apk"
										);
										fileOutputStream = new FileOutputStream(file);
										byte[] buf = new byte[1024];
										int ch = -1;

										while ((ch = is.read(buf)) > 0) {
											fileOutputStream.write(buf, 0, ch);
										}

										is.close();
										fileOutputStream.close();
										Message msg = new Message();
										msg.what = -2;
										handler.sendMessage(msg);
									} else {
										throw new RuntimeException("isStream is null");
									}
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									showToast(e.getMessage());
								} catch (IOException e) {
									e.printStackTrace();
									showToast(e.getMessage());
								}
								progressDialog.dismiss();
							}
						}.start();
					}

					private void showProgressBar() {
						progressDialog.show();
					}
				}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				}).create();
				dialog.show();
	}
	/**
	 * Returns null when the package lookup fails.
	 */
	public String getVersionName(Context context)//获取版本号
    { 
        String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return versionName;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			System.out.println("onActivityResult:" + data.getStringExtra("qrcode"));
			indexCF.showQR(data.getStringExtra("qrcode"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back from any other page returns to page 0, and on page 0 it goes to exit. The back event
	  // is not passed on to super.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	    if(pageindex > 0){
	      onMenuListSelectedListener(0);
	    }else{
	      exit();
	    }
	    return false;
	  } else {
	    return super.onKeyDown(keyCode, event);
	  }
	}
	
	/**
	 * The first press starts a two-second window through mHandler; a second press inside it
	 * finishes the activity and ends the process.
	 */
	private void exit() {
	    if (!isExit) {
	        isExit = true;
	        Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
	        // 利用handler延迟发送更改状态信息
	        mHandler.sendEmptyMessageDelayed(0, 2000);
	    } else {
	        finish();
	        System.exit(0);
	    }
	}

	@Override
    public void onResume() {
		// Polling starts one second after each resume and stops on pause, so only a visible screen
		// polls.
		startMsgPolling();
		super.onResume();
    }

	private void startMsgPolling(){
		msghandler.postDelayed(msgrunnable, 1*1000);
	}
	@Override
    public void onPause() {
    	stopMsgPolling();
    	super.onPause();
    }
	private void stopMsgPolling(){
		msghandler.removeCallbacks(msgrunnable);
	}

	/**
	 * A successful poll (error_code 1) is forwarded to UIHandler as what 1 with the result as
	 * org.json. A null result or bad JSON is dropped without any message.
	 */
	private void DialogPolling() {
		Ion.with(this)
		.load(Tools.getServerUrl() + "/Message/DialogPolling.do")
		.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			public void onCompleted(Exception e, JsonObject result) {
				if (result != null) {
					System.out.println("result:" + result);
					try {
						String status = result.get("error_code").getAsString();
						if("1".equals(status)){
							JSONObject obj = new JSONObject(result.toString());
							Message msg = UIHandler.obtainMessage(1);
							msg.obj = obj;
							msg.sendToTarget();
						}
					} catch (JSONException e1) {
					}	
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	void createNotification(String contextText, Intent notificationIntent, int notificationId) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(contextText);
        builder.setTicker(getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        PendingIntent contentIntent = PendingIntent.getActivity(this,
                                                                0,
                                                                notificationIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // This assignment replaces every flag the builder set, including ongoing, and leaves only
        // auto-cancel, so a tap clears the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing an id replaces the notification already showing under it instead of adding
        // another.
        notificationManager.notify(notificationId, notification);

    }


}
