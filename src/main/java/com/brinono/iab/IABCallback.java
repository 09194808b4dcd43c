package com.brinono.iab;

/**
 * The callback function names for sending google play store responses back to the client.
 */
public class IABCallback {
	
	// unity function callback
	static final String CBSkuDetail = "OnSkuDetailReceived";
	/**
	 * Sent once per query, after the detail callbacks, with the SKU count as its text.
	 */
	static final String CBSkuDetailComplete = "OnSkuDetailComplete";
	static final String CBPurchase = "OnPurchase";
	static final String CBConsume = "OnConsumed";
}
