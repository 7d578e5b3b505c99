/*
 * Shows a list of training videos passed in by the starting intent and, on a tap, asks the server
 * for a play code before opening the video. onCreate sets up the title bar, reads the list and
 * builds the ListView. Each item click runs getPlayCode, which posts the video id and waits behind
 * a progress dialog. On success it builds a playback URL and hands it to whichever app can view
 * it. The adapter fills rows from the same list the click handler indexes, so positions match.
 */
package com.pellenex.medic.fm.main.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;
import java.util.List;

public class ExamPointVideoList extends SmartActivity {
	private List<VideoInfo> videoList = new ArrayList<VideoInfo>();
	private ListView videoListView;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setAbContentView(R.layout.point_cf_video);

		SmartTitleBar lTitleBar = getTitleBar();
		lTitleBar.setTitleText("视频培训");
		lTitleBar.setLogo(R.drawable.button_selector_back);
		lTitleBar.setTitleBarBackground(R.color.plan_blue);
		lTitleBar.setTitleTextMargin(10, 0, 0, 0);
		lTitleBar.setLogoLine(R.drawable.line);
		lTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);

		// The starting intent must carry a serializable List<VideoInfo> under "videoList"; without
		// it the next line throws a NullPointerException.
		videoList = (List<VideoInfo>) getIntent().getSerializableExtra("videoList");
		System.out.println("视频个数：" + videoList.size());
		initView();
	}

	private void initView() {
		videoListView = (ListView) findViewById(R.id.listview);
		mAdapter = new MyAdapter(this, videoList);
		videoListView.setAdapter(mAdapter);
		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes videoList, the same list object given to the adapter, so the
				// tapped row and the fetched video agree.
				VideoInfo video = videoList.get(position);
				getPlayCode(video);
			}
		});

	}

	/**
	 * The progress dialog stays up until the callback runs, and onCompleted removes it first so
	 * every outcome (success, server message or network failure) clears it.
	 */
	private void getPlayCode(final VideoInfo video) {
		showProgressDialog();
		Ion.with(this).load(Tools.getServerUrl() + "/videointerface/PlayCodeGet.do")
				.setBodyParameter("video_main_id", video.getVideo_main_id()).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						removeProgressDialog();
						if (result != null) {
							System.out.println("result:" + result);
							// Success is judged by the presence of play_time rather than a status
							// field; playcode is then read too, and both are appended with "&", so
							// phone_url must already hold a query string. E.g. phone_url "p?id=7",
							// playcode "ab", play_time "3" and user "u1" give
							// "p?id=7&CheckCode=ab&videodisplay_minite=3&userid=u1".
							if (result.has("play_time")) {
								String url = video.getPhone_url() + "&CheckCode=" + result.get("playcode").getAsString()
										+ "&videodisplay_minite=" + result.get("play_time").getAsString() + "&userid="
										+ Tools.getUserId(ExamPointVideoList.this);
								Log.d("lcz", url);
								// ACTION_VIEW with the URL as data lets the system pick whichever
								// installed app handles that URI.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							} else
								Toast.makeText(ExamPointVideoList.this, result.get("msg").getAsString(),
										Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ExamPointVideoList.this, "网络连接失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}
				});

	}

	private View.OnClickListener videoItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			VideoInfo video = (VideoInfo) v.getTag();
			getPlayCode(video);
		}
	};

	private class MyAdapter extends BaseListAdapter<VideoInfo> {
		public MyAdapter(Context context) {
			super(context);
		}

		public MyAdapter(Context context, List<VideoInfo> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated and its TextViews cached in a ViewHolder tag
			// only when convertView is null, otherwise the cached holder is reused; the text is
			// rebound below in both cases.
			if (convertView == null) {
				convertView = getmInflater().inflate(R.layout.exam_point_video_list_item, null);
				holder = new ViewHolder();
				holder.lecture = (TextView) convertView.findViewById(R.id.lecture_tv);
				holder.name = (TextView) convertView.findViewById(R.id.name_tv);
				holder.time = (TextView) convertView.findViewById(R.id.time_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			VideoInfo video = getList().get(position);
			holder.lecture.setText(video.getLecturer());
			holder.name.setText(video.getVideo_name());
			holder.time.setText(video.getVideo_time());
			
			return convertView;
		}

		private class ViewHolder {
			TextView lecture, name, time, playTime;
		}

	}
}
