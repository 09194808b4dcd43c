/*
 * Parcels a String-to-SkuDetails map as an entry count followed by key and value pairs, and reads
 * it back in that same order. CREATOR builds an empty wrapper, then fills it from the parcel.
 */
package com.brinono.iab;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinono.iab.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

public class InventorySkuListParcelable implements Parcelable {

	static final String KEY = "key.sku";

	public static final Creator<InventorySkuListParcelable> CREATOR = new Creator<InventorySkuListParcelable>() {
		@Override
		public InventorySkuListParcelable createFromParcel(Parcel source) {
			InventorySkuListParcelable parcelable = new InventorySkuListParcelable(null);
			parcelable.readFromParcel(source);
			return parcelable;
		}

		@Override
		public InventorySkuListParcelable[] newArray(int size) {
			return new InventorySkuListParcelable[size];
		}
	};

	private Map<String, SkuDetails> mSkuMap;

	/**
	 * A null argument becomes an empty HashMap; a given map is kept by reference and shared with
	 * put and getSkuMap.
	 */
	public InventorySkuListParcelable(Map<String, SkuDetails> skuMap) {

		if (skuMap == null) {
			this.mSkuMap = new HashMap<String, SkuDetails>();
		} else {
			this.mSkuMap = skuMap;
		}
	}

	public void put(String key, SkuDetails value) {
		this.mSkuMap.put(key, value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write map
		if (mSkuMap != null) {
			dest.writeInt(mSkuMap.size());

			for (String key : mSkuMap.keySet()) {
				dest.writeString(key);
				dest.writeValue(mSkuMap.get(key));
			}
		}
	}

	public void readFromParcel(Parcel src) {
		final int size = src.readInt();
		for (int i = 0; i < size; i++) {
			// Values are read with SkuDetails' class loader; a key that is already present takes
			// the parceled value.
			mSkuMap.put(src.readString(),
					(SkuDetails) src.readValue(SkuDetails.class.getClassLoader()));
		}
	}

	public Map<String, SkuDetails> getSkuMap() {
		return this.mSkuMap;
	}
}
