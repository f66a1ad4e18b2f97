/*
 * Servlet filter that, once per request, works out a tenant id, loads the tenant through
 * TenantClient and holds it in TenantContextHolder while the rest of the chain runs. Whitelisted
 * paths that carry no authorization header skip all of this. Otherwise the Authorization header is
 * decoded into a JsonWebToken, and the tenant id comes from the token issuer, then the
 * X-APP-Tenant-ID header, then the host. A failed lookup or an empty result ends the request with
 * a 403 JSON body. The holder is set just before the chain runs and is reset in a finally block
 * once the chain returns.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.util.TenantUtils;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.representations.JsonWebToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class TenantPreAuthFilter extends OncePerRequestFilter {

    /**
     * Passed with the server name to TenantUtils.getTenantId as the last fallback for the tenant
     * id.
     */
    static final String FORWARDED_HEADER = "X-FORWARDED-HOST";
    /**
     * Request attribute under which the resolved tenant id is exposed to code further down the
     * chain.
     */
    static final String TENANT_IDENTIFIER = "X-TENANT-ID";
    /**
     * Servlet header lookup ignores case, so this reads the same header the whitelist check reads
     * as "authorization"; logDebugRequest also compares it ignoring case to mask the token.
     */
    static final String AUTHORIZATION = "AUTHORIZATION";

    private final Logger log = LoggerFactory.getLogger(TenantPreAuthFilter.class);

    private final TenantClient tenantClient;

    private final ObjectMapper objectMapper;

    private final List<String> whiteList;

    public static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    public TenantPreAuthFilter(final TenantClient tenantClient,
            final ObjectMapper objectMapper,
            final List<String> whiteList) {
        this.tenantClient = tenantClient;
        this.objectMapper = objectMapper;
        this.whiteList = whiteList;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
            final HttpServletResponse response,
            final FilterChain filterChain)
            throws ServletException, IOException {

        // Requisições sem header de autorização e presentes no whitelist seguem sem tenant
        if (Objects.isNull(request.getHeader("authorization")) && isInWhiteList(request)) {
            log.trace("Request está configurada no whitelist");
            filterChain.doFilter(request, response);
            return;
        }

        // Guarded because logDebugRequest walks every header and builds a string even when debug
        // output would be discarded.
        if (log.isDebugEnabled()) {
            logDebugRequest(request);
        }

        // Null when the header is absent or cannot be parsed, in which case the tenant id comes
        // from the header or the host instead.
        JsonWebToken decodedToken = decodeJwt(request.getHeader(AUTHORIZATION));

        String tenantId = resolveTenantId(request, decodedToken);

        final Optional<Tenant> tenant;
        try {
            if (log.isTraceEnabled()) {
                log.trace("Tenant \"{}\" detectado", tenantId);
            }

            tenant = tenantClient.getTenant(tenantId);
        } catch (Exception e) {
            // Any exception from the lookup, runtime ones included, becomes a 403 whose body is
            // the exception message instead of propagating.
            sendForbiddenError(response, e.getMessage(), e);
            return;
        }

        // The id was resolved but no tenant exists for it; for example, an id "acme" gives the 403
        // message Tenant "acme" não encontrado.
        if (tenant.isEmpty()) {
            sendForbiddenError(response, String.format("Tenant \"%s\" não encontrado", tenantId), null);
            return;
        }

        // Must happen before the chain so that downstream code finds the tenant in the holder.
        initTenantContextHolderAndVerifyExternalReaml(tenant.get(), decodedToken);

        try {
            request.setAttribute(TENANT_IDENTIFIER, tenantId);

            filterChain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, so the tenant set above is cleared for every
            // request that reached the chain.
            TenantContextHolder.resetTenant();
        }
    }

    /**
     * Extrai o identificador do tenant seguindo a ordem de prioridade:
     * <ol>
     * <li>Realm do issuer do token JWT</li>
     * <li>Header {@code X-APP-Tenant-ID}</li>
     * <li>Domínio resolvido a partir do Host</li>
     * </ol>
     */
    protected String resolveTenantId(final HttpServletRequest request, final JsonWebToken decodedToken) {
        // 1. Realm do issuer do JWT (somente se não for o realm master)
        String tenantId = extractTenantFromJwt(decodedToken);
        // A realm taken from the token wins even when the X-APP-Tenant-ID header is also sent.
        if (StringUtils.isNotBlank(tenantId)) {
            return tenantId;
        }

        // 2. Header X-APP-Tenant-ID
        String headerTenantId = request.getHeader("X-APP-Tenant-ID");
        if (StringUtils.isNotBlank(headerTenantId)) {
            // Lowercased so that the header value "ACME" and the realm "Acme" resolve to the same
            // id.
            return headerTenantId.toLowerCase(Locale.getDefault());
        }

        // 3. Domínio do Host
        return TenantUtils.getTenantId(request.getServerName(), request.getHeader(FORWARDED_HEADER));
    }

    /**
     * Extrai o tenant a partir do realm presente no issuer do JWT, removendo o
     * sufixo {@code -externo}.
     * <p>
     * O realm master ({@code OxyRalronex}) é ignorado.
     */
    protected String extractTenantFromJwt(final JsonWebToken decodedToken) {
        if (decodedToken == null) {
            return null;
        }

        String issuer = decodedToken.getIssuer();
        if (StringUtils.isBlank(issuer)) {
            return null;
        }

        // The realm is the last path segment of the issuer; for example,
        // "auth/realms/Loja-externo" gives "Loja-externo", and the method returns "loja".
        String realm = StringUtils.substringAfterLast(issuer, "/");
        // An issuer that ends in "/" yields a blank realm, which sends resolution on to the header
        // or the host.
        if (StringUtils.isBlank(realm) || realm.equalsIgnoreCase("OxyRalronex")) {
            return null;
        }

        return StringUtils.removeEnd(realm, "-externo").toLowerCase(Locale.getDefault());
    }

    /**
     * Removes "Bearer " and parses the rest into a JsonWebToken; any parse failure is logged at
     * debug and yields null, so a bad token never stops the request here.
     */
    private JsonWebToken decodeJwt(final String authHeader) {
        if (StringUtils.isBlank(authHeader)) {
            return null;
        }
        try {
            return TokenVerifier.create(authHeader.replace("Bearer ", ""), JsonWebToken.class)
                    .getToken();
        } catch (Exception e) {
            log.debug("Não foi possível decodificar o JWT: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns true at the first matching pattern; an empty whiteList matches nothing, so every
     * request goes through tenant resolution.
     */
    private boolean isInWhiteList(final HttpServletRequest request) {
        for (String url : whiteList) {
            if (PATH_MATCHER.match(url, request.getRequestURI())) {
                return true;
            }
        }
        return false;
    }

    private void logDebugRequest(final HttpServletRequest request) {
        log.debug("Recebendo requisição. Remote address:[{}] Remote host:[{}]",
                StringUtils.stripToEmpty(request.getRemoteAddr()),
                StringUtils.stripToEmpty(request.getRemoteHost()));

        log.debug("Iniciando tenant filter para a requisição {}: {}",
                StringUtils.stripToEmpty(request.getMethod()),
                StringUtils.stripToEmpty(request.getRequestURL().toString()));

        Enumeration<String> headerNames = request.getHeaderNames();
        StringBuilder stringBuilder = new StringBuilder();

        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            // O token de autorização não é registrado no log
            String value = AUTHORIZATION.equalsIgnoreCase(key) ? "***" : request.getHeader(key);
            stringBuilder
                    .append(key)
                    .append(':')
                    .append(value)
                    .append(System.lineSeparator());
        }

        log.debug("Headers => {}", stringBuilder);
    }

    /**
     * Logs at error level with the exception, which is null for a tenant that was not found, then
     * writes a 403 through ResponseUtils using the shared ObjectMapper.
     */
    private void sendForbiddenError(final HttpServletResponse response,
            final String message,
            final Exception exception) throws IOException {
        log.error(message, exception);

        ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, message);
    }

    @SneakyThrows
    public void initTenantContextHolderAndVerifyExternalReaml(final Tenant tenant, final JsonWebToken decodedToken) {
        boolean isRealmExternal = decodedToken != null
                && Objects.nonNull(decodedToken.getIssuer())
                && decodedToken.getIssuer()
                        .endsWith("-externo");

        TenantContextHolder.setTenant(tenant.clone().withRealmExternal(isRealmExternal));
    }
}
