package unnamed;

/**
 * State of a purchase. value is what PurchaseData keeps; 0 there means not set.
 */
public enum PurchaseState {
    PurchasedSuccessfully(1),
    Canceled(2),
    Refunded(3),
    SubscriptionExpired(4);

    public final int value;

    PurchaseState(int value) {
        this.value = value;
    }
}
