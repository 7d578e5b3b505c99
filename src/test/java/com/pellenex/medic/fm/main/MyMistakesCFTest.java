/*
 * Saves practice answers for section 1, then checks how the mistakes screen counts, opens and
 * recolours its rows. The redo screen, BYGCActivity, saves answers that clear mistakes, and its
 * answer card, NotDoneActivity, jumps to a chosen mistake. paidStudent must run first because it
 * fills the hub field that clickRow and the pause/resume reload use. practise finishes saving
 * before the hub reads the counts, so the server already holds the wrong answers.
 */
package com.pellenex.medic.fm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.mistakes.BYGCActivity;
import com.pellenex.medic.fm.testonline.activity.NotDoneActivity;
import com.pellenex.medic.fm.testonline.activity.QuestionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** J19: my mistakes, counted from the saved practice answers, redone in BYGCActivity with its answer card. */
public class MyMistakesCFTest extends AppTest {

	/**
	 * Kept as a controller rather than an activity so a test can pause and resume the hub to make
	 * the mistakes list reload.
	 */
	private ActivityController<Main2Activity> hub;

	private void paidStudent() throws Exception {
		// The card opens synchronized practice and the mistakes screen.
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"],\"myFalseExam\":[\"1\"]}");
		hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup();
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
	}

	/** Practises section 1 (questions 1, 2, 3, 8) in QuestionActivity: page i takes labels[i] (null: left), then saves. */
	private void practise(String... labels) throws Exception {
		// The unitID and SectionID extras select section 1 for the practice screen.
		QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class,
				new Intent().putExtra("unitID", "1").putExtra("SectionID", "1")).setup().get();
		ViewPager pager = (ViewPager) q.findViewById(R.id.contentView);
		waitFor(() -> pager.getAdapter() != null);
		for (int i = 0; i < labels.length; i++) {
			// A null label leaves its page unanswered. Paging without smooth scroll and then
			// idling gives the page a view before choose looks into it.
			if (labels[i] != null) {
				pager.setCurrentItem(i, false);
				shadowOf(Looper.getMainLooper()).idle();
				choose(q, labels[i]);
			}
		}
		// Waiting for the screen to finish ensures the save reached the server before the caller
		// reads any counts.
		tap(q, R.id.btnSave);
		waitFor(q::isFinishing);
	}

	/** Checks the option with this label on the question page shown. */
	private static void choose(Activity a, String label) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.contentView);
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the label, ignoring case. The
		// loop therefore keeps only a RadioButton whose text equals the label exactly, so question
		// text that contains "A" is not clicked.
		page.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof RadioButton && label.equals(((RadioButton) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		// An absent option fails the test at once rather than saving an unanswered page.
		throw new AssertionError("no option " + label);
	}

	private static String count(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.content)).getText().toString();
	}

	/**
	 * Row is passed as both position and id. The result is null when the tap starts no activity.
	 */
	private Intent clickRow(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(hub.get()).getNextStartedActivity();
	}

	private static BYGCActivity redo(Intent intent) throws Exception {
		BYGCActivity redo = Robolectric.buildActivity(BYGCActivity.class, intent).setup().get();
		// The pager gets its adapter only after the mistakes are loaded, so this waits for that.
		waitFor(() -> ((ViewPager) redo.findViewById(R.id.contentView)).getAdapter() != null);
		return redo;
	}

	@Test
	public void aWrongAnswerIsCountedAndLeavesAfterARightRedo() throws Exception {
		paidStudent();
		// Only the first question is answered, with "A", which counts as one mistake in rows 1 and
		// 5. Rows 0 and 2 open nothing.
		practise("A");
		menu(hub.get(), 2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) hub.get().findViewById(R.id.myMistakeList);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("1", count(list, 1));
		assertEquals("1", count(list, 5));
		assertNull(clickRow(list, 0));
		assertNull(clickRow(list, 2));

		Intent open = clickRow(list, 1);
		// Row 1 passes its error level and an empty exam type to the redo screen, which then shows
		// the single mistake as page "1/1".
		assertEquals("不应该错", open.getStringExtra("errorlevel"));
		assertEquals("", open.getStringExtra("exam_type"));
		BYGCActivity redo = redo(open);
		assertEquals("1/1", ((TextView) redo.findViewById(R.id.txtPageNumber)).getText().toString());
		// Answering "C" and saving removes the mistake, so after pause and resume both counts fall
		// from "1" to "0".
		choose(redo, "C");
		tap(redo, R.id.btnSave);
		waitFor(redo::isFinishing);
		assertEquals("保存成功!", lastToast());

		hub.pause().resume();
		waitFor(() -> "0".equals(count(list, 1)));
		assertEquals("0", count(list, 5));
	}

	@Test
	public void recycledRowsTakeTheirOwnColourAndCount() throws Exception {
		paidStudent();
		menu(hub.get(), 2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) hub.get().findViewById(R.id.myMistakeList);
		waitFor(() -> list.getAdapter() != null);
		// Each getView call reuses the previous row view as its convert view. The header's red
		// title must not stay on a category row, and reusing the category row for the header at
		// position 4 must clear its count to "".
		View header = list.getAdapter().getView(0, null, list);
		int red = ((TextView) header.findViewById(R.id.title)).getCurrentTextColor();
		View category = list.getAdapter().getView(1, header, list);
		assertTrue(red != ((TextView) category.findViewById(R.id.title)).getCurrentTextColor());
		header = list.getAdapter().getView(4, category, list);
		assertEquals("考试类型", ((TextView) header.findViewById(R.id.title)).getText().toString());
		assertEquals("", ((TextView) header.findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void answerCardJumpsToTheTappedMistake() throws Exception {
		paidStudent();
		// Questions 1 and 3 are answered "A" and question 2 is left, so the answer card holds two
		// mistakes.
		practise("A", null, "A");
		BYGCActivity redo = redo(new Intent().putExtra("exam_type", "").putExtra("errorlevel", "不应该错")
				.putExtra("class", "MyMistakesCF"));
		tap(redo, R.id.btnGetUnDone);
		Intent card = shadowOf(redo).getNextStartedActivityForResult().intent;
		NotDoneActivity notDone = Robolectric.buildActivity(NotDoneActivity.class, card).setup().get();
		GridView grid = (GridView) notDone.findViewById(R.id.gridview);
		assertEquals(2, grid.getCount());
		// Tapping card cell 1 finishes NotDoneActivity. Its result is fed back by hand, and the
		// redo pager moves to item 1, shown as "2/2".
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		ShadowActivity shadow = shadowOf(notDone);
		assertTrue(notDone.isFinishing());
		shadowOf(redo).receiveResult(card, shadow.getResultCode(), shadow.getResultIntent());
		assertEquals(1, ((ViewPager) redo.findViewById(R.id.contentView)).getCurrentItem());
		assertEquals("2/2", ((TextView) redo.findViewById(R.id.txtPageNumber)).getText().toString());
	}

	@Test
	public void afterAFailedLoadTheButtonsDoNothing() throws Exception {
		// With the server stopped, loading fails with a toast. Analysis, answer card and save must
		// then start no activity for a result.
		server.stop();
		BYGCActivity redo = Robolectric.buildActivity(BYGCActivity.class, new Intent().putExtra("exam_type", "")
				.putExtra("errorlevel", "不应该错").putExtra("class", "MyMistakesCF")).setup().get();
		waitFor(() -> "网络连接失败".equals(lastToast()));
		tap(redo, R.id.btnGetAnlysis);
		tap(redo, R.id.btnGetUnDone);
		tap(redo, R.id.btnSave);
		assertNull(shadowOf(redo).getNextStartedActivityForResult());
	}
}
