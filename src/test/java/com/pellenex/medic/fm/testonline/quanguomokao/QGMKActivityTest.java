/*
 * Tests QGMKActivity's paper list for two exam types. Type "3" is the national mock, which may be
 * taken once and afterwards only reviewed. Type "7" is prediction papers, which may be taken again
 * after they are handed in. Each test sets up a paid student through PaperTest and opens the list
 * with the type as the ExamType extra. It then follows the dialogs and question screens that a tap
 * on the first paper leads to.
 */
package com.pellenex.medic.fm.testonline.quanguomokao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.testonline.modeltest.ModelTestQuestionActivity;
import com.pellenex.medic.fm.testonline.modeltest.PaperTest;
import com.pellenex.medic.fm.testonline.view.QuestionReviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QGMKActivityTest extends PaperTest {

	/**
	 * Each call builds a new list instance, so calling it again after a hand-in shows the paper's
	 * state as freshly loaded.
	 */
	private QGMKActivity list(String examType) {
		return Robolectric.buildActivity(QGMKActivity.class, new Intent().putExtra("ExamType", examType)).setup().get();
	}

	@Test
	public void nationalMockWarnsOnceThenOpensOnlyForReview() throws Exception {
		paidStudent("\"全国模考\"");
		QGMKActivity list = list("3");
		assertEquals("全国模考", title(list));
		assertNull(tapPaper(list, 0));
		// Nothing starts until this warning is accepted; only then does next(list) give the
		// question screen's intent.
		press(dialog("本次试卷是全国模考试卷仅限做一次，请不要浪费宝贵的机会哦！"), DialogInterface.BUTTON_POSITIVE);
		Intent started = next(list);
		assertEquals("3", started.getStringExtra("exam_type"));
		handIn(open(started));

		list = list("3");
		assertNull(tapPaper(list, 0));
		android.app.AlertDialog d = dialog("此试题您已交卷");
		// For this paper the positive button is hidden, unlike for prediction papers, so the
		// negative one, which opens the review, is the only way on.
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(QuestionReviewActivity.class.getName(), next(list).getComponent().getClassName());
	}

	@Test
	public void nationalMockHandedInOnAnotherPageIsRefusedThereAndItsClockGoesOn() throws Exception {
		paidStudent("\"全国模考\"");
		QGMKActivity list = list("3");
		tapPaper(list, 0);
		press(dialog("本次试卷是全国模考试卷仅限做一次，请不要浪费宝贵的机会哦！"), DialogInterface.BUTTON_POSITIVE);
		Intent started = next(list);
		// Two screens are opened from one intent and the second hands the paper in, so q stands
		// for the same paper still open on another page.
		ModelTestQuestionActivity q = open(started);
		handIn(open(started));
		tap(q, R.id.btnSave);
		waitFor(() -> "此试卷仅限做一次，您已交卷".equals(lastToast()));
		assertFalse(q.isFinishing());
		SharedPreferences share = q.getSharedPreferences("com.pellenex.medic.share", 0);
		// The countdown is stored under "3_1" plus the user's UID; its value must keep falling
		// after the refused save, which shows the clock was not stopped.
		String key = "3_1" + AppUser.getInstance().getUserUID();
		int left = share.getInt(key, 0);
		waitFor(() -> share.getInt(key, 0) < left);
	}

	@Test
	public void paperListWithNoSubjectsShowsTheNoTestPanel() throws Exception {
		paidStudent("\"预测试卷\"");
		synchronized (server.store) {
			server.store.find("papers", "paper_id", "4").add("parts", new JsonArray());
		}
		QGMKActivity list = list("7");
		// No Ion request for the list may still be pending when the panels are checked.
		waitFor(() -> Ion.getDefault(list).getPendingRequestCount(list) == 0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.lay_nottest).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.mAbSlidingTabView).getVisibility());
	}

	@Test
	public void predictionPaperHandedInCanBeTakenAgain() throws Exception {
		paidStudent("\"预测试卷\"");
		QGMKActivity list = list("7");
		assertEquals("预测试卷", title(list));
		ModelTestQuestionActivity q = open(tapPaper(list, 0));
		pick(q, 0, "C");
		handIn(q);

		list = list("7");
		assertEquals("护理学__护士资格考前预测卷（一） | 专业实务  成绩：1", row(list, 0));
		tapPaper(list, 0);
		press(dialog("此试题您已交卷"), DialogInterface.BUTTON_POSITIVE);
		ModelTestQuestionActivity again = open(next(list));
		assertEquals(false, ((android.widget.CompoundButton) withText(again.getQuestionsFragmentViewList().get(0).getView(), "C")).isChecked());
		// The minutes appear in the title only after loading, so the test waits for them before
		// comparing.
		waitFor(() -> title(again).endsWith("分钟)"));
		assertEquals("护士资格考前预测卷（一）(89分钟)", title(again));
	}
}
