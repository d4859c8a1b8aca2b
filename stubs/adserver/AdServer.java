/*
 * Stand-in for an ad server, for the tests: not a real ad server. It serves the VAST, VMAP and
 * media files of stubs/ads on 127.0.0.1 at a free port, with {BASE} in a text file replaced by
 * its own base URL, answers 404 for any other GET, answers every POST with 200, and records every
 * request as "METHOD /path?query".
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer implements AutoCloseable {
    private static final Path FOLDER = Paths.get("stubs", "ads").toAbsolutePath().normalize();

    private final HttpServer server;
    public final String base;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The file's text with {BASE} replaced, as it is served.
     */
    public String text(String name) throws IOException {
        return new String(Files.readAllBytes(FOLDER.resolve(name)), StandardCharsets.UTF_8).replace("{BASE}", base);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI());
        byte[] body = new byte[0];
        int status = 200;
        if (!"POST".equals(method)) {
            Path file = FOLDER.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(FOLDER) || !Files.isRegularFile(file)) {
                status = 404;
            } else if (file.toString().endsWith(".mp4")) {
                body = Files.readAllBytes(file);
            } else {
                body = text(FOLDER.relativize(file).toString()).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
