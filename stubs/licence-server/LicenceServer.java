// STAND-IN, not the real thing: a licence server on loopback that stands in for the vendor's
// trial-licence service, which cannot be reached from here. It reads trial requests the way the
// review server sends them (form POST to /trial with product, node and build) and refuses every
// one of them: it never issues a licence code.
//
// Start (Java 17, no build needed):  java stubs/licence-server/LicenceServer.java [port]
// It listens on 127.0.0.1 (port 0 or none = a free port) and prints "listening on <url>".
// Point the review server at it with -Dcom.welvitro.ccollab.license.server.url=<url>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenceServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/trial", LicenceServer::trial);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void trial(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "Trial requests are POSTed.");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String product = form.get("product");
        String node = form.get("node");
        if (product == null || product.isEmpty() || node == null || node.isEmpty()) {
            answer(exchange, 400, "A trial request names the product and the server's Node ID.");
            return;
        }
        System.out.println("refused trial request: product " + product + ", node " + node + ", build " + form.get("build"));
        answer(exchange, 403, "No trial license is issued for product " + product + " on node " + node + ".");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
