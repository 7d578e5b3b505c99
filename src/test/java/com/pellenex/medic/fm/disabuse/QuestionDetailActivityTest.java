/*
 * Checks the question detail screen, opened from the board's first own question or directly by
 * qa_id. The first case reads the labelled text fields and the HTML last passed to the WebView;
 * the second taps the vote row twice and watches the count and icon go up and back down.
 */
package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QuestionDetailActivityTest extends QaTest {

	private static String text(QuestionDetailActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void myQuestionShowsItsExamItemAndTheTeachersReply() throws Exception {
		DisabuseActivity board = openBoard().get();
		ListView mine = list(board, 0);
		// The row view from the adapter carries the click handling, so clicking it starts the
		// detail screen as a tap would.
		mine.getAdapter().getView(0, null, mine).performClick();
		Intent open = shadowOf(board).getNextStartedActivity();
		QuestionDetailActivity d = Robolectric.buildActivity(QuestionDetailActivity.class, open).setup().get();
		// Loading is asynchronous; an empty title means the answer has not arrived yet.
		waitFor(() -> text(d, R.id.tv_title).length() > 0);
		assertEquals("提问标题：腋温为什么要测10分钟", text(d, R.id.tv_title));
		assertEquals("章节：基础护理学", text(d, R.id.tv_chapter));
		assertEquals("单元：生命体征的评估", text(d, R.id.tv_unit));
		assertTrue(text(d, R.id.tv_reply_contents).startsWith("腋窝不是密闭的体腔"));
		String page = shadowOf((WebView) d.findViewById(R.id.wv_question)).getLastLoadDataWithBaseURL().data;
		// The page doubles as the failure message, so a mismatch prints the whole HTML.
		assertTrue(page, page.contains("测量腋温的时间为") && page.contains("C.10分钟") && page.contains(">C</span>"));
	}

	@Test
	public void aVoteIsGivenAndTakenBackAndTheCountFollows() throws Exception {
		logInPaid();
		QuestionDetailActivity d = Robolectric.buildActivity(QuestionDetailActivity.class,
				new Intent().putExtra("qa_id", "2")).setup().get();
		waitFor(() -> text(d, R.id.tv_zan).length() > 0);
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_zan).getVisibility());
		assertEquals("1", text(d, R.id.tv_zan));
		tap(d, R.id.ll_zan);
		waitFor(() -> "2".equals(text(d, R.id.tv_zan)));
		assertEquals(R.drawable.zan2, shadowOf(((ImageView) d.findViewById(R.id.iv_zan)).getDrawable()).getCreatedFromResId());
		tap(d, R.id.ll_zan);
		waitFor(() -> "1".equals(text(d, R.id.tv_zan)));
		assertEquals(R.drawable.zan, shadowOf(((ImageView) d.findViewById(R.id.iv_zan)).getDrawable()).getCreatedFromResId());
	}
}
