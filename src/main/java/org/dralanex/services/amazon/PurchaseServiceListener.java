package org.dralanex.services.amazon;

/**
 * Told when the store reports a product bought now or restored from an earlier purchase.
 */
public interface PurchaseServiceListener {
    void onProductPurchased(String sku);

    void onProductRestored(String sku);
}
