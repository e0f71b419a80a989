// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package ru.rustore.sdk.billingclient.impl.data.repository;

import ru.rustore.sdk.billingclient.impl.domain.model.h;

public final class x {

    public h a() {
        return null;
    }
}
