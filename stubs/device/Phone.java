/*
 * The phone stand-in: the host part that Android would be (the launcher, the activity stack and
 * the results passed down it, the back key, the screen the user reads and taps), run in
 * Robolectric. It is not part of the app: it only drives framework views, windows and
 * Robolectric's shadows, never the app's own fields.
 *
 * Commands, one a line on standard input; after each the screen is printed (Screen.java):
 *   show | tap ID | type ID TEXT | item ID N | dialog TEXT | back | wait | shot FILE | quit
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

	/** Starts the phone: Robolectric runs {@link #run()} through JUnit; only the phone's lines go to stdout. */
	public static void main(String[] args) {
		System.setOut(System.err);
		org.junit.runner.Result result = new JUnitCore().run(Phone.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		boolean crashed = System.getProperty("device.crashed") != null;
		System.exit(result.wasSuccessful() && !crashed ? 0 : 1);
	}

	/** One activity on the back stack. */
	static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity activity;
		final Intent intent;
		final int requestCode;
		final Entry caller;
		boolean resumed;
		boolean stopped;
		final List<Object[]> results = new ArrayList<>();

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Entry caller) {
			this.controller = controller;
			this.activity = controller.get();
			this.intent = intent;
			this.requestCode = requestCode;
			this.caller = caller;
		}
	}

	private static volatile Throwable backgroundCrash;
	private static volatile boolean ended;

	private PrintStream out;
	private Application app;
	private Screen screen;
	private final List<Entry> stack = new ArrayList<>();
	private Bitmap frame;

	@Test
	public void run() throws Exception {
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		app = RuntimeEnvironment.getApplication();
		screen = new Screen(out, app);
		// On a phone an exception nobody catches on any thread ends the app.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			backgroundCrash = e;
		});
		PrintStream screenOut = out;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!ended) {
				screenOut.println("app closed: the app ended its process (System.exit)");
			}
		}));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			loop(in);
		} finally {
			ended = true;
		}
	}

	private void loop(BufferedReader in) {
		try {
			launch();
			settle();
			while (!stack.isEmpty()) {
				screen.print(top().activity, stackNames());
				String line = in.readLine();
				if (line == null) {
					out.println("(end of input)");
					return;
				}
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				out.println("> " + line);
				if (!command(line)) {
					out.println("bye");
					return;
				}
				settle();
			}
			out.println("app closed: no activity left");
		} catch (Throwable e) {
			System.setProperty("device.crashed", "1");
			e.printStackTrace();
			out.println("crash: the app stopped: " + e);
			int n = 0;
			for (StackTraceElement el : e.getStackTrace()) {
				if (n++ == 25) {
					out.println("\t...");
					break;
				}
				out.println("\tat " + el);
			}
			Throwable cause = e.getCause();
			if (cause != null) {
				out.println("caused by: " + cause);
			}
			out.println("app closed (crashed)");
		}
	}

	// ---------------------------------------------------------------- the launcher and the stack

	/**
	 * What the launcher does: the manifest's MAIN/LAUNCHER activity, in a new task. The user has
	 * allowed the permissions the manifest asks for (this phone shows no permission prompt).
	 */
	private void launch() throws Exception {
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (asked != null && asked.length > 0) {
			shadowOf(app).grantPermissions(asked);
			out.println("permissions allowed: " + String.join(", ", asked));
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest of " + app.getPackageName());
		}
		main.setPackage(null);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		push(main, main, -1, null);
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private String stackNames() {
		StringBuilder b = new StringBuilder();
		for (Entry e : stack) {
			if (b.length() > 0) {
				b.append(" > ");
			}
			b.append(e.activity.getClass().getSimpleName());
		}
		return b.toString();
	}

	/** Builds the started activity, runs it up to resumed and puts it on top; the old top is paused and stopped. */
	private void push(Intent asStarted, Intent intent, int requestCode, Entry caller) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true,
				Phone.class.getClassLoader()).asSubclass(Activity.class);
		Entry below = top();
		if (below != null && below.resumed) {
			below.controller.pause();
			below.resumed = false;
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		Entry e = new Entry(controller, asStarted, requestCode, caller);
		stack.add(e);
		controller.setup();
		e.resumed = true;
		if (below != null && !below.stopped) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	/** A finished activity leaves the stack; its result goes to its caller, and the new top comes back. */
	private void remove(Entry e) {
		boolean wasTop = e == top();
		if (e.resumed) {
			e.controller.pause();
			e.resumed = false;
		}
		stack.remove(e);
		if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
			ShadowActivity s = shadowOf(e.activity);
			e.caller.results.add(new Object[] { e.intent, s.getResultCode(), s.getResultIntent() });
		}
		if (wasTop && !stack.isEmpty()) {
			bringUp(top());
		}
		if (!e.stopped) {
			e.controller.stop();
			e.stopped = true;
		}
		e.controller.destroy();
	}

	private void bringUp(Entry t) {
		if (t.stopped) {
			t.controller.restart();
			t.stopped = false;
		}
		for (Object[] r : t.results) {
			shadowOf(t.activity).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
		}
		t.results.clear();
		if (!t.resumed) {
			t.controller.resume();
			t.controller.topActivityResumed(true);
			t.resumed = true;
		}
	}

	/** An activity the app asked for: one of its own is started here, another app's is only named. */
	private void started(IntentForResult r) throws Exception {
		Intent intent = r.intent;
		String cls = null;
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			if (app.getPackageName().equals(cn.getPackageName())) {
				cls = cn.getClassName();
			}
		} else {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
				cls = ri.activityInfo.name;
			}
		}
		if (cls == null) {
			out.println("external: " + describe(intent)
					+ (r.requestCode >= 0 ? "  (started for a result: answered RESULT_CANCELED)" : ""));
			if (r.requestCode >= 0 && top() != null) {
				shadowOf(top().activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
			}
			return;
		}
		Intent run = intent;
		if (cn == null) {
			run = new Intent(intent).setClassName(app.getPackageName(), cls);
		}
		push(intent, run, r.requestCode, top());
	}

	static String describe(Intent i) {
		StringBuilder b = new StringBuilder("Intent {");
		if (i.getAction() != null) {
			b.append(" act=").append(i.getAction());
		}
		if (i.getData() != null) {
			b.append(" dat=").append(i.getData());
		}
		if (i.getType() != null) {
			b.append(" typ=").append(i.getType());
		}
		if (i.getComponent() != null) {
			b.append(" cmp=").append(i.getComponent().flattenToShortString());
		}
		Bundle x = i.getExtras();
		if (x != null && !x.isEmpty()) {
			b.append(" extras={");
			boolean first = true;
			for (String k : x.keySet()) {
				b.append(first ? "" : ", ").append(k).append('=').append(x.get(k));
				first = false;
			}
			b.append('}');
		}
		return b.append(" }").toString();
	}

	/** Runs what is due on the main looper and does the host's part until nothing changes. */
	private void settle() throws Throwable {
		for (int round = 0; round < 200; round++) {
			checkBackground();
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			List<IntentForResult> starts = new ArrayList<>();
			IntentForResult r;
			while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) {
				starts.add(0, r);
			}
			for (IntentForResult s : starts) {
				started(s);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				if (e.activity.isFinishing()) {
					remove(e);
					changed = true;
					break;
				}
			}
			if (!changed) {
				break;
			}
		}
		checkBackground();
	}

	private void checkBackground() throws Throwable {
		Throwable t = backgroundCrash;
		if (t != null) {
			throw t;
		}
	}

	// ---------------------------------------------------------------- commands

	/** Runs one command; false ends the phone. */
	private boolean command(String line) throws Throwable {
		String[] w = line.split("\\s+", 3);
		String cmd = w[0];
		Activity a = top().activity;
		switch (cmd) {
		case "show":
			return true;
		case "quit":
			return false;
		case "wait":
			for (int i = 0; i < 50 && !stack.isEmpty(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				settle();
				frame();
			}
			return true;
		case "back":
			back(a);
			return true;
		case "shot":
			if (w.length < 2) {
				out.println("usage: shot FILE");
			} else {
				shot(a, line.substring(line.indexOf(w[1])));
			}
			return true;
		case "dialog":
			if (w.length < 2) {
				out.println("usage: dialog TEXT");
			} else {
				dialog(a, line.substring(cmd.length()).trim());
			}
			return true;
		case "tap":
			if (w.length < 2) {
				out.println("usage: tap ID");
			} else {
				View v = screen.find(a, w[1]);
				if (v == null) {
					out.println("no view '" + w[1] + "' on the screen");
				} else {
					tap(v);
				}
			}
			return true;
		case "type":
			if (w.length < 2) {
				out.println("usage: type ID TEXT");
			} else {
				type(a, w[1], w.length > 2 ? w[2] : "");
			}
			return true;
		case "item":
			if (w.length < 3 || !w[2].trim().matches("\\d+")) {
				out.println("usage: item ID N");
			} else {
				item(a, w[1], Integer.parseInt(w[2].trim()));
			}
			return true;
		default:
			out.println("commands: show | tap ID | type ID TEXT | item ID N | dialog TEXT | back | wait | shot FILE | quit");
			return true;
		}
	}

	/** A finger on the view: the nearest view that takes taps gets the click (a list row becomes an item click). */
	private void tap(View v) {
		View t = v;
		while (t != null && !(t.isClickable() || t.hasOnClickListeners())) {
			if (t.getParent() instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) t.getParent();
				clickRow(av, av.getPositionForView(t));
				return;
			}
			t = t.getParent() instanceof View ? (View) t.getParent() : null;
		}
		if (t == null) {
			out.println("nothing there takes a tap");
			return;
		}
		if (!t.isEnabled()) {
			out.println("disabled: the tap does nothing");
			return;
		}
		if (t.isFocusableInTouchMode()) {
			t.requestFocus();
		}
		t.performClick();
	}

	private void type(Activity a, String id, String text) {
		View v = screen.find(a, id);
		if (!(v instanceof TextView)) {
			out.println(v == null ? "no view '" + id + "' on the screen" : "'" + id + "' takes no text");
			return;
		}
		TextView t = (TextView) v;
		if (!t.isEnabled()) {
			out.println("disabled: nothing typed");
			return;
		}
		t.requestFocus();
		t.setText(text);
		if (t instanceof EditText) {
			((EditText) t).setSelection(t.getText().length());
		}
	}

	private void item(Activity a, String id, int n) {
		View v = screen.find(a, id);
		if (!(v instanceof AdapterView)) {
			out.println(v == null ? "no view '" + id + "' on the screen" : "'" + id + "' is no list or grid");
			return;
		}
		AdapterView<?> av = (AdapterView<?>) v;
		Adapter ad = av.getAdapter();
		if (ad == null || n >= ad.getCount()) {
			out.println("'" + id + "' has no row " + n);
			return;
		}
		clickRow(av, n);
	}

	/** A tap on row n: scrolled into view first when it is off the screen. */
	private void clickRow(AdapterView<?> av, int n) {
		if (av instanceof AbsSpinner) {
			av.setSelection(n);
			return;
		}
		Adapter ad = av.getAdapter();
		if (ad instanceof ListAdapter && !((ListAdapter) ad).isEnabled(n)) {
			out.println("row " + n + " is disabled: the tap does nothing");
			return;
		}
		View row = rowView(av, n);
		if (row == null) {
			av.setSelection(n);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			row = rowView(av, n);
		}
		if (row != null && row.hasOnClickListeners()) {
			if (row.isEnabled()) {
				row.performClick();
			}
			return;
		}
		av.performItemClick(row, n, av.getItemIdAtPosition(n));
	}

	private static View rowView(AdapterView<?> av, int n) {
		int i = n - av.getFirstVisiblePosition();
		return i >= 0 && i < av.getChildCount() ? av.getChildAt(i) : null;
	}

	/** The back key: to the top dialog's window if one shows, else to the activity. */
	private void back(Activity a) {
		Dialog d = screen.topDialog(a);
		Window.Callback target = d != null ? d : a;
		long now = SystemClock.uptimeMillis();
		target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		target.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		if (d != null) {
			shadowOf(Looper.getMainLooper()).idle();
			if (d.isShowing()) {
				out.println("the dialog stays (it cannot be cancelled)");
			}
		}
	}

	/** A showing dialog's button or list item with that text. */
	private void dialog(Activity a, String text) {
		Dialog d = screen.topDialog(a);
		if (d == null) {
			out.println("no dialog is showing");
			return;
		}
		if (d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button b = ad.getButton(which);
				if (b != null && b.isShown() && text.equals(b.getText().toString().trim())) {
					tap(b);
					return;
				}
			}
			ListView lv = ad.getListView();
			if (lv != null && lv.getAdapter() != null) {
				for (int p = 0; p < lv.getAdapter().getCount(); p++) {
					if (text.equals(Screen.rowText(lv, p))) {
						clickRow(lv, p);
						return;
					}
				}
			}
		}
		View v = screen.findText(d.getWindow().getDecorView(), text);
		if (v == null) {
			out.println("the dialog has no button or item '" + text + "'");
			return;
		}
		tap(v);
	}

	/** What the display does each frame: draws the top window, which runs the views' scroll animations (computeScroll). */
	private void frame() {
		View root = stack.isEmpty() ? null : top().activity.getWindow().getDecorView();
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		}
		root.draw(new Canvas(frame));
	}

	/** A PNG of the screen: the activity's window, and any showing dialog over it. */
	private void shot(Activity a, String path) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		int w = root.getWidth();
		int h = root.getHeight();
		if (w == 0 || h == 0) {
			w = a.getResources().getDisplayMetrics().widthPixels;
			h = a.getResources().getDisplayMetrics().heightPixels;
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		root.draw(c);
		for (Dialog d : screen.dialogs(a)) {
			View dv = d.getWindow().getDecorView();
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			c.save();
			c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		File f = new File(path);
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (OutputStream o = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		out.println("shot: " + f.getPath() + " (" + w + "x" + h + ")");
	}
}
