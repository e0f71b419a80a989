/*
 * Supplies the payment library with its backend base URL. baseUrl(PaylibContext) uses the
 * interface's default body, and getBaseUrl picks a URL from one of two sources according to an
 * ordinal read from the DI component. Ordinal 0 reads a cached object from a datasource, ordinal 1
 * reads from another repository, and any other ordinal throws. If the chosen source gives null, a
 * fixed default URL is returned.
 */
package ru.rustore.sdk.billingclient.impl.data.provider;

import com.sdkit.paylib.paylibpayment.api.config.BackendUrlProvider;
import com.sdkit.paylib.paylibpayment.api.domain.entity.PaylibContext;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;

import ru.rustore.sdk.billingclient.impl.data.repository.x;

public final class BackendUrlProviderImpl implements BackendUrlProvider {
    public final ru.rustore.sdk.billingclient.impl.data.repository.f repository;

    public BackendUrlProviderImpl() {
        Lazy<ru.rustore.sdk.billingclient.impl.di.a> component = ru.rustore.sdk.billingclient.impl.di.a.u0;
        this.repository = (ru.rustore.sdk.billingclient.impl.data.repository.f) ((ru.rustore.sdk.billingclient.impl.di.a.b) null)
                .a().u.getValue();
    }

    @Override
    public final String baseUrl(PaylibContext paylibContext) {
        // Uses the implementation in the interface's DefaultImpls rather than logic of its own.
        return BackendUrlProvider.DefaultImpls.baseUrl(this, paylibContext);
    }

    @Override
    public final String getBaseUrl() {
        Lazy<ru.rustore.sdk.billingclient.impl.di.a> component = ru.rustore.sdk.billingclient.impl.di.a.u0;
        int mode = ((ru.rustore.sdk.billingclient.impl.data.repository.n) ((ru.rustore.sdk.billingclient.impl.di.a.b) null)
                .a().H.getValue()).a().ordinal();
        String url;
        // Ordinal 0 takes the datasource branch, 1 takes the repository branch, and 2 or higher
        // throws NoWhenBranchMatchedException.
        if (mode != 0) {
            if (mode != 1) {
                throw new NoWhenBranchMatchedException();
            }
            ru.rustore.sdk.billingclient.impl.domain.model.h info = ((x) ((ru.rustore.sdk.billingclient.impl.di.a.b) null)
                    .a().J.getValue()).a();
            // If the repository returns no object, url stays null and the default URL is used.
            if (info != null) {
                url = info.c;
            } else {
                url = null;
            }
        } else {
            ru.rustore.sdk.billingclient.impl.data.datasource.e datasource = ((ru.rustore.sdk.billingclient.impl.data.repository.p) ((ru.rustore.sdk.billingclient.impl.di.a.b) null)
                    .a().t.getValue()).d;
            ru.rustore.sdk.billingclient.impl.domain.model.c cached;
            // Only the field read happens under the datasource's monitor; the null check below
            // runs after the lock is released.
            synchronized (datasource) {
                cached = datasource.a;
            }
            if (cached != null) {
                url = cached.c_3;
            } else {
                url = null;
            }
        }
        // no configured URL: fall back to the default backend
        if (url == null) {
            return "https://smartpay.ecom.sberbank.ru:8443/rustore/mobile/";
        }
        // A configured URL is returned exactly as stored, with no trailing-slash check.
        return url;
    }
}
