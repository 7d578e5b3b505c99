package com.pellenex.medic.fm.testonline.modeltest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.medic.AppTest;
import com.pellenex.medic.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The steps of the paper screens, as the user takes them: a paper list, a paper's dialogs, a paper's pages. */
public abstract class PaperTest extends AppTest {

	/** Logs the student in with a card that opens these test types. */
	protected void paidStudent(String testOnline) throws Exception {
		giveCard("1", "1000000000000001", "{\"testOnline\":[" + testOnline + "]}");
		logIn("student", "123456");
	}

	/** The first tab's list of papers, once loaded. */
	protected static ListView papers(Activity list) throws Exception {
		waitFor(() -> list.findViewById(R.id.listview) != null && ((ListView) list.findViewById(R.id.listview)).getCount() > 0);
		return (ListView) list.findViewById(R.id.listview);
	}

	protected static String row(Activity list, int n) throws Exception {
		ListView rows = papers(list);
		View v = rows.getAdapter().getView(n, null, rows);
		return ((TextView) v.findViewById(R.id.mainTitle)).getText() + " | " + ((TextView) v.findViewById(R.id.subTitle)).getText();
	}

	/** Taps a paper row; returns the intent it started, or null when it shows a dialog instead. */
	protected static Intent tapPaper(Activity list, int n) throws Exception {
		ListView rows = papers(list);
		rows.performItemClick(rows.getAdapter().getView(n, null, rows), n, n);
		shadowOf(Looper.getMainLooper()).idle();
		return next(list);
	}

	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static AlertDialog dialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the paper page screen with the intent the list sent, once its questions are loaded. */
	protected static ModelTestQuestionActivity open(Intent intent) throws Exception {
		ModelTestQuestionActivity q = Robolectric.buildActivity(ModelTestQuestionActivity.class, intent).setup().get();
		waitFor(() -> q.getQuestionsFragmentViewList() != null && q.getQuestionsFragmentViewList().get(0).getView() != null);
		return q;
	}

	/** Goes to the page and taps these options of its answer sheet. */
	protected static void pick(ModelTestQuestionActivity q, int page, String... labels) throws Exception {
		((ViewPager) q.findViewById(R.id.contentView)).setCurrentItem(page, false);
		waitFor(() -> q.getQuestionsFragmentViewList().get(page).getView() != null);
		View v = q.getQuestionsFragmentViewList().get(page).getView();
		for (String label : labels) {
			withText(v, label).performClick();
		}
	}

	/** Hands the paper in through its confirm dialog and waits for the answer. */
	protected static void handIn(ModelTestQuestionActivity q) throws Exception {
		tap(q, R.id.btnGetAnlysis);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "交卷成功!".equals(lastToast()));
	}

	/** Opens the first paper of a list that has not been started, answers nothing and hands it in. */
	protected static void handInFirst(Activity list) throws Exception {
		handIn(open(tapPaper(list, 0)));
	}

	/** The title bar's text. */
	protected static String title(com.smart.activity.SmartActivity a) {
		View t = a.getTitleBar();
		return ((TextView) firstText(t)).getText().toString();
	}

	private static View firstText(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = firstText(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
