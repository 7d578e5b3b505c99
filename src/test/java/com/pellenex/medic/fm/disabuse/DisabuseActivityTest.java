package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.pellenex.medic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

public class DisabuseActivityTest extends QaTest {

	/** Opens the search screen from the board, lets it act, and hands its answer back as Android would. */
	private static void search(ActivityController<DisabuseActivity> board, SearchAction action) throws Exception {
		board.get().rightview1.performClick();
		IntentForResult req = shadowOf(board.get()).getNextStartedActivityForResult();
		assertEquals(1, req.requestCode);
		board.pause();
		SearchQuestionActivity s = Robolectric.buildActivity(SearchQuestionActivity.class, req.intent).setup().get();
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
		assertEquals(Arrays.asList("皮内注射和皮下注射的区别"), titles(board.get(), 1));
		search(board, s -> tap(s, R.id.btn_clear));
		waitFor(() -> list(board.get(), 1).getCount() > 1);
		assertEquals(Arrays.asList("皮内注射和皮下注射的区别", "COPD患者为什么要低流量吸氧"), titles(board.get(), 1));
	}
}
