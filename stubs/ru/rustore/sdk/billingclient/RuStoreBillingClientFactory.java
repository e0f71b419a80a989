// Stand-in for the RuStore billing SDK's client factory.
package ru.rustore.sdk.billingclient;

import android.content.Context;

import ru.rustore.sdk.billingclient.provider.BillingClientThemeProvider;

public final class RuStoreBillingClientFactory {

    public static final RuStoreBillingClientFactory INSTANCE = new RuStoreBillingClientFactory();

    private RuStoreBillingClientFactory() {
    }

    // the arguments configure the real store's payment screens and are not used here
    public RuStoreBillingClient create(Context context, String consoleApplicationId, String deeplinkScheme,
                                       BillingClientThemeProvider themeProvider, Object externalPaymentLoggerFactory) {
        return new RuStoreBillingClient();
    }
}
