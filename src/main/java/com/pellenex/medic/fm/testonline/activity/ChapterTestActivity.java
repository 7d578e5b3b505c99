/*
 * Shows the chapter practice list as an expandable list of units, each holding its sections.
 * onCreate styles the title bar, installs a custom bottom bar, runs initView, initEvent and
 * initData, then calls send, which posts the user id to the server through Ion. A reply with
 * status "1" is parsed by setNetData into ChapterTestEntity objects and handed to
 * initTestListData, which swaps in a new adapter. Any other reply leaves the "no test" layout
 * showing. Tapping a section opens QuestionActivity with that unit's and section's ids and names.
 */
package com.pellenex.medic.fm.testonline.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.testonline.adapter.MyExpandableListAdapter;
import com.pellenex.medic.fm.testonline.data.chaptertest.ChapterTestEntity;
import com.pellenex.medic.fm.testonline.data.chaptertest.SectionData;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节练习
 * 
 */
public class ChapterTestActivity extends SmartActivity implements IInit
{
	/**
	 * Set to each new activity in onCreate and returned by getInstance, so it refers to the most
	 * recently created one.
	 */
	private static ChapterTestActivity instance;
	private ExpandableListView expandableListView;
	private TextView txt_NoDataMsg;
	private MyExpandableListAdapter expandableListAdapter;
	/**
	 * Backs the adapter and is indexed by group and child position in the child click listener, so
	 * it must always be the same list the current adapter was built from.
	 */
	private List<ChapterTestEntity> listEntity;
	private LinearLayout lay_nottest;
	private static final String TAG = "ChapterTestActivity";

	private AsyncHttpUtil mAbHttpUtil = null;

	public static ChapterTestActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_chapter_test);
		instance = this;

		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText("同步练习");
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.setTitleBarBackground(R.color.plan_blue);
		titleBar.setTitleTextMargin(10, 0, 0, 0);
		titleBar.setLogoLine(R.drawable.line);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		this.setTitleBarAbove(true);

		mAbBottomBar.setVisibility(View.GONE);
		// The buttons must be found here, before initEvent runs, because initEvent attaches click
		// listeners to them.
		View button = mInflater.inflate(R.layout.bottom_bar, null);
		btnGoHome = (ImageButton) button.findViewById(R.id.tab_1_icon);
		btnGoVidoTrain = (ImageButton) button.findViewById(R.id.tab_2_icon);
		btnGoMistakes = (ImageButton) button.findViewById(R.id.tab_3_icon);
		mAbBottomBar.setBottomView(button);
		// Order matters: initEvent uses the list view found by initView, and initData must create
		// the adapter before send's callback or the expand listener reads it.
		initView();
		initEvent();
		initData();
		
		// 发接口请求
		send();
	}

	/**
	 * Expects a "data" array whose items carry unitID, unitName and a sectionData array of
	 * sectionID and sectionName. For example, two units where the first has three sections give
	 * two groups, the first with three children. A missing key makes getString throw, which ends
	 * parsing before initTestListData is called, so the previous list stays.
	 */
	private void setNetData(JSONObject object)
	{
		List<ChapterTestEntity> chapterTestEntities = new ArrayList<ChapterTestEntity>();
		try
		{
			JSONArray jsonArray = object.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				ChapterTestEntity chapterTestEntity = new ChapterTestEntity();
				chapterTestEntity.setUnitID(jsonArray.getJSONObject(i).getString("unitID"));
				chapterTestEntity.setUnitName(jsonArray.getJSONObject(i).getString("unitName"));
				List<SectionData> list = new ArrayList<SectionData>();
				JSONArray sectionData = jsonArray.getJSONObject(i).getJSONArray("sectionData");
				for (int j = 0; j < sectionData.length(); j++)
				{
					SectionData sectionDataEntity = new SectionData();
					sectionDataEntity.setSectionID(sectionData.getJSONObject(j).getString("sectionID"));
					sectionDataEntity.setSectionName(sectionData.getJSONObject(j).getString("sectionName"));
					list.add(sectionDataEntity);
				}
				chapterTestEntity.setSectionDataList(list);
				chapterTestEntities.add(chapterTestEntity);
			}
			initTestListData(chapterTestEntities);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送接口
	 */
	private void send()
	{
		// Both the list and the "no test" layout are hidden while the request is in flight, so
		// only the progress dialog shows.
		expandableListView.setVisibility(View.GONE);
		lay_nottest.setVisibility(View.GONE);

		showProgressDialog();

		// Sends userUID as a form body parameter and receives the reply as a Gson JsonObject on
		// the callback.
		Ion.with(this)
		.load(Tools.getServerUrl() + "/phonetest/synch_prac_list.do")
		.setBodyParameter("userUID", Tools.getUserId(this))
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				
				removeProgressDialog();
				
				// The "no test" layout is shown first. Only initTestListData with a non-empty list
				// switches back to the list, so failure, a non-"1" status, a parse error or an
				// empty list all end on this layout.
				expandableListView.setVisibility(View.GONE);
				lay_nottest.setVisibility(View.VISIBLE);
				
				if (result != null) {
					System.out.println("result:" + result);
					
					try {
						String status = result.get("status").getAsString();

						if ("1".equals(status)) {
							
							// Converted to org.json through its text because setNetData parses
							// with org.json rather than Gson.
							JSONObject jsonObject = new JSONObject(result.toString());
							setNetData(jsonObject);

						} else {
							showToast(result.get("msg").getAsString());
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					// When result is null, e carries the failure.
					showToast("网络连接失败");
					e.printStackTrace();
				}
			}
		});
	}

	private ImageButton btnGoHome;
	private ImageButton btnGoVidoTrain;
	private ImageButton btnGoMistakes;

	@Override
	public void initView()
	{
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		txt_NoDataMsg = (TextView) findViewById(R.id.txt_NoDataMsg);
		lay_nottest = (LinearLayout) findViewById(R.id.lay_nottest);
	}

	@Override
	public void initEvent()
	{
		btnGoHome.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(ChapterTestActivity.this, Main2Activity.class);
				startActivity(intent);
			}
		});

		btnGoVidoTrain.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showToast("视频培训");
			}
		});
		
		btnGoMistakes.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showToast("我的错题");
			}
		});
		
		// 应用程序每次只能展开一个子类
		expandableListView.setOnGroupExpandListener(new OnGroupExpandListener()
		{
			// Keeps one group open at a time. For example, expanding group 2 while group 0 is open
			// collapses group 0.
			@Override
			public void onGroupExpand(int groupPosition)
			{
				for (int i = 0; i < expandableListAdapter.getGroupCount(); i++)
				{
					if (i != groupPosition)
					{
						if (expandableListView.isGroupExpanded(i))
						{
							expandableListView.collapseGroup(i);
						}
					}
				}
			}
		});
		expandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener()
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
			}
		});
		expandableListView.setOnChildClickListener(new OnChildClickListener()
		{

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				Intent intent = new Intent();
				intent.setClass(ChapterTestActivity.this, QuestionActivity.class);
				// The extras name the unit and section taken from listEntity at the tapped
				// positions, and "class" identifies this screen as the caller.
				intent.putExtra("unitID", listEntity.get(groupPosition).getUnitID());
				intent.putExtra("unitName", listEntity.get(groupPosition).getUnitName());
				intent.putExtra("SectionID", listEntity.get(groupPosition).getSectionDataList().get(childPosition).getSectionID());
				intent.putExtra("SectionName", listEntity.get(groupPosition).getSectionDataList().get(childPosition).getSectionName());
				intent.putExtra("class", "ChapterTestActivity");
				ChapterTestActivity.this.startActivity(intent);
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}
		});
	}

	@Override
	public void initData()
	{
		// The warning replaces the layout's default no-data text only when the stored value is
		// non-empty.
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		String warning = sp.getString("notestwarning", "");
		if (!TextUtils.isEmpty(warning))
		{
			txt_NoDataMsg.setText(warning);
		}
		// Starts with an empty list and adapter so the view has an adapter before the network
		// result arrives.
		listEntity = new ArrayList<ChapterTestEntity>();

		expandableListAdapter = new MyExpandableListAdapter(ChapterTestActivity.this, listEntity);
		expandableListView.setAdapter(expandableListAdapter);
		mAbHttpUtil = AsyncHttpUtil.getInstance();
	}
	
	/**
	 * 测试列表
	 * @param listData
	 */
    private void initTestListData(List<ChapterTestEntity> listData)
    {
        try 
        {
        	// A new adapter is built rather than the old one updated, keeping listEntity and the
        	// adapter in step. With an empty list the visibility set by the callback is left as
        	// is.
        	listEntity = listData;
    		expandableListAdapter = new MyExpandableListAdapter(ChapterTestActivity.this, listEntity);
    		expandableListView.setAdapter(expandableListAdapter);
    		if(listData.size()>0)
    		{
    			expandableListView.setVisibility(View.VISIBLE);
    			lay_nottest.setVisibility(View.GONE);
    		}
        }catch (Exception e)
        {
		}
    }
}
