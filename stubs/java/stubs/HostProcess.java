package stubs;

import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.web.AutourWebActivity;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.threading.Flag;

import java.lang.reflect.Field;

/**
 * The host's part when the app's process ends (the system killing it, or a new test): under
 * Robolectric the process is the test's JVM, so the app's static state that a new process would
 * not have is dropped here: the loader and its mediator, the network workers, the open database
 * and its cached active site, snapshot and language, the web activities' shared WebView. Files and
 * the database stay, as on a device.
 */
public class HostProcess
{
	public static void kill()
	{
		try {
			LoaderMediator mediator = (LoaderMediator) get(LoaderMediator.class, null, "instance");
			if (mediator != null) {
				try {
					Autour.getAndroidApplication().unregisterReceiver((android.content.BroadcastReceiver) get(LoaderMediator.class, mediator, "power"));
				} catch (IllegalArgumentException e) {
					// registered with an earlier test's application, which is gone
				}
				Object loader = get(LoaderMediator.class, mediator, "loader");
				((Flag) get(loader.getClass(), loader, "exit")).set(true);
				set(LoaderMediator.class, "instance", null);
			}
			WebConnectionManager.stop();
			if (get(Datastore.class, null, "db") != null)
				Datastore.stop();
			set(Datastore.class, "active_site", -1L);
			set(Datastore.class, "active_snapshot", -1L);
			set(Datastore.class, "language", "");
			set(Datastore.class, "purchasedTags", null);
			set(AutourWebActivity.class, "sharedWebView", null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object get(Class<?> c, Object o, String name) throws ReflectiveOperationException
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
