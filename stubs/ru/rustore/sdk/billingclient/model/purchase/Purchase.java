// Stand-in for the RuStore billing SDK's purchase.
package ru.rustore.sdk.billingclient.model.purchase;

import java.util.Date;

import ru.rustore.sdk.billingclient.model.product.ProductType;

/**
 * Only seven fields are kept; the RuStore SDK's purchase also carries price, currency, quantity
 * and developer payload, which this stub cannot supply.
 */
public final class Purchase {

    private final String purchaseId;
    private final String productId;
    private final String orderId;
    private final String invoiceId;
    private final ProductType productType;
    private final PurchaseState purchaseState;
    private final Date purchaseTime;

    public Purchase(String purchaseId, String productId, String orderId, String invoiceId,
                    ProductType productType, PurchaseState purchaseState, Date purchaseTime) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public ProductType getProductType() {
        return productType;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public Date getPurchaseTime() {
        return purchaseTime;
    }
}
