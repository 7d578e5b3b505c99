/*
 * Drives the Q&A board in Robolectric against the local test server, logged in as the paid user
 * through QaTest. Each case checks the exact rows of tab 0 (the user's own questions) and tab 1
 * (the others), read through the list adapters. The search helper chains board, search screen and
 * result: the board pauses while the search screen runs and resumes only after receiveResult, in
 * Android's order of onActivityResult before onResume.
 */
package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import android.widget.ListView;

import com.pellenex.medic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Arrays;

import backend.Store;

public class DisabuseActivityTest extends QaTest {

	/** Opens the search screen from the board, lets it act, and hands its answer back as Android would. */
	private static void search(ActivityController<DisabuseActivity> board, SearchAction action) throws Exception {
		board.get().searchView.performClick();
		IntentForResult req = shadowOf(board.get()).getNextStartedActivityForResult();
		// The search screen must be started for a result with request code 1; receiveResult below
		// hands the answer back for that same request.
		assertEquals(1, req.requestCode);
		board.pause();
		SearchQuestionActivity s = Robolectric.buildActivity(SearchQuestionActivity.class, req.intent).setup().get();
		// The major row gets a tag once the search screen has loaded its majors, and actions that
		// tap the chapter row rely on that.
		waitFor(() -> s.findViewById(R.id.tv_major).getTag() != null);
		action.run(s);
		shadowOf(board.get()).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		board.resume();
	}

	private interface SearchAction {
		void run(SearchQuestionActivity s) throws Exception;
	}

	@Test
	public void theBoardListsMyQuestionsAndTheOthersNewestFirst() throws Exception {
		DisabuseActivity board = openBoard().get();
		// Exact list equality after settle also catches rows added twice by a late second refresh.
		settle();
		assertEquals(Arrays.asList("腋温为什么要测10分钟"), titles(board, 0));
		assertEquals(Arrays.asList("皮内注射和皮下注射的区别", "COPD患者为什么要低流量吸氧"), titles(board, 1));
	}

	@Test
	public void aChapterFilterExcludesAQuestionOnceAndClearBringsItBack() throws Exception {
		ActivityController<DisabuseActivity> board = openBoard();
		search(board, s -> {
			tap(s, R.id.tv_chapter);
			pickTree(s, 0);
			tap(s, R.id.btn_submit);
		});
		waitFor(() -> list(board.get(), 1).getCount() > 0);
		settle();
		// Chapter row 0 keeps only the first of the two other questions.
		assertEquals(Arrays.asList("皮内注射和皮下注射的区别"), titles(board.get(), 1));
		search(board, s -> tap(s, R.id.btn_clear));
		waitFor(() -> list(board.get(), 1).getCount() > 1);
		assertEquals(Arrays.asList("皮内注射和皮下注射的区别", "COPD患者为什么要低流量吸氧"), titles(board.get(), 1));
	}

	@Test
	public void aReloadThatFailsEmptiesTheListAndTheNextOneFillsItAgain() throws Exception {
		for (int i = 0; i < 10; i++) {
			server.store.add("qa", Store.obj("qa_id", server.store.nextId("qa", "qa_id"), "user_id", "1", "major_id", "1",
					"chapter_id", "1", "section_id", "1", "exam_dtl_id", "", "qa_title", "问题" + i, "contents", "内容",
					"op_date", "2024-06-0" + i + " 08:00:00", "status", "q", "reply_contents", "", "reply_user_id", ""));
		}
		ActivityController<DisabuseActivity> board = openBoard();
		settle();
		ListView mine = list(board.get(), 0);
		File saved = serverDown();
		board.pause().resume();
		// the user scrolls before the answer comes
		mine.scrollListBy(mine.getHeight());
		waitFor(() -> "网络连接失败".equals(lastToast()));
		assertEquals(0, mine.getCount());
		serverBack(saved);
		board.pause().resume();
		waitFor(() -> mine.getCount() > 0);
		// op_date grows with i, so the last seeded row is the newest and comes first.
		assertEquals("问题9", titles(board.get(), 0).get(0));
	}
}
