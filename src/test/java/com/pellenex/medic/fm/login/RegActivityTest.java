/*
 * Drives the registration screen against the backend from AppTest. sendCode builds a fresh
 * RegActivity, types a phone, taps the send button, waits for the screen to react, and then reads
 * back the code the server stored for that phone in its "sms" records. fillAndSubmit types that
 * code and the rest of the form, submits, and waits for a toast. The tests cover registering after
 * accepting the agreement and then logging in, the countdown thread ending when the screen is
 * destroyed, and the refusal of a short phone number and of a wrong code.
 */
package com.pellenex.medic.fm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.main.Main2Activity;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class RegActivityTest extends AppTest {

	private ActivityController<RegActivity> screen;
	private RegActivity reg;

	private void type(int id, String text) {
		((TextView) reg.findViewById(id)).setText(text);
	}

	/** Asks for a code for the typed phone and returns it as the server "sent" it. */
	private String sendCode(String mobile) throws Exception {
		// Clears old toasts so the wait below is not ended at once by a toast from an earlier
		// step.
		ShadowToast.reset();
		screen = Robolectric.buildActivity(RegActivity.class).setup();
		reg = screen.get();
		type(R.id.txtmobile_num, mobile);
		tap(reg, R.id.btnpostsms);
		// Waits for whichever comes first: the send button turning disabled, or a toast.
		waitFor(() -> !reg.findViewById(R.id.btnpostsms).isEnabled() || lastToast() != null);
		// Locks the store, as giveCard does, so this read does not overlap the server's use of it.
		synchronized (server.store) {
			return Store.str(server.store.find("sms", "mobile", mobile), "code");
		}
	}

	private void fillAndSubmit(String code) throws Exception {
		type(R.id.txtcheck_code, code);
		type(R.id.txtuser_name, "赵六");
		type(R.id.txtidentity_card, "110101200203041236");
		type(R.id.txtpassword, "abc123");
		type(R.id.txtre_password, "abc123");
		tap(reg, R.id.btnsbmint);
		waitFor(() -> lastToast() != null);
	}

	@Test
	public void registerAfterTheAgreementThenLogIn() throws Exception {
		String code = sendCode("13900000009");
		// Submitting stays disabled until the agreement has been accepted.
		assertFalse(reg.findViewById(R.id.btnsbmint).isEnabled());
		tap(reg, R.id.txtReadAgreement);
		IntentForResult read = shadowOf(reg).getNextStartedActivityForResult();
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, read.intent).setup().get();
		tap(agreement, R.id.btnOK);
		// Hands the agreement screen's result back to the registration screen, which then checks
		// the box.
		shadowOf(reg).receiveResult(read.intent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
		assertTrue(((CheckBox) reg.findViewById(R.id.cb_agree)).isChecked());
		fillAndSubmit(code);
		assertEquals("保存成功！", lastToast());
		assertTrue(reg.isFinishing());
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
		assertEquals("13900000009", p.getString("un", null));
		// Only the new user's name is saved for the login screen, not the password.
		assertFalse(p.contains("pw"));
		shadowOf(reg).clearNextStartedActivities();
		// Drops the "保存成功！" toast so that logIn waits for its own answer.
		ShadowToast.reset();
		Intent next = logIn("13900000009", "abc123");
		assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
	}

	private static Set<Thread> timerThreads() {
		// java.util.Timer names its threads "Timer-" followed by a number.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void closingTheScreenStopsTheCountdown() throws Exception {
		Set<Thread> before = timerThreads();
		sendCode("13900000009");
		// The threads that did not exist before sendCode are the ones the code request started,
		// and there must be exactly one.
		Set<Thread> started = timerThreads().stream().filter(t -> !before.contains(t)).collect(Collectors.toSet());
		assertEquals(1, started.size());
		screen.pause().stop().destroy();
		Thread countdown = started.iterator().next();
		waitFor(() -> !countdown.isAlive());
	}

	@Test
	public void badPhoneAndWrongCodeAreRefused() throws Exception {
		// A seven-digit number is refused with a toast, and the store yields an empty code for it.
		assertEquals("", sendCode("1390000"));
		assertEquals("请输入正确的手机号码", lastToast());
		String code = sendCode("13900000009");
		((CheckBox) reg.findViewById(R.id.cb_agree)).setChecked(true);
		// Submits a code that cannot match the one that was sent: "000001" if the sent code is
		// "000000", and "000000" otherwise.
		fillAndSubmit(code.equals("000000") ? "000001" : "000000");
		assertEquals("验证码错误", lastToast());
		assertFalse(reg.isFinishing());
		ShadowToast.reset();
		// logIn returns null when only a toast arrived, so the refused registration created no
		// account.
		assertNull(logIn("13900000009", "abc123"));
	}
}
