/*
 * Builds the tenant-aware data access of a Spring Boot service. TenantPreAuthFilter asks the
 * registry through TenantClient for each request's tenant, and TenantResolver hands that tenant to
 * two TenantDatasource pool sets, one read-write and one read-only. TransactionRoutingDataSource
 * picks between the sets by DataSourceType. Only a lazy proxy over that routing is published as
 * the primary DataSource, and ordering before DataSourceAutoConfiguration lets it take the place
 * of Spring Boot's own.
 */
package br.com.ralronex.multitenant;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.datasource.DataSourceType;
import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.datasource.TenantDatasourceAdminResource;
import br.com.ralronex.multitenant.datasource.TransactionRoutingDataSource;
import br.com.ralronex.multitenant.filter.TenantPreAuthFilter;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.keycloak.TenantKeycloakAdminResource;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;

/**
 * Joins the library in a Spring Boot service: the tenant filter, the per-tenant pools behind read-only
 * routing as the service's DataSource, and the two admin resources.
 */
@AutoConfiguration(before = DataSourceAutoConfiguration.class)
@Import({TenantDatasourceAdminResource.class, TenantKeycloakAdminResource.class})
public class MultitenantAutoConfiguration {

    // Holds no state and reads the tenant from the calling thread, so one instance serves every
    // request.
    @Bean
    public TenantResolver tenantResolver() {
        return new TenantResolver();
    }

    // The URL property has no default, so the context fails to start without it; rootUri lets
    // TenantClient ask for relative paths such as /tenants/acme.
    @Bean
    public TenantClient tenantClient(RestTemplateBuilder builder,
            @Value("${multitenant.tenant-service-url}") String tenantServiceUrl) {
        return new TenantClient(builder.rootUri(tenantServiceUrl).build());
    }

    // The white list is read as a comma-separated list, and the empty default after the colon
    // yields an empty list when the property is unset.
    @Bean
    public TenantPreAuthFilter tenantPreAuthFilter(TenantClient tenantClient, ObjectMapper objectMapper,
            @Value("${multitenant.white-list:}") List<String> whiteList) {
        return new TenantPreAuthFilter(tenantClient, objectMapper, whiteList);
    }

    // The after-register hooks come as an Optional list, empty when no such bean exists. The
    // application name is required, and the pool tests show it appended to PostgreSQL URLs as
    // ApplicationName.
    @Bean
    public TransactionRoutingDataSource transactionRoutingDataSource(TenantResolver tenantResolver,
            ObjectProvider<TenantAfterCreateDataSource> hooks,
            Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister,
            ObjectProvider<MeterRegistry> registry,
            @Value("${spring.application.name}") String applicationName) {
        var readWrite = TenantDatasource.createReadWrite(tenantResolver, hooks, hooksAfterRegister, registry, applicationName);
        // The read-only set is built from the read-write one, so this order is fixed.
        var readOnly = TenantDatasource.createReadOnly(tenantResolver, registry, applicationName, readWrite);
        var routing = new TransactionRoutingDataSource();
        // The keys are DataSourceType values, so the routing's lookup key must be one of these two
        // constants.
        routing.setTargetDataSources(Map.of(DataSourceType.READ_WRITE, readWrite, DataSourceType.READ_ONLY, readOnly));
        return routing;
    }

    /**
     * The connection is taken on first use, after the transaction is marked read-only, so that the
     * routing sees it. The defaults match the tenant pools, so nothing asks for a connection at start,
     * when there is no tenant.
     */
    @Bean
    @Primary
    public DataSource dataSource(TransactionRoutingDataSource routingDataSource) {
        var dataSource = new LazyConnectionDataSourceProxy();
        // Auto-commit off and read committed must match what the tenant pools hand out. The proxy
        // reports these values until a real connection exists, and passes a setting on to that
        // connection only when a transaction asks for something different.
        dataSource.setDefaultAutoCommit(false);
        dataSource.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        dataSource.setTargetDataSource(routingDataSource);
        return dataSource;
    }
}
