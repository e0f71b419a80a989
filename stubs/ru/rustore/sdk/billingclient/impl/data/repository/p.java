// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package ru.rustore.sdk.billingclient.impl.data.repository;

import ru.rustore.sdk.billingclient.impl.data.datasource.e;

public final class p {

    public final e d = new e();
}
