// Stand-in for the Kubernetes API server, which can't run here: a small HTTP server that keeps coordination.k8s.io/v1
// Lease objects in memory and answers GET, POST and PUT under /apis/coordination.k8s.io/v1/namespaces/{ns}/leases
// as the Kubernetes client expects: 404 when absent, 409 on a duplicate create or a stale metadata.resourceVersion.
// stubs/kubeconfig points the client at it on 127.0.0.1. Usage: LeaseApiServer [PORT] (default 18443).
package lansaren.stubs.k8s;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public final class LeaseApiServer {

    public static final int DEFAULT_PORT = 18443;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> leases = new HashMap<>();
    private long resourceVersion;

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Kubernetes Lease API stand-in listening on http://127.0.0.1:" + port);
    }

    public static HttpServer start(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apis/coordination.k8s.io/v1/namespaces/", new LeaseApiServer()::handle);
        server.start();
        return server;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        // "", apis, coordination.k8s.io, v1, namespaces, {ns}, leases[, {name}]
        final String[] path = exchange.getRequestURI().getPath().split("/");
        final String method = exchange.getRequestMethod();

        if (path.length < 7 || path.length > 8 || !path[6].equals("leases")) {
            respond(exchange, 404, null);
        } else if (path.length == 7 && method.equals("POST")) {
            final ObjectNode lease = (ObjectNode) mapper.readTree(exchange.getRequestBody());
            final String key = path[5] + "/" + lease.path("metadata").path("name").asText();

            if (leases.containsKey(key)) {
                respond(exchange, 409, null);
            } else {
                // This accepts any namespace, while the Kubernetes API server refuses to create an
                // object in a namespace that does not exist.
                respond(exchange, 201, store(key, lease));
            }
        } else if (path.length == 8 && method.equals("GET")) {
            final ObjectNode lease = leases.get(path[5] + "/" + path[7]);
            respond(exchange, lease == null ? 404 : 200, lease);
        } else if (path.length == 8 && method.equals("PUT")) {
            final String key = path[5] + "/" + path[7];
            final ObjectNode lease = (ObjectNode) mapper.readTree(exchange.getRequestBody());
            final ObjectNode stored = leases.get(key);

            if (stored == null) {
                respond(exchange, 404, null);
            } else if (!resourceVersion(stored).equals(resourceVersion(lease))) {
                respond(exchange, 409, null);
            } else {
                respond(exchange, 200, store(key, lease));
            }
        } else {
            // This answers 405 for DELETE, PATCH and a GET of the whole collection, all of which
            // the Kubernetes API server serves.
            respond(exchange, 405, null);
        }
    }

    private ObjectNode store(final String key, final ObjectNode lease) {
        ((ObjectNode) lease.get("metadata")).put("resourceVersion", Long.toString(++resourceVersion));
        leases.put(key, lease);
        return lease;
    }

    private static String resourceVersion(final ObjectNode lease) {
        return lease.path("metadata").path("resourceVersion").asText();
    }

    private void respond(final HttpExchange exchange, final int code, final ObjectNode body) throws IOException {
        final byte[] bytes = body != null ? mapper.writeValueAsBytes(body) :
                ("{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"status\":\"Failure\",\"code\":" + code + "}").getBytes();

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
