/*
 * Robolectric tests for the video training screen, reached as menu row 7 of the hub after a card
 * grants video 1. A three-level tree is expanded to a leaf row whose time text and progress bar
 * come from play records placed in the test server's store. The tests also cover a video of length
 * 0, leaving the screen before its stream request returns, and the pay button's web page.
 */
package com.pellenex.medic.fm.main.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.main.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Store;

public class MyVideoCFTest extends AppTest {

	private Main2Activity hub;
	private ListView list;

	/** A user whose card grants videos opens 视频培训 (menu row 7) and sees the top of the tree. */
	private void openVideos() throws Exception {
		giveCard("1", "1000000000000001", "{\"video\":[\"1\"]}");
		hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		menu(hub, 7);
		waitFor(() -> hub.findViewById(R.id.listview) != null && ((ListView) hub.findViewById(R.id.listview)).getCount() > 0);
		list = (ListView) hub.findViewById(R.id.listview);
	}

	/** Row n's view (each row carries its own click listener). */
	private View row(int n) {
		return list.getAdapter().getView(n, null, list);
	}

	@Test
	public void videoShowsItsProgressAndPlaysItsStream() throws Exception {
		// Edits to the server's store are made while holding its lock, as the other store edits in
		// these tests are.
		synchronized (server.store) {
			// play_time is in milliseconds: 300000 ms is 00:05:00, and against the video's
			// 00:10:00 that gives the 50 asserted below.
			server.store.add("video_plays", Store.obj("user_id", "1", "video_id", "1", "play_time", 300000));
		}
		openVideos();
		// Three top rows. Each click expands one level, so after three clicks row 3 is the first
		// video leaf.
		assertEquals(3, list.getCount());
		row(0).performClick();
		row(1).performClick();
		row(2).performClick();
		View video = row(3);
		assertEquals("体温的测量", ((TextView) video.findViewById(R.id.name_tv)).getText().toString());
		assertEquals("00:05:00/00:10:00", ((TextView) video.findViewById(R.id.time_tv)).getText().toString());
		assertEquals(50, ((ProgressBar) video.findViewById(R.id.progress_horizontal)).getProgress());
		video.performClick();
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda store the intent, which appears only once the stream
		// request has been answered.
		waitFor(() -> (next[0] = shadowOf(hub).getNextStartedActivity()) != null);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next[0]).setup().get();
		// The player is given the stream URL as the server's base URL plus the video path,
		// followed by the ",Method=Play_Start" suffix.
		assertEquals(server.baseUrl() + "/video/101.mp4,Method=Play_Start",
				shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
	}

	@Test
	public void aVideoOfNoLengthShowsNoProgressAndLeavingBeforeItsStreamStartsNothing() throws Exception {
		synchronized (server.store) {
			// With a length of 0 there is nothing to divide the played time by, and the row must
			// still show progress 0.
			server.store.find("videos", "video_id", "4").addProperty("video_time", 0);
		}
		openVideos();
		View video = row(2);
		assertEquals("课程导学", ((TextView) video.findViewById(R.id.name_tv)).getText().toString());
		assertEquals(0, ((ProgressBar) video.findViewById(R.id.progress_horizontal)).getProgress());
		video.performClick();
		// Switching to menu row 0 replaces the video fragment before its stream request is
		// answered.
		menu(hub, 0);
		hub.getSupportFragmentManager().executePendingTransactions();
		long left = System.currentTimeMillis();
		// Two seconds of wall-clock time let any late response arrive, and the check below proves
		// that none of them started a player.
		waitFor(() -> System.currentTimeMillis() > left + 2000);
		assertNull(shadowOf(hub).getNextStartedActivity());
	}

	@Test
	public void payButtonOpensTheBookList() throws Exception {
		openVideos();
		// The pay button opens the book list page served by the same test server.
		hub.findViewById(R.id.btn_pay).performClick();
		Intent next = shadowOf(hub).getNextStartedActivity();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
		assertEquals(server.baseUrl() + "/upload/booklist/booklist.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
