/*
 * Robolectric tests for the exam-point screen. Each test calls openExamPoints first, which issues
 * a card granting point 1, opens the hub's menu and fills the shared hub and list fields. Row taps
 * then expand chapter and section headers until a leaf row either starts the detail screen or
 * shows a purchase prompt.
 */
package com.pellenex.medic.fm.main.exampoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.exampoint.ExampointInfoActivity;
import com.pellenex.medic.fm.main.Main2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExamPointCFTest extends AppTest {

	private Main2Activity hub;
	private ListView list;

	/** A user whose card grants exam points opens 我的考点 (menu row 4) and sees the chapters. */
	private void openExamPoints() throws Exception {
		// The card grants only point 1, so the second test can show point 2 being refused both in
		// the list and by the server.
		giveCard("1", "1000000000000001", "{\"examPoint\":[\"1\"]}");
		hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		menu(hub, 4);
		// The list fills only after the server answers, so reading the adapter before the count is
		// above 0 would find it empty.
		waitFor(() -> hub.findViewById(R.id.listview) != null && ((ListView) hub.findViewById(R.id.listview)).getCount() > 0);
		list = (ListView) hub.findViewById(R.id.listview);
	}

	/** Taps row n (each row carries its own click listener) and returns its title. */
	private String tapRow(int n) {
		// Passing a null convertView builds a fresh row from the adapter's current state, so each
		// tap acts on the tree as it is now, even though the row is never attached to the list.
		View row = list.getAdapter().getView(n, null, list);
		row.performClick();
		return ((TextView) row.findViewById(R.id.title_tv)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void freePointOpensItsDetailAndHeadersCollapse() throws Exception {
		openExamPoints();
		// Two top rows, then the chapter and its first section are expanded in turn, giving 6 rows
		// in all.
		assertEquals(2, list.getCount());
		assertEquals("基础护理学", tapRow(0));
		assertEquals("生命体征的评估", tapRow(1));
		assertEquals(6, list.getCount());
		assertEquals("体温的测量", tapRow(2));
		// getNextStartedActivity hands over the intent once; the extra carries the leaf's point id
		// "1".
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("examPoint"));
		ExampointInfoActivity info = Robolectric.buildActivity(ExampointInfoActivity.class, next).setup().get();
		// The detail loads asynchronously, so a non-empty title marks it as loaded.
		waitFor(() -> !text(info, R.id.tv_title).isEmpty());
		assertEquals("体温的测量", text(info, R.id.tv_title));
		assertEquals("年份：2019,2021,2023", text(info, R.id.tv_time));
		assertEquals("腋温测量10分钟，口温3分钟，肛温3分钟。成人口温正常范围36.3～37.2℃。", text(info, R.id.tv_content));
		// Collapsing the chapter takes its nested rows with it, and re-expanding gives 4 rows
		// rather than 6, so the section's open state is not kept.
		tapRow(0);
		assertEquals(2, list.getCount());
		tapRow(0);
		assertEquals(4, list.getCount());
	}

	@Test
	public void pointNotFreeShowsThePurchasePromptNotTheDetail() throws Exception {
		openExamPoints();
		tapRow(0);
		tapRow(1);
		assertEquals("脉搏与呼吸的测量", tapRow(3));
		// A null intent shows that the non-free row started no screen.
		assertNull(shadowOf(hub).getNextStartedActivity());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("想看更多讲解，请购买相关课程！", shadowOf(prompt).getMessage().toString());
		// Asked for directly, the server refuses its detail too.
		ExampointInfoActivity info = Robolectric.buildActivity(ExampointInfoActivity.class,
				new Intent().putExtra("examPoint", "2")).setup().get();
		// Built directly with id "2", the detail screen gets the same refusal as a toast and
		// leaves its content empty.
		waitFor(() -> "想看更多讲解，请购买相关课程！".equals(lastToast()));
		assertEquals("", text(info, R.id.tv_content));
	}
}
