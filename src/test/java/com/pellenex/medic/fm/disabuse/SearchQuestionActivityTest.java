package com.pellenex.medic.fm.disabuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pellenex.medic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchQuestionActivityTest extends QaTest {

	private static void pickStart(SearchQuestionActivity s, int year, int month, int day) {
		tap(s, R.id.tv_starttime);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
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
		pickStart(s, 2024, 4, 21);
		tap(s, R.id.btn_submit);
		assertEquals("开始时间不能大于结束时间", lastToast());
		assertFalse(s.isFinishing());
		pickStart(s, 2024, 4, 20);
		tap(s, R.id.btn_submit);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("2024-05-20", shadowOf(s).getResultIntent().getStringExtra("s_startTime"));
	}
}
