// Stand-in for the Nanigans tracking endpoint: a small HTTP server on loopback, for tests and the example.
package endpoint;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Answers each GET /mobile.php with 200 and records its raw query, in the order received. */
public class NanigansEndpoint implements AutoCloseable {
    private final HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private long lastRequest = System.currentTimeMillis();

    public NanigansEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile.php", exchange -> {
            synchronized (this) {
                queries.add(exchange.getRequestURI().getRawQuery());
                lastRequest = System.currentTimeMillis();
                notifyAll();
            }
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The value for the nanigans.url setting: this server's endpoint, ready for the query. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile.php?";
    }

    /** The queries received so far. */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    /** Waits until count queries have come, or timeoutMillis has passed, then gives those received. */
    public synchronized List<String> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while (queries.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return queries();
    }

    /** Waits until no request has come for quietMillis, then gives the queries received. */
    public synchronized List<String> awaitQuiet(long quietMillis) throws InterruptedException {
        long left;
        while ((left = lastRequest + quietMillis - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return queries();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
