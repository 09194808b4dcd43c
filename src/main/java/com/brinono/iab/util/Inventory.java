/*
 * Holds the results of one IabHelper query in two HashMaps keyed by SKU; the adders are
 * package-private, and a second entry for the same SKU replaces the first. Lookups of an unknown
 * SKU give null.
 */
package com.brinono.iab.util;

import java.util.HashMap;
import java.util.Map;

/**
 * SKU details and verified owned purchases, by SKU, as a query found them.
 */
public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public int getSkuCount() {
		return mSkuMap.size();
	}

	public int getPurchaseCount() {
		return mPurchaseMap.size();
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
