/*
 * Exposes a POST endpoint that drops a tenant's cached connection pools through the routing data
 * source. Authorization via EvictAuthorization is checked first, and only then is anything
 * evicted.
 */
package br.com.ralronex.multitenant.datasource;

import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.utils.EvictAuthorization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/multitenant/datasource")
public class TenantDatasourceAdminResource {

    private static final Logger log = LoggerFactory.getLogger(TenantDatasourceAdminResource.class);

    private final TransactionRoutingDataSource routingDataSource;

    public TenantDatasourceAdminResource(TransactionRoutingDataSource routingDataSource) {
        this.routingDataSource = routingDataSource;
    }

    @PostMapping(value = "/{tenantId}/evict", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EvictResponse> evict(@PathVariable String tenantId) {
        if (!EvictAuthorization.podeEvictar(tenantId)) {
            // The log records both the requested tenant and the tenant of the request context, or
            // null when the context has none.
            log.warn("Evict de datasource negado: tenant '{}' solicitado, tenant do contexto da requisição '{}'",
                    tenantId, TenantContextHolder.getTenantId().orElse(null));
            // A denied request gets 403 with no body and no pool is touched.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        boolean evicted = routingDataSource.evict(tenantId);
        // A 200 reply with false means the tenant had no cached pool in any target, not that the
        // request failed.
        return ResponseEntity.ok(new EvictResponse(evicted));
    }

    public record EvictResponse(boolean evicted) {
    }
}
