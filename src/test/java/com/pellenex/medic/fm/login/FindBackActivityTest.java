/*
 * Tests password recovery by SMS code and ID card. recover builds a fresh screen, asks a code for
 * the phone, reads it from the store's sms table under its lock once the submit button is enabled,
 * fills the ID card and the new password twice, submits and returns the toast that follows.
 */
package com.pellenex.medic.fm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.main.Main2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class FindBackActivityTest extends AppTest {

	private FindBackActivity find;

	private void type(int id, String text) {
		((TextView) find.findViewById(id)).setText(text);
	}

	/** Asks for a code, fills the form with it and this ID card and submits; returns the toast shown. */
	private String recover(String mobile, String idCard) throws Exception {
		find = Robolectric.buildActivity(FindBackActivity.class).setup().get();
		type(R.id.phone, mobile);
		tap(find, R.id.verifybtn);
		// The submit button turning enabled marks the code request as answered.
		waitFor(() -> find.findViewById(R.id.submitBtn).isEnabled());
		synchronized (server.store) {
			type(R.id.verifycode, Store.str(server.store.find("sms", "mobile", mobile), "code"));
		}
		type(R.id.idCard, idCard);
		type(R.id.pw, "newpw1");
		type(R.id.pw2, "newpw1");
		ShadowToast.reset();
		tap(find, R.id.submitBtn);
		waitFor(() -> lastToast() != null);
		return lastToast();
	}

	@Test
	public void recoverThenOnlyTheNewPasswordLogsIn() throws Exception {
		assertEquals("保存成功！", recover("13800000001", "110101200001011234"));
		assertTrue(find.isFinishing());
		ShadowToast.reset();
		// logIn returns null when the login is refused; the old password no longer works.
		assertNull(logIn("student", "123456"));
		assertEquals("用户名或密码错误", lastToast());
		ShadowToast.reset();
		Intent next = logIn("student", "newpw1");
		assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void unregisteredPhoneAndWrongIdCardAreRefused() throws Exception {
		assertEquals("该手机号未注册", recover("13900000077", "110101200001011234"));
		assertEquals("身份证号与手机号不符", recover("13800000001", "110101200001019999"));
		// find now holds the screen from the mismatched ID card case, which must stay open.
		assertFalse(find.isFinishing());
	}
}
