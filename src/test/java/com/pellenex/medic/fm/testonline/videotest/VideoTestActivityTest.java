/*
 * Tests VideoTestActivity opened as if from a scanned code: the intent carries a qrcode URL on the
 * test server and the caller's class name. One test logs in a student whose card covers 同步练习 and
 * loads a two-question exercise. It plays the first question's video in PlayerActivity, saves, and
 * reads the saved answer row back from the server's store. The other two tests check that no
 * screen starts after a failed load, or after the exercise screen is destroyed while its video is
 * still being looked up.
 */
package com.pellenex.medic.fm.testonline.videotest;

import static org.junit.Assert.assertEquals;
import static com.pellenex.medic.fm.testonline.activity.QuestionActivityTest.option;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.main.video.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

public class VideoTestActivityTest extends AppTest {

	/** The screen as the hub opens it after the camera has read the exercise's code. */
	private Intent scanned() {
		return new Intent(RuntimeEnvironment.getApplication(), VideoTestActivity.class)
				.putExtra("qrcode", server.baseUrl() + "/qrCode/WSQrCode3.do").putExtra("class", "Main2Activity");
	}

	@Test
	public void videoQuestionsPlayTheirVideoAndSave() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"]}");
		logIn("student", "123456");
		Intent scanned = scanned();
		VideoTestActivity v = Robolectric.buildActivity(VideoTestActivity.class, scanned).setup().get();
		TextView pages = (TextView) v.findViewById(R.id.txtPageNumber);
		// Both questions have arrived once the page counter reads 1/2; the pending-count wait lets
		// any remaining requests end too.
		waitFor(() -> "1/2".equals(pages.getText().toString()));
		waitFor(() -> Ion.getDefault(v).getPendingRequestCount(v) == 0);

		// The first question's page is reached through the pager's adapter, and its centre play
		// icon is what asks for the video.
		View page = ((FragmentPagerAdapter) ((ViewPager) v.findViewById(R.id.contentView)).getAdapter()).getItem(0).getView();
		page.findViewById(R.id.player_center_iv).performClick();
		Intent[] play = new Intent[1];
		// The player starts asynchronously, so the next started intent is polled for; the one-slot
		// array carries it out of the lambda.
		waitFor(() -> (play[0] = shadowOf(v).getNextStartedActivity()) != null);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play[0]).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		// The player is given the video's URL with ",Method=Play_Start" appended.
		assertEquals(server.baseUrl() + "/video/101.mp4,Method=Play_Start", shadowOf(video).getVideoURIString());

		option(page, "C").performClick();
		v.findViewById(R.id.btnSave).performClick();
		waitFor(v::isFinishing);
		JsonObject saved = server.store.filter("answers", "user_id", "1").get(0);
		assertEquals("video", Store.str(saved, "source"));
		// There is one entry per question: C for the first and an empty string for the unanswered
		// second.
		assertEquals("[\"C\",\"\"]", Store.arr(saved, "answers").toString());
	}

	@Test
	public void afterAFailedLoadTheButtonsDoNothing() throws Exception {
		Intent scanned = scanned();
		// The server is stopped before the screen is built, so its load fails; the buttons are
		// tried only once an alert dialog shows.
		server.stop();
		VideoTestActivity v = Robolectric.buildActivity(VideoTestActivity.class, scanned).setup().get();
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		tap(v, R.id.btnGetUnDone);
		tap(v, R.id.btnGetAnlysis);
		tap(v, R.id.btnGetAnlysis2);
		assertEquals(null, shadowOf(v).getNextStartedActivity());
	}

	@Test
	public void leavingBeforeTheVideoIsFoundStartsNoPlayer() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"]}");
		logIn("student", "123456");
		Intent scanned = scanned();
		ActivityController<VideoTestActivity> c = Robolectric.buildActivity(VideoTestActivity.class, scanned).setup();
		VideoTestActivity v = c.get();
		waitFor(() -> "1/2".equals(((TextView) v.findViewById(R.id.txtPageNumber)).getText().toString()));
		waitFor(() -> Ion.getDefault(v).getPendingRequestCount(v) == 0);
		((FragmentPagerAdapter) ((ViewPager) v.findViewById(R.id.contentView)).getAdapter()).getItem(0).getView()
				.findViewById(R.id.player_center_iv).performClick();
		// The screen is torn down right after the tap; real time then passes and the looper
		// drains, so a late lookup result would have had its chance to start the player.
		c.pause().stop().destroy();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(v).getNextStartedActivity());
	}
}
