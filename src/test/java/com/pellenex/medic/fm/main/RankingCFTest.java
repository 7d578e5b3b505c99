/*
 * Hands in two students' mock paper 1 straight to the server and then reads the ranking screen,
 * opened from menu row 3. For each subject tab it checks the first row of the score list and the
 * rank list. Both students get cards first, so both count in the class rank and the overall rank.
 */
package com.pellenex.medic.fm.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.login.AppUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/** J20: the score ranking, computed from both students' handed-in mock paper (paper 1). */
public class RankingCFTest extends AppTest {

	/** Hands in one subject of paper 1 for the user as ModelTestQuestionActivity does; answers in the part's test order. */
	static void handIn(String userId, String kmId, String titles, String answers) throws Exception {
		// Entries in title_set and answer_real_set are joined with ",;,". A single space stands
		// for an unanswered question.
		String param = new JSONObject().put("userUID", userId).put("km_id", kmId).put("title_set", titles)
				.put("surplusTime", "90").put("score_set", "").put("isSubmit", "1").put("answer_real_set", answers)
				.put("answer_right_set", "").toString();
		HttpURLConnection c = (HttpURLConnection) new URL(Tools.getServerUrl() + "/phonetest/simulation_test_save.do").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The JSON is sent URL-encoded as the form field param.
			out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes the Scanner read the whole response at once, and the
			// server must reply with status "1".
			assertEquals("1", new JSONObject(in.useDelimiter("\\A").next()).getString("status"));
		}
	}

	private static String text(ListView list, int id) {
		// Always reads row 0, the logged-in student's single paper.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void twoStudentsAreRankedByScoreOnEachSubjectTab() throws Exception {
		String paid = "{\"testOnline\":[\"模拟试卷\"],\"scoresRank\":[\"1\"]}";
		giveCard("1", "1000000000000001", paid);
		giveCard("3", "1000000000000003", paid);
		// Subject 1 is scored on six questions and subject 2 on four. Only the first two of each
		// are answered.
		String practice = "1,;,2,;,6,;,7,;,9,;,10";
		String skills = "3,;,4,;,5,;,8";
		// On subject 1 student 3 answers "C,B" and student 1 "C,A". On subject 2 student 1 answers
		// "B,B" and student 3 "B,A". The assertions below expect this order to be reversed.
		handIn("3", "1", practice, "C,;,B,;, ,;, ,;, ,;, ");
		handIn("1", "1", practice, "C,;,A,;, ,;, ,;, ,;, ");
		handIn("1", "2", skills, "B,;,B,;, ,;, ");
		handIn("3", "2", skills, "B,;,A,;, ,;, ");

		Main2Activity hub = Robolectric.buildActivity(Main2Activity.class, logIn("student", "123456")).setup().get();
		waitFor(() -> "1".equals(AppUser.getInstance().getMajorID()));
		menu(hub, 3);
		shadowOf(Looper.getMainLooper()).idle();
		ListView scores = (ListView) hub.findViewById(R.id.listview0);
		ListView ranks = (ListView) hub.findViewById(R.id.listview1);
		waitFor(() -> scores.getCount() > 0);
		// tab 0, 专业实务: 1 point against the other student's 2
		assertEquals("护士资格模拟试卷（一）", text(scores, R.id.title));
		assertEquals("1", text(scores, R.id.mark));
		assertEquals("2", text(ranks, R.id.classRank));
		assertEquals("2", text(ranks, R.id.rank));

		ArrayList<View> tab = new ArrayList<View>();
		hub.findViewById(R.id.slideTabView).findViewsWithText(tab, "实践能力", View.FIND_VIEWS_WITH_TEXT);
		// The assertions follow the tab click with no wait, so switching tabs must refill both
		// lists at once.
		tab.get(0).performClick();
		assertEquals("2", text(scores, R.id.mark));
		assertEquals("1", text(ranks, R.id.classRank));
		assertEquals("1", text(ranks, R.id.rank));
	}
}
