// Stand-in for the RuStore billing SDK's theme provider.
package ru.rustore.sdk.billingclient.provider;

import ru.rustore.sdk.billingclient.presentation.BillingClientTheme;

public interface BillingClientThemeProvider {
    BillingClientTheme provide();
}
