/*
 * Decides whether this install has the Pro upgrade and keeps that answer in the activity's
 * preferences. The constructor loads the saved status; if it is not Pro, a background thread asks
 * a private HTTP server and then asks Google Play for the price. bindToGooglePlay connects the
 * billing service, and its connection callback checks owned purchases and refreshes the price.
 * Every path that grants Pro goes through setProStatus, which updates memory, tells the listener,
 * saves the value and posts a one-time notification to the server. Static helpers scale and draw a
 * translucent watermark, and dialogs handle in-app purchase and promo codes.
 */
package com.ixrozo.android.shotcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.JsonWriter;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProManager {
	
	// Modes of setting proStatus
	private final static int 		PRO_STATUS_UNKNOWN = -1;
	private final static int 		PRO_STATUS_NO = 0;
	private final static int 		PRO_STATUS_YES = 1;
	
	/**
	 * Key for the int status, stored in the activity's private preferences, so the saved value
	 * belongs to that activity rather than to the whole app.
	 */
	private static final String 	PREF_PRO_STATUS = "PREF_PRO_STATUS";
	/**
	 * Boolean key that stays false until the notify endpoint answers 200, so the notification is
	 * posted at most until one success.
	 */
	private static final String 	PRO_STATUS_SERVER_NOTIFIED_KEY = "proStatusServerNotified";
	
	/**
	 * Paint alpha on the 0 to 255 scale, so the watermark is drawn mostly opaque.
	 */
	private static final int 		WATERMARK_ALPHA = 200;
	
	/**
	 * Static caches shared by every instance, filled lazily on the first watermark call, so the
	 * bitmap is decoded once per process.
	 */
	private static Rect 			watermarkSrcRect = null;
	private static Bitmap			watermarkBitmap = null;
	private static Paint			watermarkPaint = null;
	
	/**
	 * Set from the saved preference in checkProStatus when it already says Pro.
	 */
	private boolean 	localOwnershipConfirmed = false;
	private boolean 	localOwnershipAttempted = false;
	
	private boolean 	serverOwnershipConfirmed = false;
	private boolean 	serverOwnershipAttempted = false;
	
	private boolean 	googleOwnershipConfirmed = false;
	private boolean 	googleOwnershipAttempted = false;
	
	// -1 - Status not set
	//  0 - Not Pro
	//  1 - Pro
	private int			proStatus = PRO_STATUS_UNKNOWN;
	
	/**
	 * Stays null until playUpdateProductList reads a price from Google Play, so getPrice can
	 * return null before that.
	 */
	private String		proPrice = null;
	
	/**
	 * True between onConnected and unbindToGooglePlay.
	 */
	private boolean		isConnected = false;
	
	private Tracker tracker = null;
		
	private static final String MSG_UNBINDING_TO_GOOGLE_PLAY = "unbinding to Google Play";
	private static final String MSG_UNBOUND_TO_GOOGLE_PLAY = "unbound to Google Play";
	private static final String PURCHASE_TYPE_INAPP = "inapp";
	private static final String GOOGLE_PLAY_PRICE_FIELD = "price";
	/**
	 * Request code passed to startIntentSenderForResult, so the activity can tell the billing
	 * result apart from its other results.
	 */
	public static final int PRO_MANAGER_UPGRADE_ACTIVITY_ID = 45239857;
	
	/**
	 * Null until the billing connection is made and again after a disconnect; methods that use it
	 * check for null or catch the failure.
	 */
	private IInAppBillingService mService = null;
	
	public static final String PRO_SKU = "pro";
	
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes playUpdateProductList return false instead of calling a
            // dead binder.
            mService = null;
            Log.d("ManualCamera", "Google Play Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
            // Wraps the raw binder in the billing interface before onConnected uses it to query
            // purchases and price.
            mService = IInAppBillingService.Stub.asInterface(service);
            onConnected();
        }
    };
    
    private ProManagerListener proListener = null;
    
    Activity activity;
	ShotControlApplication app;
	SharedPreferences prefs;
	private String packageName;
	
	/**
	 * Preferences and tracker are assigned before checkProStatus, because that call may start a
	 * thread that reads the preferences and sends tracker events.
	 */
	public ProManager(Activity activity) {
		super();
		this.activity = activity;
		packageName = activity.getPackageName();
		app = (ShotControlApplication) activity.getApplication();
		prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		
			// Google Anayltics
        EasyTracker.getInstance().setContext(activity.getBaseContext());
        tracker = EasyTracker.getTracker();

        checkProStatus();
	}
	
	public boolean isPro() {
		// An unknown status (-1) counts as not Pro, just like 0.
		return proStatus == PRO_STATUS_YES ? true : false;
	}
	
	private Account[] getUserAccounts() {
		// Only Google accounts are returned; their names are sent to the server in jsonProQuery.
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		for (Account account : accounts) {
			Log.d("ManualCamera", "User account: " + account.name);
		}
		return accounts;		
	}
	
	private void checkProStatus() {
		// Defaults to unknown when nothing has been saved yet, for example on first launch.
		proStatus = prefs.getInt(PREF_PRO_STATUS, PRO_STATUS_UNKNOWN);
		
        localOwnershipAttempted = true;
        if(proStatus == PRO_STATUS_YES){
        	localOwnershipConfirmed = true;
        }
        
		// Covers both unknown and not Pro, so a saved Pro status skips all network checks.
		if(proStatus < PRO_STATUS_YES) {
	        // The HTTP calls run off the calling thread, because Android refuses network access on
	        // the main thread.
	        new Thread(new Runnable() {
				public void run() {
					// Each step rechecks proStatus, because an earlier step may already have set
					// it to Pro, and then the later step is skipped.
					if(proStatus < PRO_STATUS_YES) {
						checkProByPrivateServer();
					}
					if(proStatus < PRO_STATUS_YES) {
						playUpdateProductList();
					}
					Log.d("ManualCamera", "Install is NOT Pro Version.");
				}
			}).start();
		}
		else{
			Log.d("ManualCamera", "Install is Pro Version.");
		}
	}
	
	/**
	 * Turns the server answer into a final status and always saves it. For example, a saved -1
	 * followed by a non-200 reply is stored as 0, so the next launch reads "not Pro" instead of
	 * unknown.
	 */
	private void checkProByPrivateServer() {
		
		if(isProByServer()){
			proStatus = PRO_STATUS_YES;
			// runs on the constructor's thread, possibly before the activity sets the listener
			if(proListener != null){
				proListener.onProPurchased(false);
			}
		}
		else{
			proStatus = PRO_STATUS_NO;
		}
		
		saveProStatus();

		return;

	}
	
	// used by local and server
	private void setProStatus(){
		// The order is memory, listener, preferences, then server notification, so isPro is
		// already true when the listener runs.
		proStatus = PRO_STATUS_YES;
		Log.d("ManualCamera", "Setting PRO status. (IS PRO)");
		if(proListener != null){
			proListener.onProPurchased(true);
		}
		saveProStatus();
		notifyServerOfProStatus();
	}

	private void notifyServerOfProStatus(){
		Log.d("ManualCamera", "Checking Pro DB Notification");
		
		// Once the flag is saved as true, later calls do nothing; the POST runs on its own thread.
		if(!prefs.getBoolean(PRO_STATUS_SERVER_NOTIFIED_KEY, false)){
			new Thread(new Runnable() {
				public void run() {
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://www.proserver.example/promanagernotify.php");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The whole JSON query goes in one form field named "q".
					nameValuePairs.add(new BasicNameValuePair("q", jsonProQuery()));
					try {
					    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    HttpResponse response = httpClient.execute(httpPost);
					    
					    Log.d("ManualCamera", "Pro DB response code: " +  response.getStatusLine().getStatusCode());
					    Log.d("ManualCamera", "Pro DB response: " +  EntityUtils.toString(response.getEntity()));
						if(response.getStatusLine().getStatusCode() == 200){
							try {
								setProStatus();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The flag is written only after a 200 reply, so a failed post is
							// tried again the next time Pro is granted.
							prefs.edit().putBoolean(PRO_STATUS_SERVER_NOTIFIED_KEY, true).apply();

					    }
					} catch (UnsupportedEncodingException e) {
					    // writing error to Log
					    e.printStackTrace();
					} catch (ClientProtocolException e) {
					    // writing exception to log
					    e.printStackTrace();
					} catch (IOException e) {
					    // writing exception to log
					    e.printStackTrace();
					}
				}
			}).start();
		}
		
	}
	
	// used by local and server 
	private void saveProStatus(){
		// apply writes to disk asynchronously while updating the in-memory preferences at once.
		prefs.edit().putInt(PREF_PRO_STATUS, proStatus).apply();
	}
	
	/**
	 * Builds a JSON object with the install id and an array of Google account names, for example
	 * {"installID":"...","account":["a@x","b@y"]}. It returns null if the writer throws.
	 */
	private String jsonProQuery(){
        StringWriter proQueryString = new StringWriter();
        JsonWriter writer = new JsonWriter(proQueryString);
        
        try {
        	writer.beginObject();
			writer.name("installID");
			writer.value(app.getInstallID());
			
			writer.name("account");
			
			writer.beginArray();
			for(Account account : getUserAccounts()){
				writer.value(account.name);
			}
			writer.endArray();

			writer.endObject();
			
			writer.close();
			
			return proQueryString.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        return null;
	}
	
	/**
	 * Runs synchronously and must be called off the main thread. Only HTTP status 200 means Pro;
	 * the response body is logged but not parsed, and any network error counts as not Pro.
	 */
	private boolean isProByServer(){
		Log.d("ManualCamera", "Checking Pro DB");
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://www.proserver.example/promanager.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("q", jsonProQuery()));
		
		try {
		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse response = httpClient.execute(httpPost);
		    
		    Log.d("ManualCamera", "Pro DB response code: " +  response.getStatusLine().getStatusCode());
		    Log.d("ManualCamera", "Pro DB response: " +  EntityUtils.toString(response.getEntity()));
			if(response.getStatusLine().getStatusCode() == 200){
				try {
					tracker.sendEvent("pro_upgrade", "previous_customer", "private_server_upgrade", 0l);

					// setProStatus saves the status and notifies the server before this method
					// returns true to checkProByPrivateServer.
					setProStatus(); // This will update the pro status and notify the server appropriately
					proListener.onProPurchased(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// IS PRO
				return true;
		    }
		} catch (UnsupportedEncodingException e) {
		    // writing error to Log
		    e.printStackTrace();
		} catch (ClientProtocolException e) {
		    // writing exception to log
		    e.printStackTrace();
		} catch (IOException e) {
		    // writing exception to log
		    e.printStackTrace();
		}
		
		return false;    // IS NOT PRO
	}
	
	private boolean playUpdateProductList(){
		// Returns false when the billing service is not bound yet. This is often the case when
		// called from the constructor's thread; onConnected calls it again once binding succeeds.
		if(mService == null) return false;

		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(PRO_SKU);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails;
		try {
			// TODO: sanity checks on mService and activit below
			if(mService == null){
				Log.d("ManualCamera", "ProManager: mService is null");
			}
			if(activity == null){
				Log.d("ManualCamera", "ProManager: activity is null");
			}
			if(activity == null){
				Log.d("ManualCamera", "ProManager: activity is null");
			}
			// Billing API version 3 call for in-app product details of the single Pro SKU.
			skuDetails = mService.getSkuDetails(3, activity.getPackageName(), PURCHASE_TYPE_INAPP, querySkus);
		} catch (RemoteException e) {
			return false;
		}
		int response = skuDetails.getInt("RESPONSE_CODE");
		// A RESPONSE_CODE of 0 means the request succeeded in the Play billing API.
		if (response == 0) {
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

			for (String thisResponse : responseList) {
				JSONObject object;
				try {
					// Each entry is a JSON string; entries that fail to parse are skipped and the
					// loop moves on.
					object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString(GOOGLE_PLAY_PRICE_FIELD);
					if (sku.equals(PRO_SKU)) {
						proPrice = price;
						if(proListener != null){
							proListener.onProPriceUpdated();
						}
					}
					Log.d("ManualCamera", "Pro Price: " + price);

					// Returns after the first entry that parses, and the listener is told only
					// when that entry's id matches the Pro SKU.
					return true;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}
	   
	public void bindToGooglePlay(){
		Log.d("ManualCamera", "Binding to Google Play");
		// A service intent must name its package on Android 5 and later.
		activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
		        mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Scales the watermark to 10% of the canvas height, keeps its aspect ratio and right-aligns
	 * it. For example, a 1000x800 canvas with a 200x50 bitmap gives height 80, ratio 1.6 and width
	 * 320, so the rect is (680, 680, 1000, 760), with its bottom 40 pixels above the canvas edge.
	 */
	private static Rect getWatermarkDrawRect(int canvasWidth, int canvasHeight, Resources resources){
		
		if(watermarkBitmap == null){
			watermarkBitmap = BitmapFactory.decodeResource(resources, R.drawable.watermark);
		}
		
		if(watermarkSrcRect == null){
			watermarkSrcRect = new Rect(0,0,watermarkBitmap.getWidth(),watermarkBitmap.getHeight());
		}

		
		float watermarkHeight = canvasHeight * 0.1f;
		float watermarkRatio = watermarkHeight / watermarkSrcRect.height();
		float watermarkWidth = watermarkSrcRect.width() * watermarkRatio;
		Rect watermarkDrawRect = new Rect(canvasWidth - Math.round(watermarkWidth), canvasHeight-Math.round(watermarkHeight*1.5f), canvasWidth, canvasHeight-Math.round(watermarkHeight*0.5f)); 

		return watermarkDrawRect;
	}

	// Add watermark to canvas
	public static void watermarkCanvas(Canvas c, Resources resources){
		// The same lazy setup as in getWatermarkDrawRect, so either method can run first.
		if(watermarkBitmap == null){
			watermarkBitmap = BitmapFactory.decodeResource(resources, R.drawable.watermark);
		}
		
		if(watermarkSrcRect == null){
			watermarkSrcRect = new Rect(0,0,watermarkBitmap.getWidth(),watermarkBitmap.getHeight());
		}
		
		if(watermarkPaint == null){
			watermarkPaint = new Paint();
			watermarkPaint.setAlpha(WATERMARK_ALPHA);
		}
		
		// The whole bitmap is scaled into the computed rect and drawn with the shared translucent
		// paint.
		c.drawBitmap(watermarkBitmap, watermarkSrcRect, getWatermarkDrawRect(c.getWidth(), c.getHeight(), resources), watermarkPaint);
	}

	private void onBoundToGooglePlay(){
		try {
			// Asks Play for the in-app purchases this package owns; the SKU list and the purchase
			// data list line up by index.
			Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
				   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList =
				   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  signatureList =
				   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				String continuationToken =
				   ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
				   String sku = ownedSkus.get(i);
				   Log.d("ManualCamera", "Owned SKU: " + sku);
				   // Owning the Pro SKU grants Pro through setProStatus, which also saves it and
				   // notifies the server.
				   if(sku.equals(PRO_SKU)){
					   setProStatus();
				   }
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
   
	public void unbindToGooglePlay(){
		isConnected = false;
		Log.d("ManualCamera", MSG_UNBINDING_TO_GOOGLE_PLAY);
		// An IllegalArgumentException means no binding exists, so this can be called even when
		// bindToGooglePlay never succeeded.
		if(mServiceConn != null){
			try {
				activity.unbindService(mServiceConn);
				Log.d("ManualCamera", MSG_UNBOUND_TO_GOOGLE_PLAY);
			} catch (IllegalArgumentException e) {
				// service was not bound
			}
		}
	}


	private void onConnected(){
		// Owned purchases and the price are checked only when the install is not already Pro.
		isConnected = true;
		if(proStatus != PRO_STATUS_YES) {
			onBoundToGooglePlay();
			playUpdateProductList();
			Log.d("ManualCamera", "Is Pro?: " + isPro());
		}
	}
	
	private void consumeTestSKU(){
		try {
			String purchaseToken = "inapp:" + packageName + ":android.test.purchased";
			int response = mService.consumePurchase(3, packageName, purchaseToken);
			if(response == 0){
				Log.d("ManualCamera", "Test Purchase Consumed");
			}
			else{
				Log.d("ManualCamera", "Test Purchase Consumed FAILED");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public String getPrice(){
		return proPrice;
	}
	
	/**
	 * Starts the Play purchase flow. The result comes back to the given activity under
	 * PRO_MANAGER_UPGRADE_ACTIVITY_ID, and processGooglePlayPurchaseResponse parses such a result.
	 */
	public void displayInAppUpgrade(final Activity activity){
		try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
            		                                       PRO_SKU, PURCHASE_TYPE_INAPP, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzK");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
            		PRO_MANAGER_UPGRADE_ACTIVITY_ID, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                       Integer.valueOf(0));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
        	// A NullPointerException here means the service is unbound or there is no buy intent.
        	// The toast is posted with runOnUiThread so it is shown on the UI thread.
        	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast t = Toast.makeText(activity, "Unable to verify license.  Google Play Down?\n" +
							"Running in demo mode.  Watermarks may be added.", Toast.LENGTH_SHORT);
					t.show();
				}
			});
        }
	}
	
	/**
	 * Only RESULT_OK with purchase data whose productId equals the Pro SKU grants Pro; a JSON
	 * error is logged and ignored.
	 */
	public void processGooglePlayPurchaseResponse(int resultCode, Intent data, final Activity activity){
        String purchaseData;
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        
        if (resultCode == Activity.RESULT_OK) {
        	try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				String developerPayload = jo.getString("purchaseToken");
				
				if(sku.equals(PRO_SKU)){
					// Goes through the ProManager held by the application object, so the status is
					// saved and the server notified there.
					app.proManager.setProStatus();
					proListener.onProPurchased(true);
					
					trackPurchase(PRO_SKU, "Shot Control Pro");
					
					try{
						// The rating request is only made when the activity is a
						// ManualCameraActivity, and it runs on the UI thread.
						if(activity instanceof ManualCameraActivity){
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									((ManualCameraActivity)activity).ratingRequestNotification();
								}
							});
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }		
	}
	
	/**
	 * Sends an event and a one-item transaction; 2,990,000 micros equals 2.99 in currency units.
	 */
	private void trackPurchase(String sku, String itemName){
		// Google Analytics Purchase
		tracker.sendEvent("pro_upgrade", "in_app", "pro_upgrade", 0l);
		Transaction myTrans = new Transaction.Builder("id", 2_990_000L)  // (String transId, long revenueInMicros)
        .setAffiliation("In-App Store")
        .setTotalTaxInMicros(0L)
        .setShippingCostInMicros(0L)
        .build();
		myTrans.addItem(
		   new Transaction.Item.Builder(sku, itemName, 2_990_000L, 1)  // (String itemCode, String itemName, long priceInMicros, long itemQuantity)
		       .setProductCategory("Pro Upgrade")
		       .build()
		);
		tracker.sendTransaction(myTrans);
	}
	
	public boolean applyPromoCode(String promoCode){
		boolean promoApplied = false;

		// The code is compared ignoring case; a match grants Pro and is logged in lower case.
		if(promoCode.equalsIgnoreCase("appoftheday")){
			setProStatus();
			tracker.sendEvent("pro_upgrade", "promo_code", promoCode.toLowerCase(), 0l);
			promoApplied = true;
		}
		
		return promoApplied;
	}

	public void setProManagerListener(ProManagerListener listener) {
		this.proListener = listener;
	}
	
	public boolean isActivePromos(){
		boolean isActivePromos = false;
		
		isActivePromos = true;

		return isActivePromos;
	}
	
	
	/**
	 * Shows a text-input dialog. Apply checks the entered code and grants Pro through
	 * setProStatus, or shows an error toast. Cancel only shows the demo alert.
	 */
	public void showPromoCodeDialog(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Promo Code");
		alert.setMessage("Please enter the promo code:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(activity);
		alert.setView(input);

		alert.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  Log.d("ManualCamera", "Promo entered: " + value);
		  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		  Date endDate = null;
		  Date currentDate = new Date();
		  try {
			// The parsed end date limits the first code: it works only while the current time is
			// before that date.
			endDate = df.parse("2013-05-02");
		  } catch (ParseException e) {
			e.printStackTrace();
		  }
		  if(value.equalsIgnoreCase("appoftheday") && (currentDate.before(endDate)) ){
			  setProStatus();
				proListener.onProPurchased(true);
				tracker.sendEvent("pro_upgrade", "promo_code", value.toLowerCase(), 0l);
		  }
		  else if(value.equalsIgnoreCase("ProByAlex")){
			  setProStatus();
			  proListener.onProPurchased(true);
			  tracker.sendEvent("pro_upgrade", "promo_code", value.toLowerCase(), 0l);
		  }
		  else{
			  // The toast and demo alert run on the UI thread; the failed code is sent to
			  // analytics in lower case.
			  activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast t = Toast.makeText(activity, "Sorry.  Promo code is invalid or expired.", Toast.LENGTH_LONG);
					t.show();
					
					// TODO: Something with proListener instead
					if(activity instanceof ManualCameraActivity){
						((ManualCameraActivity)activity).showDemoAlert();
					}
				}
			});
			  tracker.sendEvent("promo_failed", "promo_code", value.toLowerCase(), 0l);
		  }
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			if(activity instanceof ManualCameraActivity){
				((ManualCameraActivity)activity).showDemoAlert();
			}
		  }
		});

		alert.show();
	}
}
