/*
 * Provisional Google Play billing stand-in for the start (answers unpaid: owns nothing, prices
 * the pro item, gives no buy intent); to be replaced by the full Play stand-in.
 */
package com.ixrozo.android.shotcontrol.host;

import static org.robolectric.Shadows.shadowOf;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;

public class TempPlay extends IInAppBillingService.Stub {
	public static void install() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), new TempPlay());
	}
	public Bundle getSkuDetails(int v, String p, String t, Bundle s) {
		Bundle b = new Bundle(); b.putInt("RESPONSE_CODE", 0);
		ArrayList<String> l = new ArrayList<String>(); l.add("{\"productId\":\"pro\",\"price\":\"$2.99\"}");
		b.putStringArrayList("DETAILS_LIST", l); return b;
	}
	public Bundle getBuyIntent(int v, String p, String sku, String t, String d) { Bundle b = new Bundle(); b.putInt("RESPONSE_CODE", 7); return b; }
	public Bundle getPurchases(int v, String p, String t, String c) {
		Bundle b = new Bundle(); b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>()); return b;
	}
	public int consumePurchase(int v, String p, String t) { return 8; }
}
