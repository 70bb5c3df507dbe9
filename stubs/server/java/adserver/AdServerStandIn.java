package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad server, which is not rebuilt: a loopback HTTP server that serves the files
 * it is given, honouring "Range: bytes=N-", answers 404 for any other path, and keeps each
 * request it receives ("/path?query", plus " bytes=N-" for a range). holdAfter(n) makes it stop
 * after the first n bytes of each file until release() is called.
 */
public class AdServerStandIn {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requests = new ArrayList<String>();
    private volatile int holdAfter = Integer.MAX_VALUE;
    private volatile CountDownLatch released = new CountDownLatch(0);

    public AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void holdAfter(int bytes) {
        released = new CountDownLatch(1);
        holdAfter = bytes;
    }

    public void release() {
        holdAfter = Integer.MAX_VALUE;
        released.countDown();
    }

    public void stop() {
        release();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        synchronized (requests) {
            requests.add(exchange.getRequestURI() + (range == null ? "" : " " + range));
        }
        byte[] body = files.get(exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from > 0 ? body.length - from : -1);
        OutputStream out = exchange.getResponseBody();
        try {
            int held = Math.max(from, Math.min(holdAfter, body.length));
            out.write(body, from, held - from);
            out.flush();
            if (held < body.length) {
                released.await();
            }
            out.write(body, held, body.length - held);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }
}
