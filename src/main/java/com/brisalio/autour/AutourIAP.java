/*
 * Tracks the purchase and download status of in-app items keyed by product tag, binding to the
 * store's in-app billing service on demand and running queued billing requests one at a time.
 * queryPrices rebuilds the tag-to-state map from local parcels and stored tag states, then asks
 * the service for owned purchases and current prices. initiatePurchase moves a tag to PURCHASING
 * or DOWNLOADING, builds its download set on a background task, then either launches the buy flow
 * or starts downloading. The buy result returns through onActivityResult, which verifies the
 * signed purchase data before recording the tag as purchased. Downloads run one tag at a time
 * through tag_downloading, and registered delegates hear every status change, progress step and
 * error; until queryPrices fills the map, every tag reports UNAVAILABLE.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Parcel;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.threading.ICancellableTask;
import com.brisalio.util.Base64;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Acts as its own service connection to get the billing binder, as completion listener to chain
 * billing tasks, and as listener on each download set it creates.
 */
public class AutourIAP implements
		ServiceConnection,
		ICancellableTask.ICompletionListener,
		DownloadSet.IOnDownloadProgressListener,
		DownloadSet.IOnDownloadCompleteListener
{
	/**
	 * Passed to startIntentSenderForResult in startPurchase and matched in onActivityResult, so
	 * results for other request codes are ignored.
	 */
	public final static int PURCHASE_ACTIVITY_REQUEST_CODE = 543896;
	/**
	 * Compared against RESPONSE_CODE values in service bundles; this class acts on OK and
	 * ITEM_ALREADY_OWNED, and ERROR is what getResponseCodeFromBundle returns for an unrecognized
	 * value type.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Unit of work queued by request() and run against the connected service in
	 * runNextBillingRequest; returning a task holds the queue until that task completes, returning
	 * null moves straight on to the next request.
	 */
	protected static interface IBillingRequest {
		public ICancellableTask run(IInAppBillingService billingService);
	}

	/**
	 * Filled by the shared object mapper from the INAPP_PURCHASE_DATA JSON, so field names must
	 * match the JSON keys.
	 */
	protected static class PurchaseData {
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;
	}

	/**
	 * Parsed from each DETAILS_LIST entry in queryPrices; only productId and price are read.
	 */
	protected static class ProductData {
		public String productId;
		public String type;
		public String price;
		public String title;
		public String description;
	}

	/**
	 * A tag usually moves UNPURCHASED to PURCHASING to DOWNLOADING to PURCHASED; DOWNLOADABLE is
	 * where a purchased tag rests when its download is pending, cancelled or failed.
	 */
	public static enum Status {
		/** Tag is not available for purchase */
		UNAVAILABLE,
		/** Tag is not purchased */
		UNPURCHASED,
		/** A purchase is running for the tag */
		PURCHASING,
		/** A download is pending for the tag */
		DOWNLOADING,
		/** The tag is purchased but needs to be downloaded */
		DOWNLOADABLE,
		/** The tag is purchased and downloaded */
		PURCHASED
	}

	/**
	 * Each callback goes to every registered delegate in registration order.
	 */
	public static interface Delegate {
		/**
		 * Fired when an item is finished downloading
		 * @param tag
		 */
		public void onDownloadComplete(String tag);

		/**
		 * Fired when an item cannot be downloaded.
		 * @param tag
		 */
		public void onDownloadError(String tag, Exception e);

		/**
		 * Progress update for the download
		 * @param tag
		 * @param percent
		 */
		public void onDownloadProgress(String tag, int percent);

		/**
		 * Fired when the status of all IAP tags are updated
		 */
		public void onIAPStatusUpdate();
	}

	/**
	 * Asked for a tag's download set whenever a State has none, and again in onDownloadComplete
	 * for a fresh set used only to re-check completion.
	 */
	public static interface DataSource {
		public DownloadSet getDownloadSetForIAPTag(String tag);
	}

	/**
	 * Per-tag record: price is the display string, downloadset is created lazily by
	 * ensureDownloadSet, and tags is the raw string tagParser reads the "free" flag from.
	 */
	private static class State {
		public Status status;
		public String sku;
		public String price;
		public DownloadSet downloadset;
		public String tags;
	}

	/**
	 * tag and state are null when the purchase data could not be parsed or its product id matches
	 * no known SKU.
	 */
	protected static class PurchaseResult {
		public final boolean success;
		public final String tag;
		public final State state;

		public PurchaseResult(boolean success, String tag, State state) {
			this.success = success;
			this.tag = tag;
			this.state = state;
		}
	}

	private List<Delegate> delegates;
	/**
	 * Keyed by product tag and rebuilt only by queryPrices; lookups by SKU go through the linear
	 * scan in tagForSku.
	 */
	private Map<String, State> tag_to_state;
	/**
	 * First-in first-out queue of pending billing requests, drained by runNextBillingRequest.
	 */
	private List<IBillingRequest> requests;
	private IInAppBillingService billingService;
	/**
	 * True from a successful bindService until the queue runs dry, so request() binds only once
	 * per batch of requests.
	 */
	private boolean billingServiceBound;
	private DataSource datasource;
	/**
	 * The tag whose download set is active, or null when idle; it keeps downloads to one tag at a
	 * time.
	 */
	private String tag_downloading;
	private static final TagParser tagParser = new TagParser();

	/**
	 * Nothing is bound here; the service is first bound by the first request().
	 */
	public AutourIAP(DataSource datasource) {
		this.datasource = datasource;
		this.delegates = new ArrayList<Delegate>();
		this.tag_to_state = new HashMap<String, AutourIAP.State>();
		this.requests = new ArrayList<IBillingRequest>();
		this.billingService = null;
		this.tag_downloading = null;
		this.billingServiceBound = false;
	}

	/**
	 * Initiate a download or purchase. Errors are reported through the Delegate callback
	 * onDownloadError and progress updates through onDownloadProgress. If the status is
	 * UNPURCHASED a purchase is initiated. Otherwise, we start the download.
	 * @param activity
	 * @param tag The tag to initiate the purchase or download
	 */
	public void initiatePurchase(final Activity activity, final String tag) {
		final State state = tag_to_state.get(tag);
		// An unknown tag, an UNAVAILABLE tag, or an UNPURCHASED tag with no SKU cannot be bought;
		// PURCHASING, DOWNLOADING and PURCHASED tags pass both checks below and nothing happens.
		if (
			state == null ||
			(state.status == Status.UNPURCHASED && state.sku == null) ||
			state.status == Status.UNAVAILABLE
		) {
			reportError(tag, S.IAP_UNAVAILABLE());
			return;
		}
		if (state.status == Status.UNPURCHASED || state.status == Status.DOWNLOADABLE) {
			if (state.status == Status.UNPURCHASED) {
				// A free tag is recorded as PURCHASED straight away and skips billing, going
				// directly to DOWNLOADING.
				boolean is_free = tagParser.boolValueForTag(state.tags, "free");
				if (is_free) {
					Datastore.set_tag_state(tag, Datastore.TagState.PURCHASED);
					state.status = Status.DOWNLOADING;
				} else {
					state.status = Status.PURCHASING;
				}
			} else {
				state.status = Status.DOWNLOADING;
			}

			// Fired before the background work so the UI shows the new status immediately.
			fireStatusUpdate();
			// The Handler binds to the calling thread's looper, so doInForeground runs back on
			// that thread after doInBackground runs on the pool.
			new BackgroundTask<State, Exception>(new Handler(), BackgroundTask.threadpool, state) {
				@Override
				public Exception doInBackground(State input) {
					try {
						// Building the download set may be slow, so it happens off the calling
						// thread; an exception is returned rather than thrown so doInForeground
						// can report it.
						if (state.downloadset == null) {
							ensureDownloadSet(state);
						}
						return null;
					} catch (Exception e) {
						return e;
					}
				}

				@Override
				public void doInForeground(Exception e) {
					if (e == null) {
						// On false, checkDownloadSpace has already reported the error to
						// delegates.
						if (checkDownloadSpace(state)) {
							if (state.status == Status.PURCHASING) {
								// we need a purchase
								startPurchase(activity, tag, state);
							} else {
								startNextDownload();
							}
						}
					} else {
						reportError(tag, e);
					}
				}
			}.start();
		}
	}

	/**
	 * Remember to forward this onActivityResult to your activity so purchases can be handled
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PURCHASE_ACTIVITY_REQUEST_CODE) {
			boolean success = false;
			// A missing result intent counts as a failed purchase.
			if (data != null) {
				Bundle extras = data.getExtras();
				int responseCode = getResponseCodeFromBundle(extras);
				Log.i("iab", "onActivityResult: " + data.getExtras().keySet() + " " + responseCode);
				// ITEM_ALREADY_OWNED is accepted too, so buying an item the user already owns
				// still unlocks its download.
				if (resultCode == Activity.RESULT_OK && (responseCode == BILLING_RESPONSE_RESULT_OK || responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
					final String json_purchase_data = data.getStringExtra("INAPP_PURCHASE_DATA");
					Log.i("iab", "onActivityResult data: " + json_purchase_data);
					final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					// Verification maps the purchase's product id back to a tag and checks the
					// signature against the configured public key.
					PurchaseResult result = verifyPurchase(responseCode, json_purchase_data, signature);
					success = result.success;
					if (success) {
						Datastore.set_tag_state(result.tag, Datastore.TagState.PURCHASED);
						// Ensures the set exists with this object attached as listener before
						// startNextDownload looks for DOWNLOADING tags.
						ensureDownloadSet(result.state);
						result.state.status = Status.DOWNLOADING;
						startNextDownload();
					}
				}
			}
			// The intent does not reliably identify the tag, so every PURCHASING tag reverts to
			// UNPURCHASED.
			if (!success) {
				// reset the purchasing states if the purchase did not succeed
				for (State state : tag_to_state.values()) {
					if (state.status == Status.PURCHASING) {
						state.status = Status.UNPURCHASED;
					}
				}
			}
			fireStatusUpdate();
		}
	}

	/**
	 * If the JSON fails to parse, data stays null, tagForSku(null) returns null, and state is
	 * null, so the check below short-circuits before data.purchaseState is read.
	 */
	protected PurchaseResult verifyPurchase(int responseCode, String json_data, String signature) {
		PurchaseData data = null;
		try {
			data = Model.objectmapper.readValue(json_data, PurchaseData.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String tag = tagForSku(data == null ? null : data.productId);
		State state = tag == null ? null : tag_to_state.get(tag);
		// From getPurchases the responseCode is OK, so only entries whose purchaseState is also 0
		// pass, and only with a valid signature.
		boolean is_good_purchase = (
			state != null &&
			data.purchaseState == responseCode &&
			verifySignature(Autour.getConfig().getIAPPublicKey(), json_data, signature)
		);
		return is_good_purchase ? new PurchaseResult(true, tag, state) : new PurchaseResult(false, tag, state);
	}

	/**
	 * Key for the cached display price, e.g. SKU "pack1" gives "iap_price_pack1"; written after
	 * getSkuDetails and read by queryPrices so a price shows before the service answers.
	 */
	private static String keyForPrice(String sku) {
		return "iap_price_" + sku;
	}

	/**
	 * Verify with Google which purchases are already owned by this user, and get the
	 * most up to date pricing information.
	 */
	public void queryPrices() {
		final Device device = Datastore.get_active_device();
		// Every existing State, including any active download set, is dropped and rebuilt from the
		// parcels.
		tag_to_state.clear();
		final ArrayList<String> skus = new ArrayList<String>();
		for (final Parcel parcel : Datastore.iterate(new TypeReference<Parcel>() {})) {
			// Parcels without a store product id never enter the map, so their tags always report
			// UNAVAILABLE.
			if (!TextUtils.isEmpty(parcel.google_play_product_id)) {
				State state = new State();
				state.sku = parcel.google_play_product_id;
				state.tags = parcel.tags;
				state.price = Datastore.get_value(keyForPrice(parcel.google_play_product_id));
				switch (Datastore.get_tag_state(parcel.product_tag)) {
					case DISABLED:
						// Disabled, unless the device gets IAP for free.
						if(device != null && device.is_free_iap()) {
							state.status = Status.DOWNLOADABLE;
							break;
						}

						// Without a known price it is unobtainable.
						state.status = (state.price == null) ? Status.UNAVAILABLE : Status.UNPURCHASED;
						break;
					case PURCHASED:
						state.status = Status.DOWNLOADABLE;
						break;
					case FULLY_DOWNLOADED:
						state.status = Status.PURCHASED;
						break;
				}
				tag_to_state.put(parcel.product_tag, state);
				skus.add(parcel.google_play_product_id);
			}
		}

		// This first update reflects only locally stored state and cached prices; the remote
		// results fire a second one.
		fireStatusUpdate();

		request(new IBillingRequest() {
			@Override
			public ICancellableTask run(IInAppBillingService billingService) {
				// Pages through owned purchases until the continuation token is null; an exception
				// or a non-OK code stops paging early.
				String continue_token = null;
				do {
					Bundle response = null;
					try {
						response = billingService.getPurchases(3, Autour.getAndroidApplication().getPackageName(), "inapp", continue_token);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
					int responseCode = getResponseCodeFromBundle(response);
					if (responseCode != BILLING_RESPONSE_RESULT_OK) {
						break;
					}
					List<String> purchases = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					List<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The purchase and signature lists are read in parallel by index.
					for (int i = 0; i < purchases.size(); i++) {
						PurchaseResult result = verifyPurchase(responseCode, purchases.get(i), signatures.get(i));
						if (result.success) {
							// Only states not yet owned are upgraded; tags already downloading or
							// downloaded keep their status.
							if (result.state.status == Status.UNAVAILABLE || result.state.status == Status.UNPURCHASED) {
								result.state.status = Status.DOWNLOADABLE;
							}
						}
					}

					continue_token = response.getString("INAPP_CONTINUATION_TOKEN");
				} while (continue_token != null);

				// All SKUs collected above are sent in one details request.
				Bundle request = new Bundle();
				request.putStringArrayList("ITEM_ID_LIST", skus);
				try {
					Bundle response = billingService.getSkuDetails(3, Autour.getAndroidApplication().getPackageName(), "inapp", request);
					if (response.containsKey("DETAILS_LIST")) {
						if (getResponseCodeFromBundle(response) == BILLING_RESPONSE_RESULT_OK) {
							List<String> rawProductData = response.getStringArrayList("DETAILS_LIST");
							for (String json : rawProductData) {
								ProductData product_data = Model.objectmapper.readValue(json, ProductData.class);
								String tag = tagForSku(product_data.productId);
								if (tag != null) {
									State state = tag_to_state.get(tag);
									if (state != null) {
										state.price = product_data.price;
										// A live price from the store makes a previously
										// unobtainable tag purchasable.
										if (state.status == Status.UNAVAILABLE) {
											state.status = Status.UNPURCHASED;
										}
										Datastore.put_value(keyForPrice(product_data.productId), product_data.price);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				fireStatusUpdate();
				// Returning null lets runNextBillingRequest continue with the next queued request.
				return null;
			}
		});
	}

	/**
	 * Add a delegate for progress update
	 * @param delegate
	 */
	public synchronized void registerDelegate(Delegate delegate) {
		// Removing first keeps a delegate from being registered twice; re-registering moves it to
		// the end.
		delegates.remove(delegate);
		delegates.add(delegate);
	}

	/**
	 * Remove an existing delegate
	 * @param delegate
	 */
	public synchronized void unregisterDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}

	/**
	 * Cancel the current set of downloads and clear the download queue.
	 */
	public void cancelDownloads() {
		if (tag_downloading != null) {
			State state = tag_to_state.get(tag_downloading);
			// The set is dropped so a later download builds a fresh one; clearDownloadQueue then
			// returns DOWNLOADING tags to DOWNLOADABLE.
			state.downloadset.cancelDownloads();
			state.downloadset = null;
		}
		clearDownloadQueue();
	}

	/**
	 * Refresh the downloaded status for the tag.
	 * @param tag
	 */
	public void updateDownloadedStatusForTag(String tag) {
		// The tag must be in the map; the cached set is discarded so completion is re-read from a
		// new set.
		State state = tag_to_state.get(tag);
		state.downloadset = null;
		DownloadSet downloadset = ensureDownloadSet(state);
		boolean is_download_complete = downloadset.isDownloadComplete();
		state.status = is_download_complete ? Status.PURCHASED : Status.DOWNLOADABLE;
		// The stored tag state is kept in step with the in-memory status.
		Datastore.set_tag_state(tag, is_download_complete ? Datastore.TagState.FULLY_DOWNLOADED : Datastore.TagState.PURCHASED);
	}

	/**
	 * Refresh the downloaded status for all tags.
	 */
	public void updateDownloadedStatusForTags() {
		for (String tag : tag_to_state.keySet()) {
			updateDownloadedStatusForTag(tag);
		}
	}

	/**
	 * Return the status of this tag
	 * @param tag
	 * @return
	 */
	public Status statusForTag(String tag) {
		State state = tag_to_state.get(tag);
		return state != null ? state.status : Status.UNAVAILABLE;
	}

	/**
	 * Return the display price for a tag for UI. Returns UNAVAILABLE if the tag doesn't exist or
	 * isn't available for IAP sales. Returns FREE if the tag is free. If the status is DOWNLOADABLE
	 * then DOWNLOAD is returned.
	 * @param tag
	 * @return
	 */
	public String priceForTag(String tag) {
		State state = tag_to_state.get(tag);
		if (state != null) {
			// DOWNLOADABLE wins over the free flag, which wins over the price; e.g. a free tag
			// already purchased shows the download label.
			if (state.status == Status.DOWNLOADABLE) {
				return S.IAP_BUTTON_DOWNLOAD();
			}
			if (tagParser.boolValueForTag(state.tags, "free")) {
				return S.IAP_PRICE_FREE();
			}
			if (state.price != null) {
				return state.price;
			}
		}
		return S.IAP_BUTTON_UNAVAILABLE();
	}

	/**
	 * Return the download progress as an integer. 0 - 100, or 0 if no download is active
	 * @param tag
	 * @return
	 */
	public int progressForTag(String tag) {
		State state = tag_to_state.get(tag);
		DownloadSet downloadset = state == null ? null : state.downloadset;
		// Multiplying by 100 before dividing keeps the percent from truncating to 0; e.g.
		// 5,000,000 of 20,000,000 bytes gives 25.
		return downloadset != null ? ((int)(downloadset.getDownloadProgress() * 100 / downloadset.getDownloadSize())) : 0;
	}

	protected synchronized void request(IBillingRequest request) {
		requests.add(request);
		// While bound, the current chain drains the queue, since runNextBillingRequest unbinds
		// only once the queue is empty.
		if (!billingServiceBound) {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// A service intent must name its package (Android 5 on): the store's.
			serviceIntent.setPackage("com.android.vending");
			// bindService returns false when it cannot bind, leaving the flag false so the next
			// request tries again.
			billingServiceBound = Autour.getAndroidApplication().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		}
	}

	private static int getResponseCodeFromBundle(Bundle b) {
		// A missing code counts as OK, a Long is narrowed to int, and any other type counts as
		// ERROR.
		Object o = b.get("RESPONSE_CODE");
		if (o == null){
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (o instanceof Integer){
			return ((Integer)o).intValue();
		}
		else if (o instanceof Long){
			return (int) ((Long)o).longValue();
		}
		else {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	private void reportError(String tag, String error_message) {
		reportError(tag, new Exception(error_message));
	}

	protected void reportError(String tag, Exception error) {
		for (Delegate delegate : delegates) {
			delegate.onDownloadError(tag, error);
		}
	}

	protected void fireStatusUpdate() {
		for (Delegate delegate : delegates) {
			delegate.onIAPStatusUpdate();
		}
	}

	protected void startPurchase(final Activity activity, final String tag, final State state) {
		request(new IBillingRequest() {
			@Override
			public ICancellableTask run(IInAppBillingService billingService) {
				try {
					// The buy flow is launched from the caller's activity; its outcome returns
					// through onActivityResult with PURCHASE_ACTIVITY_REQUEST_CODE.
					Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), state.sku, "inapp", null);
					Log.i("iab", "startPurchase: " + buyIntentBundle.keySet() + " " + getResponseCodeFromBundle(buyIntentBundle));
		            if (getResponseCodeFromBundle(buyIntentBundle) == BILLING_RESPONSE_RESULT_OK) {
		                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_ACTIVITY_REQUEST_CODE, new Intent(), 0, 0, 0);
		            } else {
		            	// A refused buy intent returns the tag to UNPURCHASED so the user can try
		            	// again.
		            	state.status = Status.UNPURCHASED;
		            	reportError(tag, S.IAP_UNAVAILABLE());
		            }
				} catch (Exception e) {
					state.status = Status.UNPURCHASED;
					e.printStackTrace();
					reportError(tag, e);
				}
				fireStatusUpdate();
				return null;
			}
		});
	}

	private boolean checkDownloadSpace(final State state) {
		DownloadSet downloadset = ensureDownloadSet(state);
		// Free space equal to the download size also counts as too little.
		if (Platform.getFreeDiskSpace() <= downloadset.getDownloadSize()) {
			long required_bytes = downloadset.getDownloadSize();
			// e.g. 3,145,728 bytes gives 3072 KB, which exceeds 1024, so it is reported as 3.0 MB.
			float required_amount = required_bytes / 1024f;
			String units = null;
			if (required_amount > 1024f) {
				required_amount /= 1024f;
				units = S.MEGABYTES();
			} else {
				units = S.KILOBYTES();
			}

			String error_message = String.format(S.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(), required_amount, units);
			// The tag is recovered from the SKU because State does not hold its own tag.
			reportError(tagForSku(state.sku), error_message);
			return false;
		}
		return true;
	}

	protected String tagForSku(String sku) {
		// Scans the map linearly and returns the first tag whose SKU matches; a null SKU yields
		// null.
		if (sku != null) {
			for (Map.Entry<String, State> test : tag_to_state.entrySet()) {
				if (sku.equals(test.getValue().sku)) {
					return test.getKey();
				}
			}
		}
		return null;
	}

	protected DownloadSet ensureDownloadSet(State state) {
		DownloadSet downloadset = state.downloadset;
		if (downloadset == null) {
			// This object is attached as progress and completion listener so callbacks reach
			// onDownloadProgress and onDownloadComplete.
			downloadset = datasource.getDownloadSetForIAPTag(tagForSku(state.sku));
			downloadset.setOnDownloadProgressListener(this);
			downloadset.setOnDownloadCompleteListener(this);
			state.downloadset = downloadset;
		}
		return downloadset;
	}

	private boolean verifySignature(String base64_public_key, String signed_data, String signature) {
		// Missing data, signature or key fails verification without attempting it.
		if (signed_data == null || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64_public_key)) {
            return false;
		}
		try {
			// The key is a Base64 X.509-encoded RSA public key, and the signature is SHA1withRSA
			// over the JSON bytes exactly as received; any exception yields false.
			byte[] decodedKey = Base64.decode(base64_public_key);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature verification = Signature.getInstance("SHA1withRSA");
			verification.initVerify(key);
			verification.update(signed_data.getBytes());
			return verification.verify(Base64.decode(signature));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected synchronized void runNextBillingRequest() {
		// With no connected service it does nothing; onServiceConnected calls it again once the
		// binder arrives.
		boolean is_finished = this.billingService == null;
		while (!is_finished) {
			if (requests.size() > 0) {
				IBillingRequest request = requests.remove(0);
				// Requests run in order until one returns a task; that task's completion calls
				// onTaskComplete, which resumes the loop.
				ICancellableTask task = request.run(this.billingService);
				if (task != null) {
					task.addCompletionListener(this);
					task.start();
					is_finished = true;
				}
			} else {
				// An empty queue unbinds the service and resets the flags, so the next request()
				// binds again.
				Autour.getAndroidApplication().unbindService(this);
				this.billingServiceBound = false;
				this.billingService = null;
				is_finished = true;
			}
		}
	}

	@Override
	public void onTaskComplete(ICancellableTask task) {
		runNextBillingRequest();
	}

	protected void startNextDownload() {
		// Only one tag downloads at a time; the first DOWNLOADING tag found in the map's iteration
		// order is started.
		if (tag_downloading == null) {
			for (Map.Entry<String, State> entry : tag_to_state.entrySet()) {
				String tag = entry.getKey();
				State state = entry.getValue();
				if (state.status == Status.DOWNLOADING) {
					if (!checkDownloadSpace(state)) {
						// Too little space stops the whole queue, not just this tag.
						clearDownloadQueue();
						return;
					}
					tag_downloading = tag;
					DownloadSet downloadset = ensureDownloadSet(state);
					// if everything is already downloaded, complete right away
					if (downloadset.isDownloadComplete()) {
						// An already complete set finishes immediately; onDownloadComplete then
						// calls back into startNextDownload for the next tag.
						onDownloadComplete();
					} else {
						downloadset.queueDownloads();
					}
					break;
				}
			}
		}
	}

	/**
	 * Change all downloading states to downloadable and clear everything.
	 */
	protected void clearDownloadQueue() {
		for (State state : tag_to_state.values()) {
			if (state.status == Status.DOWNLOADING) {
				state.status = Status.DOWNLOADABLE;
			}
		}
		// Clearing the active tag lets a later startNextDownload begin again.
		tag_downloading = null;
		fireStatusUpdate();
	}

	@Override
	public void onDownloadComplete() {
		if (tag_downloading != null) {
			State state = tag_to_state.get(tag_downloading);
			// The failure flag is read before the set is dropped.
			boolean is_failed = state.downloadset.hasDownloadFailed();
			state.downloadset = null;
			if (!is_failed) {
				// Re-check with a fresh download set that the download really completed.
				DownloadSet downloadset = datasource.getDownloadSetForIAPTag(tag_downloading);
				is_failed = !downloadset.isDownloadComplete();
			}

			if (is_failed) {
				// A failure returns this tag and every other DOWNLOADING tag to DOWNLOADABLE and
				// starts nothing more.
				reportError(tag_downloading, S.IAP_DOWNLOAD_RETRY());
				state.status = Status.DOWNLOADABLE;
				clearDownloadQueue();
				return;
			} else {
				Datastore.set_tag_state(tag_downloading, Datastore.TagState.FULLY_DOWNLOADED);
				state.status = Status.PURCHASED;
				for (Delegate delegate : delegates) {
					delegate.onDownloadComplete(tag_downloading);
					delegate.onIAPStatusUpdate();
				}
			}
			// Cleared before startNextDownload so it can pick the next DOWNLOADING tag.
			tag_downloading = null;
		}
		startNextDownload();
	}

	@Override
	public void onDownloadProgress(long totalBytesProcessed,
			long totalDownloadSize) {
		for (Delegate delegate : delegates) {
			// The raw byte counts are ignored; the percent is recomputed from the active tag's
			// set.
			delegate.onDownloadProgress(tag_downloading, progressForTag(tag_downloading));
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		// Wraps the binder and drains any requests queued while binding.
		this.billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
		runNextBillingRequest();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// With the service cleared, runNextBillingRequest does nothing until the next connection.
		this.billingService = null;
	}
}
