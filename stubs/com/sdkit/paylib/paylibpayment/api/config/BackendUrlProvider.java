// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package com.sdkit.paylib.paylibpayment.api.config;

import com.sdkit.paylib.paylibpayment.api.domain.entity.PaylibContext;

public interface BackendUrlProvider {
    String baseUrl(PaylibContext paylibContext);

    String getBaseUrl();

    final class DefaultImpls {

        private DefaultImpls() {
        }

        public static String baseUrl(BackendUrlProvider provider, PaylibContext paylibContext) {
            return provider.getBaseUrl();
        }
    }
}
