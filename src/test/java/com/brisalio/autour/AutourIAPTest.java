package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.autour.AutourIAP.Status;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.web.AutourWebActivity;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.BillingService;
import stubs.ContentServer;
import stubs.Host;
import stubs.HostProcess;

/**
 * In-app purchases through LoaderMediator.getIAP() in the app started from its launcher,
 * with stubs/content (wines: a free parcel, desserts: a paid one) and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutourIAPTest
{
	private static final long WAIT = 60000;
	private static final String FREE = "parcel_wines", PAID = "parcel_desserts";

	private ContentServer server;
	private Host host;
	/**
	 * Delegate callbacks add to this list while the test thread reads it and polls it in waitFor,
	 * so it is synchronized.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final AutourIAP.Delegate delegate = new AutourIAP.Delegate() {
		public void onDownloadComplete(String tag) { events.add("complete " + tag); }
		public void onDownloadError(String tag, Exception e) { events.add("error " + tag + ": " + e.getMessage()); }
		public void onDownloadProgress(String tag, int percent) { events.add("progress " + tag + " " + percent); }
		// Records the paid tag's status and then the free tag's, so "status UNAVAILABLE
		// UNAVAILABLE" means neither was known yet.
		public void onIAPStatusUpdate() { events.add("status " + LoaderMediator.getIAP().statusForTag(PAID) + " " + LoaderMediator.getIAP().statusForTag(FREE)); }
	};

	@Before
	public void setUp() throws IOException
	{
		HostProcess.kill();
		server = ContentServer.start(new File("stubs/content"));
		start();
	}

	@After
	public void tearDown()
	{
		host.quit();
		HostProcess.kill();
		server.stop();
	}

	@Test
	public void queryPricesGivesStatusAndStorePrice()
	{
		// start() waited for at least two events. The first is the status update sent before any
		// prices were known.
		assertEquals("status UNAVAILABLE UNAVAILABLE", events.get(0));
		assertEquals(Status.UNPURCHASED, iap().statusForTag(PAID));
		assertEquals(BillingService.PRICE, iap().priceForTag(PAID));
		assertEquals(Status.UNPURCHASED, iap().statusForTag(FREE));
		assertEquals(S.IAP_PRICE_FREE(), iap().priceForTag(FREE));
		// A tag with no parcel in the content stays UNAVAILABLE.
		assertEquals(Status.UNAVAILABLE, iap().statusForTag("parcel_none"));
	}

	@Test
	public void freeParcelDownloadsWithoutStoreAndStaysAfterRestart()
	{
		assertFalse(downloaded("images/wine.png"));
		iap().initiatePurchase(host.top(), FREE);
		// Passing events as the message shows which callbacks did arrive if the wait times out.
		assertTrue(events.toString(), host.waitFor(() -> events.contains("complete " + FREE), WAIT));
		assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("progress " + FREE + " ")));
		assertEquals(Status.PURCHASED, iap().statusForTag(FREE));
		assertTrue(downloaded("images/wine.png"));
		// No outside activity was opened, so a free parcel never reaches the store.
		assertTrue(host.external.isEmpty());

		// A full restart checks that the purchase and the file persist beyond the running process.
		host.quit();
		HostProcess.kill();
		start();
		assertEquals(Status.PURCHASED, iap().statusForTag(FREE));
		assertTrue(downloaded("images/wine.png"));
	}

	@Test
	public void paidParcelOpensTheStoreAndCancelLeavesItUnpurchased()
	{
		buyPaid();
		host.back();
		assertNotPurchased();
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsRefused()
	{
		buyPaid();
		String purchase = "{\"orderId\":\"1\",\"packageName\":\"com.brisalio.autour.pc_gourmet\",\"productId\":\"pc_gourmet.desserts\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}";
		// The response reports success and carries purchase data, but its signature does not
		// verify, so the app must refuse it.
		host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		host.top().finish();
		host.idle();
		assertNotPurchased();
	}

	/** Asks to buy the paid parcel: the store's purchase screen opens. */
	private void buyPaid()
	{
		iap().initiatePurchase(host.top(), PAID);
		assertTrue(host.waitForActivity(BillingService.BuyActivity.class, WAIT));
		assertEquals(Status.PURCHASING, iap().statusForTag(PAID));
	}

	/** Back in the app, the paid parcel is unpurchased, with nothing downloaded. */
	private void assertNotPurchased()
	{
		assertTrue(host.top() instanceof AutourWebActivity);
		assertEquals(Status.UNPURCHASED, iap().statusForTag(PAID));
		assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state(PAID));
		// The pause leaves time for any wrongly started download to write its file before the
		// check.
		host.pass(500);
		assertFalse(downloaded("images/tart.png"));
	}

	/** Starts the app (English, the download accepted) and has the prices asked for. */
	private void start()
	{
		host = Host.launch(null);
		// After launch, either the web activity shows or a dialog asks to accept the download.
		// Tapping YES accepts it.
		assertTrue(host.waitFor(() -> host.top() instanceof AutourWebActivity || Host.dialog() != null, WAIT));
		if (!(host.top() instanceof AutourWebActivity))
			host.tapButton(S.YES());
		assertTrue(host.describe(), host.waitFor(() -> host.top() instanceof AutourWebActivity && Host.dialog() == null, WAIT));
		events.clear();
		iap().registerDelegate(delegate);
		iap().queryPrices();
		// Returns only after the initial status update and at least one more event have arrived.
		assertTrue(events.toString(), host.waitFor(() -> events.size() >= 2, WAIT));
	}

	private static AutourIAP iap()
	{
		return LoaderMediator.getIAP();
	}

	/** Whether the app has the file (its parcel's content shows) and its data is stored. */
	private static boolean downloaded(String name)
	{
		FileVersion f = Datastore.get_file(name);
		// Both the stored record and the file on disk must exist.
		return f != null && Platform.getFile(f.get_path()).exists();
	}
}
