package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

/**
 * Reports the tenant of the current call, as TenantContextHolder holds it.
 */
public class TenantResolver {

    public boolean hasTenant() {
        return TenantContextHolder.getTenant().isPresent();
    }

    public Tenant getTenant() {
        return TenantContextHolder.getTenant().orElse(null);
    }
}
