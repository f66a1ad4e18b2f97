/*
 * Starts ExampleApplication with the library against a tenant registry served by an in-process
 * HTTP server. Requests go through MockMvc, so TenantPreAuthFilter picks each request's tenant and
 * the example endpoint reports which H2 database answered. The registry's address is known only
 * once its server is up, so it enters the context through a dynamic property. One application
 * context serves all the tests, so pools and recorded tenants cached by one test can remain for
 * the next.
 */
package br.com.ralronex.multitenant.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.MultitenantAutoConfiguration;
import br.com.ralronex.multitenant.datasource.DataSourceType;
import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.datasource.TransactionRoutingDataSource;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.filter.TenantPreAuthFilter;
import br.com.ralronex.multitenant.keycloak.TenantKeycloakAdminResource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.client.RestTemplateAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    /**
     * Static, so the static property method can set it and the separate context in
     * keycloakEvictIsNotFoundWithoutResolver can reuse the same registry.
     */
    private static String registryUrl;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private TenantPreAuthFilter filter;

    @Autowired
    private TransactionRoutingDataSource routingDataSource;

    /** Tenant registry: acme and globex, each on its own H2 database; none answers null. */
    @DynamicPropertySource
    static void registry(DynamicPropertyRegistry properties) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tenants/", exchange -> {
            var id = exchange.getRequestURI().getPath().substring("/tenants/".length());
            // %1$s repeats the id, so acme gives databaseUrl jdbc:h2:mem:acme and user acme. none
            // gets the literal JSON null, which TenantClient turns into an empty Optional.
            var body = ("none".equals(id) ? "null" : String.format("{\"id\":\"%s\",\"databaseUrl\":\"jdbc:h2:mem:%1$s\","
                    + "\"databaseUser\":\"%1$s\",\"databasePassword\":\"secret\",\"poolSize\":2}", id))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Any other id gets 404, which RestTemplate raises as an exception.
            exchange.sendResponseHeaders(List.of("acme", "globex", "none").contains(id) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        registryUrl = "http://localhost:" + server.getAddress().getPort();
        properties.add("multitenant.tenant-service-url", () -> registryUrl);
    }

    /**
     * Builds a token of three dot-joined, unpadded base64url parts: a header, a payload holding
     * only iss, and the literal sig. The tests expect the tenant to come from the realm at the end
     * of the issuer.
     */
    static String bearer(String issuer) {
        var encoder = Base64.getUrlEncoder().withoutPadding();
        return "Bearer " + encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"iss\":\"" + issuer + "\"}").getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /**
     * H2 reports the user name in upper case, so acme is expected as ACME.
     */
    private void answersDatabaseOf(MockHttpServletRequestBuilder request, String tenantId) throws Exception {
        mockMvc.perform(request)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.url").value("jdbc:h2:mem:" + tenantId))
                .andExpect(jsonPath("$.user").value(tenantId.toUpperCase()));
    }

    @Test
    void tenantComesFromTokenThenHeaderThenHost() throws Exception {
        var database = "/api/example/database";
        answersDatabaseOf(get(database).header("X-APP-Tenant-ID", "ACME"), "acme");
        answersDatabaseOf(get(database).header("Authorization", bearer("http://kc/realms/globex-externo"))
                .header("X-APP-Tenant-ID", "acme"), "globex");
        answersDatabaseOf(get(database).header("Authorization", bearer("http://kc/realms/OxyRalronex"))
                .header("X-APP-Tenant-ID", "acme"), "acme");
        answersDatabaseOf(get("http://globex.example.com" + database), "globex");
        answersDatabaseOf(get("http://globex.example.com" + database).header("X-Forwarded-Host", "acme.example.com"), "acme");
    }

    @Test
    void externalRealmMarksTheTenantForTheRequestOnly() throws Exception {
        var seen = new ArrayList<Tenant>();
        for (var realm : List.of("globex", "globex-externo")) {
            var request = new MockHttpServletRequest("GET", "/api/example/database");
            request.addHeader("Authorization", bearer("http://kc/realms/" + realm));
            filter.doFilter(request, new MockHttpServletResponse(),
                    (req, res) -> seen.add(TenantContextHolder.getTenant().orElseThrow()));
        }
        assertThat(seen).extracting(Tenant::getId, Tenant::isRealmExternal)
                .containsExactly(tuple("globex", false), tuple("globex", true));
        // Once the chain has returned, the filter has removed the tenant from the thread.
        assertThat(TenantContextHolder.getTenant()).isEmpty();
    }

    @Test
    void unknownTenantIsForbiddenWithJsonBody() throws Exception {
        // The registry answers 404 for nobody, and the filter turns that into a 403 with a JSON
        // body whose message begins with the registry's status. A registry body of null is refused
        // the same way.
        mockMvc.perform(get("/api/example/database").header("X-APP-Tenant-ID", "nobody"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.status").value(403))
                .andExpect(jsonPath("$.error").value("Forbidden"))
                .andExpect(jsonPath("$.message").value(startsWith("404")));
        mockMvc.perform(get("/api/example/database").header("X-APP-Tenant-ID", "none"))
                .andExpect(status().isForbidden());
    }

    @Test
    void whiteListedPathWithoutAuthorizationPassesWithoutTenant() throws Exception {
        var path = "http://nobody.example.com/api/public/anything";
        // The host's tenant nobody is unknown, yet without Authorization the request passes the
        // filter and only finds no handler; with a bearer token the same path is refused.
        mockMvc.perform(get(path)).andExpect(status().isNotFound());
        mockMvc.perform(get(path).header("Authorization", "Bearer x")).andExpect(status().isForbidden());
    }

    @Test
    void readOnlyRequestUsesReadOnlyPoolAndEvictsOwnTenantOnly() throws Exception {
        mockMvc.perform(get("/api/example/database").header("X-APP-Tenant-ID", "acme")).andExpect(status().isOk());
        // The first request ran in a read-only transaction, so acme's read-only pool is cached and
        // evicting it here reports true.
        var readOnly = (TenantDatasource) routingDataSource.getResolvedDataSources().get(DataSourceType.READ_ONLY);
        assertThat(readOnly.evict("acme")).isTrue();
        var evict = "/api/multitenant/datasource/{tenantId}/evict";
        // The admin evict, asked by acme for acme, still finds something cached for acme and
        // reports true, then false; asking for globex is refused.
        mockMvc.perform(post(evict, "acme").header("X-APP-Tenant-ID", "acme")).andExpect(content().json("{\"evicted\":true}"));
        mockMvc.perform(post(evict, "acme").header("X-APP-Tenant-ID", "acme")).andExpect(content().json("{\"evicted\":false}"));
        mockMvc.perform(post(evict, "globex").header("X-APP-Tenant-ID", "acme")).andExpect(status().isForbidden());
    }

    @Test
    void keycloakEvictOfOwnTenantOnly() throws Exception {
        // A request carrying Authorization makes the resolver record acme, which gives the
        // keycloak evict something to remove.
        mockMvc.perform(get("/api/example/database").header("Authorization", bearer("http://kc/realms/acme")))
                .andExpect(status().isOk());
        var evict = "/api/multitenant/keycloak/{tenantId}/evict";
        mockMvc.perform(post(evict, "acme").header("X-APP-Tenant-ID", "acme")).andExpect(content().json("{\"evicted\":true}"));
        mockMvc.perform(post(evict, "acme").header("X-APP-Tenant-ID", "acme")).andExpect(content().json("{\"evicted\":false}"));
        mockMvc.perform(post(evict, "globex").header("X-APP-Tenant-ID", "acme")).andExpect(status().isForbidden());
    }

    @Test
    void keycloakEvictIsNotFoundWithoutResolver() {
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MultitenantAutoConfiguration.class,
                        JacksonAutoConfiguration.class, RestTemplateAutoConfiguration.class))
                .withPropertyValues("multitenant.tenant-service-url=" + registryUrl, "spring.application.name=test")
                .run(context -> assertThat(context.getBean(TenantKeycloakAdminResource.class).evict("acme").getStatusCode())
                        .isEqualTo(HttpStatus.NOT_FOUND));
    }
}
