package com.brinono.iab.util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the store's purchase data JSON as given, and its signature. Serializable, so that
 * InventoryPurchaseMapParcelable can write it to a Parcel.
 */
public class Purchase implements Serializable {

	private final String mItemType;
	private final String mJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		mItemType = itemType;
		mJson = json;
		mSignature = signature;
		JSONObject purchase = new JSONObject(json);
		mSku = purchase.optString("productId");
		mToken = purchase.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getJson() {
		return mJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mJson;
	}
}
