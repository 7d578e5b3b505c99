/*
 * Robolectric tests for the online practice question screen. Before each test a card grants 同步练习
 * and the student logs in. openSection goes through the chapter list to section 1, which has four
 * questions, one per ViewPager page. The answer card is started for a result and colours answered
 * cells blue, and its result has to be fed back by hand. Other tests check that saved answers are
 * graded in the store and restored on reopening, and that the buttons start nothing after a failed
 * load.
 */
package com.pellenex.medic.fm.testonline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import backend.Store;

public class QuestionActivityTest extends AppTest {

	@Before
	public void paidStudent() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"]}");
		logIn("student", "123456");
	}

	/** Opens unit 1's first section (生命体征的评估: tests 1, 2, 3, 8) from the chapter list. */
	private QuestionActivity openSection() throws Exception {
		ChapterTestActivity chapters = Robolectric.buildActivity(ChapterTestActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) chapters.findViewById(R.id.expandableListView);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		// Unit 1 and its neighbour are the two groups.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(0);
		// After group 0 is expanded, flat position 1 is its first child, since position 0 is the
		// group header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent open = shadowOf(chapters).getNextStartedActivity();
		assertEquals("1", open.getStringExtra("SectionID"));
		QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, open).setup().get();
		// "1/4" shows the questions have loaded, with page 1 of 4 shown.
		waitFor(() -> "1/4".equals(text(q, R.id.txtPageNumber)));
		return q;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Fragment page(QuestionActivity q, int i) {
		return ((FragmentPagerAdapter) ((ViewPager) q.findViewById(R.id.contentView)).getAdapter()).getItem(i);
	}

	/** The answer sheet's button labelled so on a question page. */
	public static CompoundButton option(View v, String label) {
		// Searches depth-first and returns the first button whose text exactly equals the label,
		// or null when none does.
		if (v instanceof CompoundButton && label.equals(((CompoundButton) v).getText().toString())) {
			return (CompoundButton) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CompoundButton b = option(((ViewGroup) v).getChildAt(i), label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Opens the answer card and returns it (its cells are the question numbers, answered ones blue). */
	private static NotDoneActivity card(QuestionActivity q, IntentForResult[] asked) {
		q.findViewById(R.id.btnGetUnDone).performClick();
		// The request is stored in the caller's array so the test can later return the card's
		// result to q through receiveResult.
		asked[0] = shadowOf(q).getNextStartedActivityForResult();
		return Robolectric.buildActivity(NotDoneActivity.class, asked[0].intent).setup().get();
	}

	private static int cellColor(NotDoneActivity card, int i) {
		GridView grid = (GridView) card.findViewById(R.id.gridview);
		View cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.title);
		// The cast assumes each cell's background is a plain ColorDrawable.
		return ((ColorDrawable) cell.getBackground()).getColor();
	}

	@Test
	public void sectionShowsOneQuestionAPageAndTheCardJumps() throws Exception {
		QuestionActivity q = openSection();
		View first = page(q, 0).getView();
		q.findViewById(R.id.btnGetAnlysis).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.webviewAnalysis).getVisibility());
		// Answering question 1 turns cell 0 blue, while the untouched cell 3 stays white.
		option(first, "C").performClick();
		IntentForResult[] asked = new IntentForResult[1];
		NotDoneActivity card = card(q, asked);
		GridView grid = (GridView) card.findViewById(R.id.gridview);
		assertEquals(4, grid.getCount());
		assertEquals(Color.BLUE, cellColor(card, 0));
		assertEquals(Color.WHITE, cellColor(card, 3));
		// Robolectric does not deliver the card's result on its own. receiveResult passes its code
		// and intent to q, which moves the pager to index 3.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		shadowOf(q).receiveResult(asked[0].intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		assertEquals(3, ((ViewPager) q.findViewById(R.id.contentView)).getCurrentItem());
		assertEquals("4/4", text(q, R.id.txtPageNumber));

		// the last question takes several answers: ticked and cleared again, the card still shows every question
		View last = page(q, 3).getView();
		// A CheckBox marks a question that takes several answers.
		assertTrue(option(last, "D") instanceof android.widget.CheckBox);
		// Ticking A and then clearing it leaves question 4 with no answer, so its cell returns to
		// white.
		option(last, "A").performClick();
		option(last, "A").performClick();
		card = card(q, asked);
		assertEquals(4, ((GridView) card.findViewById(R.id.gridview)).getCount());
		assertEquals(Color.WHITE, cellColor(card, 3));
	}

	@Test
	public void savedPracticeIsGradedAndHandedBackOnReopening() throws Exception {
		QuestionActivity q = openSection();
		option(page(q, 0).getView(), "C").performClick();
		option(page(q, 1).getView(), "A").performClick();
		q.findViewById(R.id.btnSave).performClick();
		waitFor(q::isFinishing);
		assertEquals("保存成功!", lastToast());
		JsonObject saved = server.store.filter("answers", "user_id", "1").get(0);
		// One entry per question in page order, with "" for each unanswered one: ["C","A","",""].
		assertEquals("[\"C\",\"A\",\"\",\"\"]", Store.arr(saved, "answers").toString());
		assertEquals("1", Store.str(saved, "score"));

		// Reopening the section must tick the saved choices again.
		QuestionActivity again = openSection();
		assertTrue(option(page(again, 0).getView(), "C").isChecked());
		assertTrue(option(page(again, 1).getView(), "A").isChecked());
	}

	@Test
	public void afterAFailedLoadTheButtonsDoNothing() throws Exception {
		// The server is stopped before the screen is built, so its first load fails.
		server.stop();
		QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class,
				new Intent().putExtra("unitID", "1").putExtra("SectionID", "1")).setup().get();
		waitFor(() -> "网络连接失败".equals(lastToast()));
		tap(q, R.id.btnGetAnlysis);
		tap(q, R.id.btnGetUnDone);
		tap(q, R.id.btnGetAnlysis2);
		// A null intent shows that none of the three buttons started a screen.
		assertNull(shadowOf(q).getNextStartedActivity());
	}
}
