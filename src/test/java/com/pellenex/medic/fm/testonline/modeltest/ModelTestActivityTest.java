/*
 * Robolectric tests for the mock-paper list and paper screen, built from the PaperTest steps. They
 * cover saving a paper and continuing it, handing it in and reading its score, an automatic
 * hand-in when no time is left, each paper keeping its own clock, the back key, a clock that stops
 * once the screen is destroyed, and buttons that do nothing after a failed load. answerOf reads
 * the stored answer row of user 1 by km_id.
 */
package com.pellenex.medic.fm.testonline.modeltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

public class ModelTestActivityTest extends PaperTest {

	private ModelTestActivity list() {
		// Each call builds a new list, which loads the papers again from the server.
		return Robolectric.buildActivity(ModelTestActivity.class).setup().get();
	}

	@Test
	public void mockPaperIsSavedContinuedAndHandedIn() throws Exception {
		paidStudent("\"模拟试卷\"");
		ModelTestActivity list = list();
		assertEquals("护理学__护士资格模拟试卷（一） | 专业实务  成绩：0", row(list, 0));
		ModelTestQuestionActivity q = open(tapPaper(list, 0));
		pick(q, 0, "C");
		tap(q, R.id.btnSave);
		waitFor(() -> "保存成功!".equals(lastToast()));
		// Saving closes both the paper and the list that opened it.
		assertTrue(q.isFinishing() && list.isFinishing());

		list = list();
		// A started paper shows a dialog instead of starting a screen. In these tests its negative
		// button is the one that continues the paper.
		assertEquals(null, tapPaper(list, 0));
		press(dialog("您尚未完成此试卷"), DialogInterface.BUTTON_NEGATIVE);
		q = open(next(list));
		// The saved C on page 0 is ticked again.
		assertTrue(((CompoundButton) withText(q.getQuestionsFragmentViewList().get(0).getView(), "C")).isChecked());
		pick(q, 1, "A"); // wrong: B
		pick(q, 4, "A", "B", "C", "D"); // right
		pick(q, 5, "1"); // right (案例分析题)
		handIn(q);

		list = list();
		// Three right answers (pages 0, 4 and 5, with page 1 wrong) give 成绩：3.
		assertEquals("护理学__护士资格模拟试卷（一） | 专业实务  成绩：3", row(list, 0));
		ListView rows = papers(list);
		TextView title = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.mainTitle);
		// A paper that has been handed in is listed with a blue title.
		assertEquals(Color.BLUE, title.getCurrentTextColor());
	}

	@Test
	public void paperWhoseTimeRanOutIsHandedInByItself() throws Exception {
		paidStudent("\"模拟试卷\"");
		synchronized (server.store) {
			// An unsubmitted row with surplus_time "0" leaves the paper open with no time left.
			server.store.add("answers", Store.obj("answer_id", "1", "user_id", "1", "source", "paper", "exam_type", "1",
					"paper_id", "1", "km_id", "1", "section_id", "", "test_ids", new com.google.gson.JsonArray(),
					"answers", new com.google.gson.JsonArray(), "submitted", "0", "surplus_time", "0", "score", "0", "time", ""));
		}
		ModelTestActivity list = list();
		tapPaper(list, 0);
		press(dialog("您尚未完成此试卷"), DialogInterface.BUTTON_NEGATIVE);
		ModelTestQuestionActivity q = open(next(list));
		waitFor(() -> "交卷成功!".equals(lastToast()));
		assertTrue(q.isFinishing());
		// The store now marks that paper as submitted.
		assertEquals("1", Store.str(answerOf("1"), "submitted"));
	}

	@Test
	public void anotherPapersClockDoesNotShortenAPaper() throws Exception {
		paidStudent("\"模拟试卷\",\"冲刺试卷\"");
		ModelTestQuestionActivity mock = open(tapPaper(list(), 0));
		// The mock paper's clock first shows 99 minutes in the title.
		waitFor(() -> title(mock).endsWith("(99分钟)"));
		tap(mock, R.id.btnSave);
		waitFor(() -> "保存成功!".equals(lastToast()));

		// The sprint paper is opened with a hand-built intent; its own clock shows 59 minutes.
		Intent sprint = new Intent().putExtra("subjectID", "1").putExtra("title", "护士资格冲刺试卷（一）").putExtra("exam_type", "2")
				.putExtra("pageID", "2").putExtra("majorID", "1").putExtra("state", "1").putExtra("isSubmit", "0")
				.putExtra("class", "ModelFragment");
		ModelTestQuestionActivity other = open(sprint);
		waitFor(() -> title(other).endsWith("(59分钟)"));
		// Leaving by the logo returns RESULT_OK.
		other.getTitleBar().getLogoView().performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());

		ModelTestActivity list = list();
		tapPaper(list, 0);
		press(dialog("您尚未完成此试卷"), DialogInterface.BUTTON_NEGATIVE);
		ModelTestQuestionActivity again = open(next(list));
		waitFor(() -> title(again).contains("分钟)"));
		// The mock paper goes on from its own remaining time, 98 minutes, not from the sprint
		// paper's 59.
		assertEquals("护士资格模拟试卷（一）(98分钟)", title(again));
		again.getTitleBar().getLogoView().performClick();
	}

	@Test
	public void backKeyLeavesThePaper() throws Exception {
		paidStudent("\"模拟试卷\"");
		ModelTestQuestionActivity q = open(tapPaper(list(), 0));
		// Both key-down and key-up are sent, as a real back press sends them.
		q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(q.isFinishing());
	}

	@Test
	public void closedPaperStopsItsClock() throws Exception {
		paidStudent("\"模拟试卷\"");
		ActivityController<ModelTestQuestionActivity> c = Robolectric.buildActivity(ModelTestQuestionActivity.class, tapPaper(list(), 0)).setup();
		waitFor(() -> title(c.get()).endsWith("(99分钟)"));
		// The value under key "1_1" plus the user's UID must stay the same after destroy.
		SharedPreferences share = c.get().getSharedPreferences("com.pellenex.medic.share", 0);
		c.pause().stop().destroy();
		int left = share.getInt("1_1" + AppUser.getInstance().getUserUID(), 0);
		// Real time passes and the looper is then idled, so any tick still scheduled would have
		// run before the check.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(left, share.getInt("1_1" + AppUser.getInstance().getUserUID(), 0));
	}

	@Test
	public void afterAFailedLoadTheButtonsDoNothing() throws Exception {
		paidStudent("\"模拟试卷\"");
		Intent paper = tapPaper(list(), 0);
		// The paper is tapped while the server is still up, so the intent is valid while the
		// screen's own load fails.
		server.stop();
		ModelTestQuestionActivity q = Robolectric.buildActivity(ModelTestQuestionActivity.class, paper).setup().get();
		waitFor(() -> "网络连接失败".equals(lastToast()));
		tap(q, R.id.btnSave);
		tap(q, R.id.btnGetUnDone);
		tap(q, R.id.btnGetAnlysis1);
		tap(q, R.id.btnGetAnlysis2);
		assertNull(shadowOf(q).getNextStartedActivity());
	}

	private com.google.gson.JsonObject answerOf(String kmId) {
		synchronized (server.store) {
			// Reads under the store's lock. Returns the first row of user 1 with that km_id, or
			// null when there is none.
			for (com.google.gson.JsonObject a : server.store.filter("answers", "user_id", "1")) {
				if (Store.str(a, "km_id").equals(kmId)) {
					return a;
				}
			}
		}
		return null;
	}
}
