/*
 * An in-process billing service that keeps its catalogue and owned purchases in insertion-ordered
 * maps.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play store's billing service. It sells the catalogue it is given and
 * answers unpaid: its purchase screen answers canceled and it owns nothing, until a test's own
 * call to pay hands it the private key that signs purchases.
 */
public class PlayStore extends IInAppBillingService.Stub {

	private final Context mContext;
	private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();
	// SKU to its purchase data, signature and token
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private PrivateKey mKey;
	private int mOrderCount;
	private int mResultCode;
	private Intent mResultData;

	public PlayStore(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String price, String title, String description) {
		try {
			mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
					.put("price", price).put("title", title).put("description", description).toString());
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void pay(PrivateKey key) {
		mKey = key;
	}

	/** The purchase screen's result code for the last buy. */
	public int getResultCode() {
		return mResultCode;
	}

	/** The purchase screen's data for the last buy. */
	public Intent getResultData() {
		return mResultData;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalog.containsKey(sku)) {
				details.add(mCatalog.get(sku));
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) throws RemoteException {
		if (!mCatalog.containsKey(sku)) {
			return response(4);
		}
		if (mOwned.containsKey(sku)) {
			return response(7);
		}
		// Unlike Google Play, which records ownership only after the user completes the purchase
		// screen, this stub fixes the outcome and records the SKU as owned inside getBuyIntent.
		mResultCode = Activity.RESULT_CANCELED;
		mResultData = new Intent().putExtra("RESPONSE_CODE", 1);
		if (mKey != null) {
			try {
				String token = packageName + ".token." + ++mOrderCount;
				String data = new JSONObject().put("orderId", "order." + mOrderCount)
						.put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(mKey);
				signer.update(data.getBytes());
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				mOwned.put(sku, new String[] { data, signature, token });
				mResultCode = Activity.RESULT_OK;
				mResultData = new Intent().putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
			}
			catch (JSONException | GeneralSecurityException e) {
				throw new RemoteException(e.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent(),
				PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			items.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}
}
