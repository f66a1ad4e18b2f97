/*
 * Stand-in for KeycloakResolver of the maker's keycloak-multirealm library, which no registry serves.
 * The real one builds and caches, per tenant, the Keycloak deployment that authenticates the tenant's
 * bearer tokens. This one only records the tenant (request attribute X-TENANT-ID, set by
 * TenantPreAuthFilter) of each request that carries an Authorization header; evict forgets it.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class KeycloakResolver implements HandlerInterceptor, WebMvcConfigurer {

    private final Set<String> tenants = ConcurrentHashMap.newKeySet();

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Object tenantId = request.getAttribute("X-TENANT-ID");
        if (request.getHeader("Authorization") != null && tenantId != null) {
            tenants.add(tenantId.toString());
        }
        return true;
    }

    /** Forgets the tenant; true when it was there. */
    public boolean evict(String tenantId) {
        return tenants.remove(tenantId);
    }
}
