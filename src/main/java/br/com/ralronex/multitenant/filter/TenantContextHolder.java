package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Optional;

/**
 * Tenant of the request on the current thread, set by TenantPreAuthFilter and removed after it.
 */
public final class TenantContextHolder {

    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    private TenantContextHolder() {}

    public static void setTenant(Tenant tenant) {
        TENANT.set(tenant);
    }

    public static Optional<Tenant> getTenant() {
        return Optional.ofNullable(TENANT.get());
    }

    public static Optional<String> getTenantId() {
        return getTenant().map(Tenant::getId);
    }

    public static void resetTenant() {
        TENANT.remove();
    }
}
