package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * The app's start with no content server listening.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void splashThenDownloadFailedDialogAndBackQuits()
	{
		Host host = Host.launch(null);
		Autour autour = (Autour) host.top();
		assertTrue(autour.isSplashVisible());
		ImageView splash = (ImageView) autour.findViewById(R.id.splash);
		assertEquals(1, FlurryAgent.openSessions());

		assertTrue(host.waitForDialog(30000));
		AlertDialog dialog = (AlertDialog) Host.dialog();
		assertEquals(S.DOWNLOAD_FAILED(), shadowOf(dialog).getMessage().toString());

		assertNotNull(splash.getDrawable());
		host.back();
		assertTrue(host.waitFor(() -> host.top() == null, 5000));
		assertEquals(0, FlurryAgent.openSessions());
		assertNull(host.top());
		// The teardown at destroy walks the views before removing them, so the splash lets go of its image
		assertNull(splash.getDrawable());
	}
}
