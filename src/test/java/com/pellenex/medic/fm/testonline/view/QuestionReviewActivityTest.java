package com.pellenex.medic.fm.testonline.view;

import static org.junit.Assert.assertEquals;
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
		press(dialog("此试题您已交卷"), DialogInterface.BUTTON_NEGATIVE);
		QuestionReviewActivity review = Robolectric.buildActivity(QuestionReviewActivity.class, next(list)).setup().get();
		ViewPager pager = (ViewPager) review.findViewById(R.id.contentView);
		waitFor(() -> withText(pager, "B") != null);
		assertTrue(((CompoundButton) withText(pager, "B")).isChecked());

		tap(review, R.id.btnGetUnDone);
		Intent started = shadowOf(review).getNextStartedActivityForResult().intent;
		QuestionResultReviewActivity result = Robolectric.buildActivity(QuestionResultReviewActivity.class, started).setup().get();
		GridView grid = (GridView) result.findViewById(R.id.gridview);
		int[] colours = new int[grid.getCount()];
		for (int i = 0; i < colours.length; i++) {
			colours[i] = ((ColorDrawable) grid.getAdapter().getView(i, null, grid).getBackground()).getColor();
		}
		int green = 0xff00ff00, red = 0xffff0000;
		assertEquals(java.util.Arrays.toString(new int[] { green, red, red, red, green }), java.util.Arrays.toString(colours));

		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		shadowOf(review).receiveResult(started, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		assertEquals(4, pager.getCurrentItem());
	}
}
