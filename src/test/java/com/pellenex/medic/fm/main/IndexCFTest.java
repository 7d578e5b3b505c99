/*
 * Tests the hub's scan button and its explanation-video tile against the backend. scan logs in,
 * waits for the user's major or for a toast, and grants the camera permission. It then taps the
 * scan button, builds the capture screen from the intent the hub asked for, types the code there
 * and confirms, and passes the result back to the hub. It returns the screen the hub opens next.
 * The tests follow a known exam point from its questions to its video, check that an unknown code
 * is refused, play an explanation video, and leave the video list before the stream arrives.
 */
package com.pellenex.medic.fm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.main.video.ExamPointVideoList;
import com.pellenex.medic.fm.main.video.PlayerActivity;
import com.pellenex.medic.fm.testonline.activity.QuestionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class IndexCFTest extends AppTest {

	/** Scans a code on the hub's home page (the camera stand-in takes it typed) and returns what the hub opened. */
	private Intent scan(String code) throws Exception {
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		// The hub's user data has loaded once the major ID reads "1"; a toast ends the wait as
		// well.
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()) || lastToast() != null);
		// Grants the permission before the tap, so the hub finds it already in place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		tap(hub, R.id.qrcodeBtn);
		IntentForResult asked = shadowOf(hub).getNextStartedActivityForResult();
		// The camera launch is also recorded as a plain start; taking it off here leaves the last
		// call to return only the screen opened by the scan.
		shadowOf(hub).getNextStartedActivity();
		CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup().get();
		((EditText) camera.findViewById(android.R.id.edit)).setText(code);
		tap(camera, android.R.id.button1);
		// Delivers the capture screen's result to the hub, as the framework would.
		shadowOf(hub).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		return shadowOf(hub).getNextStartedActivity();
	}

	@Test
	public void scannedExamPointOpensItsQuestionsAndPlaysItsVideo() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"],\"video\":[\"1\"]}");
		Intent open = scan(server.baseUrl() + "/qrCode/WSQrCode2.do?id=1");
		assertEquals(QuestionActivity.class.getName(), open.getComponent().getClassName());
		QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, open).setup().get();
		TextView pages = (TextView) q.findViewById(R.id.txtPageNumber);
		// The page counter reads "1/2" once the exam point's two questions have loaded.
		waitFor(() -> "1/2".equals(pages.getText().toString()));
		assertEquals(View.VISIBLE, q.findViewById(R.id.btnVideo).getVisibility());

		tap(q, R.id.btnVideo);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(q).getNextStartedActivity()) != null);
		assertEquals(ExamPointVideoList.class.getName(), next[0].getComponent().getClassName());
		ExamPointVideoList videos = Robolectric.buildActivity(ExamPointVideoList.class, next[0]).setup().get();
		ListView list = (ListView) videos.findViewById(R.id.listview);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> (next[0] = shadowOf(videos).getNextStartedActivity()) != null);
		// The chosen video opens as an ACTION_VIEW intent whose URL is the server's Play.aspx page
		// for file 101. Only the prefix is compared, up to the CheckCode parameter.
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		String url = next[0].getDataString();
		assertTrue(url, url.startsWith(server.baseUrl() + "/VIEWGOOD/Admin/FlashView/Play.aspx?FileID=101&CheckCode="));
	}

	@Test
	public void unknownCodeIsRefusedAndTheScreenCloses() throws Exception {
		QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, scan(server.baseUrl() + "/qrCode/WSQrCode2.do?id=99")).setup().get();
		// ProgressDialog is a subclass of AlertDialog, so the loading dialog is skipped until the
		// real message appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未找到符合条件的试题！", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the button's click handler can finish the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(q.isFinishing());
	}

	@Test
	public void explanationVideoTileOpensTheVideosAndPlaysOne() throws Exception {
		giveCard("1", "1000000000000001", "{\"videoAnswer\":[\"1\"]}");
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		GridView grid = (GridView) hub.findViewById(R.id.gridview);
		// With this card, the first cell of the grid is 视频讲解.
		assertEquals("视频讲解", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.title)).getText().toString());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = shadowOf(hub).getNextStartedActivity();
		assertEquals(ShowFragmentActivity.class.getName(), open.getComponent().getClassName());
		ShowFragmentActivity shown = Robolectric.buildActivity(ShowFragmentActivity.class, open).setup().get();
		ListView list = (ListView) shown.findViewById(R.id.listview);
		waitFor(() -> list.getCount() > 0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("生命体征习题讲解", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		row.performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(shown).getNextStartedActivity()) != null);
		assertEquals(PlayerActivity.class.getName(), next[0].getComponent().getClassName());
		// The player gets the stream URL with ",Method=Play_Start" appended as the first entry of
		// "playUrl".
		assertEquals(server.baseUrl() + "/video/105.mp4,Method=Play_Start", next[0].getStringArrayListExtra("playUrl").get(0));
	}

	@Test
	public void leavingTheExplanationVideosBeforeTheStreamArrivesStartsNothing() throws Exception {
		giveCard("1", "1000000000000001", "{\"videoAnswer\":[\"1\"]}");
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		GridView grid = (GridView) hub.findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ActivityController<ShowFragmentActivity> shown = Robolectric.buildActivity(ShowFragmentActivity.class,
				shadowOf(hub).getNextStartedActivity()).setup();
		ListView list = (ListView) shown.get().findViewById(R.id.listview);
		waitFor(() -> list.getCount() > 0);
		list.getAdapter().getView(0, null, list).performClick();
		// Destroys the list screen right after the row tap, before the stream's answer can come
		// back.
		shown.pause().stop().destroy();
		long left = System.currentTimeMillis();
		// Gives a late answer two seconds of real time to arrive; nothing may be started after the
		// screen is gone.
		waitFor(() -> System.currentTimeMillis() > left + 2000);
		assertNull(shadowOf(shown.get()).getNextStartedActivity());
	}
}
