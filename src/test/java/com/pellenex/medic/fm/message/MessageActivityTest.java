/*
 * Robolectric tests for the message centre, with its system-message tab and its student–teacher
 * dialog tab. Before each test both users get the message card. Helpers build screens and then
 * settle until no progress dialog is showing, and they reach the tab fragments through their
 * static getInstance. The tests log in as the student and as the teacher in turn, so state carries
 * over only through the server: read marks, deletions that affect one user only, an answer raising
 * the hub's badge, and a server restarted from a saved store.
 */
package com.pellenex.medic.fm.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.message.entity.DialogInfo;
import com.pellenex.medic.fm.message.fmt.DialogListFragment;
import com.pellenex.medic.fm.message.fmt.SysMessageListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Server;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

public class MessageActivityTest extends AppTest {

	/**
	 * Card contents that grant the message feature, shared by both test users.
	 */
	private static final String MESSAGE = "{\"message\":[\"1\"]}";

	@Before
	public void cards() {
		// Tests switch between the student and the teacher accounts, so both user ids hold the
		// card before any test runs.
		giveCard("1", "1000000000000001", MESSAGE);
		giveCard("2", "1000000000000002", MESSAGE);
	}

	/** Runs the looper until no progress dialog is showing (every request has its answer). */
	private static void settle() throws InterruptedException {
		// getShownDialogs keeps dialogs after they are dismissed, so the check is on isShowing
		// rather than on the list being empty.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** The message centre as the hub's menu row 8 opens it. */
	private static MessageActivity centre() throws InterruptedException {
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class, new Intent()).setup().get();
		settle();
		return a;
	}

	private static ListView sysList() {
		// After centre() runs again, these helpers read whatever instance getInstance now returns,
		// not a fragment captured earlier.
		return (ListView) SysMessageListFragment.getInstance().getView().findViewById(R.id.listview);
	}

	private static ListView dialogList() {
		return (ListView) DialogListFragment.getInstance().getView().findViewById(R.id.listview);
	}

	/** A button of the fragment's edit menu (each tab has its own). */
	private static void fab(android.support.v4.app.Fragment tab, int id) {
		tab.getView().findViewById(id).performClick();
	}

	/** Row i as the list shows it. */
	private static View row(ListView list, int i) {
		// getChildAt indexes only the laid-out children, so the first visible position is
		// subtracted. A row that is scrolled off screen gives null.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static int titleColour(int i) {
		return ((TextView) row(sysList(), i).findViewById(R.id.txttitle)).getCurrentTextColor();
	}

	private static void tapText(View v, String text) {
		// contentEquals compares against any CharSequence the view holds. The walk clicks every
		// matching view, not just the first one.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			v.performClick();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				tapText(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}

	/** Taps a row and builds the screen it starts, with the intent it sent. */
	private static <T extends Activity> T open(Activity from, View row, Class<T> screen) throws InterruptedException {
		row.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Checking the target class first makes a wrong screen fail here, before building it.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, next).setup().get();
		settle();
		return a;
	}

	/** The question screen, as the dialog tab's "+" opens it. */
	private static DialogAddActivity addScreen() throws InterruptedException {
		MessageActivity centre = centre();
		tapText(centre.getWindow().getDecorView(), "师生交流");
		// The "+" (rightview) must be visible once the dialog tab is selected, before it is
		// tapped.
		assertEquals(View.VISIBLE, centre.rightview.getVisibility());
		centre.rightview.performClick();
		// The question screen is started for a result, so it has to be read with
		// getNextStartedActivityForResult.
		Intent add = shadowOf(centre).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(DialogAddActivity.class, add).setup().get();
	}

	private static void submit(DialogAddActivity screen, String question) throws InterruptedException {
		((EditText) screen.findViewById(R.id.txtmsg_question)).setText(question);
		tap(screen, R.id.btnsubmit);
		settle();
	}

	/** The logged-in student asks the teacher. */
	private static void ask(String question) throws InterruptedException {
		DialogAddActivity screen = addScreen();
		submit(screen, question);
		// Finishing is the sign that the question was accepted.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void openingASystemMessageShowsItAndMarksItRead() throws Exception {
		logIn("student", "123456");
		MessageActivity centre = centre();
		assertEquals(2, sysList().getCount());
		// Row 0's colour is captured while it is still unread, as the reference for the checks
		// that follow.
		int unread = titleColour(0);
		SysMsgViewActivity view = open(centre, row(sysList(), 0), SysMsgViewActivity.class);
		assertEquals("师生交流已开放", ((TextView) view.findViewById(R.id.msg_title)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.txtmsg_content)).getText().toString().startsWith("在消息中心"));
		// Rebuilding the centre reloads the list, so the changed colour proves the read mark was
		// stored, while row 1 stays unread.
		centre();
		assertTrue(titleColour(0) != unread);
		assertEquals(unread, titleColour(1));
	}

	@Test
	public void readAllMarksEverySystemMessageRead() throws Exception {
		logIn("student", "123456");
		centre();
		int unread = titleColour(0);
		// A long click enters selection mode. In this test fab_break then marks every row read,
		// not only the selected one.
		row(sysList(), 0).performLongClick();
		fab(SysMessageListFragment.getInstance(), R.id.fab_break);
		settle();
		assertTrue(titleColour(0) != unread && titleColour(1) != unread);
	}

	@Test
	public void deletedSystemMessagesStayGone() throws Exception {
		logIn("student", "123456");
		centre();
		row(sysList(), 1).performLongClick();
		fab(SysMessageListFragment.getInstance(), R.id.fab_delete);
		settle();
		assertEquals(1, sysList().getCount());
		// select all, then delete: only the rows of the reloaded list are chosen
		row(sysList(), 0).performLongClick();
		fab(SysMessageListFragment.getInstance(), R.id.fab_saveas);
		fab(SysMessageListFragment.getInstance(), R.id.fab_delete);
		settle();
		assertEquals(0, sysList().getCount());
		// A fresh centre shows the deletions were kept by the server.
		centre();
		assertEquals(0, sysList().getCount());
	}

	@Test
	public void studentAsksAndReadsTheirQuestion() throws Exception {
		logIn("student", "123456");
		DialogAddActivity add = addScreen();
		// Both empty and whitespace-only questions are refused with the same toast. The same
		// screen stays open and is reused for the valid question.
		submit(add, "");
		assertEquals("问题不能为空！", lastToast());
		submit(add, "   ");
		assertEquals("问题不能为空！", lastToast());
		assertTrue(!add.isFinishing());
		submit(add, "心肺复苏按压深度是多少？");
		assertEquals("提问成功", lastToast());
		assertTrue(add.isFinishing());

		MessageActivity centre = centre();
		assertEquals(1, dialogList().getCount());
		DialogViewActivity view = open(centre, row(dialogList(), 0), DialogViewActivity.class);
		assertEquals("心肺复苏按压深度是多少？", ((TextView) view.findViewById(R.id.txtquestion)).getText().toString());
		// With no answer yet, the answer section is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.layanswer).getVisibility());
	}

	@Test
	public void aShortQuestionIsListedWhole() throws Exception {
		logIn("student", "123456");
		ask("how do nurses measure body heat");
		centre();
		WebView title = (WebView) row(dialogList(), 0).findViewById(R.id.txttitle);
		// Dialog titles are drawn in a WebView, so the check reads the HTML data it last loaded
		// for the full question text.
		assertTrue(shadowOf(title).getLastLoadDataWithBaseURL().data.contains("how do nurses measure body heat"));
	}

	@Test
	public void teacherAnswersAndTheStudentsUnreadCountHasIt() throws Exception {
		logIn("student", "123456");
		ask("心肺复苏按压深度是多少？");

		logIn("teacher", "123456");
		MessageActivity centre = centre();
		View unanswered = row(dialogList(), 0);
		// Only an unanswered row shows the reply button to the teacher.
		assertEquals(View.VISIBLE, unanswered.findViewById(R.id.btnreply).getVisibility());
		DialogRreplyActivity reply = open(centre, unanswered, DialogRreplyActivity.class);
		assertEquals("心肺复苏按压深度是多少？", ((TextView) reply.findViewById(R.id.txtquestion)).getText().toString());
		((EditText) reply.findViewById(R.id.txtanswer)).setText("成人按压深度5到6厘米。");
		tap(reply, R.id.btnsubmit);
		settle();
		assertEquals("回复成功", lastToast());
		assertTrue(reply.isFinishing());

		// the student's hub polls: 2 system messages and the answered dialog are unread
		Intent hub = logIn("student", "123456");
		Main2Activity main = Robolectric.buildActivity(Main2Activity.class, hub).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Menu row 8 is the message centre. Its badge changes only after the hub polls, so the
		// test waits for the text "3".
		waitFor(() -> "3".equals(((BGABadgeLinearLayout) menu.getChildAt(8).findViewById(R.id.badge))
				.getBadgeViewHelper().getBadgeText()));

		centre = centre();
		// Status "2" is what the list holds for a dialog that has been answered.
		assertEquals("2", ((DialogInfo) dialogList().getAdapter().getItem(0)).getStatus());
		DialogViewActivity view = open(centre, row(dialogList(), 0), DialogViewActivity.class);
		assertEquals("成人按压深度5到6厘米。", ((TextView) view.findViewById(R.id.txtanswer)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.layanswer).getVisibility());
	}

	@Test
	public void aDeletedDialogIsGoneForTheStudentOnly() throws Exception {
		logIn("student", "123456");
		ask("心肺复苏按压深度是多少？");
		centre();
		row(dialogList(), 0).performLongClick();
		fab(DialogListFragment.getInstance(), R.id.fab_delete);
		settle();
		assertEquals(0, dialogList().getCount());

		logIn("teacher", "123456");
		centre();
		// The teacher still sees the dialog, so a student's delete hides it for the student only.
		assertEquals(1, dialogList().getCount());
	}

	@Test
	public void whileTheServerIsDownTheCentreSaysSoAndReloadsOnceItIsBack() throws Exception {
		logIn("student", "123456");
		ask("心肺复苏按压深度是多少？");
		DialogAddActivity add = addScreen();
		ActivityController<MessageActivity> centre = Robolectric.buildActivity(MessageActivity.class, new Intent()).setup();
		settle();
		// The store is saved to a temp file before the stop, so the restarted server holds the
		// first question and the system messages.
		File saved = File.createTempFile("store", ".json");
		saved.deleteOnExit();
		Files.write(saved.toPath(), server.store.root.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		submit(add, "按压频率是多少？");
		assertEquals("网络连接失败", lastToast());
		assertFalse(add.isFinishing());
		// Pausing and resuming makes the centre reload; with the server down it reports the same
		// failure.
		centre.pause().resume();
		settle();
		assertEquals("网络连接失败", lastToast());

		server = Server.start(18080, saved.getPath());
		// Clears the earlier failure toast so a stale one cannot be read later in the test.
		ShadowToast.reset();
		// Logs in again against the restarted server before the question is resubmitted.
		logIn("student", "123456");
		submit(add, "按压频率是多少？");
		assertTrue(add.isFinishing());
		centre.pause().resume();
		settle();
		// Two system messages, and two dialogs: the question from the snapshot plus the one just
		// resubmitted.
		assertEquals(2, sysList().getCount());
		assertEquals(2, dialogList().getCount());
	}
}
