/*
 * Holds one purchase record in public mutable fields and moves it through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. A null
 * purchaseTime travels as -1, and purchaseState travels as an index into PurchaseState.values(),
 * with -1 meaning unset.
 */
package org.dralanex.iab.v3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import unnamed.PurchaseState;

public class PurchaseData implements Parcelable {
	public String orderId;

	public String packageName;

	public String productId;

	public Date purchaseTime;

	/**
	 * One of the values of {@link PurchaseState}, or 0 when not set.
	 */
	public int purchaseState;

	public String developerPayload;

	public String purchaseToken;

	public boolean autoRenewing;

	public PurchaseData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.orderId);
		dest.writeString(this.packageName);
		dest.writeString(this.productId);
		// A Date of exactly -1 ms would also read back as null.
		dest.writeLong(this.purchaseTime != null ? this.purchaseTime.getTime() : -1);
		// Written as an index into PurchaseState.values(), -1 when not set
		dest.writeInt(this.purchaseState == 0 ? -1 : this.purchaseState - 1);
		dest.writeString(this.developerPayload);
		dest.writeString(this.purchaseToken);
		dest.writeByte(this.autoRenewing ? (byte) 1 : (byte) 0);
	}

	protected PurchaseData(Parcel in) {
		this.orderId = in.readString();
		this.packageName = in.readString();
		this.productId = in.readString();
		long tmpPurchaseTime = in.readLong();
		this.purchaseTime = tmpPurchaseTime == -1 ? null : new Date(tmpPurchaseTime);
		int tmpPurchaseState = in.readInt();
		// The round trip keeps the number only when values()[n].value is n+1. For example, state 2
		// is written as index 1 and read back as values()[1].value.
		this.purchaseState = tmpPurchaseState == -1 ? 0 : PurchaseState.values()[tmpPurchaseState].value;
		this.developerPayload = in.readString();
		this.purchaseToken = in.readString();
		this.autoRenewing = in.readByte() != 0;
	}

	public static final Parcelable.Creator<PurchaseData> CREATOR = new Parcelable.Creator<PurchaseData>() {
		@Override
		public PurchaseData createFromParcel(Parcel source) {
			return new PurchaseData(source);
		}

		@Override
		public PurchaseData[] newArray(int size) {
			return new PurchaseData[size];
		}
	};
}
