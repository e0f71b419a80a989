// Stand-in for the RuStore billing SDK's product types.
package ru.rustore.sdk.billingclient.model.product;

public enum ProductType {
    NON_CONSUMABLE,
    SUBSCRIPTION
}
