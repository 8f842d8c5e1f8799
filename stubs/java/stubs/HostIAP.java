package stubs;

import android.app.Activity;

import com.brisalio.autour.AutourIAP;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Parcel;

import org.codehaus.jackson.type.TypeReference;

/**
 * The start command's caller of the app's in-app purchases (LoaderMediator.getIAP()), which no
 * screen of the app calls: "iap" asks the store for the prices, "iap buy TAG" buys or downloads the
 * parcel TAG from the top activity. What the purchases tell their delegates is printed, with each
 * parcel's status and price at each status update.
 */
public class HostIAP implements AutourIAP.Delegate
{
	private static final HostIAP delegate = new HostIAP();

	public static void command(Activity top, String command)
	{
		AutourIAP iap = LoaderMediator.getIAP();
		iap.registerDelegate(delegate);
		String[] words = command.split("\\s+");
		if (words.length > 2 && words[1].equals("buy"))
			iap.initiatePurchase(top, words[2]);
		else
			iap.queryPrices();
	}

	public void onIAPStatusUpdate()
	{
		AutourIAP iap = LoaderMediator.getIAP();
		StringBuilder s = new StringBuilder("[iap] status:");
		for (Parcel p : Datastore.iterate(new TypeReference<Parcel>() {}))
			s.append(' ').append(p.product_tag).append(' ').append(iap.statusForTag(p.product_tag)).append(" (").append(iap.priceForTag(p.product_tag)).append(')');
		System.out.println(s);
	}

	public void onDownloadProgress(String tag, int percent)
	{
		System.out.println("[iap] download " + tag + ": " + percent + "%");
	}

	public void onDownloadComplete(String tag)
	{
		System.out.println("[iap] downloaded " + tag);
	}

	public void onDownloadError(String tag, Exception e)
	{
		System.out.println("[iap] error " + tag + ": " + e.getMessage());
	}
}
