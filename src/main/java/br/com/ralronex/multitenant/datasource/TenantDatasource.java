/*
 * Keeps one Hikari connection pool per tenant, built lazily the first time a connection is asked
 * for while the resolver reports a tenant, and kept in a concurrent map. A read-write instance
 * runs its creation hooks before caching a new pool and its after-register hooks after caching it.
 * A read-only instance has no hooks, and before building its own pool it makes its read-write
 * partner resolve the same tenant. Pool creation and explicit evicts are serialized on one static
 * lock shared by every instance, with a lock-free read first. A cached pool whose URL, user or
 * password no longer match the tenant is dropped, and dropped pools are closed asynchronously.
 */
package br.com.ralronex.multitenant.datasource;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import com.google.common.annotations.VisibleForTesting;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.micrometer.MicrometerMetricsTrackerFactory;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.AbstractDataSource;

public class TenantDatasource extends AbstractDataSource {

    /**
     * Static, so read-write and read-only instances share one monitor; Java monitors are
     * reentrant, so the read-only instance can call into its read-write partner while holding it.
     */
    private static final Object LOCK_TENANT = new Object();
    private final Map<Tenant, HikariDataSource> cache = new ConcurrentHashMap<>();
    private final Logger log = LoggerFactory.getLogger(TenantDatasource.class);
    private final TenantResolver tenantResolver;
    private final ObjectProvider<TenantAfterCreateDataSource> hooks;
    /**
     * Hooks that run only after the new pool is already in the cache; empty for read-only
     * instances.
     */
    private final Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister;
    private final ObjectProvider<MeterRegistry> registry;
    private final String applicationName;
    /**
     * Derived from dataSourceType in the constructor; it makes created pools read-only, routes
     * past the hooks and triggers the partner resolve.
     */
    private final Boolean isReadOnlyDataSource;
    private final DataSourceType dataSourceType;
    /**
     * Null for read-write instances; required for read-only ones, whose pool creation depends on
     * it.
     */
    private final TenantDatasource readWriteDataSource;

    public static TenantDatasource createReadWrite(
            TenantResolver tenantResolver,
            ObjectProvider<TenantAfterCreateDataSource> hooks,
            Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister,
            ObjectProvider<MeterRegistry> registry,
            String applicationName) {
        // No partner is passed here, so the read-only checks in the constructor do not apply.
        return new TenantDatasource(tenantResolver, hooks, hooksAfterRegister, registry, applicationName, DataSourceType.READ_WRITE, null);
    }

    public static TenantDatasource createReadOnly(
            TenantResolver tenantResolver,
            ObjectProvider<MeterRegistry> registry,
            String applicationName,
            TenantDatasource readWriteDataSource) {
        // Passing null hooks and an empty Optional is what lets the read-only constructor checks
        // pass; a null readWriteDataSource is rejected.
        return new TenantDatasource(tenantResolver, null, Optional.empty(), registry, applicationName, DataSourceType.READ_ONLY, readWriteDataSource);
    }

    private TenantDatasource(
            TenantResolver tenantResolver,
            ObjectProvider<TenantAfterCreateDataSource> hooks,
            Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister,
            ObjectProvider<MeterRegistry> registry,
            String applicationName,
            DataSourceType dataSourceType,
            TenantDatasource readWriteDataSource) {
        this.tenantResolver = tenantResolver;
        this.hooks = hooks;
        this.hooksAfterRegister = hooksAfterRegister;
        this.registry = registry;
        this.applicationName = applicationName;
        this.isReadOnlyDataSource = DataSourceType.READ_ONLY.equals(dataSourceType);
        this.dataSourceType = dataSourceType;
        this.readWriteDataSource = readWriteDataSource;

        if (isReadOnlyDataSource) {
            if (readWriteDataSource == null)
                throw new IllegalArgumentException("O datasource atual está configurado para o modo somente leitura e não foi informado um datasource de escrita.");
            if (Objects.nonNull(hooks) || hooksAfterRegister.isPresent())
                throw new IllegalArgumentException("O datasource atual está configurado para o modo somente leitura e não pode conter hooks.");
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        var dataSource = resolveFromTenant();
        // No tenant in context makes resolveFromTenant return null, so callers get a null
        // connection rather than an exception.
        if (dataSource == null)
            return null;
        return dataSource.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Credentials always come from the tenant, so per-call username and password are refused.
        throw new SQLFeatureNotSupportedException();
    }

    public boolean evict(String tenantId) {
        final HikariDataSource removed;
        // Removal takes the shared lock so it cannot interleave with a pool being built in
        // resolveFromTenant; the close happens outside the lock.
        synchronized (LOCK_TENANT) {
            removed = cache.remove(Tenant.of(tenantId));
        }
        if (Objects.isNull(removed)) {
            log.info("Evict ignorado: nenhum datasource [{}] em cache para o tenant [{}].",
                    dataSourceType, tenantId);
            return false;
        }
        log.info("Evict do datasource [{}] do tenant [{}]. Fechando pool antigo.",
                dataSourceType, tenantId);
        closeDataSourceAsync(removed);
        return true;
    }

    /**
     * The two-argument remove only succeeds if this exact instance is still mapped, so a pool
     * another thread has already replaced or removed is left alone and false is returned.
     */
    boolean evictInstancia(Tenant tenant, HikariDataSource instancia) {
        if (!cache.remove(tenant, instancia)) {
            return false;
        }
        log.info("Credenciais do tenant [{}] mudaram. Invalidando datasource [{}].",
                tenant.getId(), dataSourceType);
        closeDataSourceAsync(instancia);
        return true;
    }

    protected void closeDataSourceAsync(HikariDataSource dataSource) {
        // Runs on the default async executor, so the caller does not wait for the close; a failure
        // is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                dataSource.close();
            } catch (Exception ex) {
                log.error("Falha ao fechar o datasource [{}] [{}] após evict.",
                        dataSourceType, dataSource.getPoolName(), ex);
            }
        });
    }

    protected DataSource resolveFromTenant() {
        // Without a tenant nothing is created or cached, and null is returned.
        if (!tenantResolver.hasTenant()) {
            log.warn("Ignorando criação do DataSource pois nenhum Tenant está definido.");
            return null;
        }

        var tenant = tenantResolver.getTenant();
        var value = cache.get(tenant);

        // The credential check runs before the lock, so a stale pool is dropped without blocking
        // other tenants.
        if (value != null && credenciaisAlteradas(value, tenant)) {
            evictInstancia(tenant, value);
            value = null;
        }

        if (value == null) {
            synchronized (LOCK_TENANT) {
                // Re-read under the lock so two threads that both missed the cache build only one
                // pool.
                value = cache.get(tenant);
                if (value == null) {
                    try {
                        log.info("Registrando novo datasource [{}] para o tenant [{}] ", dataSourceType, tenant);
                        if (isReadOnlyDataSource)
                             readWriteDataSource.resolveFromTenant();
                        value = createDataSource(tenant);
                        if (isReadOnlyDataSource) {
                            cache.put(tenant, value);
                        } else {
                            // Creation hooks run before the put, so no other thread can obtain the
                            // pool until they succeed; after-register hooks run once it is cached,
                            // and a failure there is undone by the catch below.
                            fireHooks(tenant, value);
                            cache.put(tenant, value);
                            fireHooksAfterRegister(tenant, value);
                        }
                    } catch (Exception ex) {
                        // A pool built before the failure is dropped from the cache and closed so its
                        // connections do not stay open, and then the exception is rethrown.
                        if (value != null) {
                            cache.remove(tenant, value);
                            value.close();
                        }
                        throw ex;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Hooks run in list order and the first HookException stops the rest; it is wrapped in a
     * TenantHookException naming the hook and the tenant id.
     */
    private void fireHooksAfterRegister(Tenant tenant, HikariDataSource value) {
        try {
            if (hooksAfterRegister.isPresent())
                for (var hook : hooksAfterRegister.get()) {
                    log.debug("Processando hook after register {} ", hook.getClass().getSimpleName());
                    hook.process(value);
                }
        } catch (HookException ex) {
            final String mensagem = String.format(
                    "Falha ao processar hook [%s] do tenant [%s]. => %s",
                    ex.getHook().getSimpleName(), tenant.getId(), ex.getMessage());
            log.error(mensagem, ex);
            throw new TenantHookException(mensagem, ex);
        }
    }

    /**
     * Hooks are collected from the provider and sorted ascending by getOrder; List.sort is stable,
     * so equal orders keep the provider's order. A failure here happens before the put, so the
     * pool is never cached.
     */
    private void fireHooks(Tenant tenant, HikariDataSource value) {
        try {
            if (Objects.nonNull(hooks)) {
                List<TenantAfterCreateDataSource> hooksPresent = hooks.stream().collect(Collectors.toList());
                hooksPresent.sort(Comparator.comparing(TenantAfterCreateDataSource::getOrder));
                for (var hook : hooksPresent)
                    hook.process(value);
            }
        } catch (HookException ex) {
            final String mensagem = String.format(
                    "Falha ao processar hook [%s] do tenant [%s]. => %s",
                    ex.getHook().getSimpleName(), tenant.getId(), ex.getMessage());
            log.error(mensagem, ex);
            throw new TenantHookException(mensagem, ex);
        }
    }

    /**
     * A blank tenant URL counts as unchanged, so the cached pool is kept; otherwise any one of
     * URL, user or password differing is enough. The URL is compared after jdbcUrl, the same form
     * the pool was built with.
     */
    private boolean credenciaisAlteradas(HikariDataSource dataSource, Tenant tenant) {
        if (StringUtils.isBlank(tenant.getDatabaseUrl())) {
            return false;
        }
        return BooleanUtils.or(new boolean[]{
                !Objects.equals(dataSource.getJdbcUrl(), jdbcUrl(tenant)),
                !Objects.equals(dataSource.getUsername(), tenant.getDatabaseUser()),
                !Objects.equals(dataSource.getPassword(), tenant.getDatabasePassword())
        });
    }

    private String jdbcUrl(Tenant tenant) {
        var jdbcUrl = tenant.getDatabaseUrl();
        if (StringUtils.containsIgnoreCase(jdbcUrl, ":postgresql:")) {
            jdbcUrl += (jdbcUrl.contains("?") ? "&" : "?") + "ApplicationName=" + applicationName;
        }
        return jdbcUrl;
    }

    /**
     * Builds and configures a pool but neither caches it nor runs hooks; resolveFromTenant does
     * that.
     */
    public HikariDataSource createDataSource(final Tenant tenant) {
        final var jdbcUrl = jdbcUrl(tenant);
        final var hikariDatasource = DataSourceBuilder
                .create()
                .type(HikariDataSource.class)
                .url(jdbcUrl)
                .username(tenant.getDatabaseUser())
                .password(tenant.getDatabasePassword())
                .build();


        hikariDatasource.setRegisterMbeans(Boolean.TRUE);
        hikariDatasource.setPoolName(String.format("ConnectionPool[ %s ][ %s ]", tenant.getId(), dataSourceType));
        // At least one idle connection is kept per tenant, while the upper bound comes from the
        // tenant's pool size.
        hikariDatasource.setMinimumIdle(1);
        hikariDatasource.setMaximumPoolSize(tenant.getPoolSize());
        hikariDatasource.setReadOnly(isReadOnlyDataSource);
        // Auto-commit is off, so work on these connections is only kept when it is explicitly
        // committed.
        hikariDatasource.setAutoCommit(Boolean.FALSE);

        // Micrometer metrics are attached only when a MeterRegistry bean is available; otherwise
        // the pool runs without a tracker.
        registry.ifAvailable(value -> hikariDatasource.setMetricsTrackerFactory(
                                            new MicrometerMetricsTrackerFactory(value)));

        return hikariDatasource;
    }

    @VisibleForTesting
    protected Boolean existsOnCache(Tenant tenant) {
        return cache.containsKey(tenant);
    }

    @VisibleForTesting
    protected Integer countCacheItems() {
        return cache.size();
    }
}
