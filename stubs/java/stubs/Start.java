package stubs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start command: runs the app under Robolectric as its host, as a device would. It starts the
 * content server stand-in and the share providers' sign-in stand-in (stubs.OAuthService),
 * launches the app's launcher activity, keeps the main looper running, prints what the screen
 * shows whenever it changes (and draws it to screen.png), and takes the user's input from
 * standard input, one command a line:
 *   tap TEXT     tap the shown dialog's button with that text (no dialog: the screen's button)
 *   item N       tap item N (from 0) of the shown dialog's list
 *   choose N     pick choice N (from 0) of the chooser waiting outside the app
 *   link TEXT    tap the link with that text on the page of the share screen's web view
 *   scan TEXT    the scanner reads TEXT (answers it)
 *   photo FILE [DEGREES]  the camera takes FILE (a picture turned by DEGREES) into the gallery
 *   pick FILE [DEGREES]   the gallery picker picks FILE (put into the gallery first)
 *   cancel       the camera, gallery or scanner is left without a result
 *   iap          the in-app purchases ask the store for the prices (each parcel's status is printed)
 *   iap buy TAG  the in-app purchases buy or download the parcel TAG
 *   touch X Y    a tap on the screen at X, Y (pixels)
 *   at LAT LON   the device's location fix moves there
 *   restart [language]  the app's process ends and the app starts again, on the same device
 *                (with the SELECT_LANGUAGE extra)
 *   later MIN    MIN minutes pass on the device's clock
 *   charging on|off  the device starts or stops charging
 *   back         the back key
 *   screen       print the screen again
 *   png FILE     draw the screen to FILE
 *   quit         close the app and stop
 * The app's closing ends the run once the input has ended.
 * System properties: -Dcontent=DIR (the content server's folder, default stubs/content),
 * -Dscreen=FILE (default screen.png in the build dir), -Dselect_language=true
 * (the SELECT_LANGUAGE extra of the launch), -Dactivity=CLASS (open that activity of the app
 * instead of the launcher: stubs.LibraryExample is the controls library's example, shown on a
 * tall screen with the device standing at its place).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		for (org.junit.runner.notification.Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
		java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null)
					input.add(line.trim());
			} catch (Exception e) {
				// input closed
			}
			ended.set(true);
			input.add("");
		});
		reader.setDaemon(true);
		reader.start();

		OAuthService oauth = new OAuthService(OAuthService.PORT);
		ContentServer content = ContentServer.start(new File(System.getProperty("content", "stubs/content")));
		File png = new File(System.getProperty("screen", "screen.png"));
		Intent extras = new Intent();
		if (Boolean.getBoolean("select_language"))
			extras.putExtra("com.brisalio.autour.SELECT_LANGUAGE", true);
		String activity = System.getProperty("activity");
		if (activity != null)
			extras.setClassName(RuntimeEnvironment.getApplication(), activity);
		if (LibraryExample.class.getName().equals(activity))
			RuntimeEnvironment.setQualifiers("w411dp-h1500dp");
		Device.install();
		Host host = Host.launch(extras);
		if (LibraryExample.class.getName().equals(activity))
			Device.standAt(LibraryExample.LATITUDE, LibraryExample.LONGITUDE, 0);
		String shown = null;
		while (true)
		{
			host.step();
			String now = host.describe();
			if (!now.equals(shown))
			{
				shown = now;
				System.out.println("[screen]\n" + now);
				host.savePng(png);
			}
			String command = input.poll();
			if (command == null && ended.get() && host.top() == null)
				break;
			if (command == null || command.isEmpty())
				continue;
			try {
				if (command.equals("quit"))
					break;
				else if (command.equals("back"))
					host.back();
				else if (command.equals("screen"))
					shown = null;
				else if (command.startsWith("tap "))
					host.tapButton(command.substring(4));
				else if (command.startsWith("item "))
					host.tapItem(Integer.parseInt(command.substring(5).trim()));
				else if (command.startsWith("choose "))
					host.choose(Integer.parseInt(command.substring(7).trim()));
				else if (command.startsWith("link "))
					HostShare.tapLink(host.top(), command.substring(5).trim());
				else if (command.startsWith("scan "))
					host.answer(android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", command.substring(5)));
				else if (command.startsWith("photo ") || command.startsWith("pick "))
				{
					String[] words = command.split("\\s+");
					android.net.Uri uri = HostGallery.add(new File(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
					host.answer(android.app.Activity.RESULT_OK, words[0].equals("pick") ? new Intent().setData(uri) : null);
				}
				else if (command.equals("cancel"))
					host.answer(android.app.Activity.RESULT_CANCELED, null);
				else if (command.startsWith("iap"))
					HostIAP.command(host.top(), command);
				else if (command.startsWith("touch ") || command.startsWith("at "))
				{
					String[] words = command.split("\\s+");
					if (words[0].equals("touch"))
						host.touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
					else
					{
						Device.install();
						Device.standAt(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
					}
				}
				else if (command.startsWith("restart"))
				{
					host.quit();
					HostProcess.kill();
					host = Host.launch(command.endsWith("language") ? new Intent().putExtra("com.brisalio.autour.SELECT_LANGUAGE", true) : null);
				}
				else if (command.startsWith("later "))
					org.robolectric.shadows.ShadowLooper.idleMainLooper(Long.parseLong(command.substring(6).trim()), java.util.concurrent.TimeUnit.MINUTES);
				else if (command.startsWith("charging "))
					RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_STATUS,
							command.endsWith("on") ? android.os.BatteryManager.BATTERY_STATUS_CHARGING : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
				else if (command.startsWith("png "))
					host.savePng(new File(command.substring(4).trim()));
				else
					System.out.println("[host] unknown command: " + command);
			} catch (RuntimeException e) {
				System.out.println("[host] " + e);
			}
		}
		host.quit();
		oauth.stop();
		content.stop();
	}
}
