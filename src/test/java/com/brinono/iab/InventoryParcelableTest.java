/*
 * Writes each inventory parcelable into a Parcel and reads it back under Robolectric, then
 * compares keys and each entry's raw JSON, plus signatures for purchases, comparing values rather
 * than objects.
 */
package com.brinono.iab;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.brinono.iab.util.Purchase;
import com.brinono.iab.util.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventoryParcelableTest {

	@Test
	public void purchaseMapCrossesParcel() throws Exception {
		InventoryPurchaseMapParcelable map = new InventoryPurchaseMapParcelable(null);
		map.put("a", new Purchase("inapp", "{\"productId\":\"a\",\"purchaseToken\":\"t1\"}", "sig-a"));
		// A purchase JSON without purchaseToken still parses, since Purchase reads its fields with
		// optString.
		map.put("b", new Purchase("inapp", "{\"productId\":\"b\"}", "sig-b"));
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		// The test's class loader lets the parcel find the parcelable's class when reading.
		InventoryPurchaseMapParcelable read = parcel.readParcelable(getClass().getClassLoader());

		assertEquals(map.getPurchaseMap().keySet(), read.getPurchaseMap().keySet());
		for (String key : map.getPurchaseMap().keySet()) {
			assertEquals(map.getPurchaseMap().get(key).getJson(), read.getPurchaseMap().get(key).getJson());
			assertEquals(map.getPurchaseMap().get(key).getSignature(), read.getPurchaseMap().get(key).getSignature());
		}
	}

	@Test
	public void skuMapCrossesParcel() throws Exception {
		InventorySkuListParcelable map = new InventorySkuListParcelable(null);
		map.put("a", new SkuDetails("{\"productId\":\"a\",\"price\":\"$1\"}"));
		map.put("b", new SkuDetails("{\"productId\":\"b\",\"title\":\"B\"}"));
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		parcel.setDataPosition(0);
		InventorySkuListParcelable read = parcel.readParcelable(getClass().getClassLoader());

		assertEquals(map.getSkuMap().keySet(), read.getSkuMap().keySet());
		for (String key : map.getSkuMap().keySet()) {
			assertEquals(map.getSkuMap().get(key).getJson(), read.getSkuMap().get(key).getJson());
		}
	}
}
