// Stand-in for a paylib/RuStore billing internal that BackendUrlProviderImpl names.
package com.sdkit.paylib.paylibpayment.api.domain.entity;

public final class PaylibContext {
}
