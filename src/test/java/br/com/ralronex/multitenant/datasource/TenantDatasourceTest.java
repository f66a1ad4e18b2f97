/*
 * Tests the per-tenant pool cache of TenantDatasource and the read-only routing over it, with each
 * tenant on its own in-memory H2 database. Each test sets the thread's tenant in
 * TenantContextHolder and then asks for a connection or a pool. The hooks built here append their
 * names to fired, so the order and number of hook runs can be asserted.
 */
package br.com.ralronex.multitenant.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

class TenantDatasourceTest {

    /**
     * An empty bean factory, so this provider offers no MeterRegistry to the pools.
     */
    private static final ObjectProvider<MeterRegistry> NO_METER_REGISTRY =
            new StaticListableBeanFactory().getBeanProvider(MeterRegistry.class);

    /**
     * Names of the hooks in the order they ran, shared by every hook this test instance builds.
     */
    private final List<String> fired = new ArrayList<>();
    /**
     * The last pool an after-create hook received, kept so a test can check that it was closed
     * after a failure.
     */
    private DataSource created;
    /**
     * Read when the after-register hook runs, not when readWrite builds it.
     */
    private boolean registerFails;

    /**
     * The tenant and the read-only flag are both thread-local, so without this they would leak
     * into the next test on the same thread.
     */
    @AfterEach
    void reset() {
        TenantContextHolder.resetTenant();
        TransactionSynchronizationManager.setCurrentTransactionReadOnly(false);
    }

    /**
     * The id, the database name and the user are the same string: acme gives jdbc:h2:mem:acme with
     * user acme.
     */
    static Tenant tenant(String id, String password) {
        var tenant = Tenant.of(id);
        tenant.setDatabaseUrl("jdbc:h2:mem:" + id);
        tenant.setDatabaseUser(id);
        tenant.setDatabasePassword(password);
        tenant.setPoolSize(2);
        return tenant;
    }

    private TenantAfterCreateDataSource hook(String name, int order, boolean fails) {
        return new TenantAfterCreateDataSource() {
            public int getOrder() {
                return order;
            }

            // Records before it may throw, so a failing hook still shows up in fired and in
            // created.
            public void process(DataSource dataSource) throws HookException {
                fired.add(name);
                created = dataSource;
                if (fails)
                    throw new HookException(getClass(), "falhou");
            }
        };
    }

    /**
     * Builds a fresh read-write set for application test, with the given after-create hooks and
     * one after-register hook that records register.
     */
    private TenantDatasource readWrite(TenantAfterCreateDataSource... hooks) {
        var beans = new StaticListableBeanFactory();
        for (var hook : hooks)
            beans.addBean(hook.toString(), hook);
        TenantAfterRegisterDataSource afterRegister = dataSource -> {
            fired.add("register");
            if (registerFails)
                throw new HookException(TenantAfterRegisterDataSource.class, "falhou");
        };
        return TenantDatasource.createReadWrite(new TenantResolver(), beans.getBeanProvider(TenantAfterCreateDataSource.class),
                Optional.of(List.of(afterRegister)), NO_METER_REGISTRY, "test");
    }

    @Test
    void onePoolPerTenantAndNoneWithoutTenant() throws Exception {
        // With no tenant on the thread, a connection request yields null instead of throwing.
        var dataSource = readWrite();
        assertThat(dataSource.getConnection()).isNull();

        for (var id : List.of("acme", "globex")) {
            TenantContextHolder.setTenant(tenant(id, "secret"));
            try (Connection connection = dataSource.getConnection()) {
                assertThat(connection.getMetaData().getURL()).isEqualTo("jdbc:h2:mem:" + id);
                assertThat(connection.getMetaData().getUserName()).isEqualToIgnoringCase(id);
            }
        }
        assertThat(dataSource.countCacheItems()).isEqualTo(2);
        // A second resolve for the same tenant returns the cached pool instead of building
        // another.
        assertThat(dataSource.resolveFromTenant()).isSameAs(dataSource.resolveFromTenant());
    }

    @Test
    void changedPasswordRebuildsThePool() {
        var dataSource = readWrite();
        TenantContextHolder.setTenant(tenant("acme", "old"));
        var old = dataSource.resolveFromTenant();

        // Same id, new password: because Tenant equality is by id alone, the cache still finds the
        // entry, notices the changed credentials and builds a new pool, so there is still one
        // entry.
        TenantContextHolder.setTenant(tenant("acme", "new"));
        var fresh = (HikariDataSource) dataSource.resolveFromTenant();

        assertThat(fresh).isNotSameAs(old);
        assertThat(fresh.getPassword()).isEqualTo("new");
        assertThat(dataSource.countCacheItems()).isEqualTo(1);
    }

    @Test
    void hooksRunInOrderBeforeRegisterHooks() {
        // The hooks are registered second first, yet they must run by getOrder, 1 before 2.
        var dataSource = readWrite(hook("second", 2, false), hook("first", 1, false));
        TenantContextHolder.setTenant(tenant("acme", "secret"));
        dataSource.resolveFromTenant();
        // The second resolve hits the cache, so no hook runs again and fired keeps three entries.
        dataSource.resolveFromTenant();

        assertThat(fired).containsExactly("first", "second", "register");
    }

    @Test
    void failingHookLeavesNothingCached() {
        var dataSource = readWrite(hook("bad", 1, true));
        var tenant = tenant("acme", "secret");
        TenantContextHolder.setTenant(tenant);

        // The failure surfaces as the unchecked TenantHookException with the tenant in its
        // message, and the pool the hook saw is closed instead of cached.
        assertThatThrownBy(dataSource::getConnection).isInstanceOf(TenantHookException.class).hasMessageContaining("acme");
        assertThat(dataSource.existsOnCache(tenant)).isFalse();
        assertThat(fired).containsExactly("bad");
        assertThat(((HikariDataSource) created).isClosed()).isTrue();

        // A fresh set with no after-create hook, so only the after-register hook fails; the pool
        // must still not stay cached.
        registerFails = true;
        var registered = readWrite();
        assertThatThrownBy(registered::getConnection).isInstanceOf(TenantHookException.class);
        assertThat(registered.existsOnCache(tenant)).isFalse();
    }

    @Test
    void postgresqlUrlGetsApplicationNameAsOneMoreParameter() {
        var tenant = tenant("acme", "secret");
        tenant.setDatabaseUrl("jdbc:postgresql://localhost:5432/acme?sslmode=disable");

        // The URL already has a query, so the application name is joined with & as one more
        // parameter.
        assertThat(readWrite().createDataSource(tenant).getJdbcUrl())
                .isEqualTo("jdbc:postgresql://localhost:5432/acme?sslmode=disable&ApplicationName=test");
    }

    @Test
    void readOnlyTransactionRoutesToReadOnlyAndEvictCoversBoth() throws Exception {
        var readWrite = readWrite();
        var readOnly = TenantDatasource.createReadOnly(new TenantResolver(),
                NO_METER_REGISTRY, "test", readWrite);
        var routing = new TransactionRoutingDataSource();
        routing.setTargetDataSources(Map.of(DataSourceType.READ_WRITE, readWrite, DataSourceType.READ_ONLY, readOnly));
        // Outside a Spring context, afterPropertiesSet has to be called by hand so the target map
        // is resolved.
        routing.afterPropertiesSet();
        var tenant = tenant("acme", "secret");
        TenantContextHolder.setTenant(tenant);

        // With no read-only flag, only the read-write set serves the connection.
        routing.getConnection().close();
        assertThat(readWrite.existsOnCache(tenant)).isTrue();
        assertThat(readOnly.existsOnCache(tenant)).isFalse();

        TransactionSynchronizationManager.setCurrentTransactionReadOnly(true);
        routing.getConnection().close();
        assertThat(readOnly.existsOnCache(tenant)).isTrue();

        // Evict clears the tenant from both sets and reports true; with nothing left, the second
        // call reports false.
        assertThat(routing.evict("acme")).isTrue();
        assertThat(readWrite.existsOnCache(tenant)).isFalse();
        assertThat(readOnly.existsOnCache(tenant)).isFalse();
        assertThat(routing.evict("acme")).isFalse();
    }
}
