/*
 * Runs the hub screen under Robolectric after a student login and checks what the menu allows. The
 * card granted beforehand decides the outcome: no card gets refusal toasts and an empty tile grid,
 * while a paid card opens the online tests and personal info. The file also covers the
 * device-authorisation dialog, the unread-message notification, an empty major list, and the back
 * and exit prompts. Every test builds the hub from the intent that logIn returns and then waits on
 * the shared AppUser singleton or on the toasts, dialogs and notifications the hub posts.
 */
package com.pellenex.medic.fm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class Main2ActivityTest extends AppTest {

	/**
	 * Asserting the target class first makes a login that routes elsewhere fail here, not later.
	 * The wait ends on either outcome of the major load: a toast for a student with no major, or
	 * major ID "1" for one with a card.
	 */
	private Main2Activity hub(Intent login) throws Exception {
		assertEquals(Main2Activity.class.getName(), login.getComponent().getClassName());
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, login).setup().get();
		waitFor(() -> lastToast() != null || "1".equals(AppUser.getInstance().getMajorID()));
		return hub;
	}

	/**
	 * The fragment that menu rows swap into content_frame, so a test can see which screen a row
	 * opened.
	 */
	private static Object content(Main2Activity hub) {
		return hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void unpaidUserIsRefusedOnlineTestsAndHasNoTiles() throws Exception {
		// No giveCard call here, so menu row 1 is refused with a toast, the index fragment stays,
		// and its grid has no tiles.
		Main2Activity hub = hub(logIn("student", "123456"));
		menu(hub, 1);
		assertEquals("您没有定制在线答题", lastToast());
		assertTrue(content(hub) instanceof IndexCF);
		assertEquals(0, ((android.widget.GridView) hub.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void paidUserOpensTheRowsAndPersonalInfo() throws Exception {
		// The card JSON opens one online test type, so the grid below shows exactly one tile.
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"],\"userInfo\":[\"1\"]}");
		Main2Activity hub = hub(logIn("student", "123456"));
		// hub() can also return on a toast, so this waits again for the major to load before
		// counting tiles.
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
		assertEquals(1, ((android.widget.GridView) hub.findViewById(R.id.gridview)).getCount());
		menu(hub, 1);
		// Idling the main looper lets the fragment transaction started by the menu commit before
		// content is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(content(hub) instanceof TestOnlineCF);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// Standard output is captured while personal info loads, and it is restored in the finally
		// block even if the wait times out, so later tests still print normally.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			menu(hub, 9);
			waitFor(() -> hub.findViewById(R.id.listview) != null && ((ListView) hub.findViewById(R.id.listview)).getCount() > 0);
		} finally {
			System.setOut(out);
		}
		// The captured output must not contain this value.
		assertFalse(printed.toString().contains("110101200001011234"));
		ListView info = (ListView) hub.findViewById(R.id.listview);
		TextView first = (TextView) info.getAdapter().getView(0, null, info).findViewById(R.id.value);
		assertEquals("张三", first.getText().toString());
		hub.findViewById(R.id.btnexit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceCheckRefusesAndClosesTheHub() throws Exception {
		// Reporting external storage as mounted sends the hub down the device check that ends in
		// refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main2Activity hub = hub(logIn("student", "123456"));
		// ProgressDialog extends AlertDialog, so the wait skips a loading dialog that may be the
		// latest one shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本设备未获授权，不能使用本软件！", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(hub.isFinishing());
	}

	@Test
	public void unreadMessagesPostANotification() throws Exception {
		// With messages opened by the card, the hub posts a notification whose text carries the
		// unread count.
		giveCard("1", "1000000000000001", "{\"message\":[\"1\"]}");
		Main2Activity hub = hub(logIn("student", "123456"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		String text = shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString();
		assertEquals("您有2条系统消息，请确认", text);
	}

	@Test
	public void unreadCountForAMenuRowOffScreenIsSkipped() throws Exception {
		giveCard("1", "1000000000000001", "{\"message\":[\"1\"]}");
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		ListView menu = (ListView) hub.findViewById(R.id.menu_list);
		// Shrinking the menu to 20 pixels leaves most rows without a child view. The unread count
		// must then skip the rows it cannot find, and the notification is still expected
		// afterwards.
		menu.getLayoutParams().height = 20;
		menu.requestLayout();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(menu.getChildCount() < 9);
	}

	@Test
	public void anEmptyMajorListKeepsTheHubOpen() throws Exception {
		long[] answered = {0};
		// The major list route is replaced with status "1" and an empty array, and the time it
		// answers is recorded.
		server.route("/phone_qaOnline/getUserMajorList.do", r -> {
			answered[0] = System.currentTimeMillis();
			return backend.Store.obj("status", "1", "data", new com.google.gson.JsonArray());
		});
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		// Waiting a full second past the answer gives the hub time to react before checking that
		// it stayed open.
		waitFor(() -> answered[0] > 0 && System.currentTimeMillis() > answered[0] + 1000);
		assertFalse(hub.isFinishing());
	}

	@Test
	public void backAsksAgainAndExitAsksToConfirm() throws Exception {
		Main2Activity hub = hub(logIn("student", "123456"));
		assertEquals("您还没有开通专业", lastToast());
		// One back press only shows a toast asking for a second press; menu row 11 then opens the
		// exit confirmation.
		hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("再按一次退出程序", lastToast());
		menu(hub, 11);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("您确定要退出吗?"));
	}
}
