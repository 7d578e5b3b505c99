/*
 * Checks login against the test server: success opens the hub and saves the uid in the login
 * preferences, while a wrong password and a reply lacking a status each give a toast and no next
 * screen.
 */
package com.pellenex.medic.fm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.fm.main.Main2Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

public class LoginActivityTest extends AppTest {

	@Test
	public void loginOpensTheHubAndStoresTheUid() throws Exception {
		Intent next = logIn("student", "123456");
		assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
		assertEquals("1", p.getString("uid", null));
		// The un entry is saved as empty after this login.
		assertEquals("", p.getString("un", null));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertNull(logIn("student", "wrong"));
		assertEquals("用户名或密码错误", lastToast());
	}

	@Test
	public void replyWithoutAStatusIsReported() throws Exception {
		// The security-check route answers JSON with a message but no status field.
		server.route("/bus_syrj_security_check", r -> Store.obj("msg", "系统维护中"));
		assertNull(logIn("student", "123456"));
		assertEquals("返回参数异常", lastToast());
	}
}
