// Stand-in for Google Play's in-app billing service (billing API 3: the IInAppBillingService AIDL,
// bound with the action com.android.vending.billing.InAppBillingService.BIND in the package
// com.android.vending), which is not part of this build. It serves only the app's three calls, over the
// AIDL's binder transactions: getSkuDetails prices the SKUs of its listing, getBuyIntent hands a buy
// screen that closes without a purchase, and getPurchases lists only the SKUs that a test has set with
// setOwned. It answers unpaid otherwise; nothing in the app sets it.
package com.android.vending.billing.stub;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service
{
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	// The AIDL's transaction codes of the three calls.
	private static final int GET_SKU_DETAILS = 2;
	private static final int GET_BUY_INTENT = 3;
	private static final int GET_PURCHASES = 4;

	// The app's listing in the store: SKU and price, in US dollars.
	private static final Map<String, String> LISTING = new LinkedHashMap<>();
	static
	{
		LISTING.put("com.pelvaza.mickeysmathgalaxy.planet_numbers", "$1.99");
		LISTING.put("com.pelvaza.mickeysmathgalaxy.planet_shapes", "$1.99");
		LISTING.put("com.pelvaza.mickeysmathgalaxy.planet_patterns", "$1.99");
		LISTING.put("com.pelvaza.mickeysmathgalaxy.all_planets", "$4.99");
	}

	private final ArrayList<String> m_owned = new ArrayList<>();

	/** For tests only: the SKUs that the account owns, which getPurchases lists. */
	public void setOwned(String... skus)
	{
		m_owned.clear();
		m_owned.addAll(Arrays.asList(skus));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	private final Binder m_binder = new Binder()
	{
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code != GET_SKU_DETAILS && code != GET_BUY_INTENT && code != GET_PURCHASES)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			data.readInt(); // API version
			data.readString(); // package name
			Bundle answer = new Bundle();
			// Always answers RESPONSE_CODE 0, whatever API version or package was read, unlike
			// Google Play, which answers other codes, such as for an unsupported API version.
			answer.putInt("RESPONSE_CODE", 0);
			if (code == GET_SKU_DETAILS)
			{
				// The item type is read but ignored, so every known SKU is described as "inapp".
				// Google Play's details also carry a title, description and price_amount_micros,
				// which these lack.
				data.readString(); // item type
				Bundle query = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
				answer.putStringArrayList("DETAILS_LIST", details(query.getStringArrayList("ITEM_ID_LIST")));
			}
			else if (code == GET_BUY_INTENT)
			{
				Intent buy = new Intent(InAppBillingService.this, BuyScreen.class).putExtra("sku", data.readString());
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
			}
			else
			{
				// Gives only the SKU list: unlike Google Play, there is no
				// INAPP_PURCHASE_DATA_LIST or INAPP_DATA_SIGNATURE_LIST.
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(m_owned));
			}
			reply.writeNoException();
			reply.writeInt(1);
			answer.writeToParcel(reply, 0);
			return true;
		}
	};

	private static ArrayList<String> details(ArrayList<String> skus)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus == null ? new ArrayList<String>() : skus)
		{
			if (!LISTING.containsKey(sku))
				continue;
			try
			{
				details.add(new JSONObject().put("productId", sku).put("type", "inapp")
					.put("price", LISTING.get(sku)).put("price_currency_code", "USD").toString());
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return details;
	}

	/** The buy screen: it closes without a purchase (RESULT_CANCELED). */
	public static class BuyScreen extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
