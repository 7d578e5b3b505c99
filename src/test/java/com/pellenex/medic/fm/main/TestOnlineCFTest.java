/*
 * Checks that the test tiles follow the card's list of test types and that each opens its own
 * screen. Tile 1 starts QGMKActivity with the ExamType extra "3", and tile 0 starts
 * ChapterTestActivity.
 */
package com.pellenex.medic.fm.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.fm.login.AppUser;
import com.pellenex.medic.fm.testonline.activity.ChapterTestActivity;
import com.pellenex.medic.fm.testonline.quanguomokao.QGMKActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TestOnlineCFTest extends AppTest {

	@Test
	public void showsTheCardsTestTypesAndEachOpensItsScreen() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\",\"全国模考\"]}");
		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
		menu(hub, 1);
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) hub.findViewById(R.id.gridview);
		assertEquals(2, grid.getCount());
		// Tiles appear in the order the card JSON lists the types.
		assertEquals("全国模考", name(grid, 1));
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent mock = shadowOf(hub).getNextStartedActivity();
		assertEquals(QGMKActivity.class.getName(), mock.getComponent().getClassName());
		assertEquals("3", mock.getStringExtra("ExamType"));
		assertEquals("同步练习", name(grid, 0));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals(ChapterTestActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Reads a tile's label from a freshly built cell view.
	 */
	private static String name(GridView grid, int i) {
		View cell = grid.getAdapter().getView(i, null, grid);
		return ((TextView) cell.findViewById(R.id.function_name)).getText().toString();
	}
}
