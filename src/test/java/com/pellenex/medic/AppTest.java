package com.pellenex.medic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Server;
import backend.Store;

/** Runs each test against the backend replacement, started on the manifest's SERVER_HOST port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Server.start(18080, "stubs/server/data.json");
		Tools.setApplication(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		// requests still in flight call back into no later test
		Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
		server.stop();
	}

	/** Runs the main looper and its clock until the condition holds (network answers arrive on it). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a user paid: a card bound to them that grants these resources, put into the store here. */
	protected void giveCard(String userId, String cardNo, String resources) {
		synchronized (server.store) {
			server.store.add("cards", Store.obj("card_id", cardNo, "card_no", cardNo, "card_pw", "1",
					"majors", JsonParser.parseString("[\"1\"]"), "school_must", "0", "school_id", "", "role_id", "1",
					"user_type", "1", "unit_id", "", "resources", JsonParser.parseString(resources),
					"user_id", userId, "major_id", "1"));
		}
	}

	/** Logs in through the login screen and returns the intent it started. */
	protected Intent logIn(String name, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.un)).setText(name);
		((EditText) login.findViewById(R.id.pw)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || lastToast() != null);
		return next[0];
	}

	/** Taps row N of the hub's left menu. */
	protected static void menu(Activity hub, int row) {
		ListView list = (ListView) hub.findViewById(R.id.menu_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	protected static String lastToast() {
		CharSequence t = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	protected static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}
}
