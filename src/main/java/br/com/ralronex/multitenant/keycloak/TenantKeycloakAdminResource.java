/*
 * REST endpoint that calls KeycloakResolver.evict for the tenant id in the path and reports the
 * outcome as {"evicted": true|false}. It acts only when a resolver bean exists and
 * EvictAuthorization allows the call for the tenant held in TenantContextHolder for the current
 * request.
 */
package br.com.ralronex.multitenant.keycloak;

import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.utils.EvictAuthorization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/multitenant/keycloak")
public class TenantKeycloakAdminResource {

    private static final Logger log = LoggerFactory.getLogger(TenantKeycloakAdminResource.class);

    /**
     * ObjectProvider lets the controller start even when no KeycloakResolver bean is defined.
     */
    private final ObjectProvider<KeycloakResolver> keycloakResolver;

    public TenantKeycloakAdminResource(final ObjectProvider<KeycloakResolver> keycloakResolver) {
        this.keycloakResolver = keycloakResolver;
    }

    @PostMapping(value = "/{tenantId}/evict", produces = "application/json")
    public ResponseEntity<EvictResponse> evict(@PathVariable final String tenantId) {
        final KeycloakResolver resolver = keycloakResolver.getIfAvailable();
        if (resolver == null) {
            // A 404 here means that no resolver bean exists, not that the tenant is unknown.
            return ResponseEntity.notFound().build();
        }

        // Allowed only when the path id equals the context tenant id exactly, case included, and
        // is not "OxyRalronex"; for example, context "acme" with path "ACME" gives a 403.
        if (!EvictAuthorization.podeEvictar(tenantId)) {
            log.warn(
                    "Evict de Keycloak negado: tenant '{}' solicitado, tenant do contexto da requisição '{}'",
                    tenantId,
                    TenantContextHolder.getTenantId().orElse(null));
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        boolean evicted = resolver.evict(tenantId);
        // Returns 200 even when evict reports false.
        return ResponseEntity.ok(new EvictResponse(evicted));
    }

    public record EvictResponse(boolean evicted) {}
}
