// Stand-in for the ChartPass server, which runs on another computer on the LAN and is not in this
// repository. It serves just what the app calls: GET /api/health and the web pages under /web/.
// Start: java stubs/ChartPassServer.java [port] [version]   (on 127.0.0.1; port 8300 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ChartPassServer {
    public static HttpServer start(String host, int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/health", ex -> reply(ex, "application/json",
            "{\"product\":\"chartpass\",\"version\":\"" + version + "\"}"));
        server.createContext("/web/", ex -> reply(ex, "text/html; charset=utf-8",
            "<!doctype html><title>ChartPass</title><h1>ChartPass " + version + "</h1>"));
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8300;
        start("127.0.0.1", port, args.length > 1 ? args[1] : "0.4.3");
        System.out.println("ChartPass stand-in on http://127.0.0.1:" + port + "/api/health");
    }
}
