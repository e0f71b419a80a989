// Stand-in for the RuStore billing SDK's purchase states.
package ru.rustore.sdk.billingclient.model.purchase;

public enum PurchaseState {
    PAID,
    CONFIRMED,
    CANCELLED
}
