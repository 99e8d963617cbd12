// Stand-in for the Highway server (a game's server, not rebuilt here). Run it as
//   java stubs/server/HighwayServer.java PORT [needed names...]
// It prints each request's path and body. A connect is answered with a fresh uid and the needed
// names given as arguments; any other path with 200.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HighwayServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        StringBuilder needed = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            needed.append(i > 1 ? "," : "").append('"').append(args[i]).append('"');
        }
        String neededJson = "[" + needed + "]";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(path + " " + body);

            String answer = "{}";
            if (path.endsWith("/connect")) {
                answer = "{\"uid\":\"" + UUID.randomUUID() + "\",\"needed\":" + neededJson + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Highway server stand-in on port " + port + ", needed: " + neededJson);
    }
}
