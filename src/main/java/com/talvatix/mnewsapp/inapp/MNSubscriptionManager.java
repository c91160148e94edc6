package com.talvatix.mnewsapp.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.inapp.lib.IabHelper;
import com.talvatix.mnewsapp.inapp.lib.IabResult;
import com.talvatix.mnewsapp.inapp.lib.Inventory;
import com.talvatix.mnewsapp.inapp.lib.Purchase;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public abstract class MNSubscriptionManager {
	private static final String TAG = "MNSubscriptionManager";
	protected MNSettings sp;
	boolean mDebug = true;
	/**
	 * 6 * 3600 = 21600. This is the interval handed to the server-check throttle in setup().
	 */
	protected long sixHours = 6 * 3600;
	
	protected String getAppId() {
		return mHostActivity.getResources().getString(R.string.app_id);
	}
	protected String getSubscriptionSku() {
		return mHostActivity.getResources().getString(R.string.app_subscription_sku);
	}
	protected abstract String getPublicKey();
	
	//The constructor of class
	public MNSubscriptionManager(Activity activity) {
		mHostActivity = activity;
		sp = new MNSettings(mHostActivity);
	}
	
	//The setup method in case the developer wishes so
	public void setup() {
		// Users not marked as subscribed always query the store. Subscribed users query at most
		// once per throttle interval.
		if (sp.isSubscribed()) {
			logDebug("User IS subscribed in local records. Checking w server just in case sub is cancelled");
			// The key is prefixed with the package name, so each app keeps its own last-check
			// time.
			String lastCheckTimeKey = mHostActivity.getPackageName() + "CHECK_SUBSCRIPTION";
			// When the throttle says it is too early, mHelper is left null. purchaseSubscription
			// then creates it on demand.
			if (!sp.timeOkForActionWithKey(lastCheckTimeKey, sixHours, true)) {
				//Semaphore: Time not ok for fetching subscrption from server yet, so just return
				logDebug("Returning subscription status from preference. Not checking server");
				return;
			}
		}
		setupHelper();
	}

	private void setupHelper() {
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(mHostActivity, getPublicKey());

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.e(TAG + ".IAP", "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				logDebug(TAG + ".IAP", "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void purchaseSubscription() {
		if (mHelper == null) {
			// Covers the case where setup() skipped creating the helper.
			setupHelper();
		}
		if (!mHelper.subscriptionsSupported()) {
			logDebug("Subscriptions not supported on your device yet. Sorry!");
			return;
		}

		//Generate a payload string from package name and the user's id
		String payload = mHostActivity.getPackageName() + "." + sp.getUserId();
		logDebug("Launching purchase flow for subscription.");
		//Random request code to use for onActivityResult which is necessary for correct handling
		Random r = new Random();
		// Gives 1..65500, always positive and below 65536.
		int requestCode = r.nextInt(65500) + 1;
		mHelper.launchPurchaseFlow(mHostActivity, getSubscriptionSku(), "subs",
				requestCode, mPurchaseFinishedListener, payload);
	}
	IabHelper mHelper;

	Activity mHostActivity;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug(TAG + ".IAP", "Query inventory finished.");
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				logDebug(TAG + ".IAP", "Failed to query inventory: " + result);
				return;
			}

			logDebug(TAG + ".IAP", "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Check for subscription delivery.
			Purchase subscription = inventory.getPurchase(getSubscriptionSku());
			if (subscription == null) {
				logDebug(TAG + ".IAP", "subscription is null");
			}
			boolean subIsOk = true;
			if (subscription != null) { 
				subIsOk =verifyDeveloperPayload(subscription);
			} else {
				subIsOk = false;
			}
			logDebug(TAG + ".IAP", "User " + (subIsOk ? "HAS" : "DOES NOT HAVE")
					+ " a valid subscription.");
			// Writes false when the inventory has no purchase for the subscription SKU. This is
			// how a lapsed subscription clears the local flag.
			sp.setSubscribed(subIsOk);
			logDebug(TAG + ".IAP", "Checking for subscription status finished!");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure()) {
				logDebug("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			// Returns before the local flag is set, so a rejected purchase leaves the subscription
			// state unchanged.
			if (!verifyDeveloperPayload(purchase)) {
				logDebug("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			logDebug("Purchase successful.");
			
			// Only the subscription SKU marks the user subscribed. Any other SKU is logged as
			// successful and otherwise ignored.
			if (purchase.getSku().equals(getSubscriptionSku())) {
				// bought the app subscription
				logDebug("FMT subscription purchased.");
				sp.setSubscribed(true);
				alert("Thank you for subscribing to Add-Free FMT!");
				updateUi();
				setWaitScreen(false);
			}
		}
	};

	// Logs the purchase details and registers its payload with the backend.
	boolean verifyDeveloperPayload(Purchase p) {
		logDebug("Purchase Item Type:" + p.getItemType());
		logDebug("Purchase Order Id:" + p.getOrderId());
		logDebug("Purchase Packange:" + p.getPackageName());
		logDebug("Purchase Signature:" + p.getSignature());
		logDebug("Purchase SKU:" + p.getSku());
		logDebug("Purchase Token:" + p.getToken());
		logDebug("Purchase State:" + p.getPurchaseState() + " Possible values: 0 (purchased), 1 (canceled), or 2 (refunded)");
		logDebug("Purchase Time:" + p.getPurchaseTime());
		logDebug("Purchase JSON:" + p.getOriginalJson());
		logDebug("Purchase Autorenewing:" + p.getAutoRenewing());
		
		boolean fAutorenewing = p.getAutoRenewing();
		// Stored before the payload is forwarded, so the setting reflects the latest purchase
		// seen.
		sp.setAutorenewing(fAutorenewing);
		
		logDebug("Purchase Time:" + new Date(Long.parseLong(p.getPurchaseTime() + "")));

		//The payload is not checked locally; it is sent to the backend
		String payload = p.getDeveloperPayload();
		logDebug(TAG + ".IAP", "I need to verify this payload:" + payload);
		// The order id and auto-renew flag travel with the payload, and the post happens
		// asynchronously.
		registerPayloadInBackground(payload, p.getOrderId(), fAutorenewing);
		return true;
	}
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mHostActivity);
		bld.setIcon(R.drawable.ic_launcher);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		logDebug("Showing alert dialog: " + message);
		bld.create().show();
	}
	private void setWaitScreen(boolean b) {
		logDebug("I should set the wait screen here!");
	}
	private void updateUi() {
		logDebug("I should update the UI here");
	}
	private void logDebug(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}
	private void logDebug(String tag, String msg) {
		if (mDebug) {
			Log.d(tag, msg);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		mHelper.handleActivityResult(requestCode, resultCode, data);
		return true;
	}
	
	public void registerPayloadInBackground(final String fPayload, final String fOrderId, final boolean fAutorenewing) {
		// The post goes out only when local records already mark the user as subscribed. The
		// network work runs in an AsyncTask because Android forbids network calls on the main
		// thread.
		if (sp.isSubscribed()) {
			try {
				new AsyncTask<Void, Void, String>() {
					
					@Override
					protected String doInBackground(Void... params) {
						// Register this purchase with the app server
						sendRegisterPayloadToBackend(fPayload,fOrderId,fAutorenewing);
						return "";
					}

					@Override
					protected void onPostExecute(String msg) {
						Log.i(TAG, msg + "\n");
					}
				}.execute(null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sending the purchase payload and device details to our server
	 * using an Http post request Will try 5 times, backing off short times
	 * 
	 */
	private void sendRegisterPayloadToBackend(String fPayload, String fOrderId,boolean fAutorenewing) {

		// Starts between 2000 and 2999 ms. The random part spreads out retries from different
		// devices.
		long backoff = 2000 + new Random().nextInt(1000);

		// As the server might be down, we will retry it a couple
		// times.

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("payload", fPayload);
		paramsMap.put("orderid", fOrderId);
		paramsMap.put("autorenewing", fAutorenewing ? "1" : "0");
		paramsMap.put("sku", getSubscriptionSku());
		paramsMap.put("appId", getAppId());
		PackageManager manager = mHostActivity.getPackageManager();
		try {
		    PackageInfo info = manager.getPackageInfo(mHostActivity.getPackageName(), 0);
		    String versionName = info.versionName;
		    String versionBuild = info.versionCode + "";
		    paramsMap.put("appVersion", versionName);
		    paramsMap.put("appBuild", versionBuild);
		} catch (Exception e) {
			Log.i(TAG,"Package Name not found!");
			paramsMap.put("appVersion", "NOT FOUND!!!");
		}
		// The device id and user id feed directly into the encoded body, so both must be non-null.
		paramsMap.put("devId", Settings.Secure.getString(mHostActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
		paramsMap.put("buildModel", Build.MODEL);
		paramsMap.put("userId", sp.getUserId());
		
		// Up to five attempts; only an IOException counts as a failed try. With a starting backoff
		// of 2500 ms, the waits are 2500, 5000, 10000 and 20000 ms, and the fifth failure returns
		// without sleeping.
		for (int i = 1; i <= 5; i++) {
			try {
				String url = "http://subscriptions.example/apps/common/subscriptions/common_register_purchase.php";
				post(mHostActivity, url, paramsMap);
				// Post successful, get out of here
				return;
			} catch (IOException e) {
				if (i == 5) {
					// It's the last try but still didn't manage to send, give up;
					return;
				}
				try {
					// An interrupt ends retrying and restores the thread's interrupt flag.
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Activity finished before we complete - exit.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
	}
	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	public static void post(Context context, String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// This is not an IOException, so the retry loop in sendRegisterPayloadToBackend does
			// not catch it.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			// Keys are appended as they are, and values are URL-encoded as UTF-8. Every value must
			// be non-null, because URLEncoder.encode rejects null.
			bodyBuilder.append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue(),"UTF-8"));
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v(TAG, "Posting '" + body + "' to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The fixed length must equal the number of bytes later written to the stream, or the
			// connection fails.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			// handle the response
			int status = conn.getResponseCode();
			String message = conn.getResponseMessage();
			Log.i(TAG,"Received response from server: " + message);
			// The body is read only when the status text is exactly "OK". A line such as "REGOK,
			// 3" logs "3", the text after the first comma, trimmed.
			if (message.equals("OK")) { //we are registered
				//Check from server the device count and show it!
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(conn.getInputStream()));
				String inputLine;

				while ((inputLine = in.readLine()) != null) {
					if (inputLine.contains("REGOK,")) {
						// indexOf finds the first comma in the whole line, not only the one after
						// REGOK.
						String count = inputLine.substring(inputLine.indexOf(',')+1).trim();
						Log.i(TAG,"   No of devices registed prior to this is: '"+ count +"'");
					}
				}
				in.close();
			}
			out.close();
			// If response is not success
			if (status != 200) {
			  throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
