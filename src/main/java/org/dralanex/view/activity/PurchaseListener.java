/*
 * Purchase-service callback that runs the activity's restart after ad removal, both when a product
 * is newly bought and when it is restored. The sku is not examined in either case.
 */
package org.dralanex.view.activity;

import org.dralanex.services.amazon.PurchaseServiceListener;

final class PurchaseListener implements PurchaseServiceListener
{
    final MainActivity activity;
    
    PurchaseListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onProductPurchased(final String sku)
    {
        this.activity.restartAfterAdRemoval();
    }
    
    @Override
    public final void onProductRestored(final String sku)
    {
        this.activity.restartAfterAdRemoval();
    }
}
