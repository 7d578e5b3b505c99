/*
 * Tests QuestionReviewActivity as reached from a handed-in sprint paper (冲刺试卷) in CCSJActivity.
 * The main test answers three of the five questions and hands the paper in, then reopens the list
 * and chooses review. It checks the answers shown and the colours of the answer card in
 * QuestionResultReviewActivity (green for right, red otherwise). It also checks the jump back to a
 * chosen question through the activity result, and that changing an answer in the review recolours
 * its cell. The last test checks that after a failed load neither button starts a screen.
 */
package com.pellenex.medic.fm.testonline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.testonline.chongcishijuan.CCSJActivity;
import com.pellenex.medic.fm.testonline.modeltest.ModelTestQuestionActivity;
import com.pellenex.medic.fm.testonline.modeltest.PaperTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QuestionReviewActivityTest extends PaperTest {

	@Test
	public void handedInPaperIsReviewedWithItsAnswersColouredRightOrWrong() throws Exception {
		paidStudent("\"冲刺试卷\"");
		CCSJActivity list = Robolectric.buildActivity(CCSJActivity.class).setup().get();
		ModelTestQuestionActivity q = open(tapPaper(list, 0));
		pick(q, 0, "B"); // right
		pick(q, 1, "B"); // wrong: A
		pick(q, 4, "B", "D"); // right, with the first box left unticked
		handIn(q);

		list = Robolectric.buildActivity(CCSJActivity.class).setup().get();
		tapPaper(list, 0);
		// The negative button of the handed-in dialog is the one that leads to the review.
		press(dialog("此试题您已交卷"), DialogInterface.BUTTON_NEGATIVE);
		QuestionReviewActivity review = Robolectric.buildActivity(QuestionReviewActivity.class, next(list)).setup().get();
		ViewPager pager = (ViewPager) review.findViewById(R.id.contentView);
		waitFor(() -> withText(pager, "B") != null);
		assertTrue(((CompoundButton) withText(pager, "B")).isChecked());

		tap(review, R.id.btnGetUnDone);
		// The answer card is started for a result, so its intent comes from the for-result list.
		Intent started = shadowOf(review).getNextStartedActivityForResult().intent;
		QuestionResultReviewActivity result = Robolectric.buildActivity(QuestionResultReviewActivity.class, started).setup().get();
		GridView grid = (GridView) result.findViewById(R.id.gridview);
		int[] colours = new int[grid.getCount()];
		for (int i = 0; i < colours.length; i++) {
			colours[i] = ((ColorDrawable) grid.getAdapter().getView(i, null, grid).getBackground()).getColor();
		}
		int green = 0xff00ff00, red = 0xffff0000;
		// Questions 0 and 4 were answered right; question 1 was wrong, and questions 2 and 3 were
		// never answered, which colours them red as well.
		assertEquals(java.util.Arrays.toString(new int[] { green, red, red, red, green }), java.util.Arrays.toString(colours));

		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		// Robolectric does not carry the card's result back by itself; handing it over moves the
		// review's pager to the clicked question.
		shadowOf(review).receiveResult(started, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		assertEquals(4, pager.getCurrentItem());

		// the last answer changed in the review: D ticked again (B;;D, right), then both cleared (empty, wrong)
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View last = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(4).getView();
		withText(last, "D").performClick();
		withText(last, "D").performClick();
		// Each check opens a new answer card, so the colour reflects the answer as it stands after
		// the taps.
		assertEquals(green, cell(review, 4));
		withText(last, "B").performClick();
		withText(last, "D").performClick();
		assertEquals(red, cell(review, 4));
	}

	/** Opens the review's answer card and returns the colour of its cell i. */
	private static int cell(QuestionReviewActivity review, int i) {
		tap(review, R.id.btnGetUnDone);
		Intent started = shadowOf(review).getNextStartedActivityForResult().intent;
		GridView grid = (GridView) Robolectric.buildActivity(QuestionResultReviewActivity.class, started).setup().get().findViewById(R.id.gridview);
		assertEquals(5, grid.getCount());
		return ((ColorDrawable) grid.getAdapter().getView(i, null, grid).getBackground()).getColor();
	}

	@Test
	public void afterAFailedLoadTheButtonsDoNothing() throws Exception {
		server.stop();
		QuestionReviewActivity review = Robolectric.buildActivity(QuestionReviewActivity.class, new Intent()
				.putExtra("exam_type", "冲刺试卷").putExtra("pageID", "1").putExtra("subjectID", "1")).setup().get();
		// With the server stopped, the buttons are tapped only after the failure toast shows.
		waitFor(() -> "网络连接失败".equals(lastToast()));
		tap(review, R.id.btnGetAnlysis);
		tap(review, R.id.btnGetUnDone);
		assertNull(shadowOf(review).getNextStartedActivityForResult());
	}
}
