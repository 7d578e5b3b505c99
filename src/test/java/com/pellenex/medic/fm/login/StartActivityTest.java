/*
 * Checks that the splash screen, after its delay, opens LoginActivity with the name and password
 * saved in the "login" preferences already in the fields.
 */
package com.pellenex.medic.fm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pellenex.medic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void splashOpensLoginWithSavedNameAfterItsTimer() throws Exception {
		// commit() writes the preferences before it returns, so they are in place before the
		// splash is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("un", "student").putString("pw", "secret").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = null;
		long end = System.currentTimeMillis() + 6000;
		// Sleeps in real time and runs the main looper between checks, for up to six seconds, so
		// that the splash's delayed start can run.
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(start).getNextStartedActivity();
		}
		assertNotNull("the splash opened nothing", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("student", ((EditText) login.findViewById(R.id.un)).getText().toString());
		assertEquals("secret", ((EditText) login.findViewById(R.id.pw)).getText().toString());
	}
}
