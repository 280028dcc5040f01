/*
 * STAND-IN for the store's in-app billing service (the store is not rebuilt here). It answers
 * unpaid: no purchase completes and nothing is owned. Only test code, in this package under
 * src/test/java, may mark a product owned through the package-private set `owned`.
 */
package org.dralanex.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.dralanex.services.amazon.PurchaseServiceListener;

public class BillingProcessor {
    /** Products owned; empty outside tests. */
    static final Set<String> owned = new HashSet<>();

    private final PurchaseServiceListener listener;

    public BillingProcessor(Context context, PurchaseServiceListener listener) {
        this.listener = listener;
    }

    /**
     * The store's purchase flow: true and onProductPurchased when the product is bought, false
     * when it is not.
     */
    public boolean purchase(Activity activity, String productId) {
        if (!owned.contains(productId)) {
            return false;
        }
        listener.onProductPurchased(productId);
        return true;
    }

    /**
     * Reports each owned product to onProductRestored.
     */
    public void loadOwnedPurchases() {
        for (String productId : owned) {
            listener.onProductRestored(productId);
        }
    }
}
