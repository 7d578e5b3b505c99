/*
 * Checks the search screen's submit rules for the date range and its behaviour when the major list
 * cannot load. pick taps a date field, sets the date in the latest DatePickerDialog, confirms it
 * and idles the main looper so the chosen date is on screen before the next tap.
 */
package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pellenex.medic.R;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchQuestionActivityTest extends QaTest {

	private static void pick(SearchQuestionActivity s, int field, int year, int month, int day) {
		tap(s, field);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 4 is the fifth month of the year.
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aStartAfterTheEndIsRefusedAndASameDayRangePasses() throws Exception {
		logInPaid();
		// The board hands back the last filter: a range of one day.
		Intent last = new Intent().putExtra("s_startTime", "2024-05-20").putExtra("s_endTime", "2024-05-20")
				.putExtra("s_chapter_id", "").putExtra("s_chapter_name", "").putExtra("s_title", "").putExtra("s_contents", "");
		SearchQuestionActivity s = Robolectric.buildActivity(SearchQuestionActivity.class, last).setup().get();
		// A start one day after the one-day range's end must be refused, leaving the screen open.
		pick(s, R.id.tv_starttime, 2024, 4, 21);
		tap(s, R.id.btn_submit);
		assertEquals("开始时间不能大于结束时间", lastToast());
		assertFalse(s.isFinishing());
		// Equal start and end pass, and the result carries the picked start.
		pick(s, R.id.tv_starttime, 2024, 4, 20);
		tap(s, R.id.btn_submit);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("2024-05-20", shadowOf(s).getResultIntent().getStringExtra("s_startTime"));
	}

	@Test
	public void withoutItsMajorTheChapterOpensNothingAndTodayAloneAsTheEndPasses() throws Exception {
		logInPaid();
		// Stopped before the screen is built, so its first major request fails.
		File saved = serverDown();
		// The board's first search: no filter yet; the major list fails.
		Intent none = new Intent().putExtra("s_startTime", "").putExtra("s_endTime", "")
				.putExtra("s_chapter_id", "").putExtra("s_chapter_name", "").putExtra("s_title", "").putExtra("s_contents", "");
		SearchQuestionActivity s = Robolectric.buildActivity(SearchQuestionActivity.class, none).setup().get();
		waitFor(() -> "网络连接失败".equals(lastToast()));
		serverBack(saved);
		tap(s, R.id.tv_chapter);
		Calendar today = Calendar.getInstance();
		// An end date alone, with no start, passes; the start is handed back as the empty value it
		// came in with.
		pick(s, R.id.tv_endtime, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		tap(s, R.id.btn_submit);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("", shadowOf(s).getResultIntent().getStringExtra("s_startTime"));
		// settle gives a late chapter screen time to start before checking that none did.
		settle();
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
