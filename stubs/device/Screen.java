/*
 * The phone stand-in's screen (the host part that Android would be, not part of the app): prints
 * what the user sees (the current activity, any showing dialog, the visible views in order with
 * their id names (or @Class for a view without an id), texts and states, the rows of lists and
 * grids, new toasts and notifications) and finds a view by the name it was printed under. It reads only framework views, windows and
 * Robolectric's shadows.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Walk is the one pass shared by printing and finding: print builds a Walk with forPrint true per
 * window and prints its lines, while find and findText build one with forPrint false and use only
 * its names and visited views. A view's name comes from walk order, with #k counters restarting in
 * each window, so a name from print finds the same view only while that window is unchanged.
 * dialogs filters Robolectric's shown dialogs down to the given activity, and print, topDialog and
 * find all rely on its bottom-to-top order. toastsSeen and notificationsSeen persist across print
 * calls, so each toast and notification is reported once.
 */
final class Screen {
	/**
	 * Quoted text is cut to this many characters, counted after escaping, with "..." appended.
	 */
	private static final int MAX_TEXT = 400;
	/**
	 * At most this many adapter rows are listed per list or grid, and a "... N more rows" line
	 * covers the rest.
	 */
	private static final int MAX_ROWS = 100;

	private final PrintStream out;
	private final Application app;
	/**
	 * Number of toasts already reported; print reports only when ShadowToast's count has grown
	 * past it.
	 */
	private int toastsSeen;
	/**
	 * Keyed by identity rather than equals, so a given notification object is printed once,
	 * whatever its contents.
	 */
	private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<>());

	Screen(PrintStream out, Application app) {
		this.out = out;
		this.app = app;
	}

	// ---------------------------------------------------------------- printing

	void print(Activity a, String stack) {
		out.println("== screen " + a.getClass().getSimpleName() + "   [stack: " + stack + "]");
		// Depth 1 indents each view line two spaces under the header.
		Walk w = new Walk(true);
		w.walk(a.getWindow().getDecorView(), 1);
		for (String l : w.lines) {
			out.println(l);
		}
		for (Dialog d : dialogs(a)) {
			out.println("-- dialog " + simpleName(d.getClass()) + title(d));
			Walk dw = new Walk(true);
			dw.walk(d.getWindow().getDecorView(), 1);
			for (String l : dw.lines) {
				out.println(l);
			}
		}
		int toasts = ShadowToast.shownToastCount();
		if (toasts > toastsSeen) {
			// Only the latest toast's text is shown. For example, if toastsSeen is 2 and 5 toasts
			// have now been shown, the line ends "(+2 earlier)".
			String more = toasts - toastsSeen > 1 ? "   (+" + (toasts - toastsSeen - 1) + " earlier)" : "";
			out.println("toast: " + quote(toastText()) + more);
			toastsSeen = toasts;
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
			Notification n = sbn.getNotification();
			// add returns false for an object already reported, so it is skipped.
			if (notificationsSeen.add(n)) {
				Bundle x = n.extras;
				CharSequence title = x == null ? null : x.getCharSequence(Notification.EXTRA_TITLE);
				CharSequence text = x == null ? null : x.getCharSequence(Notification.EXTRA_TEXT);
				out.println("notification: id=" + sbn.getId() + " title=" + quote(title) + " text=" + quote(text)
						+ (n.tickerText != null ? " ticker=" + quote(n.tickerText) : ""));
			}
		}
		out.println("== end");
	}

	/**
	 * Uses the latest toast's plain text, then the texts inside its custom view joined by spaces,
	 * and otherwise "".
	 */
	private static String toastText() {
		String t = ShadowToast.getTextOfLatestToast();
		if (t != null) {
			return t;
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null) {
			List<String> parts = new ArrayList<>();
			texts(toast.getView(), parts);
			return String.join(" ", parts);
		}
		return "";
	}

	/**
	 * Depth-first in child order, collecting non-empty TextView texts; visibility is not checked
	 * here.
	 */
	private static void texts(View v, List<String> parts) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			parts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), parts);
			}
		}
	}

	private static String title(Dialog d) {
		// AlertDialog's title id is looked up by name in the android package; getIdentifier gives
		// 0 when no such id exists.
		int id = d.getContext().getResources().getIdentifier("alertTitle", "id", "android");
		View t = id == 0 ? null : d.getWindow().getDecorView().findViewById(id);
		// Falls back to the platform title id when the alert title is missing or hidden; ""
		// results when neither is shown with text.
		if (!(t instanceof TextView) || !t.isShown()) {
			t = d.getWindow().getDecorView().findViewById(android.R.id.title);
		}
		if (t instanceof TextView && t.isShown() && ((TextView) t).getText().length() > 0) {
			return " " + quote(((TextView) t).getText());
		}
		return "";
	}

	// ---------------------------------------------------------------- dialogs

	/** The dialogs showing over this activity, the top one last. */
	List<Dialog> dialogs(Activity a) {
		Set<Dialog> l = new LinkedHashSet<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				Activity owner = owner(d);
				if (owner == null || owner == a) {
					// Removing before adding moves a dialog that appears again to the end, so it
					// counts as the top one. A dialog whose owner cannot be found is listed for
					// every activity.
					l.remove(d);
					l.add(d);
				}
			}
		}
		return new ArrayList<>(l);
	}

	Dialog topDialog(Activity a) {
		List<Dialog> l = dialogs(a);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private static Activity owner(Dialog d) {
		Context c = d.getContext();
		// Unwraps the chain of ContextWrappers until an Activity appears, and falls back to
		// getOwnerActivity when none does.
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return d.getOwnerActivity();
	}

	// ---------------------------------------------------------------- finding

	/**
	 * The view printed under this name (the top dialog first, then the activity); failing that, the
	 * first visible view whose text is exactly this.
	 */
	View find(Activity a, String name) {
		List<View> roots = new ArrayList<>();
		List<Dialog> ds = dialogs(a);
		// Roots run from the top dialog down to the activity, and each gets its own Walk, so names
		// restart per window just as print's do.
		for (int i = ds.size() - 1; i >= 0; i--) {
			roots.add(ds.get(i).getWindow().getDecorView());
		}
		roots.add(a.getWindow().getDecorView());
		for (View root : roots) {
			Walk w = new Walk(false);
			w.walk(root, 0);
			View v = w.named.get(name);
			if (v != null) {
				return v;
			}
		}
		// Text matching runs only after no root matched by name, in the same top-first order.
		for (View root : roots) {
			View v = findText(root, name);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	View findText(View root, String text) {
		Walk w = new Walk(false);
		w.walk(root, 0);
		for (View v : w.all) {
			// Compares against the trimmed text; w.all holds only views that were registered,
			// which means visible, interesting views and drawn list rows.
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
				return v;
			}
		}
		return null;
	}

	/** The text of a list's row n, as the user reads it (for a dialog's list items). */
	static String rowText(AdapterView<?> av, int n) {
		// Turns an adapter position into a child index; for example, with the first visible
		// position 10, row 12 is child 2. A row that is not drawn falls back to the adapter item's
		// toString.
		int i = n - av.getFirstVisiblePosition();
		View row = i >= 0 && i < av.getChildCount() ? av.getChildAt(i) : null;
		if (row != null) {
			List<String> parts = new ArrayList<>();
			texts(row, parts);
			return String.join(" ", parts).trim();
		}
		Object item = av.getAdapter().getItem(n);
		return item == null ? "" : item.toString().trim();
	}

	// ---------------------------------------------------------------- the walk over a window

	/** One pass over a window's views in order: the printed lines and the names views go by. */
	private static final class Walk {
		final boolean forPrint;
		final List<String> lines = new ArrayList<>();
		/**
		 * Name to view, filled by register in walk order.
		 */
		final Map<String, View> named = new HashMap<>();
		/**
		 * How many views have used each base name so far in this window.
		 */
		final Map<String, Integer> counts = new HashMap<>();
		final List<View> all = new ArrayList<>();

		Walk(boolean forPrint) {
			this.forPrint = forPrint;
		}

		void walk(View v, int depth) {
			// An invisible or off-screen view is skipped with its whole subtree.
			if (v.getVisibility() != View.VISIBLE || offScreen(v)) {
				return;
			}
			// Depth grows only under interesting views, so plain containers add no indentation.
			int next = depth;
			if (interesting(v)) {
				String line = describe(v, register(v));
				if (forPrint) {
					lines.add(indent(depth) + line);
				}
				next = depth + 1;
			}
			// A list's children are covered by rows, labelled by adapter position, and a WebView's
			// children are never walked.
			if (v instanceof AdapterView) {
				rows((AdapterView<?>) v, next);
				return;
			}
			if (v instanceof WebView) {
				return;
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					walk(g.getChildAt(i), next);
				}
			}
		}

		/**
		 * The name a view goes by: its id's entry name, or @Class for a view without an id; with
		 * #k on the k-th repeat in this window.
		 */
		String register(View v) {
			all.add(v);
			String id = idName(v);
			if (id == null) {
				id = "@" + simpleName(v.getClass());
			}
			// The first "@TextView" keeps that name, the second becomes "@TextView#1" and the
			// third "@TextView#2".
			Integer k = counts.get(id);
			counts.put(id, k == null ? 1 : k + 1);
			String name = k == null ? id : id + "#" + k;
			named.put(name, v);
			return name;
		}

		void rows(AdapterView<?> av, int depth) {
			Adapter ad = av.getAdapter();
			int n = ad == null ? 0 : ad.getCount();
			int first = av.getFirstVisiblePosition();
			for (int p = 0; p < n && p < MAX_ROWS; p++) {
				int ci = p - first;
				View row = ci >= 0 && ci < av.getChildCount() ? av.getChildAt(ci) : null;
				String label = "[" + p + "]" + rowKind(av, p);
				List<String> parts = new ArrayList<>();
				if (row != null) {
					// Rows that are hidden, or laid out with zero height, are skipped without a
					// line.
					if (row.getVisibility() != View.VISIBLE || (row.isLaidOut() && row.getHeight() == 0)) {
						continue;
					}
					rowParts(row, parts, true);
				} else if (forPrint) {
					label += " (off screen)";
					try {
						View built = ad.getView(p, null, av);
						if (built != null) {
							rowParts(built, parts, false);
						}
					} catch (Throwable t) {
						// A row that cannot be built is still listed, with the error as its text.
						parts.add("(row not drawn: " + t + ")");
					}
				}
				if (forPrint) {
					lines.add(indent(depth) + label + " " + (parts.isEmpty() ? "(no text)" : String.join(" | ", parts)));
				}
			}
			if (forPrint && n > MAX_ROWS) {
				lines.add(indent(depth) + "... " + (n - MAX_ROWS) + " more rows");
			}
		}

		void rowParts(View v, List<String> parts, boolean attached) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (interesting(v)) {
				// Built rows get a plain name and are not registered, so their #k counters and
				// named map stay the same as find sees them.
				String name = attached ? register(v) : unattachedName(v);
				parts.add(describe(v, name));
			}
			if (v instanceof AdapterView || v instanceof WebView) {
				return;
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					rowParts(g.getChildAt(i), parts, attached);
				}
			}
		}
	}

	private static String unattachedName(View v) {
		String id = idName(v);
		return id != null ? id : "@" + simpleName(v.getClass());
	}

	private static String rowKind(AdapterView<?> av, int p) {
		if (!(av instanceof ExpandableListView)) {
			return "";
		}
		ExpandableListView e = (ExpandableListView) av;
		// Turns the flat position into group and child indices; for example, the first child of
		// group 2 prints as "child 2.0".
		long packed = e.getExpandableListPosition(p);
		int type = ExpandableListView.getPackedPositionType(packed);
		int g = ExpandableListView.getPackedPositionGroup(packed);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			return " group " + g + (e.isGroupExpanded(g) ? " (open)" : " (closed)");
		}
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			return "   child " + g + "." + ExpandableListView.getPackedPositionChild(packed);
		}
		return "";
	}

	/** Pages of a pager or a slid-away menu lie beside the screen: they are not shown. */
	private static boolean offScreen(View v) {
		// Views not yet measured or not attached count as on screen. On a screen 1080 wide, a
		// pager page at x=1080 is off screen, as is a page 1080 wide at x=-1080, whose right edge
		// is 0.
		if (v.getWidth() == 0 || !v.isAttachedToWindow()) {
			return false;
		}
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		int screenW = v.getResources().getDisplayMetrics().widthPixels;
		return xy[0] >= screenW || xy[0] + v.getWidth() <= 0;
	}

	private static boolean interesting(View v) {
		if (v instanceof AdapterView || v instanceof WebView || v instanceof CompoundButton || v instanceof EditText
				|| v instanceof ProgressBar) {
			return true;
		}
		String id = idName(v);
		// Ids in the android package, such as the decor's own frames, do not by themselves make a
		// view interesting, though they still name it.
		if (id != null && !id.startsWith("android:")) {
			return true;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			return t.getText().length() > 0 || (t.getHint() != null && t.getHint().length() > 0);
		}
		return v.hasOnClickListeners() || (v instanceof ImageView && v.isClickable());
	}

	static String idName(View v) {
		int id = v.getId();
		// An id that is NO_ID (-1) or 0, or that is missing from the resources, yields null, so
		// the view is named @Class.
		if (id == View.NO_ID || id == 0) {
			return null;
		}
		try {
			Resources r = v.getResources();
			String pkg = r.getResourcePackageName(id);
			String entry = r.getResourceEntryName(id);
			return "android".equals(pkg) ? "android:" + entry : entry;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private static String describe(View v, String name) {
		StringBuilder b = new StringBuilder(name);
		// A name starting with @ already holds the class name, so it is not repeated.
		if (!name.startsWith("@")) {
			b.append(' ').append(simpleName(v.getClass()));
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence hint = t.getHint();
			// An EditText always shows its text, even when empty. Its hint shows too, whereas
			// other TextViews show a hint only when they have no text.
			if (t.getText().length() > 0 || v instanceof EditText) {
				b.append(' ').append(quote(t.getText()));
			}
			if (hint != null && hint.length() > 0 && (v instanceof EditText || t.getText().length() == 0)) {
				b.append(" hint=").append(quote(hint));
			}
		}
		if (v instanceof CompoundButton) {
			b.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		}
		if (v instanceof AdapterView) {
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			b.append(" (").append(ad == null ? 0 : ad.getCount()).append(" rows)");
			if (v instanceof AbsSpinner && ad != null && ad.getCount() > 0) {
				Object sel = ((AbsSpinner) v).getSelectedItem();
				b.append(" selected=").append(quote(sel == null ? "" : sel.toString()));
			}
		}
		if (v instanceof WebView) {
			b.append(' ').append(web((WebView) v));
		}
		if (v instanceof ProgressBar) {
			ProgressBar p = (ProgressBar) v;
			if (p.isIndeterminate()) {
				b.append(" (busy)");
			} else {
				b.append(" progress=").append(p.getProgress()).append('/').append(p.getMax());
			}
		}
		if (!v.isEnabled()) {
			b.append(" (disabled)");
		}
		if (v.isSelected()) {
			b.append(" (selected)");
		}
		return b.toString();
	}

	private static String web(WebView w) {
		ShadowWebView s = shadowOf(w);
		String html = null;
		if (s.getLastLoadDataWithBaseURL() != null) {
			html = s.getLastLoadDataWithBaseURL().data;
		} else if (s.getLastLoadData() != null) {
			html = s.getLastLoadData().data;
		}
		if (html != null) {
			// Prefers loadDataWithBaseURL's data, then loadData's, then the last URL. Whitespace,
			// no-break spaces and object-replacement characters are collapsed to single spaces.
			String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("[\\s\u00a0\ufffc]+", " ").trim();
			return "html=" + quote(text);
		}
		return "url=" + quote(s.getLastLoadedUrl());
	}

	private static String simpleName(Class<?> c) {
		// Anonymous classes have an empty simple name, so the search climbs to the first named
		// superclass; an anonymous Dialog subclass prints as "Dialog".
		while (c.getSimpleName().isEmpty()) {
			c = c.getSuperclass();
		}
		return c.getSimpleName();
	}

	private static String indent(int depth) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			b.append("  ");
		}
		return b.toString();
	}

	static String quote(CharSequence s) {
		if (s == null) {
			return "null";
		}
		// Backslashes are escaped first so the added quote escapes are not doubled. Carriage
		// returns are dropped and newlines are written as \n.
		String t = s.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
		if (t.length() > MAX_TEXT) {
			t = t.substring(0, MAX_TEXT) + "...";
		}
		return "\"" + t + "\"";
	}
}
