/*
 * Routes each connection to the READ_ONLY or READ_WRITE target depending on whether the current
 * Spring transaction is marked read-only, and fans an evict out to its tenant-aware targets.
 */
package br.com.ralronex.multitenant.datasource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Slf4j
public class TransactionRoutingDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        log.debug(String.format("MULTITENANT isCurrentTransactionReadOnly() ==> [%s]", TransactionSynchronizationManager.isCurrentTransactionReadOnly()));
        return TransactionSynchronizationManager.isCurrentTransactionReadOnly()
                ? DataSourceType.READ_ONLY
                : DataSourceType.READ_WRITE;
    }

    public boolean evict(String tenantId) {
        // distinct makes a pool registered under both keys be evicted once; the reduce visits
        // every target and returns true if any removed a pool.
        return getResolvedDataSources().values().stream()
                .filter(TenantDatasource.class::isInstance)
                .map(TenantDatasource.class::cast)
                .distinct()
                .map(tenantDatasource -> tenantDatasource.evict(tenantId))
                .reduce(Boolean.FALSE, Boolean::logicalOr);
    }
}
