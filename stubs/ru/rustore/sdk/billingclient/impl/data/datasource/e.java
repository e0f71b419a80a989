// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package ru.rustore.sdk.billingclient.impl.data.datasource;

import ru.rustore.sdk.billingclient.impl.domain.model.c;

public final class e {

    public c a;
}
