// Stand-in for the RuStore billing SDK's client: no real store behind it (see PurchasesUseCase).
package ru.rustore.sdk.billingclient;

import android.content.Intent;

import ru.rustore.sdk.billingclient.usecase.ProductsUseCase;
import ru.rustore.sdk.billingclient.usecase.PurchasesUseCase;

public final class RuStoreBillingClient {

    private final PurchasesUseCase purchases = new PurchasesUseCase();
    private final ProductsUseCase products = new ProductsUseCase();

    RuStoreBillingClient() {
    }

    public PurchasesUseCase getPurchases() {
        return purchases;
    }

    public ProductsUseCase getProducts() {
        return products;
    }

    public void onNewIntent(Intent intent) {
        // no payment screens to return from
    }
}
