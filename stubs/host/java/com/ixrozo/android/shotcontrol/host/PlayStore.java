/*
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, API version 3), bound
 * for the intent com.android.vending.billing.InAppBillingService.BIND of package com.android.vending.
 * It answers as Play does for a user who has bought nothing and cannot buy: no owned items, the
 * price of the "pro" item, no buy intent (billing unavailable), and nothing to consume.
 */
package com.ixrozo.android.shotcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class PlayStore extends IInAppBillingService.Stub {

	public static final String PRO_PRICE = "$2.99";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Makes Robolectric hand a new PlayStore to every bindService for the billing intent. */
	public static void install(Application application) {
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
				new PlayStore());
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (sku.equals("pro")) {
				details.add("{\"productId\":\"pro\",\"type\":\"inapp\",\"price\":\"" + PRO_PRICE + "\",\"title\":\"Shot Control Pro\"}");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		// Every buy is refused with 3, billing unavailable, whatever the item; Play answers 0 with
		// a BUY_INTENT pending intent for an item it sells.
		bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Any token gives 8, item not owned, where Play consumes an owned purchase and answers 0.
		return RESULT_ITEM_NOT_OWNED;
	}
}
