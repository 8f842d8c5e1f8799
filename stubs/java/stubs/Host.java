package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system's part in running the app under Robolectric: it launches the
 * manifest's launcher activity (Robolectric has already created the Application), runs the main
 * looper with the clock following real time, follows the activities the app starts and finishes
 * (the back stack, CLEAR_TOP, results of activities started for a result), and passes on the
 * user's input: dialog buttons and items, back. Activities outside the app (camera, gallery,
 * mail, browser) are recorded in {@link #external} and answered with {@link #answer}.
 * It also says what the screen shows and draws it into a PNG.
 */
public class Host
{
	/** One activity of the back stack, with the request code it was started for (-1: none). */
	public static class Entry
	{
		public final ActivityController<? extends Activity> controller;
		public final int requestCode;
		/** The intent its result answers when not its own: the chooser it was picked from. */
		Intent requestIntent;
		/** Started by an intent sender (PendingIntent) of the activity below: answers its request code. */
		boolean bySender;

		Entry(ActivityController<? extends Activity> controller, int requestCode)
		{
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	public final List<Entry> stack = new ArrayList<Entry>();
	/** Activities started outside the app, waiting for an answer; the newest last. */
	public final List<ShadowActivity.IntentForResult> external = new ArrayList<ShadowActivity.IntentForResult>();
	/** The newest intent sender request followed (the store's buy screen is started by one). */
	private ShadowActivity.IntentSenderRequest followedSender;

	/**
	 * Launches the app as the system does: its launcher activity (or the app's activity that
	 * extras names), with the given extras.
	 */
	public static Host launch(Intent extras)
	{
		// each launch is a new process: nothing of an earlier run's static state is left
		HostProcess.kill();
		Host host = new Host();
		Intent intent = extras != null && extras.getComponent() != null ? new Intent().setComponent(extras.getComponent())
				: RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		BillingService.install();
		HostShare.install();
		HostMedia.install();
		HostGallery.install();
		host.start(intent, -1);
		return host;
	}

	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Runs what is due on the main looper, then follows started and finished activities, until
	 * nothing more happens.
	 */
	public void idle()
	{
		for (int round = 0; round < 100; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!followActivities())
				return;
		}
	}

	/** Lets ms of time pass, in real time, so the app's own threads go on meanwhile. */
	public void pass(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			step();
	}

	/** One turn of the loop: about 10 ms of real and looper time. */
	public void step()
	{
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		idle();
		HostShare.step(top());
		HostWeb.step(top());
		HostMedia.step(top());
		HostGallery.step(top());
	}

	/** Steps until the condition holds; false when timeoutMs passes first. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	public boolean waitForActivity(Class<? extends Activity> type, long timeoutMs)
	{
		return waitFor(() -> type.isInstance(top()), timeoutMs);
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	public boolean waitForDialog(long timeoutMs)
	{
		return waitFor(() -> dialog() != null, timeoutMs);
	}

	/** Taps the shown dialog's button whose text is given (case ignored); with no dialog, the top activity's. */
	public void tapButton(String text)
	{
		Dialog d = dialog();
		if (d instanceof AlertDialog)
		{
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			{
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(text))
				{
					b.performClick();
					idle();
					return;
				}
			}
		}
		else if (d == null && top() != null)
		{
			View v = findButton(top().getWindow().getDecorView(), text);
			if (v != null)
			{
				v.performClick();
				idle();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + text + " on " + describe());
	}

	/** The shown, enabled, clickable view whose text or description is text (case ignored). */
	private static View findButton(View v, String text)
	{
		if (v.getVisibility() != View.VISIBLE || !v.isEnabled())
			return null;
		CharSequence label = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : v.getContentDescription();
		if (v.isClickable() && label != null && label.toString().equalsIgnoreCase(text))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			{
				View found = findButton(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps item n (from 0) of the shown dialog's list. */
	public void tapItem(int n)
	{
		shadowOf((AlertDialog) dialog()).clickOnItem(n);
		idle();
	}

	/** The back key: to the shown dialog, else to the top activity. */
	public void back()
	{
		Dialog d = dialog();
		if (d != null)
			d.onBackPressed();
		else if (top() != null)
			top().onBackPressed();
		idle();
	}

	/**
	 * Answers the newest external activity (with none, the top activity) as it would have finished:
	 * with resultCode and data delivered to the activity that started it, when it was started for
	 * a result.
	 */
	public void answer(int resultCode, Intent data)
	{
		if (external.isEmpty())
		{
			// none outside: the top activity is the one answering (a stand-in such as the scanner)
			top().setResult(resultCode, data);
			top().finish();
			idle();
			return;
		}
		ShadowActivity.IntentForResult started = external.remove(external.size() - 1);
		if (started.requestCode >= 0 && top() != null)
			shadowOf(top()).receiveResult(started.intent, resultCode, data);
		idle();
	}

	/** The choices of a chooser intent (none for another intent): its target, then the others. */
	public static List<Intent> choices(Intent intent)
	{
		List<Intent> choices = new ArrayList<Intent>();
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
		{
			choices.add((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
			android.os.Parcelable[] more = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
			for (int i = 0; more != null && i < more.length; i++)
				choices.add((Intent) more[i]);
		}
		return choices;
	}

	/**
	 * Picks choice n (from 0) of the newest external chooser, as the system's chooser does: an
	 * activity of the app starts in its place, for its result; another app's stays waiting, and
	 * answer() answers for it.
	 */
	public void choose(int n)
	{
		ShadowActivity.IntentForResult chooser = external.remove(external.size() - 1);
		int waiting = external.size();
		start(choices(chooser.intent).get(n), chooser.requestCode);
		if (external.size() > waiting)
			external.set(waiting, chooser);
		else
			stack.get(stack.size() - 1).requestIntent = chooser.intent;
		idle();
	}

	/** A tap on the screen at x, y (pixels of the top activity's window). */
	public void touch(float x, float y)
	{
		View root = top().getWindow().getDecorView();
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Finishes every activity, as the user leaving and the system closing the app. */
	public void quit()
	{
		while (!stack.isEmpty())
			destroy(stack.remove(stack.size() - 1));
		idle();
	}

	private void start(Intent intent, int requestCode)
	{
		ComponentName component = intent.getComponent();
		Class<? extends Activity> type = null;
		if (component == null)
			component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
		{
			try {
				ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
				type = Class.forName(info.name).asSubclass(Activity.class);
			} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
				type = null;
			}
		}
		if (type == null)
		{
			external.add(new ShadowActivity.IntentForResult(intent, requestCode));
			System.out.println("[host] activity outside the app started: " + intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
		{
			for (int i = stack.size() - 1; i >= 0; i--)
			{
				if (type.isInstance(stack.get(i).controller.get()))
				{
					while (stack.size() > i)
						destroy(stack.remove(stack.size() - 1));
					break;
				}
			}
		}
		Activity below = top();
		if (below != null)
			stack.get(stack.size() - 1).controller.pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(new Entry(controller, requestCode));
		controller.create();
		// An activity that finishes in onCreate goes no further, as on a device.
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		if (below != null && !below.isFinishing())
			stack.get(stack.size() - 2).controller.stop();
	}

	private void destroy(Entry entry)
	{
		ActivityController<? extends Activity> c = entry.controller;
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			// already past one of these states
			if (!c.get().isDestroyed())
				c.destroy();
		}
	}

	/** Starts what the app started and removes what it finished; true when anything changed. */
	private boolean followActivities()
	{
		boolean changed = false;
		Activity top = top();
		if (top != null)
		{
			ShadowActivity.IntentSenderRequest sender = shadowOf(top).getLastIntentSenderRequest();
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(top).getNextStartedActivityForResult()) != null)
			{
				boolean bySender = sender != null && sender != followedSender && started.requestCode < 0;
				if (bySender)
					followedSender = sender;
				start(started.intent, bySender ? sender.requestCode : started.requestCode);
				if (bySender && top() != top)
					stack.get(stack.size() - 1).bySender = true;
				changed = true;
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			Entry entry = stack.get(i);
			if (!entry.controller.get().isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			destroy(entry);
			changed = true;
			Activity now = top();
			if (wasTop && now != null)
			{
				if (entry.requestCode >= 0)
				{
					ShadowActivity finished = shadowOf(entry.controller.get());
					if (entry.bySender)
						shadowOf(now).callOnActivityResult(entry.requestCode, finished.getResultCode(), finished.getResultIntent());
					else
						shadowOf(now).receiveResult(entry.requestIntent != null ? entry.requestIntent : entry.controller.getIntent(), finished.getResultCode(), finished.getResultIntent());
				}
				for (Entry e : stack)
					if (e.controller.get() == now)
						e.controller.restart().resume();
			}
		}
		return changed;
	}

	/** What the screen shows, in a few lines. */
	public String describe()
	{
		StringBuilder s = new StringBuilder();
		Activity top = top();
		s.append("activity: ").append(top == null ? "(none: the app has closed)" : top.getClass().getName());
		if (top != null)
		{
			appendWebViews(top.getWindow().getDecorView(), s);
		}
		Dialog d = dialog();
		if (d instanceof AlertDialog)
		{
			AlertDialog a = (AlertDialog) d;
			CharSequence title = shadowOf(a).getTitle();
			CharSequence message = shadowOf(a).getMessage();
			s.append("\ndialog: ").append(title == null ? "" : title);
			if (message != null && message.length() > 0)
				s.append("\n  message: ").append(message);
			ListView list = a.getListView();
			if (list != null && list.getAdapter() != null)
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					s.append("\n  item ").append(i).append(": ").append(list.getAdapter().getItem(i));
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			{
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0)
					s.append("\n  button: ").append(b.getText());
			}
		}
		else if (d != null)
			s.append("\ndialog: ").append(d.getClass().getName());
		for (ShadowActivity.IntentForResult e : external)
		{
			s.append("\nwaiting on an activity outside the app: ").append(e.intent);
			List<Intent> choices = choices(e.intent);
			for (int i = 0; i < choices.size(); i++)
				s.append("\n  choice ").append(i).append(": ").append(choices.get(i));
		}
		return s.toString();
	}

	private static void appendWebViews(View v, StringBuilder s)
	{
		if (v instanceof android.webkit.WebView)
		{
			ShadowWebView shadow = shadowOf((android.webkit.WebView) v);
			s.append("\n  web view: ").append(shadow.getLastLoadedUrl());
			if (shadow.getLastEvaluatedJavascript() != null)
				s.append("\n  last script: ").append(shadow.getLastEvaluatedJavascript());
		}
		else if (v instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				appendWebViews(g.getChildAt(i), s);
		}
	}

	/** Draws the top activity, and the dialog over it, into a PNG file. */
	public void savePng(File file) throws IOException
	{
		Activity top = top();
		if (top == null)
			return;
		View root = top.getWindow().getDecorView();
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog d = dialog();
		if (d != null && d.getWindow() != null)
		{
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			canvas.drawColor(0x80000000);
			dv.draw(canvas);
			canvas.restore();
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
