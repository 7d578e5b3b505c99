/*
 * Saves practice answers for user 1 straight to the server and then opens the weak-points screen
 * from menu row 6. The first subject tab lists one point, and the second tab lists three points
 * ordered by rising rate, with the chart added to chartTable. The list fills asynchronously, so
 * the test waits for rows before asserting. After that, the tab switch is read without waiting.
 */
package com.pellenex.medic.fm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.login.AppUser;
import com.smart.view.chart.GraphicalView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/** J21: the weak knowledge points, rated from the saved practice answers. */
public class WeaknessCFTest extends AppTest {

	/** Saves practice answers for user 1 as QuestionActivity does. */
	private static void practise(String titles, String answers) throws Exception {
		// isSubmit "0" saves practice without handing it in. Unlike mock papers, there is no
		// km_id.
		String param = new JSONObject().put("userUID", "1").put("title_set", titles).put("isSubmit", "0")
				.put("answer_real_set", answers).put("answer_right_set", "").toString();
		HttpURLConnection c = (HttpURLConnection) new URL(Tools.getServerUrl() + "/phonetest/synch_prac_save.do").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			assertEquals("1", new JSONObject(in.useDelimiter("\\A").next()).getString("status"));
		}
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void eachSubjectTabListsItsPointsLowestRateFirstWithTheChart() throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[\"同步练习\"],\"weakKnolodge\":[\"1\"]}");
		// 体温的测量 1 of 2 right; 脉搏与呼吸的测量 1 of 2; 口服给药 1 of 1; 注射给药 0 of 1
		practise("1,;,2,;,3,;,8", "C,;,A,;,A,;,A;;B;;C;;D");
		practise("4,;,5", "B,;,B");

		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
		menu(hub, 6);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) hub.findViewById(R.id.listview);
		waitFor(() -> list.getCount() > 0);
		// Only one point belongs to the first tab, and 1 right out of 2 shows as "50%".
		assertEquals(1, list.getCount());
		assertEquals("体温的测量", text(list, 0, R.id.title));
		assertEquals("50%", text(list, 0, R.id.errorRate));
		LinearLayout chart = (LinearLayout) hub.findViewById(R.id.chartTable);
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);

		ArrayList<View> tab = new ArrayList<View>();
		hub.findViewById(R.id.slideTabView).findViewsWithText(tab, "实践能力", View.FIND_VIEWS_WITH_TEXT);
		tab.get(0).performClick();
		// Ordering on the second tab, lowest first: 0 of 1 gives "0%", then 1 of 2 gives 50%, then
		// 1 of 1 gives 100%.
		assertEquals(3, list.getCount());
		assertEquals("注射给药", text(list, 0, R.id.title));
		assertEquals("0%", text(list, 0, R.id.errorRate));
		// The suggestion opens with the answered and right counts for that point.
		assertTrue(text(list, 0, R.id.suggestion).startsWith("共答1题，答对0题。"));
		assertEquals("脉搏与呼吸的测量", text(list, 1, R.id.title));
		assertEquals("口服给药", text(list, 2, R.id.title));
	}
}
