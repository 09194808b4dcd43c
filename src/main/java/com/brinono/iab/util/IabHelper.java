/*
 * Drives Google Play in-app billing v3 for one context through the IInAppBillingService held in
 * mService. startSetup must run first, because its connection fills mService and every later
 * service call dereferences it. Inventory queries and consumes run on a thread named TAG and post
 * their listener calls to the main looper through mHandler. launchPurchaseFlow calls the service
 * on the caller's thread and stores the request code and listener that handleActivityResult later
 * reads. Purchases reach an Inventory or a listener only after verifyPurchase accepts their
 * signature.
 */
package com.brinono.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Runs Google Play in-app billing v3 requests for one context: binds the billing service, queries
 * the inventory, buys and consumes. A purchase counts only when its signature verifies against
 * the app's base64 X.509 RSA public key. Async calls return at once and call their listener later
 * on the main thread.
 */
public class IabHelper {

	// the store's response codes
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Also reported by startSetup when the bind itself fails.
	 */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// the helper's own codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Helper codes are negative so they never clash with the store's codes, which are zero or
	 * positive.
	 */
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_MISSING_TOKEN = -1007;

	// keys of the store's bundles and intents
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	// the store takes at most this many SKUs in one getSkuDetails call
	static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listeners posted from worker threads run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private IInAppBillingService mService;
	/**
	 * Set by launchPurchaseFlow just before the screen starts; handleActivityResult claims only
	 * results carrying this code.
	 */
	private int mRequestCode;
	/**
	 * One purchase flow at a time: a new launch replaces the listener of the one before.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binds the billing service and checks that it supports in-app items at API version 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any nonzero code, such as 3 when in-app items are unsupported, reaches the
					// listener as a failure with the unsupported message; a RemoteException
					// becomes -1001.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
							ITEM_TYPE_INAPP);
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == 0
						? "Setup successful." : "Billing v3 is not supported."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		// A false bind means onServiceConnected never fires, so the listener is called here at
		// once, on the caller's thread, with code 3.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Lists the verified owned purchases and, when asked, the details of the given SKUs.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Named TAG, which is how the test harness detects a running helper thread.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					// SKU details are fetched only after a clean purchase query; -1003 from one
					// bad signature skips them but still returns the verified purchases.
					if (response == 0 && querySkuDetails) {
						response = querySkuDetails(inventory, moreSkus);
					}
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == 0
						? "Inventory refresh successful." : "Error refreshing inventory.");
				// The inventory goes to the listener even on failure, holding whatever was added
				// before the error.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}, TAG).start();
	}

	/**
	 * Pages through getPurchases until the continuation token is null or empty. Unverified items
	 * are logged and left out, but the flag turns the final result into -1003; for example 3 items
	 * with one bad signature leave 2 in the inventory and return -1003.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		boolean verificationFailed = false;
		String continuationToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
					ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			// A nonzero code ends the query at once; pages already read stay in the inventory.
			if (response != 0) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are read in parallel, index by index.
			for (int i = 0; i < data.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				}
				else {
					logDebug("Signature verification failed: " + data.get(i));
					verificationFailed = true;
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : 0;
	}

	/**
	 * Asks for details in batches of SKU_DETAILS_BATCH: 45 SKUs become sublists [0,20), [20,40)
	 * and [40,45), three calls. An empty list makes no call and returns 0.
	 */
	private int querySkuDetails(Inventory inventory, List<String> skus)
			throws RemoteException, JSONException {
		for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			// Copied because putStringArrayList takes an ArrayList and subList is only a view.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
					skus.subList(i, Math.min(i + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
					ITEM_TYPE_INAPP, query);
			int response = details.getInt(RESPONSE_CODE);
			if (response != 0) {
				return response;
			}
			// Entries are keyed by the productId in each JSON, so a SKU the store omits is simply
			// absent.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return 0;
	}

	/**
	 * Opens the store's purchase screen for the SKU; its answer comes back through the activity's
	 * onActivityResult to handleActivityResult. An answer of 7 (already owned) reaches the
	 * listener with the owned purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntent.getInt(RESPONSE_CODE);
			// Failures here reach the listener synchronously on the caller's thread, before any
			// screen opens.
			if (response != 0) {
				Inventory inventory = new Inventory();
				// For 7 the owned purchases are reloaded on this thread so the listener gets the
				// owned one; for other codes the inventory stays empty and the purchase is null.
				if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					queryPurchases(inventory);
				}
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."),
						inventory.getPurchase(sku));
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// Stored before the screen starts, because its answer arrives later in
			// handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		}
		catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
					"Failed to send intent."), null);
		}
		catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow."), null);
		}
		catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"Failed to parse purchase data."), null);
		}
	}

	/**
	 * Takes the purchase screen's answer: false for another request code, else reports the
	 * verified purchase or the failure to the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		// No data counts as canceled (1); data without a RESPONSE_CODE extra counts as 0.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data.getIntExtra(RESPONSE_CODE, 0);
		if (resultCode != Activity.RESULT_OK || response != 0) {
			// A failure with code 0 is reported as 1, so RESULT_CANCELED with code 0 gives 1,
			// while RESULT_OK with code 6 gives 6.
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response == 0
					? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed."), null);
			return true;
		}
		String json = data.getStringExtra(INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		Purchase purchase = null;
		// Starts as success and is replaced on a bad signature or unparsable JSON, which leave the
		// purchase null.
		IabResult result = new IabResult(0, "Success.");
		try {
			if (verifyPurchase(json, signature)) {
				purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
			}
			else {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
		}
		catch (JSONException e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchase, so that its SKU can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// A null purchase gives -1007 without calling the service.
					response = purchase == null ? IABHELPER_MISSING_TOKEN : mService.consumePurchase(
							API_VERSION, mContext.getPackageName(), purchase.getToken());
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == 0
						? "Successful consume." : "Error consuming.");
				mHandler.post(new Runnable() {
					public void run() {
						// The listener gets back the same purchase it was given, whatever the
						// result.
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, TAG).start();
	}

	/**
	 * True when the signature is the key's SHA1withRSA over exactly this purchase JSON.
	 */
	boolean verifyPurchase(String json, String signature) {
		// An empty key or missing data or signature fails before any crypto work.
		if (TextUtils.isEmpty(mSignatureBase64) || json == null || signature == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// Verifies the JSON bytes in the platform's default charset, so the JSON must reach
			// here exactly as signed.
			verifier.update(json.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
