/*
 * Stand-in for the app store's in-app billing service (outside code; a billing service is not
 * rebuilt). An Android Service, bound as the app binds the store's: the action
 * com.android.vending.billing.InAppBillingService.BIND in the store's package (install() has the
 * host route that binding here). It answers unpaid: the user owns nothing, each SKU asked for is
 * listed at one price, and the buy intent opens BuyActivity (declared in AndroidManifest.xml), which
 * ends as the user's cancel. It makes and signs no purchase.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class BillingService extends Service {
	public static final String PRICE = "US$0.99";
	private static final int BILLING_OK = 0, BILLING_USER_CANCELED = 1;

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", PRICE).toString());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			Bundle response = response(BILLING_OK);
			response.putStringArrayList("DETAILS_LIST", details);
			return response;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent buy = new Intent(BillingService.this, BuyActivity.class).putExtra("sku", sku);
			Bundle response = response(BILLING_OK);
			response.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, buy,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return response;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle response = response(BILLING_OK);
			response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return response;
		}
	};

	/** The system's part, at the app's launch: binding the store's billing service reaches this one. */
	public static void install() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(bind));
	}

	private static Bundle response(int code) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The store's purchase screen: the user does not pay, so it ends canceled. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			TextView text = new TextView(this);
			text.setText("Buy " + getIntent().getStringExtra("sku") + ": " + PRICE);
			setContentView(text);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_USER_CANCELED));
		}
	}
}
