package br.com.ralronex.multitenant.hook;

import javax.sql.DataSource;

/**
 * Runs on a tenant's new read-write pool before it is cached, in ascending getOrder.
 */
public interface TenantAfterCreateDataSource {

    int getOrder();

    void process(DataSource dataSource) throws HookException;
}
