// Stand-in for the RuStore billing SDK's purchases: nothing is ever paid unless a test fills the two fields below.
package ru.rustore.sdk.billingclient.usecase;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.core.tasks.Task;

public final class PurchasesUseCase {

    // for tests only: the purchases the store holds (empty by default)
    public static final List<Purchase> heldPurchases = new ArrayList<>();
    // for tests only: the answer to the next purchaseProduct call; null means a failed payment
    public static PaymentResult nextPaymentResult;

    // error code of a payment that was not made
    public static final int ERROR_NOT_PAID = 1;

    public Task<List<Purchase>> getPurchases() {
        return Task.success(new ArrayList<>(heldPurchases));
    }

    public Task<PaymentResult> purchaseProduct(String productId, String orderId, int quantity, String developerPayload) {
        PaymentResult result = nextPaymentResult;
        nextPaymentResult = null;
        if (result == null) result = new PaymentResult.Failure(null, null, null, ERROR_NOT_PAID);
        return Task.success(result);
    }
}
