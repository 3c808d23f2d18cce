// Stand-in for the Fenteno backend, which can't be had here. It serves what an operator puts in a
// data folder and prints every event the SDK posts. JDK only; run it with
//   java stubs/backend/FentenoStubServer.java DATA_DIR [PORT]
// (port 0 picks a free one) and point the SDK at the address it prints:
//   Fenteno.Builder(context).apiKey(KEY).apiUrl("http://127.0.0.1:PORT/").build()
//
// DATA_DIR/api_keys.txt lists the accepted API keys, one a line; any other key gets 403, but
// images/ is public, as on a CDN.
// GET /a/b serves DATA_DIR/a/b or DATA_DIR/a/b.json, 404 when neither exists:
//   configuration.json, products.json, user_attributes.json, presentations/ID.json,
//   placements/ID.json, flows/FLOW/steps/STEP/actions/ACTION.json, images/...
// "{{base_url}}" in a JSON file is replaced by this server's address.
// POST /events prints "EVENT <body>" on standard output.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class FentenoStubServer {
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"error\":\"" + e + "\"}", "application/json");
            }
        });
        server.start();
        System.out.println("Fenteno stub server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        List<String> keys = Files.readAllLines(data.resolve("api_keys.txt"));
        if (!path.startsWith("/images/") && (!auth.startsWith("Bearer ") || !keys.contains(auth.substring(7)))) {
            send(exchange, 403, "{\"error\":\"forbidden\"}", "application/json");
            return;
        }
        if (exchange.getRequestMethod().equals("POST") && path.equals("/events")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("EVENT " + body);
            System.out.flush();
            send(exchange, 200, "{}", "application/json");
            return;
        }
        Path file = data.resolve(path.substring(1)).normalize();
        if (!Files.isRegularFile(file)) {
            file = Path.of(file + ".json");
        }
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"not found\"}", "application/json");
            return;
        }
        if (file.toString().endsWith(".json")) {
            String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, Files.readString(file).replace("{{base_url}}", baseUrl), "application/json");
        } else {
            send(exchange, 200, Files.readAllBytes(file), Files.probeContentType(file));
        }
    }

    private static void send(HttpExchange exchange, int code, String body, String type) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
