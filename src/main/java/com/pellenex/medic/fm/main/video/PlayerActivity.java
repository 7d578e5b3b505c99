/*
 * Plays one video in a VideoView with the platform's MediaController. onCreate sets the title from
 * the "name" extra and styles the bar, then runs initView, initEvent and initData in that order.
 * The view must exist before the controller is attached and playback starts.
 */
package com.pellenex.medic.fm.main.video;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.common.IInit;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.ArrayList;

/**
 * Plays the first address of the string-list extra "playUrl"; the extra "name" is the title.
 */
public class PlayerActivity extends SmartActivity implements IInit {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_player);
		SmartTitleBar titleBar = getTitleBar();
		titleBar.setTitleText(getIntent().getStringExtra("name"));
		titleBar.setLogo(R.drawable.button_selector_back);
		titleBar.getLogoView().setPadding(0, 0, 0, 0);
		titleBar.setTitleBarBackground(R.color.new_orange);
		titleBar.setTitleTextMargin(0, 0, 0, 0);
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		setTitleBarAbove(true);
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		videoView = (VideoView) findViewById(R.id.videoView);
	}

	@Override
	public void initEvent() {
		videoView.setMediaController(new MediaController(this));
	}

	@Override
	public void initData() {
		// Only index 0 is played. A missing extra gives null and an empty list has no index 0, so
		// callers must pass at least one address.
		ArrayList<String> playUrl = getIntent().getStringArrayListExtra("playUrl");
		videoView.setVideoURI(Uri.parse(playUrl.get(0)));
		// start may follow setVideoURI at once; VideoView begins playback when the stream has been
		// prepared.
		videoView.start();
	}
}
