package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Optional;

import org.springframework.web.client.RestTemplate;

/**
 * Client of the tenant registry. A tenant the registry does not know (404), or a registry that
 * cannot be reached, throws.
 */
public class TenantClient {

    private final RestTemplate restTemplate;

    /**
     * @param restTemplate with the registry's URL (multitenant.tenant-service-url) as root URI
     */
    public TenantClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public Optional<Tenant> getTenant(String tenantId) {
        return Optional.ofNullable(restTemplate.getForObject("/tenants/{tenantId}", Tenant.class, tenantId));
    }
}
