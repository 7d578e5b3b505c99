/*
 * Robolectric tests of card activation against the stub backend. Each test seeds cards, logs in,
 * and drives the activation screen through card number, password, major and school pickers and 提交.
 * It then checks toasts, the hub's fragments, the user's resources and the store. Pickers are real
 * activities built from the recorded intents, and their results are handed back by hand with
 * receiveResult. Store access is synchronized on server.store, as in AppTest.
 */
package com.pellenex.medic.fm.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.login.LoginActivity;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.main.TestOnlineCF;
import com.pellenex.medic.fm.main.exampoint.ExamPointCF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class CardActivationActivityTest extends AppTest {

	/** Logs in with 记住密码 ticked (the silent re-login after activation reads the saved name and password). */
	private Intent logInRemembered() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.un)).setText("student");
		((EditText) login.findViewById(R.id.pw)).setText("123456");
		((CheckBox) login.findViewById(R.id.cBoxAutoLog)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		// The login screen finishes once the login has succeeded, so this wait ends only after the
		// answer has arrived.
		waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** The activation screen as the hub's 卡号激活 row opens it. */
	private static CardActivationActivity screen() {
		return Robolectric.buildActivity(CardActivationActivity.class, new Intent()).setup().get();
	}

	/** Types the card and its password; leaving the password field checks the card. */
	private static void enterCard(CardActivationActivity card, String no, String pw) {
		((EditText) card.findViewById(R.id.txtcard_no)).setText(no);
		// Focusing the password field first makes the later focus move count as leaving it, even
		// if it never had focus.
		card.findViewById(R.id.txt_password).requestFocus();
		((EditText) card.findViewById(R.id.txt_password)).setText(pw);
		card.findViewById(R.id.txt_name).requestFocus();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts the screen that `from` started last. */
	private static Activity open(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class is taken by name from the intent so any screen can be opened, and the same
		// intent is passed so its extras reach it.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** Taps row n of the picker's list once it has loaded, and hands its pick back to the screen that opened it. */
	private static void pick(Activity from, Activity picker, int row) throws InterruptedException {
		ListView list = (ListView) picker.findViewById(R.id.listview);
		waitFor(() -> list.getCount() > row);
		// getView builds a fresh row that is not attached to the list. performClick therefore
		// reaches only listeners set on the row itself.
		list.getAdapter().getView(row, null, list).performClick();
		// Only a picker that finished after the tap has a pick to return. One that opened a
		// further level, as the region list does, stays open.
		if (picker.isFinishing()) {
			shadowOf(from).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		}
	}

	private String cardUser(String no) {
		synchronized (server.store) {
			return Store.str(server.store.find("cards", "card_no", no), "user_id");
		}
	}

	@Test
	public void activationWithoutARememberedPasswordReachesTheHubWithTheCardsFeatures() throws Exception {
		// An empty user_id leaves the card unbound, so the check accepts it.
		giveCard("", "1000000000000001", "{\"testOnline\":[\"同步练习\"],\"examPoint\":[\"1\"]}");
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		// Waiting for this toast lets the hub's start-up requests answer before the menu is used.
		waitFor(() -> "您还没有开通专业".equals(lastToast()));
		menu(hub, 10);
		CardActivationActivity card = (CardActivationActivity) open(hub);

		enterCard(card, "1000000000000001", "1");
		// The name fills in only after the server has accepted the card and its password.
		waitFor(() -> "张三".equals(text(card, R.id.txt_name)));
		tap(card, R.id.lay_major);
		pick(card, open(card), 0);
		assertEquals("护理学", text(card, R.id.txt_major));
		tap(card, R.id.btnsubmit);
		waitFor(() -> card.isFinishing());

		// The card is now bound to the logged-in student, whose user_id in the stub data is "1".
		assertEquals("1", cardUser("1000000000000001"));
		menu(hub, 1);
		// Fragment transactions commit on the main looper; idling runs them before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TestOnlineCF);
		menu(hub, 4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ExamPointCF);
		// the session still holds: the next card check is answered, not 登录已过期
		enterCard(screen(), "1000000000000001", "1");
		waitFor(() -> "该卡已被绑定".equals(lastToast()));
	}

	@Test
	public void cardThatNeedsASchoolAddsItsFeaturesOnceTheSchoolIsPicked() throws Exception {
		giveCard("", "1000000000000002", "{\"video\":[\"1\"],\"weakKnolodge\":[\"1\"]}");
		synchronized (server.store) {
			// This card now needs a school, so 提交 asks for one first.
			server.store.find("cards", "card_no", "1000000000000002").addProperty("school_must", "1");
		}
		logInRemembered();
		CardActivationActivity card = screen();
		enterCard(card, "1000000000000002", "1");
		waitFor(() -> "张三".equals(text(card, R.id.txt_name)));
		tap(card, R.id.lay_major);
		pick(card, open(card), 0);
		tap(card, R.id.btnsubmit);
		// The school check is made on the device, so the toast is present without a wait.
		assertEquals("请选择所在学校", lastToast());

		tap(card, R.id.txt_school);
		Activity regions = open(card);
		// Row 1 of the region list opens the school list. The school pick goes back to the region
		// screen, whose result is then passed on to the card screen.
		pick(card, regions, 1);
		pick(regions, open(regions), 0);
		shadowOf(card).receiveResult(regions.getIntent(), Activity.RESULT_OK, shadowOf(regions).getResultIntent());
		assertEquals("上海医药高等专科学校", text(card, R.id.txt_school));
		tap(card, R.id.btnsubmit);
		waitFor(() -> card.isFinishing());

		// The silent re-login loaded this card's grants; testOnline, which the card does not list,
		// stays null.
		assertArrayEquals(new String[] { "1" }, AppUser.getInstance().getR().getVideo());
		assertArrayEquals(new String[] { "1" }, AppUser.getInstance().getR().getWeakKnolodge());
		assertNull(AppUser.getInstance().getR().getTestOnline());
		synchronized (server.store) {
			// "3" is the id of the school picked above, now saved on the user.
			assertEquals("3", Store.str(server.store.find("users", "user_id", "1"), "school_id"));
		}
	}

	@Test
	public void emptyOrUnknownCardIsRefused() throws Exception {
		logIn("student", "123456");
		CardActivationActivity card = screen();
		tap(card, R.id.btnsubmit);
		assertEquals("请输入卡号", lastToast());
		enterCard(card, "", "1");
		// An empty number is also refused when the password field is left, with its own message
		// ending in ！.
		assertEquals("请输入卡号！", lastToast());

		enterCard(card, "1000000000000009", "1");
		waitFor(() -> "卡号或密码错误".equals(lastToast()));
		// A wrong card leaves the name field empty.
		assertEquals("", text(card, R.id.txt_name));
	}

	@Test
	public void alreadyBoundCardIsRefused() throws Exception {
		// This card is bound to user "3", someone other than the student.
		giveCard("3", "1000000000000003", "{\"userInfo\":[\"1\"]}");
		giveCard("", "1000000000000004", "{\"userInfo\":[\"1\"]}");
		logInRemembered();
		CardActivationActivity card = screen();
		enterCard(card, "1000000000000003", "1");
		waitFor(() -> "该卡已被绑定".equals(lastToast()));

		// checked while free, bound elsewhere before 提交
		enterCard(card, "1000000000000004", "1");
		waitFor(() -> "张三".equals(text(card, R.id.txt_name)));
		tap(card, R.id.lay_major);
		pick(card, open(card), 0);
		synchronized (server.store) {
			// The card is bound elsewhere after the check has passed, so only the check at 提交 can
			// catch it.
			server.store.find("cards", "card_no", "1000000000000004").addProperty("user_id", "3");
		}
		// The earlier toast had the same text, so it is cleared to make the wait see only the
		// answer to 提交.
		ShadowToast.reset();
		tap(card, R.id.btnsubmit);
		waitFor(() -> "该卡已被绑定".equals(lastToast()));
		assertFalse(card.isFinishing());
		// The screen stays open and the card keeps the other owner.
		assertEquals("3", cardUser("1000000000000004"));
	}

	@Test
	public void reLoginAnswerWithoutAStatusIsReported() throws Exception {
		giveCard("", "1000000000000005", "{\"userInfo\":[\"1\"]}");
		logInRemembered();
		CardActivationActivity card = screen();
		enterCard(card, "1000000000000005", "1");
		waitFor(() -> "张三".equals(text(card, R.id.txt_name)));
		tap(card, R.id.lay_major);
		pick(card, open(card), 0);
		// The silent re-login is answered with no status field.
		server.route("/bus_syrj_security_check", r -> Store.obj("msg", "系统维护中"));
		tap(card, R.id.btnsubmit);
		waitFor(() -> "返回参数异常".equals(lastToast()));
		// The binding was saved before the re-login answer failed.
		assertEquals("1", cardUser("1000000000000005"));
	}

	@Test
	public void schoolListAnswerWithoutAListEmptiesTheList() throws Exception {
		ActivityController<School1Activity> schools = Robolectric.buildActivity(School1Activity.class).setup();
		ListView list = (ListView) schools.get().findViewById(R.id.listview);
		// The stub data holds three schools.
		waitFor(() -> list.getCount() == 3);
		// data comes as an empty string instead of an array.
		server.route("/phoneloginservice/SelSchool2.do", r -> Store.obj("error_code", "1", "data", ""));
		// Pausing and resuming makes the screen request the list again.
		schools.pause().resume();
		waitFor(() -> list.getCount() == 0);
	}
}
