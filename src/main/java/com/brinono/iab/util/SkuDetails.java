/*
 * Parses a store product JSON once in the constructor and keeps both the raw string and its
 * fields. optString gives an empty string for any missing field, so only malformed JSON throws.
 */
package com.brinono.iab.util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store's JSON gives them. Serializable, so that
 * InventorySkuListParcelable can write them to a Parcel.
 */
public class SkuDetails implements Serializable {

	/**
	 * The raw JSON is what callers and parcels get back through getJson, unchanged.
	 */
	private final String mJson;
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		JSONObject details = new JSONObject(json);
		mSku = details.optString("productId");
		mType = details.optString("type");
		mPrice = details.optString("price");
		mTitle = details.optString("title");
		mDescription = details.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getJson() {
		return mJson;
	}
}
