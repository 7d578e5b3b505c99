package com.pellenex.medic.fm.testonline.chongcishijuan;

import android.os.Bundle;

import com.pellenex.medic.fm.testonline.quanguomokao.QGMKActivity;

/**
 * 冲刺试卷: the sprint papers, listed as QGMKActivity lists its papers, with exam_type "2".
 */
public class CCSJActivity extends QGMKActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// QGMKActivity reads the exam type from this extra in its onCreate.
		getIntent().putExtra("ExamType", "2");
		super.onCreate(savedInstanceState);
		getTitleBar().setTitleText("冲刺试卷");
	}
}
