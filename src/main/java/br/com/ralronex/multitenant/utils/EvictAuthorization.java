package br.com.ralronex.multitenant.utils;

import br.com.ralronex.multitenant.filter.TenantContextHolder;

public final class EvictAuthorization {

    private EvictAuthorization() {}

    /**
     * Decide se o tenant do contexto da requisição (já autenticada) está autorizado
     * a evictar o Keycloak resolver do {@code tenantId}.
     */
    public static boolean podeEvictar(String tenantId) {
        // OxyRalronex é o realm interno da plataforma; nenhuma evicção nele é permitida
        if ("OxyRalronex".equalsIgnoreCase(tenantId)) {
            return false;
        }

        return TenantContextHolder.getTenantId()
                .map(tenantId::equals)
                .orElse(false);
    }
}
