/*
 * A Robolectric test of the sprint-paper path: a card grants 冲刺试卷, and once AppUser holds major
 * "1", menu row 1's first grid cell starts CCSJActivity. The test then checks the list's title,
 * its first row and the exam_type "2" sent when a paper is tapped.
 */
package com.pellenex.medic.fm.testonline.chongcishijuan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.main.Main2Activity;
import com.pellenex.medic.fm.testonline.modeltest.PaperTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CCSJActivityTest extends PaperTest {

	@Test
	public void testOnlineOpensTheSprintPapers() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"冲刺试卷\"]}");
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		// The menu is opened only after AppUser holds major "1".
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
		menu(hub, 1);
		// Idling the main looper finishes the menu's fragment change so the grid can be found.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) hub.findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent started = next(hub);
		assertEquals(CCSJActivity.class.getName(), started.getComponent().getClassName());

		CCSJActivity list = Robolectric.buildActivity(CCSJActivity.class, started).setup().get();
		assertEquals("冲刺试卷", title(list));
		// The row reads main title, " | ", then subtitle; the score is 0 because the paper has not
		// been started.
		assertEquals("护理学__护士资格冲刺试卷（一） | 专业实务  成绩：0", row(list, 0));
		assertEquals("2", tapPaper(list, 0).getStringExtra("exam_type"));
	}
}
