/*
 * Keys under which TransactionRoutingDataSource holds its two tenant pools.
 */
package br.com.ralronex.multitenant.datasource;

public enum DataSourceType {
    READ_WRITE,
    READ_ONLY
}
