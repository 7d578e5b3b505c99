/*
 * Exercises the ask screen end to end: its submit checks, chapter and unit picking, the row saved
 * in the server store and how it shows on the board. open builds the screen from an Intent and
 * returns only once the major row carries a tag, the point at which chapter picking has its data.
 * Each case ends either with the screen finishing after a save or with a refusal toast and the
 * screen left open.
 */
package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class NewQuestionActivityTest extends QaTest {

	private static void type(NewQuestionActivity n, int id, String text) {
		((EditText) n.findViewById(id)).setText(text);
	}

	private static NewQuestionActivity open(Intent intent) throws Exception {
		NewQuestionActivity n = Robolectric.buildActivity(NewQuestionActivity.class, intent).setup().get();
		waitFor(() -> n.findViewById(R.id.tv_major).getTag() != null);
		return n;
	}

	@Test
	public void anAskedQuestionShowsFirstUnderMyQuestions() throws Exception {
		ActivityController<DisabuseActivity> board = openBoard();
		board.get().askView.performClick();
		Intent ask = shadowOf(board.get()).getNextStartedActivity();
		board.pause();
		NewQuestionActivity n = open(ask);
		// An empty form is refused for its title first; once a title is typed, the content is the
		// next check.
		tap(n, R.id.btn_submit);
		assertEquals("请填写提问标题", lastToast());
		type(n, R.id.et_title, "为什么要测血压");
		tap(n, R.id.btn_submit);
		assertEquals("请填写提问内容", lastToast());
		tap(n, R.id.tv_chapter);
		pickTree(n, 1);
		tap(n, R.id.tv_unit);
		pickTree(n, 0);
		assertEquals("内科护理学", ((TextView) n.findViewById(R.id.tv_chapter)).getText().toString());
		type(n, R.id.et_content, "血压每天测几次？");
		tap(n, R.id.btn_submit);
		// isFinishing turning true is the sign that the save went through.
		waitFor(n::isFinishing);
		board.resume();
		// The user already has one question, so more than one row means the board reloaded after
		// resume.
		waitFor(() -> list(board.get(), 0).getCount() > 1);
		assertEquals("为什么要测血压", titles(board.get(), 0).get(0));
	}

	@Test
	public void aQuestionAskedFromPracticeIsTiedToItsExamItem() throws Exception {
		logInPaid();
		// What QuestionActivity's "ask" button sends for the exam item on screen.
		NewQuestionActivity n = open(new Intent().putExtra("exam_dtl_id", "2").putExtra("unitID", "1")
				.putExtra("unitName", "基础护理学").putExtra("SectionID", "1").putExtra("SectionName", "生命体征的评估"));
		// The extras carry no major, so this text comes from the major list the screen loads
		// itself.
		assertEquals("护理学", ((TextView) n.findViewById(R.id.tv_major)).getText().toString());
		type(n, R.id.et_title, "口温的正常范围");
		type(n, R.id.et_content, "为什么上限是37.2℃？");
		tap(n, R.id.btn_submit);
		waitFor(n::isFinishing);
		JsonArray qa = server.store.list("qa");
		JsonObject saved = qa.get(qa.size() - 1).getAsJsonObject();
		assertEquals("口温的正常范围", saved.get("qa_title").getAsString());
		assertEquals("2", saved.get("exam_dtl_id").getAsString());
		// The unitID extra lands in chapter_id and the SectionID extra in section_id.
		assertTrue("1".equals(saved.get("chapter_id").getAsString()) && "1".equals(saved.get("section_id").getAsString()));
	}

	@Test
	public void withoutItsMajorTheChapterOpensNothingAndASubmitIsRefused() throws Exception {
		logInPaid();
		File saved = serverDown();
		// What the board's "ask" button sends; the major list fails.
		NewQuestionActivity n = Robolectric.buildActivity(NewQuestionActivity.class, new Intent().putExtra("exam_dtl_id", "")
				.putExtra("unitID", "").putExtra("unitName", "").putExtra("SectionID", "").putExtra("SectionName", "")).setup().get();
		waitFor(() -> "网络连接失败".equals(lastToast()));
		// The server is back before the taps, so the refusal below comes from the missing major
		// rather than from the network.
		serverBack(saved);
		tap(n, R.id.tv_chapter);
		type(n, R.id.et_title, "为什么要测血压");
		type(n, R.id.et_content, "血压每天测几次？");
		tap(n, R.id.btn_submit);
		waitFor(() -> "您还没有开通该专业".equals(lastToast()));
		assertFalse(n.isFinishing());
		assertNull(shadowOf(n).getNextStartedActivity());
	}
}
