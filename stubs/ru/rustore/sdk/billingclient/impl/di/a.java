// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package ru.rustore.sdk.billingclient.impl.di;

import kotlin.Lazy;
import kotlin.LazyKt;

import ru.rustore.sdk.billingclient.impl.data.repository.f;
import ru.rustore.sdk.billingclient.impl.data.repository.n;
import ru.rustore.sdk.billingclient.impl.data.repository.p;
import ru.rustore.sdk.billingclient.impl.data.repository.x;

public final class a {

    public static final Lazy<a> u0 = LazyKt.lazy(a::new);

    public final Lazy<f> u = LazyKt.lazy(f::new);
    public final Lazy<n> H = LazyKt.lazy(n::new);
    public final Lazy<x> J = LazyKt.lazy(x::new);
    public final Lazy<p> t = LazyKt.lazy(p::new);

    public static final class b {

        private b() {
        }

        public static a a() {
            return u0.getValue();
        }
    }
}
