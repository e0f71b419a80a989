// Stand-in for the RuStore billing SDK's payment outcome.
package ru.rustore.sdk.billingclient.model.purchase;

/**
 * Only Success and Failure exist here, while the RuStore SDK's result also has a Cancelled case,
 * so code built on this stub never sees a cancellation.
 */
public abstract class PaymentResult {

    private PaymentResult() {
    }

    public static final class Success extends PaymentResult {

        private final String purchaseId;
        private final String orderId;
        private final String invoiceId;

        public Success(String purchaseId, String orderId, String invoiceId) {
            this.purchaseId = purchaseId;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getInvoiceId() {
            return invoiceId;
        }
    }

    public static final class Failure extends PaymentResult {

        private final String purchaseId;
        private final String orderId;
        private final String invoiceId;
        private final Integer errorCode;

        public Failure(String purchaseId, String orderId, String invoiceId, Integer errorCode) {
            this.purchaseId = purchaseId;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.errorCode = errorCode;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getInvoiceId() {
            return invoiceId;
        }

        public Integer getErrorCode() {
            return errorCode;
        }
    }
}
