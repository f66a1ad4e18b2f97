package br.com.ralronex.multitenant.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Tenant as the tenant registry answers it. Equal by id alone, so a pool cached under a tenant is
 * found (and evicted) by {@link #of(String)} while its credentials are compared with the fresh tenant.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Tenant implements Cloneable {

    @EqualsAndHashCode.Include
    private String id;
    private String databaseUrl;
    private String databaseUser;
    @ToString.Exclude
    private String databasePassword;
    private int poolSize;
    private boolean realmExternal;

    public static Tenant of(String id) {
        var tenant = new Tenant();
        tenant.setId(id);
        return tenant;
    }

    public Tenant withRealmExternal(boolean realmExternal) {
        this.realmExternal = realmExternal;
        return this;
    }

    @Override
    public Tenant clone() throws CloneNotSupportedException {
        return (Tenant) super.clone();
    }
}
