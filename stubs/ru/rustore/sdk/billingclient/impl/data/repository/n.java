// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package ru.rustore.sdk.billingclient.impl.data.repository;

public final class n {

    public enum Source {
        DATASOURCE
    }

    public Source a() {
        return Source.DATASOURCE;
    }
}
