package br.com.ralronex.multitenant.hook;

import javax.sql.DataSource;

/**
 * Runs on a tenant's new read-write pool after it is cached.
 */
public interface TenantAfterRegisterDataSource {

    void process(DataSource dataSource) throws HookException;
}
