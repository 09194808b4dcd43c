/*
 * Runs IABActivity end to end through UnityExample.request against a fresh PlayStore per test,
 * checking the messages recorded on UnityPlayer and the errors logged under IABActivity.TAG_ERROR.
 * The store starts unpaid, so its buys answer canceled, and the activity has no key until initPaid
 * pays the store and sends request 0 with the matching public key. own buys through the store
 * directly, so a SKU is already owned when the request under test runs.
 */
package com.brinono.iab;

import static com.brinono.iab.UnityExample.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IABActivityTest {

	static final String SKU = IABActivity.SkuIdList.get(0);
	static final String OTHER_SKU = IABActivity.SkuIdList.get(1);
	/**
	 * The order field becomes the purchase's developerPayload, as the last check of the first test
	 * shows.
	 */
	static final String BUY = "2 {\"productId\":\"" + SKU + "\",\"order\":\"order-1\"}";

	private PlayStore mStore;
	private KeyPair mKeys;

	@Before
	public void setUp() throws Exception {
		mStore = UnityExample.connect();
		mStore.addProduct(SKU, "$0.99", "Billz", "100 billz");
		mStore.addProduct(OTHER_SKU, "$4.99", "More billz", "600 billz");
		// A new key pair per test, so no signature carries over between tests.
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** INIT with the test's public key, and a store that is paid with its private key. */
	private void initPaid() throws Exception {
		mStore.pay(mKeys.getPrivate());
		assertTrue(request("0 " + Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded())));
	}

	/** Buys the SKU at the store itself, so that it is owned; gives the purchase screen's answer. */
	private JSONObject own(String sku) throws Exception {
		// Calling getBuyIntent directly records the SKU as owned in the store without going
		// through the activity.
		mStore.getBuyIntent(3, "com.brinono.iab", sku, "inapp", "");
		return new JSONObject().put("INAPP_PURCHASE_DATA", mStore.getResultData().getStringExtra("INAPP_PURCHASE_DATA"))
				.put("INAPP_DATA_SIGNATURE", mStore.getResultData().getStringExtra("INAPP_DATA_SIGNATURE"));
	}

	private static String messages() {
		return String.join("\n", UnityPlayer.mMessages);
	}

	private static boolean errorLogged(String error) {
		return ShadowLog.getLogsForTag(IABActivity.TAG_ERROR).stream().anyMatch(log -> log.msg.startsWith(error));
	}

	@Test
	public void initKeyLetsLaterPaidBuyThrough() throws Exception {
		mStore.pay(mKeys.getPrivate());
		// The store signs, but the activity has no key yet, because connect clears
		// base64EncodedPublicKey, so verification fails and nothing is sent.
		assertTrue(request("2 {\"productId\":\"" + OTHER_SKU + "\",\"order\":\"order-0\"}"));
		assertEquals("", messages());
		assertTrue(errorLogged("Error purchasing: IabResult: Signature verification failed."));

		initPaid();
		assertTrue(request(BUY));
		// A verified buy sends OnPurchase and then consumes at once, sending OnConsumed.
		assertEquals(2, UnityPlayer.mMessages.size());
		assertTrue(UnityPlayer.mMessages.get(0).startsWith("GooglePlayStoreBridge OnPurchase {\"INAPP_PURCHASE_DATA\":\"{\\\"orderId\\\""));
		assertTrue(UnityPlayer.mMessages.get(1).startsWith("GooglePlayStoreBridge OnConsumed {\"INAPP_PURCHASE_DATA\""));
		assertTrue(messages().contains("\\\"developerPayload\\\":\\\"order-1\\\""));
	}

	@Test
	public void queryInventorySendsDetailsAndConsumesOwned() throws Exception {
		initPaid();
		own(OTHER_SKU);
		assertTrue(request("1"));
		// Two details, a completion count of 2, and the consume of the owned OTHER_SKU.
		assertEquals(4, UnityPlayer.mMessages.size());
		assertTrue(UnityPlayer.mMessages.get(0).startsWith("GooglePlayStoreBridge OnSkuDetailReceived {\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"$0.99\""));
		assertTrue(UnityPlayer.mMessages.get(1).startsWith("GooglePlayStoreBridge OnSkuDetailReceived {\"productId\":\"" + OTHER_SKU));
		assertEquals("GooglePlayStoreBridge OnSkuDetailComplete 2", UnityPlayer.mMessages.get(2));
		assertTrue(UnityPlayer.mMessages.get(3).contains("OnConsumed") && UnityPlayer.mMessages.get(3).contains(OTHER_SKU));
	}

	@Test
	public void buyFailuresFinishWithoutReply() throws Exception {
		// Before initPaid the store answers canceled, code 1.
		assertTrue(request(BUY));
		assertTrue(errorLogged("Error purchasing: IabResult: Purchase not completed. (response: 1)"));
		initPaid();
		// A buy without an order field is refused with the JSON library's missing key message and
		// sends nothing.
		assertTrue(request("2 {\"productId\":\"" + SKU + "\"}"));
		assertTrue(errorLogged("No value for order"));
		assertEquals("", messages());

		own(SKU);
		assertTrue(request(BUY));
		// An owned SKU gives 7; the owned purchase is then consumed, so the only message is
		// OnConsumed.
		assertTrue(errorLogged("Error purchasing: IabResult: Unable to buy item. (response: 7)"));
		assertEquals(1, UnityPlayer.mMessages.size());
		assertTrue(messages().startsWith("GooglePlayStoreBridge OnConsumed") && messages().contains(SKU));
	}

	@Test
	public void consumeOwnedThenUnknown() throws Exception {
		initPaid();
		String purchase = own(SKU).toString();
		assertTrue(request("3 " + purchase));
		assertEquals("GooglePlayStoreBridge OnConsumed " + new JSONObject(purchase).put("RESPONSE_CODE", 0), messages());

		// The token was already consumed, so the store answers 8 and only an error is logged.
		assertTrue(request("3 " + purchase));
		assertEquals(1, UnityPlayer.mMessages.size());
		assertTrue(errorLogged("Error while consuming: IabResult: Error consuming. (response: 8)"));
	}

	@Test
	public void quitStaysOpenUntilFinishBroadcast() throws Exception {
		// Request 5 leaves the activity open; only the finish broadcast ends it.
		assertFalse(request("5"));
		assertTrue(request("finish"));
	}
}
