/*
 * Covers the account-binding screen that a login with an unbound card leads to. Cards are placed
 * straight into the server store, and each read or write of it here is synchronized on the store,
 * since the server answers on its own threads. Helpers type into fields, pick from list dialogs
 * and save, waiting for either the next screen or a failure toast; the last cases swap server
 * routes so answers fail or cannot be read.
 */
package com.pellenex.medic.fm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.main.exampoint.ExamPointCF;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import backend.Store;

public class BindAccountActivityTest extends AppTest {

	/**
	 * The screen under test; each case sets it before any helper that types or taps.
	 */
	private BindAccountActivity bind;

	/** An unbound card in the store (a purchase not yet bound); logging in with it answers 91. */
	private void putCard(String cardNo) {
		synchronized (server.store) {
			// user_id is written when the card is bound, which is what cardUser reads back.
			server.store.add("cards", Store.obj("card_id", "c" + cardNo, "card_no", cardNo, "card_pw", "111111",
					"majors", JsonParser.parseString("[\"1\",\"2\"]"), "school_must", "1", "school_id", "", "role_id", "1",
					"user_type", "1", "unit_id", "", "resources", JsonParser.parseString("{\"testOnline\":[\"同步练习\"],\"examPoint\":[\"1\"]}"),
					"user_id", "", "major_id", "", "join_school_id", ""));
		}
	}

	private String cardUser(String cardNo) {
		synchronized (server.store) {
			return Store.str(server.store.find("cards", "card_no", cardNo), "user_id");
		}
	}

	private void type(int id, String text) {
		((TextView) bind.findViewById(id)).setText(text);
	}

	/** Taps a row that opens a list dialog and picks item n of it. */
	private void pick(int row, int n) throws Exception {
		tap(bind, row);
		// A ProgressDialog is also an AlertDialog, so it is skipped: the wait lasts until the list
		// dialog itself is showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
	}

	/** Fills the new-account tab's account, name, ID card, sex and phone. */
	private void fillNewAccount() throws Exception {
		type(R.id.un, "wangxm");
		type(R.id.pw, "abc123");
		type(R.id.pw2, "abc123");
		type(R.id.name, "王小明");
		type(R.id.idcard, "110101200304051237");
		pick(R.id.sexLayout, 0);
		type(R.id.phone, "13900000011");
	}

	/** Saves and returns the activity the login after it starts (null when nothing starts). */
	private Intent save(int button) throws Exception {
		// Earlier toasts are cleared so the wait below reacts only to this save.
		ShadowToast.reset();
		tap(bind, button);
		Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the started Intent; the save-success toast
		// does not end the wait, since success is judged by the next screen starting, while any
		// other toast means the save failed.
		waitFor(() -> (next[0] = shadowOf(bind).getNextStartedActivity()) != null || lastToast() != null && !lastToast().equals("保存成功"));
		return next[0];
	}

	@Test
	public void newAccountBindsTheCardAndLogsIn() throws Exception {
		putCard("2000000000000001");
		bind = Robolectric.buildActivity(BindAccountActivity.class, logIn("2000000000000001", "111111")).setup().get();
		fillNewAccount();
		tap(bind, R.id.verifybtn);
		waitFor(() -> "发送成功！".equals(lastToast()));
		synchronized (server.store) {
			// The code the server stored for this phone is read back instead of being received by
			// SMS.
			type(R.id.verifyCode, Store.str(server.store.find("sms", "mobile", "13900000011"), "code"));
		}
		type(R.id.qq, "20001");
		pick(R.id.eduLayout, 3);
		pick(R.id.subLayout, 0);
		tap(bind, R.id.schoolLayout);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof SchoolChooseDialog);
		ExpandableListView schools = (ExpandableListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		// Child 1 of group 0 in the school dialog's list; clicking it fills the school field.
		schools.getExpandableListAdapter().getChildView(0, 1, false, null, schools).performClick();
		assertEquals("北京护理学校", ((TextView) bind.findViewById(R.id.school)).getText().toString());
		pick(R.id.clsLayout, 0);
		Intent next = save(R.id.tab1SaveBtn);
		assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
		synchronized (server.store) {
			assertEquals(cardUser("2000000000000001"), Store.str(server.store.find("users", "login_name", "wangxm"), "user_id"));
			// The card now points at the new user, and class_id comes from class row 0.
			assertEquals("3", Store.str(server.store.find("users", "login_name", "wangxm"), "class_id"));
		}
	}

	@Test
	public void existingAccountTakesItsSchoolAndClassAndBinds() throws Exception {
		putCard("2000000000000002");
		bind = Robolectric.buildActivity(BindAccountActivity.class, logIn("2000000000000002", "111111")).setup().get();
		tap(bind, R.id.bindTab);
		type(R.id.bindun, "student2");
		type(R.id.bindpw, "123456");
		bind.findViewById(R.id.bindpw).requestFocus();
		waitFor(() -> bind.findViewById(R.id.bindpw).hasFocus());
		pick(R.id.subLayout2, 1);
		// The class field is filled once the school and class for this account have been loaded.
		waitFor(() -> ((TextView) bind.findViewById(R.id.cls2)).getText().length() > 0);
		assertEquals("北京卫生职业学院", ((TextView) bind.findViewById(R.id.school2)).getText().toString());
		Intent next = save(R.id.tab2SaveBtn);
		assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", cardUser("2000000000000002"));
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, next).setup().get();
		menu(hub, 4);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 4 opens the exam-point page, allowed by the examPoint resource on the bound card.
		assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ExamPointCF);
	}

	/** The screen as the login opens it for card 2000000000000009, which needs no school. */
	private static BindAccountActivity openForCard9() {
		Intent fromLogin = new Intent(RuntimeEnvironment.getApplication(), BindAccountActivity.class)
				.putExtra("cardNum", "2000000000000009")
				.putExtra("result", "{\"status\":\"91\",\"majorlist\":[{\"major_id\":\"1\",\"major_name\":\"护理学\"}],"
						+ "\"cardinfolist\":{\"card_id\":\"c9\",\"school_must\":\"0\",\"school_id\":\"\"},"
						+ "\"role_id\":\"1\",\"unit_id\":\"\",\"user_type\":\"1\"}");
		return Robolectric.buildActivity(BindAccountActivity.class, fromLogin).setup().get();
	}

	@Test
	public void cardTheStoreLacksIsRefused() throws Exception {
		// Card 9 is never put in the store, so the bind must fail on the server side.
		bind = openForCard9();
		tap(bind, R.id.bindTab);
		type(R.id.bindun, "student");
		type(R.id.bindpw, "123456");
		pick(R.id.subLayout2, 0);
		assertNull(save(R.id.tab2SaveBtn));
		assertEquals("保存失败", lastToast());
	}

	@Test
	public void theSmsCodeNeedsAnAllChineseNameAndAFailedSendIsReported() throws Exception {
		bind = openForCard9();
		type(R.id.name, "Wang王");
		type(R.id.phone, "13900000011");
		tap(bind, R.id.verifybtn);
		// The name check runs before any request, so its toast is already there without waiting.
		assertEquals("姓名必须输入中文", lastToast());
		type(R.id.name, "王小明");
		server.stop();
		tap(bind, R.id.verifybtn);
		waitFor(() -> "网络连接失败".equals(lastToast()));
	}

	@Test
	public void failedOrUnreadableAnswersAreReported() throws Exception {
		Server.Handler notJson = r -> new Server.Text("text/html; charset=utf-8", "<html>系统维护中</html>");
		bind = openForCard9();
		server.route("/phoneloginservice/querySchoolAndClass.do", notJson);
		tap(bind, R.id.bindTab);
		type(R.id.bindun, "student2");
		type(R.id.bindpw, "123456");
		bind.findViewById(R.id.bindpw).requestFocus();
		// Moving focus off the password field sends the school-and-class query, which gets the
		// HTML answer; the wait then lasts until the dialog shown for it has closed.
		bind.findViewById(R.id.bindun).requestFocus();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());

		tap(bind, R.id.unbindTab);
		fillNewAccount();
		type(R.id.verifyCode, "123456");
		type(R.id.qq, "20001");
		pick(R.id.eduLayout, 3);
		pick(R.id.subLayout, 0);
		// The save checks the user's details first; an HTML answer to that check is reported as a
		// bad reply.
		server.route("/phoneloginservice/CheckuserInfo.do", notJson);
		assertNull(save(R.id.tab1SaveBtn));
		assertEquals("返回参数异常", lastToast());
		// the check is answered, then the server goes away before the save reaches it
		CountDownLatch checked = new CountDownLatch(1);
		server.route("/phoneloginservice/CheckuserInfo.do", r -> {
			checked.countDown();
			// This check answers well-formed JSON and releases the latch, so the save moves on to
			// its next request.
			return Store.obj("loginnamedata", "", "mobildata", "", "qqdata", "", "idcarddata", "");
		});
		ShadowToast.reset();
		tap(bind, R.id.tab1SaveBtn);
		assertTrue(checked.await(30, TimeUnit.SECONDS));
		// The pause lets the check's answer reach the screen before the server stops, so the
		// failure lands on the save request.
		Thread.sleep(500);
		server.stop();
		waitFor(() -> lastToast() != null);
		assertEquals("网络连接失败", lastToast());
	}
}
