/*
 * Runs the library in a minimal Spring Boot service whose single endpoint reports the URL and user
 * of the database connection it was given, so tests can see which tenant and pool answered.
 */
package br.com.ralronex.multitenant.example;

import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host: a service that includes the library, run by {@code mvn spring-boot:run}.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final JdbcTemplate jdbcTemplate;

    public ExampleApplication(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Its bean registers itself as an MVC interceptor that records the tenant of each request
     * carrying Authorization.
     */
    @Bean
    public KeycloakResolver keycloakResolver() {
        return new KeycloakResolver();
    }

    /**
     * readOnly marks the transaction read-only before the lazy proxy takes a connection, so the
     * routing picks the read-only pool.
     */
    @GetMapping("/api/example/database")
    @Transactional(readOnly = true)
    public Database database() {
        return jdbcTemplate.execute((ConnectionCallback<Database>) connection -> new Database(
                connection.getMetaData().getURL(), connection.getMetaData().getUserName()));
    }

    public record Database(String url, String user) {
    }
}
