// Stand-in for the RuStore billing SDK's payment screen theme.
package ru.rustore.sdk.billingclient.presentation;

public enum BillingClientTheme {
    Dark
}
