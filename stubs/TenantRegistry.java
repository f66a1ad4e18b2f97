/*
 * Stand-in for the tenant registry service, which is not part of this project: answers
 * GET /tenants/{id} with the file {id}.json of a folder, 404 where there is none.
 *
 *   java stubs/TenantRegistry.java 8081 stubs/tenants
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class TenantRegistry {

    public static void main(String[] args) throws Exception {
        var folder = Path.of(args[1]);
        var server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/tenants/", exchange -> {
            var id = exchange.getRequestURI().getPath().substring("/tenants/".length());
            var file = folder.resolve(id + ".json");
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                var body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
