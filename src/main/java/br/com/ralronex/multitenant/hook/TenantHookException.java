/*
 * Unchecked; tests expect it when a tenant pool's hook fails.
 */
package br.com.ralronex.multitenant.hook;

public class TenantHookException extends RuntimeException {

    public TenantHookException(String message, Throwable cause) {
        super(message, cause);
    }
}
