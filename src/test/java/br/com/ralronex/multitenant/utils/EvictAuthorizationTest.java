/*
 * Checks EvictAuthorization.podeEvictar against the thread's tenant. With no tenant, nothing may
 * be evicted. A tenant may evict only its own id, except for the last id tried, which is refused
 * even for itself.
 */
package br.com.ralronex.multitenant.utils;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EvictAuthorizationTest {

    /**
     * The tenant is thread-local and would otherwise leak into later tests.
     */
    @AfterEach
    void reset() {
        TenantContextHolder.resetTenant();
    }

    @Test
    void onlyTheRequestsOwnTenantAndNeverOxyRalronex() {
        assertThat(EvictAuthorization.podeEvictar("acme")).isFalse();

        TenantContextHolder.setTenant(Tenant.of("acme"));
        assertThat(EvictAuthorization.podeEvictar("acme")).isTrue();
        assertThat(EvictAuthorization.podeEvictar("globex")).isFalse();

        TenantContextHolder.setTenant(Tenant.of("OxyRalronex"));
        assertThat(EvictAuthorization.podeEvictar("OxyRalronex")).isFalse();
    }
}
