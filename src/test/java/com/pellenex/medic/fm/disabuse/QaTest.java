package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.main.Main2Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Server;

/** A paid user (message and qaOnline) logged in, on the hub, with helpers for the Q&A board's screens. */
abstract class QaTest extends AppTest {

	/** Logs in user 1 with a card for the message centre and the Q&A board; returns the hub's Intent. */
	protected Intent logInPaid() throws Exception {
		giveCard("1", "1000000000000001", "{\"message\":[\"1\"],\"qaOnline\":[\"1\"]}");
		return logIn("student", "123456");
	}

	/** Logs the paid user in and opens the board from the hub's menu row 5, as the user does. */
	protected ActivityController<DisabuseActivity> openBoard() throws Exception {
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logInPaid()).setup().get();
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
		menu(hub, 5);
		Intent board = shadowOf(hub).getNextStartedActivity();
		assertEquals(DisabuseActivity.class.getName(), board.getComponent().getClassName());
		ActivityController<DisabuseActivity> c = Robolectric.buildActivity(DisabuseActivity.class, board).setup();
		waitFor(() -> list(c.get(), 0).getCount() > 0 && list(c.get(), 1).getCount() > 0);
		return c;
	}

	/** The list of tab 0 (我的提问) or tab 1 (其他提问). */
	protected static ListView list(DisabuseActivity board, int tab) {
		return (ListView) board.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.listview);
	}

	protected static List<String> titles(DisabuseActivity board, int tab) {
		ListView lv = list(board, tab);
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			t.add(((QuestionInfo) lv.getAdapter().getItem(i)).getQa_title());
		}
		return t;
	}

	/** Waits for the screen to start TreeSelectActivity, taps its row there and hands the choice back. */
	protected static void pickTree(Activity screen, int row) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null && TreeSelectActivity.class.getName()
				.equals(shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		IntentForResult req = shadowOf(screen).getNextStartedActivityForResult();
		TreeSelectActivity tree = Robolectric.buildActivity(TreeSelectActivity.class, req.intent).setup().get();
		ListView lv = (ListView) tree.findViewById(R.id.listview);
		lv.getAdapter().getView(row, null, lv).performClick();
		shadowOf(screen).receiveResult(req.intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
	}

	/** Lets the network answers in flight arrive (a second refresh would add its rows now). */
	protected static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Stops the server as if the phone were offline; {@link #serverBack} restarts it with the same store. */
	protected File serverDown() throws Exception {
		File saved = File.createTempFile("store", ".json");
		saved.deleteOnExit();
		Files.write(saved.toPath(), server.store.root.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		return saved;
	}

	/** The server is back (a new session: the user logs in again). */
	protected void serverBack(File saved) throws Exception {
		server = Server.start(18080, saved.getPath());
		ShadowToast.reset();
		logIn("student", "123456");
	}
}
