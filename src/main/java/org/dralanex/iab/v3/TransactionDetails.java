/*
 * Wraps a PurchaseInfo and copies four fields of its purchaseData into final deprecated fields for
 * direct access. Only the PurchaseInfo is parceled, and the Parcel constructor rebuilds the copies
 * from it. Both constructors therefore need a non-null purchaseInfo with non-null purchaseData.
 * Equality and hashing depend on orderId alone.
 */
package org.dralanex.iab.v3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * A class to hold product purchase informations
 */
public class TransactionDetails implements Parcelable {

	@Deprecated
	public final String productId;
	@Deprecated
	public final String orderId;
	@Deprecated
	public final String purchaseToken;
	@Deprecated
	public final Date purchaseTime;

	public final PurchaseInfo purchaseInfo;

	public TransactionDetails(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		this.productId = this.purchaseInfo.purchaseData.productId;
		this.orderId = this.purchaseInfo.purchaseData.orderId;
		this.purchaseToken = this.purchaseInfo.purchaseData.purchaseToken;
		this.purchaseTime = this.purchaseInfo.purchaseData.purchaseTime;
	}

	@Override
	public String toString() {
		// Locale.US keeps the formatting fixed whatever the device locale is.
		return String.format(Locale.US, "%s purchased at %s(%s). " +
						"Token: %s, Signature: %s",
				productId, purchaseTime,
				orderId, purchaseToken,
				purchaseInfo.signature);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TransactionDetails that = (TransactionDetails) o;

		// Two details are equal when both orderIds are null or the two are equal strings; token,
		// time and signature are not compared.
		return !(orderId != null ? !orderId.equals(that.orderId) : that.orderId != null);

	}

	@Override
	public int hashCode() {
		// Matches equals: equal orderIds give equal hashes, and a null orderId hashes to 0.
		return orderId != null ? orderId.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.purchaseInfo, flags);
	}

	protected TransactionDetails(Parcel in) {
		// Reads with PurchaseInfo's class loader so the parceled class can be found, then derives
		// the copied fields exactly as the other constructor does.
		this.purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
		this.productId = this.purchaseInfo.purchaseData.productId;
		this.orderId = this.purchaseInfo.purchaseData.orderId;
		this.purchaseToken = this.purchaseInfo.purchaseData.purchaseToken;
		this.purchaseTime = this.purchaseInfo.purchaseData.purchaseTime;
	}

	public static final Creator<TransactionDetails> CREATOR = new Creator<TransactionDetails>() {
		@Override
		public TransactionDetails createFromParcel(Parcel source) {
			return new TransactionDetails(source);
		}

		@Override
		public TransactionDetails[] newArray(int size) {
			return new TransactionDetails[size];
		}
	};
}
