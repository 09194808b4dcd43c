/*
 * Wraps a String-to-Purchase map so it can travel in a Parcel. writeToParcel writes the entry
 * count, then each key followed by its value. readFromParcel reads that same sequence back and
 * adds each pair to the map, so the write and read order must match. CREATOR starts from an empty
 * map and fills it through readFromParcel.
 */
package com.brinono.iab;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinono.iab.util.Purchase;

import java.util.HashMap;
import java.util.Map;

public class InventoryPurchaseMapParcelable implements Parcelable {

	static final String KEY = "key.purchase";

	public static final Creator<InventoryPurchaseMapParcelable> CREATOR = new Creator<InventoryPurchaseMapParcelable>() {
		@Override
		public InventoryPurchaseMapParcelable createFromParcel(Parcel source) {
			InventoryPurchaseMapParcelable parcelable = new InventoryPurchaseMapParcelable(null);
			parcelable.readFromParcel(source);
			return parcelable;
		}

		@Override
		public InventoryPurchaseMapParcelable[] newArray(int size) {
			return new InventoryPurchaseMapParcelable[size];
		}
	};

	private Map<String, Purchase> mPurchaseMap;
	
	
	/**
	 * A null argument becomes an empty HashMap; otherwise the caller's map is kept by reference,
	 * so put and getPurchaseMap work on that same map.
	 */
	public InventoryPurchaseMapParcelable(Map<String, Purchase> purchaseMap) {
		
		if(purchaseMap == null){
			this.mPurchaseMap = new HashMap<String, Purchase>();
		}else{
			this.mPurchaseMap = purchaseMap;
		}
	}

	public void put(String key, Purchase value) {
		this.mPurchaseMap.put(key, value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write map
		if (mPurchaseMap != null) {
			dest.writeInt(mPurchaseMap.size());

			for (String key : mPurchaseMap.keySet()) {
				dest.writeString(key);
				dest.writeValue(mPurchaseMap.get(key));
			}
		}
	}

	public void readFromParcel(Parcel src) {
		final int size = src.readInt();
		for (int i = 0; i < size; i++) {
			// Each value is read with Purchase's class loader; a key that is already in the map is
			// overwritten by the parceled value.
			mPurchaseMap.put(src.readString(),
					(Purchase) src.readValue(Purchase.class.getClassLoader()));
		}
	}
	
	public Map<String, Purchase> getPurchaseMap(){
		return this.mPurchaseMap;
	}
}
