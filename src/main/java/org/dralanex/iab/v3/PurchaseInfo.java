/*
 * Moves one store purchase across a Parcel as its PurchaseData and the signature string.
 * writeToParcel writes the data and then the signature, and the Parcel constructor reads them back
 * in that same order, so the two methods must change together.
 */
package org.dralanex.iab.v3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A purchase as the store reported it: its data and the store's signature over it.
 */
public class PurchaseInfo implements Parcelable {
	public final PurchaseData purchaseData;

	public final String signature;

	protected PurchaseInfo(Parcel in) {
		this.purchaseData = in.readParcelable(PurchaseData.class.getClassLoader());
		this.signature = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.purchaseData, flags);
		dest.writeString(this.signature);
	}

	/**
	 * Android finds this field by its name to rebuild PurchaseInfo objects from a Parcel; newArray
	 * sizes the array for a batch.
	 */
	public static final Parcelable.Creator<PurchaseInfo> CREATOR = new Parcelable.Creator<PurchaseInfo>() {
		@Override
		public PurchaseInfo createFromParcel(Parcel source) {
			return new PurchaseInfo(source);
		}

		@Override
		public PurchaseInfo[] newArray(int size) {
			return new PurchaseInfo[size];
		}
	};
}
